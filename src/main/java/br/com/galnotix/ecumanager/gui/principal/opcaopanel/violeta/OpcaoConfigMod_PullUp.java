/*
 * Provides the violet-group option panel that asks whether a pull-up is configured. It holds one
 * two-entry combo tied to the map field B2_CTRL_PULL_UP_ENTRADA_7, laid out with a JGoodies form
 * builder. The combo is created while the form is built and is also kept in a field.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.violeta;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampo;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampoModel;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JPanel;

public class OpcaoConfigMod_PullUp extends PanelOpcao {


	private ComboCampo cboAtivado;

	public OpcaoConfigMod_PullUp () {
		super(R.get("op.violeta.pullup.caminho"), R.get("op.violeta.pullup.title"), ItemOpcaoCor.VIOLETA);
	}


	@Override
	protected JPanel criarPanelConteudo() {
		// A single row: a right-aligned label column 150 pixels wide, a 4dlu gap, then the combo
		// at its preferred width.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(
				"right:150, 4dlu, pref"));

		builder.append(R.get("op.violeta.pullup.ativado"), criarComboAtivado());

		builder.border(Borders.DIALOG);

		return builder.getPanel();
	}


	/**
	 * Entry order gives the stored value: index 0 is the "nao" text and index 1 the "sim" text.
	 */
	private ComboCampo criarComboAtivado() {
		ComboCampo c = new ComboCampo();
		c.setModel(new ComboCampoModel(new String[] {
				R.get("op.violeta.pullup.configurar.nao"),
				R.get("op.violeta.pullup.configurar.sim")})
		);
		c.setNaoGravaNoMapa();
		c.setCampoMapa(MapaEnum.B2_CTRL_PULL_UP_ENTRADA_7);
		return cboAtivado = c;
	}

}
