/*
 * Provides the violet-group option panel for the auxiliary rotation input. It has a combo that
 * chooses between the inductive and Hall sensor texts, and an integer field for pulses per
 * revolution. Both controls are created while the form is built, and each is tied to its own map
 * field, B2_ROTACAO_AUXILIAR_SENSOR and B2_ROTACAO_AUXILIAR_DENTES.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.violeta;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.gui.control.TxtInt;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampo;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampoModel;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class OpcaoConfigMod_RotacaoAuxiliar extends PanelOpcao {


	private ComboCampo cboSensor;
	private TxtInt txtDentes;

	@SuppressWarnings("unused")
	private boolean primeiraVezCampoDiametro = true;

	public OpcaoConfigMod_RotacaoAuxiliar () {
		super(R.get("op.violeta.rotacaoaux.caminho"), R.get("op.violeta.rotacaoaux.title"), ItemOpcaoCor.VIOLETA);
	}


	@Override
	protected JPanel criarPanelConteudo() {
		// Five columns: label, gap, control, gap and a 30dlu slot. The combo spans the control,
		// gap and slot columns, while the pulses row puts an empty label in the slot.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(
				"right:150, 4dlu, pref, 4dlu, 30dlu"));

		builder.append(R.get("op.violeta.rotacaoaux.sensor"), criarComboSensor(), 3);

		builder.append(R.get("op.violeta.rotacaoaux.pulsosvolta"), criarCampoDentes(), new JLabel());

		builder.border(Borders.DIALOG);

		return builder.getPanel();
	}


	private ComboCampo criarComboSensor() {
		ComboCampo c = new ComboCampo();
		c.setModel(new ComboCampoModel(new String[] {
				R.get("op.violeta.rotacaoaux.sensor.indutivo"),
				R.get("op.violeta.rotacaoaux.sensor.hall")})
		);
		c.setNaoGravaNoMapa();
		c.setCampoMapa(MapaEnum.B2_ROTACAO_AUXILIAR_SENSOR);
		return cboSensor = c;
	}

	/**
	 * Pulses per revolution: a three-digit integer limited to 1 through 120 and stepped by 1.
	 */
	private TxtInt criarCampoDentes() {
		TxtInt t = new TxtInt(3);
		t.minMax(1, 120);
		t.setIncrDescr(1);
		t.setNaoGravaNoMapa();
		t.setCampoMapa(MapaEnum.B2_ROTACAO_AUXILIAR_DENTES);
		return txtDentes = t;
	}

}
