/*
 * Shows a line chart of injection time against load points, either throttle percentage or pressure
 * in bar, for the bank injection map, and keeps it in step with the ECU configuration. Before each
 * map load, eventoAntesCarregarMapa reads the edit mode, operation mode, bank B mode, map limit
 * and ECU model from the shared MotorMapa instance. It compares them with the values cached from
 * the previous call and, when something changed, sets the decimal format and refills the chart
 * items. The same itens list handed to GraficoLinha at construction is cleared and refilled before
 * recriarGrafico. criarPanelConteudo must run first, because it creates grafico and both text
 * fields. A series-change callback swaps the duty calculation and the title between bank A and
 * bank B.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul;

import br.com.galnotix.ecumanager.data.CalculoDutyMapa;
import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.ModoBancadaBEnum;
import br.com.galnotix.ecumanager.data.enuns.ModoEdicaoEnum;
import br.com.galnotix.ecumanager.data.enuns.ModoOperacaoEnum;
import br.com.galnotix.ecumanager.data.limiter.BarLimiter;
import br.com.galnotix.ecumanager.data.limiter.LimiterBase;
import br.com.galnotix.ecumanager.data.limiter.LimiterItem;
import br.com.galnotix.ecumanager.data.limiter.TpsLimiter;
import br.com.galnotix.ecumanager.gui.chart.linha.GraficoLinha;
import br.com.galnotix.ecumanager.gui.chart.linha.ItemGraficoLinha;
import br.com.galnotix.ecumanager.gui.chart.linha.ajusterapido.TipoAjusteRapidoEnum;
import br.com.galnotix.ecumanager.gui.control.TxtDouble;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

public class OpcaoMapInjecao_Bancada extends PanelOpcao {

	private GraficoLinha grafico;
	private List<ItemGraficoLinha> itens;
	private TxtDouble txtCampo;
	private TxtDouble txtCampoInterpolacao;
	/**
	 * The ultimo* fields cache the configuration seen on the previous eventoAntesCarregarMapa. The
	 * enums start as null and values()[...] never yields null, so the first call always counts as
	 * a change.
	 */
	private ModoEdicaoEnum ultimoModoEdicao;
	private ModoOperacaoEnum ultimoModoOperacao;
	private ModoBancadaBEnum ultimoModoBancadaB;
	private double ultimoLimiteMapaMap;
	private ModeloECU ultimoModeloEcu;

	public OpcaoMapInjecao_Bancada() {
		super(R.get("op.azul.mapasinjecao.caminho"), R.get("op.azul.mapasinjecao.title"), ItemOpcaoCor.AZUL);
	}

	@Override
	protected JPanel criarPanelConteudo() {
		// Created before criarGrafico because this list instance is passed to the GraficoLinha
		// constructor and later refilled in place.
		itens = new ArrayList<ItemGraficoLinha>();

		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow", "fill:pref:grow"));

		builder.add(criarGrafico());

		// itens is still empty here; it is filled only once eventoAntesCarregarMapa detects a
		// configuration change.
		grafico.selecionarPrimeiroItem();

		builder.border(Borders.DIALOG);

		return builder.getPanel();
	}

	private JPanel criarGrafico() {
		// The input range is 0 to 30 with three decimals by default. atualizarCasasDecimais later
		// switches both fields to two decimals for some ECU models.
		txtCampo = new TxtDouble(2, 3).minMax(0.000, 30.000).setIncrDescr(0.001).format("0.000").setUsoGrade();
		txtCampoInterpolacao = new TxtDouble(2, 3).minMax(0.000, 30.000).setIncrDescr(0.001).format("0.000");

		// -1.000 and 5.000 are the same Y bounds passed again to recriarGrafico in
		// popularItensGrafico.
		grafico = new GraficoLinha("", "", txtCampo, itens, -1.000, 5.000, TipoAjusteRapidoEnum.TEMPOS_INJ);
		grafico.definirValoresY(false, "0.000", false);
		grafico.setGatilhoMudancaSerie(this::atualizarAlteracaoSerie);
		grafico.setCampoInterpolacao(txtCampoInterpolacao);

		return grafico.getPanel();
	}

	/**
	 * Picks the load axis from the operation mode, binds one or two map series, and builds one
	 * item per limiter point. It then rebuilds the chart and resets the duty calculation to bank
	 * A's mode and deadtime.
	 */
	private void popularItensGrafico(ModoEdicaoEnum modoEdicao, ModoOperacaoEnum modoOperacao,
			ModoBancadaBEnum modoBancadaB) {
		itens.clear();

		String rotuloDominio = "";
		LimiterBase limiter = null;

		switch (modoOperacao) {
		case ASPIRADO_TPS:
			limiter = new TpsLimiter();
			rotuloDominio = R.get("op.azul.mapasinjecao.grafico.tps");

			grafico.definirUnidadesTitulo("%", "ms");

			// With an independent bank B, the A and B maps become two series and the bank selector
			// is enabled. Otherwise only map A is charted.
			if (modoBancadaB == ModoBancadaBEnum.B_INDEPENDENTE) {
				grafico.setCamposMapa(new MapaEnum[] { MapaEnum.B0_INJ_TPS_A, MapaEnum.B0_INJ_TPS_B });
				grafico.setHabilitarControleBancadas(true);
			} else {
				grafico.setCampoMapa(MapaEnum.B0_INJ_TPS_A);
				grafico.setHabilitarControleBancadas(false);
			}
			break;

		case ASPIRADO_MAP:
		case TURBO_MAP:
			limiter = new BarLimiter();
			rotuloDominio = R.get("op.azul.mapasinjecao.grafico.map");
			grafico.setCampoMapa(MapaEnum.B0_INJ_MAP_A);
			grafico.definirUnidadesTitulo("bar", "ms");

			if (modoBancadaB == ModoBancadaBEnum.B_INDEPENDENTE) {
				grafico.setCamposMapa(new MapaEnum[] { MapaEnum.B0_INJ_MAP_A, MapaEnum.B0_INJ_MAP_B });
				grafico.setHabilitarControleBancadas(true);
			} else {
				grafico.setCampoMapa(MapaEnum.B0_INJ_MAP_A);
				grafico.setHabilitarControleBancadas(false);
			}
			break;
		}

		List<LimiterItem> limiterItens = limiter.getItens();
		for (LimiterItem limiterItem : limiterItens) {
			// Each item takes the limiter's formatted value as its label and keeps the limiter
			// position. Every item starts at 0.000.
			itens.add(new ItemGraficoLinha(limiterItem.getValorFormatado(), 0.000, limiterItem.getPosicao()));
		}

		// This runs after atualizarCasasDecimais in eventoAntesCarregarMapa, so in simple mode the
		// 0.040 step overrides the 0.01 or 0.001 step set there.
		if (modoEdicao == ModoEdicaoEnum.MODO_SIMPLES) {
			txtCampo.setIncrDescr(0.040);
		}

		grafico.recriarGrafico(rotuloDominio, R.get("op.azul.mapasinjecao.grafico.tempoinjecao"), -1.000, 5.000);
		// Matches series 0 (bank A); atualizarAlteracaoSerie replaces it when another series is
		// selected.
		grafico.setCalculoDutyMapa(new CalculoDutyMapa(MapaEnum.B0_CONFIG_MODO_INJECAO, MapaEnum.B0_CONFIG_DEADTIME_A));

	}

	@Override
	public void eventoAntesCarregarMapa() {
		MotorMapa motorMapa = MotorMapaFactory.getInstance();

		// Modes are stored as ordinals and turned back into enums by index. A stored value outside
		// the enum's range makes values()[...] throw ArrayIndexOutOfBoundsException.
		ModoEdicaoEnum modoEdicao = ModoEdicaoEnum.values()[(int) motorMapa.get(MapaEnum.B0_CONFIG_MODO_EDICAO)];
		ModoOperacaoEnum modoOperacao = ModoOperacaoEnum.values()[(int) motorMapa.get(MapaEnum.B0_CONFIG_MODO_OPERACAO)];
		ModoBancadaBEnum modoBancadaB = ModoBancadaBEnum.values()[(int) motorMapa.get(MapaEnum.B0_CONFIG_MODO_BANCADA_B)];
		double limiteMapaMap = (double) motorMapa.get(MapaEnum.B0_CONFIG_LIMITE_MAPA_MAP_FLASH);
		ModeloECU modeloECU = motorMapa.getModeloECU();

		boolean atualizarMapa = false;

		// Any single difference in the four configuration values is enough to rebuild. The ECU
		// model is not part of this flag.
		if (modoEdicao != ultimoModoEdicao) {
			atualizarMapa = true;
		} else if (modoOperacao != ultimoModoOperacao) {
			atualizarMapa = true;
		} else if (modoBancadaB != ultimoModoBancadaB) {
			atualizarMapa = true;
		} else if (limiteMapaMap != ultimoLimiteMapaMap) {
			atualizarMapa = true;
		}

		// The cache is updated unconditionally, so the next call compares against the
		// configuration just read.
		ultimoModoEdicao = modoEdicao;
		ultimoModoOperacao = modoOperacao;
		ultimoModoBancadaB = modoBancadaB;
		ultimoLimiteMapaMap = limiteMapaMap;

		// Applied on every call, even without a rebuild, so interpolation handling always follows
		// the current edit mode.
		grafico.setTratarInterpolacao(modoEdicao == ModoEdicaoEnum.MODO_SIMPLES);

		// Verificando se o modelo de ECU mudou.
		if (modeloECU != ultimoModeloEcu || atualizarMapa) {
			ultimoModeloEcu = modeloECU;

			// This also runs on a configuration change, so the decimal step is reset before
			// popularItensGrafico can apply the simple-mode step. An ECU model change alone
			// updates the formats without refilling the items.
			atualizarCasasDecimais(modeloECU);
		}

		// Recarregando os dados do mapa
		if (atualizarMapa) {
			// Items and chart are rebuilt only when the edit, operation or bank B mode, or the map
			// limit, changed.
			popularItensGrafico(modoEdicao, modoOperacao, modoBancadaB);
		}
	}

	/**
	 * Three models use two decimals and every other model uses three. Both input fields and the
	 * chart's Y labels are kept on the same format.
	 */
	private void atualizarCasasDecimais(ModeloECU modeloECU) {
		switch (modeloECU) {
		case FUEL_INJECT:
		case POWER_INJECT:
		case POWER_INJECT_LCD:
			txtCampo.setCasasDecimais(2).setIncrDescr(0.01).format("0.00");
			txtCampoInterpolacao.setCasasDecimais(2).setIncrDescr(0.01).format("0.00");
			grafico.definirValoresY(false, "0.00", false);
			break;

		default:
			txtCampo.setCasasDecimais(3).setIncrDescr(0.001).format("0.000");
			txtCampoInterpolacao.setCasasDecimais(3).setIncrDescr(0.001).format("0.000");
			grafico.definirValoresY(false, "0.000", false);
			break;
		}
	}

	/**
	 * Acts only when bank B is independent. Series 0 is bank A and any other index is bank B, each
	 * with its own injection mode, deadtime and title.
	 */
	private void atualizarAlteracaoSerie() {
		if (ultimoModoBancadaB == ModoBancadaBEnum.B_INDEPENDENTE) {
			if (grafico.getSerieSelecionada() == 0) {
				grafico.setCalculoDutyMapa(new CalculoDutyMapa(MapaEnum.B0_CONFIG_MODO_INJECAO, MapaEnum.B0_CONFIG_DEADTIME_A));
				setTitulo(R.get("op.azul.mapasinjecao.mapainjbancadaa"));
			} else {
				grafico.setCalculoDutyMapa(new CalculoDutyMapa(MapaEnum.B2_CONFIG2_MODO_INJECAO_BANCADA_B, MapaEnum.B0_CONFIG_DEADTIME_B));
				setTitulo(R.get("op.azul.mapasinjecao.mapainjbancadab"));
			}
		}
	}

	@Override
	public void eventoFechar() {
		// Leaves the selection on the first item, so reopening the option starts from there.
		grafico.selecionarPrimeiroItem();
	}

	@Override
	public void eventoCarregar() {
		// Returns to series 0, the bank A series when two series are shown.
		grafico.alterarSerieGrafico(0);
	}
}
