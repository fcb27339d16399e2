/*
 * Builds the anti-lag (ALS) form: an enable checkbox and trigger settings, then an idle section, a
 * pre-ALS corrections section and an ALS 1 section, each field bound to a B2 MapaEnum entry.
 * criarPanelConteudo wraps a single inner panel made by criarPanelCabecalho, and that inner panel
 * is kept in the panel field. eventoCarregar uses that field to switch the inner panel's direct
 * children on or off according to the ECU model. The field therefore has to be built before any
 * load event arrives.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.gui.control.CheckCampo;
import br.com.galnotix.ecumanager.gui.control.TxtDouble;
import br.com.galnotix.ecumanager.gui.control.TxtInt;
import br.com.galnotix.ecumanager.gui.control.TxtPorcentagem;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class OpcaoFuncEsp_AntiLagRally extends PanelOpcao {

	private CheckCampo chkHabilitado;
	private TxtInt txtConsideraTpsSolto;
	private TxtInt txtPermanecerEmAls;
	private TxtInt txtMarchaLenta;
	private TxtDouble txtAvancoIgnicao;
	private TxtPorcentagem txtCombustivel;
	private TxtInt txtAlsCorteEm;
	private TxtDouble txtAlsAvancoFixo;
	private TxtDouble txtAlsInjecaoCorrigir;
	private TxtDouble txtAlsETps;
	/**
	 * This stays null until criarPanelCabecalho runs, and eventoCarregar dereferences it without a
	 * check.
	 */
	private JPanel panel;

	public OpcaoFuncEsp_AntiLagRally() {
		super(R.get("op.laranja.antilagrally.caminho"),
				R.get("op.laranja.antilagrally.title"), ItemOpcaoCor.LARANJA);
	}

	@Override
	protected JPanel criarPanelConteudo() {

		// A single pref column whose only job is to hold the header panel and give it the dialog
		// border.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(
				"pref"));

		builder.append(criarPanelCabecalho());

		builder.border(Borders.DIALOG);
		return builder.getPanel();
	}

	private JPanel criarPanelCabecalho() {

		// The label column is 100dlu wide and the unit column 45dlu, so the labels of all three
		// sections line up.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(
				"right:100dlu, 4dlu, pref, 4dlu, 45dlu"));

		// Configuracoes
		builder.append("", criarCheckHabilitado(), 3);
		builder.append(
				R.get("op.laranja.antilagrally.consideratpssolto"),
				criarCampoConsideraTpsSolto(), new JLabel("%"));
		builder.append(R.get("op.laranja.antilagrally.permanecerals"),
				criarCampoPermanecerEmAls(), new JLabel("s"));

		// Marcha lenta
		builder.appendSeparator();
		// Section titles are appended with an empty label and span three columns, like the
		// checkbox row.
		builder.append("",
				criarPanelTitulo(R.get("op.laranja.antilagrally.sep.alsmarchalenta")), 3);
		builder.append(R.get("op.laranja.antilagrally.marchalenta"), criarCampoMarchaLenta(),
				new JLabel("rpm"));

		// Pre ALS
		builder.append("", criarPanelTitulo(R.get("op.laranja.antilagrally.sep.correcoes")), 3);
		builder.append(R.get("op.laranja.antilagrally.avancoign"),
				criarCampoAvancoIgnicao(), new JLabel("ºAPMS"));
		builder.append(R.get("op.laranja.antilagrally.combustivel"),
				criarCampoCombustivel(), new JLabel("%"));

		// ALS 1
		builder.appendSeparator();
		builder.append("",
				criarPanelTitulo(R.get("op.laranja.antilagrally.sep.als1")), 3);
		builder.append(R.get("op.laranja.antilagrally.corteem"),
				criarCampoAlsCorteEm(), new JLabel("rpm"));
		builder.append(R.get("op.laranja.antilagrally.avancofixoign"),
				criarCampoAlsAvancoFixo(), new JLabel("ºAPMS"));
		// This reuses the pre-ALS fuel label but is bound to the ALS 1 fuel-correction entry, not
		// the pre-ALS one.
		builder.append(R.get("op.laranja.antilagrally.combustivel"),
				criarCampoAlsInjecaoCorrigir(), new JLabel("%"));
		builder.append(R.get("op.laranja.antilagrally.aberturaborbeletronica"),
				criarCampoAlsETps(), new JLabel("%"));

		panel = builder.getPanel();
		return panel;

	}

	/**
	 * Puts the title in its own growing one-column panel so that it fits a single cell of the
	 * parent grid.
	 */
	private JPanel criarPanelTitulo(String texto) {

		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(
				"pref:grow"));

		builder.appendTitle(texto);

		return builder.getPanel();
	}

	// @formatter:off
	//--------------------------------------------------------------------------
	// Componentes
	//--------------------------------------------------------------------------
	// @formatter:on

	private CheckCampo criarCheckHabilitado() {
		chkHabilitado = new CheckCampo();
		chkHabilitado.setText("Ativado");
		chkHabilitado.setCampoMapa(MapaEnum.B2_MAPA_ALS_LIG_DESLIG);
		return chkHabilitado;
	}

	private TxtInt criarCampoConsideraTpsSolto() {
		txtConsideraTpsSolto = new TxtInt(2).minMax(5, 70).setIncrDescr(1)
				.setCampoMapa(MapaEnum.B2_MAPA_ALS_TPS_SOLTO);
		return txtConsideraTpsSolto;
	}

	private TxtInt criarCampoPermanecerEmAls() {
		txtPermanecerEmAls = new TxtInt(2).minMax(1, 25).setIncrDescr(1)
				.setCampoMapa(MapaEnum.B2_MAPA_ALS_TEMPO_PERMANENCIA);
		return txtPermanecerEmAls;
	}

	private TxtInt criarCampoMarchaLenta() {
		// 700 to 12500 in steps of 50 gives 236 increments. The ALS 1 cut field below runs from
		// 1000 to 12750 in the same step.
		txtMarchaLenta = new TxtInt(5).minMax(700, 12500).setIncrDescr(50)
				.format("#,##0").setCampoMapa(MapaEnum.B2_MAPA_ALS_0_RPM);
		return txtMarchaLenta;
	}

	private TxtDouble criarCampoAvancoIgnicao() {
		// -20 to 43.75 in 0.25 steps is 255 increments.
		txtAvancoIgnicao = new TxtDouble(2, 2).minMax(-20d, 43.75)
				.setIncrDescr(0.25).format("0.00").fixedSignal()
				.setCampoMapa(MapaEnum.B2_MAPA_ALS_0_CORR_PONTO);
		return txtAvancoIgnicao;
	}

	private TxtPorcentagem criarCampoCombustivel() {
		txtCombustivel = new TxtPorcentagem();
		txtCombustivel.minMax(-12.5, 100d);
		txtCombustivel.fixedSignal();
		txtCombustivel.setCampoMapa(MapaEnum.B2_MAPA_ALS_0_CORR_COMB);
		return txtCombustivel;
	}

	private TxtInt criarCampoAlsCorteEm() {
		txtAlsCorteEm = new TxtInt(5).minMax(1000, 12750).setIncrDescr(50)
				.format("#,##0").setCampoMapa(MapaEnum.B2_MAPA_ALS_1_RPM);
		return txtAlsCorteEm;
	}

	private TxtDouble criarCampoAlsAvancoFixo() {
		// -15 to 48.75 in 0.25 steps is also 255 increments, the same span shifted 5 degrees up
		// from the pre-ALS advance.
		txtAlsAvancoFixo = new TxtDouble(2, 2).minMax(-15d, 48.75)
				.setIncrDescr(0.25).format("0.00")
				.setCampoMapa(MapaEnum.B2_MAPA_ALS_1_PONTO);
		return txtAlsAvancoFixo;
	}

	private TxtDouble criarCampoAlsInjecaoCorrigir() {
		// TxtPorcentagem can be stored in a TxtDouble field, so it is a TxtDouble subtype. It uses
		// the same -12.5 to 100 bounds as the pre-ALS fuel correction.
		txtAlsInjecaoCorrigir = new TxtPorcentagem().minMax(-12.5, 100d);
		txtAlsInjecaoCorrigir
				.setCampoMapa(MapaEnum.B2_MAPA_ALS_1_CORR_COMB);
		txtAlsInjecaoCorrigir.fixedSignal();
		return txtAlsInjecaoCorrigir;
	}

	private TxtDouble criarCampoAlsETps() {
		// The range 0 to 100 in 0.5 steps is 200 increments.
		txtAlsETps = new TxtDouble(3, 2).minMax(0d, 100d).setIncrDescr(0.5)
				.format("0.00").setCampoMapa(MapaEnum.B2_MAPA_ALS_1_ETPS);
		return txtAlsETps;
	}

	@Override
	public void eventoCarregar() {
		// The result is recomputed on every load: disabled for FUEL_INJECT and enabled for every
		// other model.
		boolean ecuFuelInject = MotorMapaFactory.getInstance().getModeloECU() == ModeloECU.FUEL_INJECT;
		// Only the direct children of panel are toggled. Swing's setEnabled on a container does
		// not cascade, so components inside the title sub-panels keep their own state.
		for (Component component : panel.getComponents()) {
			component.setEnabled(!ecuFuelInject);
		}
	}

}
