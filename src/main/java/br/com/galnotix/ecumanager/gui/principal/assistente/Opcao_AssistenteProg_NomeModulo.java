/*
 * Wizard panel where the user edits the module name held in the shared MotorMapa.
 * criarPanelConteudo builds the form and keeps its text field in txtNomeModulo.
 * carregarDadosDoMapa fills that field from the map, and executarProcesso copies the typed text
 * back. When the ECU link is in real-time mode, executarProcesso also writes the whole map to the
 * ECU. The field is used by both methods, so the content panel must exist before either runs.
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
 * Panel que representar a opcao de nome do modulo
 */
public class Opcao_AssistenteProg_NomeModulo extends PanelOpcao {

	/**
	 * Assigned by criarCampoNomeModulo during criarPanelConteudo and null before that.
	 */
	private TxtCampo txtNomeModulo;
	
	public Opcao_AssistenteProg_NomeModulo() {
		super(R.get("telaassistenteprog.caminho"),
				R.get("telaassistenteprog.nomemodulo.title"),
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
		builder.append(R.get("op.roxo.dadosmapa.nomemodulo"), criarCampoNomeModulo(), new JLabel());
		// This inner panel gets its own dialog border in addition to the outer one added in
		// criarPanelConteudo, so the field is padded twice, unlike the map-name panel.
		builder.border(Borders.DIALOG);
		return builder.getPanel();
	}

	private TxtCampo criarCampoNomeModulo() {
		TxtCampo txt = OpcaoMapas_DadosMapaEcu.criarCampoTexto(16);
		txtNomeModulo = txt;
		return txt;
	}

	@Override
	public void carregarDadosDoMapa() {
		MotorMapa motorMapa = MotorMapaFactory.getInstance();
		txtNomeModulo.setValue(motorMapa.getNomeModulo());
	}

	@Override
	public void executarProcesso() {
		// The name goes into the in-memory map in every mode, whether or not it is then sent to
		// the ECU.
		MotorMapaFactory.getInstance().setNomeModulo(txtNomeModulo.getText());
		
		ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
		// The ECU write is attempted only in real-time mode. Otherwise the change stays in memory.
		if (comunicadorEcu.isModoTempoReal()) {
			try {
				// The counter is set to 30 just before the write. Failures from either call are
				// passed to TrataErro and not rethrown.
				comunicadorEcu.setContadorAlteracoes(30);
				comunicadorEcu.gravarMapa(MotorMapaFactory.getInstance().getMapa());
			} catch (Exception ex) {
				TrataErro.tratar(ex);
			}
		}		
	}

}
