/*
 * Wizard panel where the user edits the map name held in the shared MotorMapa. criarPanelConteudo
 * builds the form and keeps its text field in txtNomeMapa. carregarDadosDoMapa copies the current
 * name into that field. executarProcesso copies the typed text back and, when the ECU link is in
 * real-time mode, writes the whole map to the ECU. Both methods use the field, so the content
 * panel must be built before either is called.
 */
package br.com.galnotix.ecumanager.gui.principal.assistente;

import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.control.TxtCampo;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.roxo.OpcaoMapas_DadosMapaEcu;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel que representar a opcao de nome do mapa
 */
public class Opcao_AssistenteProg_NomeMapa extends PanelOpcao {

	/**
	 * Set as a side effect of criarCampoNomeMapa and null until the content panel is built.
	 */
	private TxtCampo txtNomeMapa;
	
	public Opcao_AssistenteProg_NomeMapa() {
		super(R.get("telaassistenteprog.caminho"),
				R.get("telaassistenteprog.nomemapa.title"),
				ItemOpcaoCor.ROXO);
	}

	@Override
	protected JPanel criarPanelConteudo() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("center:pref:grow", "center:pref:grow"));
		builder.append(criarPanelDados());
		builder.border(Borders.DIALOG);
		return builder.getPanel();
	}

	private JPanel criarPanelDados() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("right:pref, 4dlu, pref"));
		builder.append(R.get("op.roxo.dadosmapa.nomemapa"), criarCampoNomeMapa(), new JLabel());
		return builder.getPanel();
	}

	private TxtCampo criarCampoNomeMapa() {
		TxtCampo txt = OpcaoMapas_DadosMapaEcu.criarCampoTexto(14);
		txtNomeMapa = txt;
		return txt;
	}

	@Override
	public void carregarDadosDoMapa() {
		MotorMapa motorMapa = MotorMapaFactory.getInstance();
		txtNomeMapa.setValue(motorMapa.getNomeMapa());
	}

	@Override
	public void executarProcesso() {
		// The in-memory map is updated in every mode, before the real-time check.
		MotorMapaFactory.getInstance().setNomeMapa(txtNomeMapa.getText());
		
		ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
		// Outside real-time mode only the in-memory map is changed here.
		if (comunicadorEcu.isModoTempoReal()) {
			try {
				// The counter is set to 30 before the write. Any exception from either call goes
				// to TrataErro instead of propagating to the caller.
				comunicadorEcu.setContadorAlteracoes(30);
				comunicadorEcu.gravarMapa(MotorMapaFactory.getInstance().getMapa());
			} catch (Exception ex) {
				TrataErro.tratar(ex);
			}
		}		
	}

}
