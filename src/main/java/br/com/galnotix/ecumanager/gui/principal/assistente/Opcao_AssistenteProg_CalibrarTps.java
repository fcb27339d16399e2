/*
 * Wizard panel for the TPS calibration step, using the wizard path and calibration title resources
 * with the light blue colour. Its body is a single centred text.
 */
package br.com.galnotix.ecumanager.gui.principal.assistente;

import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JPanel;

/**
 * Panel que representar a opcao de ajustes de tps
 */
public class Opcao_AssistenteProg_CalibrarTps extends PanelOpcao {

	public Opcao_AssistenteProg_CalibrarTps() {
		super(R.get("telaassistenteprog.caminho"),
				R.get("telaassistenteprog.calibrartps.title"),
				ItemOpcaoCor.AZUL_CLARO);
	}

	@Override
	protected JPanel criarPanelConteudo() {
		// A single cell that grows in both directions keeps the text centred. The text is a fixed
		// literal rather than a resource lookup, so it does not change with the language.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("center:pref:grow", "center:pref:grow"));
		builder.append("Calibração do TPS");
		builder.border(Borders.DIALOG);
		return builder.getPanel();
	}

}
