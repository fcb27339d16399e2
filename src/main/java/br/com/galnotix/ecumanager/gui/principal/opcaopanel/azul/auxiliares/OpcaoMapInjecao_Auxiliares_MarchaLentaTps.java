/*
 * Builds the form for the TPS-based idle injection options and keeps two of its controls in step
 * with the loaded map. criarPanelConteudo creates a checkbox and four numeric fields and binds
 * each one to a MapaEnum entry. It must run before either event handler, because the fields are
 * only assigned inside the criar* helpers. eventoAntesCarregarMapa resets the injection-time
 * field's precision for the ECU model before a map loads. eventoCarregar then reads the operation
 * mode from the shared MotorMapa and enables or disables the checkbox.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul.auxiliares;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.ModoOperacaoEnum;
import br.com.galnotix.ecumanager.gui.control.CheckCampo;
import br.com.galnotix.ecumanager.gui.control.CheckCampoInt;
import br.com.galnotix.ecumanager.gui.control.TxtDouble;
import br.com.galnotix.ecumanager.gui.control.TxtInt;
import br.com.galnotix.ecumanager.gui.control.TxtPorcentagem;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class OpcaoMapInjecao_Auxiliares_MarchaLentaTps extends PanelOpcao {

	private CheckCampo chkMarchaLentaTps_Ativado;
	private TxtDouble txtMarchaLentaTps_TempoInjecao;
	private TxtPorcentagem txtMarchaLentaTps_CorrecaoMotorFrio;
	private TxtInt txtMarchaLentaTps_TpsAbaixoDe;
	private TxtInt txtMarchaLentaTps_RpmAbaixoDe;

	/**
	 * The five columns are a right-aligned label, a gap, the input control, a gap, and a 185dlu
	 * column that holds either the unit label or the tail of a spanning control.
	 */
	private final String LAYOUT_POSITION = "right:140, 4dlu, pref, 4dlu, 185dlu";

	public OpcaoMapInjecao_Auxiliares_MarchaLentaTps() {
		super(R.get("op.azul.auxiliares.marchalentatps.caminho"), R.get("op.azul.auxiliares.marchalentatps.title"),
				ItemOpcaoCor.AZUL);
	}

	@Override
	protected JPanel criarPanelConteudo() {

		// The checkbox row has an empty label and spans three columns, so it lines up under the
		// inputs. Each later row fills the label, field and unit columns in that order.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(LAYOUT_POSITION));

		// @formatter:off

		builder.append("", criarCheckMarchaLentaTps_Ativado(), 3);
		builder.append(R.get("op.azul.auxiliares.tempoinj"), criarCampoMarchaLentaTps_TempoInjecao(), new JLabel("ms"));
		builder.append(R.get("op.azul.auxiliares.correcaomotorfrio"),
				criarCampoMarchaLentaTps_CorrecaoMotorFrio(), new JLabel("%"));
		builder.append(R.get("op.azul.auxiliares.tpsabaixode"), criarCampoMarchaLentaTps_TpsAbaixoDe(), new JLabel("%"));
		builder.append(R.get("op.azul.auxiliares.rpmabaixode"), criarCampoMarchaLentaTps_RpmAbaixoDe(), new JLabel(
				"rpm"));

		// @formatter:on

		builder.border(Borders.DIALOG);
		return builder.getPanel();
	}

	// @formatter:off
	//--------------------------------------------------------------------------
	// Componentes
	//--------------------------------------------------------------------------
	// @formatter:on

	private CheckCampo criarCheckMarchaLentaTps_Ativado() {
		chkMarchaLentaTps_Ativado = new CheckCampoInt();
		chkMarchaLentaTps_Ativado.setText(R.get("op.azul.auxiliares.ativado"));
		chkMarchaLentaTps_Ativado.setCampoMapa(MapaEnum.B0_CONFIG_LENTA_TPS_MAP);
		return chkMarchaLentaTps_Ativado;
	}

	private TxtDouble criarCampoMarchaLentaTps_TempoInjecao() {
		// The field starts with three decimals and a step of 0.001, matching the default branch of
		// eventoAntesCarregarMapa, which reapplies the precision before every map load.
		txtMarchaLentaTps_TempoInjecao = new TxtDouble(2, 3).minMax(0.2, 10d).setIncrDescr(0.001).format("0.000")
				.setCampoMapa(MapaEnum.B0_INJ_LENTA_TPS_TI);
		return txtMarchaLentaTps_TempoInjecao;
	}

	private TxtPorcentagem criarCampoMarchaLentaTps_CorrecaoMotorFrio() {
		txtMarchaLentaTps_CorrecaoMotorFrio = new TxtPorcentagem();
		txtMarchaLentaTps_CorrecaoMotorFrio.minMax(-50d, 100d);
		txtMarchaLentaTps_CorrecaoMotorFrio.fixedSignal();
		txtMarchaLentaTps_CorrecaoMotorFrio.setCampoMapa(MapaEnum.B0_INJ_LENTA_TPS_CORR_FRIO);
		return txtMarchaLentaTps_CorrecaoMotorFrio;
	}

	private TxtInt criarCampoMarchaLentaTps_TpsAbaixoDe() {
		txtMarchaLentaTps_TpsAbaixoDe = new TxtInt(1).minMax(1, 5).setIncrDescr(1)
				.setCampoMapa(MapaEnum.B0_CONFIG_LENTA_MAX_TPS);
		return txtMarchaLentaTps_TpsAbaixoDe;
	}

	private TxtInt criarCampoMarchaLentaTps_RpmAbaixoDe() {
		// The range 500 to 2500 in steps of 10 gives 200 increments, shown with a thousands
		// separator.
		txtMarchaLentaTps_RpmAbaixoDe = new TxtInt(5).minMax(500, 2500).setIncrDescr(10).format("#,##0")
				.setCampoMapa(MapaEnum.B0_CONFIG_LENTA_MAX_RPM);
		return txtMarchaLentaTps_RpmAbaixoDe;
	}

	// @formatter:off
	//--------------------------------------------------------------------------
	// Eventos
	//--------------------------------------------------------------------------
	// @formatter:on

	@Override
	public void eventoAntesCarregarMapa() {

		// The ECU model comes from the single MotorMapa instance.
		MotorMapa motorMapa = MotorMapaFactory.getInstance();
		ModeloECU modeloECU = motorMapa.getModeloECU();

		// Se for modelo fuel_inject ou power_inject, tratar os campos diferente

		switch (modeloECU) {
			case FUEL_INJECT:
			case POWER_INJECT:
			case POWER_INJECT_LCD:
				// These three models get two decimals and a step of 0.01, so a time shown as 1.250
				// under the default reads 1.25 here.
				txtMarchaLentaTps_TempoInjecao.setCasasDecimais(2).setIncrDescr(0.01).format("0.00").atualizar();
				break;
			default:
				// Every other model, including any added to ModeloECU later, falls back to three
				// decimals.
				txtMarchaLentaTps_TempoInjecao.setCasasDecimais(3).setIncrDescr(0.001).format("0.000").atualizar();
				break;
		}

	}

	@Override
	public void eventoCarregar() {

		MotorMapa motorMapa = MotorMapaFactory.getInstance();
		// The mode is stored as an ordinal index into ModoOperacaoEnum. A non-Integer value throws
		// ClassCastException, and an index past the last constant throws
		// ArrayIndexOutOfBoundsException.
		ModoOperacaoEnum modoOperacao = ModoOperacaoEnum.values()[(Integer) motorMapa
				.get(MapaEnum.B0_CONFIG_MODO_OPERACAO)];

		// This runs on each load, so the checkbox becomes usable again once the map's mode is no
		// longer ASPIRADO_TPS.
		if (modoOperacao == ModoOperacaoEnum.ASPIRADO_TPS) {
			chkMarchaLentaTps_Ativado.setEnabled(false);
		} else {
			chkMarchaLentaTps_Ativado.setEnabled(true);
		}

	}

}
