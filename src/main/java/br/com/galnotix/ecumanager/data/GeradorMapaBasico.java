package br.com.galnotix.ecumanager.data;

import br.com.galnotix.ecumanager.data.enuns.CargaBobinaMapaBasicoEnum;
import br.com.galnotix.ecumanager.data.enuns.ComandoValvulaEnum;
import br.com.galnotix.ecumanager.data.enuns.CombustivelEnum;
import br.com.galnotix.ecumanager.data.enuns.ModoBancadaBEnum;
import br.com.galnotix.ecumanager.data.enuns.TaxaCompressaoMotorEnum;
import br.com.galnotix.ecumanager.data.enuns.VazaoInjetoresBancadaAEnum;
import br.com.galnotix.ecumanager.data.limiter.BarLimiter;
import br.com.galnotix.ecumanager.data.limiter.CargaBobinaLimiter;
import br.com.galnotix.ecumanager.data.limiter.LimiterItem;
import br.com.galnotix.ecumanager.data.limiter.RpmLimiter;
import br.com.galnotix.ecumanager.data.limiter.TpsLimiter;

/**
 * Gera um mapa básico 2D de injeção e ignição no mapa de trabalho a partir das escolhas da tela de
 * mapa básico. Só as tabelas 2D são preenchidas (injeção por MAP e TPS das bancadas A e B, correção
 * de injeção por rotação, avanço por rotação, correções de ignição por MAP e TPS e carga de
 * bobina); as configurações do módulo não são alteradas.
 * <p>
 * Regras:
 * <ul>
 * <li>Tempo de injeção à pressão atmosférica: 6,0 ms (gasolina, injetores de vazão média), vezes o
 * fator do combustível (etanol 1,4; metanol 2,1) e o da vazão (alta 0,75; baixa 1,35).</li>
 * <li>Por MAP o tempo é proporcional à pressão absoluta (bar relativo + 1), com 5% a mais por bar
 * de pressão positiva; por TPS sobe de 25% (borboleta fechada) a 100% (aberta), mais rápido no
 * início do curso.</li>
 * <li>Bancada B independente: a partir da pressão de início da bancada B, a bancada A fica no tempo
 * daquela pressão e a bancada B injeta o restante; abaixo dela (e nas tabelas por TPS) a bancada B
 * fica em 0.</li>
 * <li>Comando de alta performance: correção por rotação mais pobre em baixa e mais rica em alta.</li>
 * <li>Avanço: taxa de compressão alta tira 3°, baixa soma 3°; etanol soma 3°, metanol 5°. O vácuo
 * adianta a ignição e a pressão positiva atrasa (menos com álcool).</li>
 * <li>Carga de bobina reduzida: 75% da padrão.</li>
 * </ul>
 */
public class GeradorMapaBasico {

	/**
	 * Gasoline, medium-flow injectors, 0 bar relative. The fuel and flow factors multiply it.
	 */
	private static final double TEMPO_INJ_ATMOSFERICO = 6.0;
	/**
	 * Every MAP point is capped here, including the sum of banks A and B.
	 */
	private static final double TEMPO_INJ_MAXIMO = 30.0;

	/** Correção de injeção por rotação (rpm, %) com o comando original. */
	private static final double[][] CORR_RPM_ORIGINAL = {
		{0, -10}, {1000, -10}, {2500, 0}, {4000, 5}, {6000, 0}, {8000, -5}, {16000, -5}};
	/** Correção de injeção por rotação (rpm, %) com o comando de alta performance. */
	private static final double[][] CORR_RPM_ALTA_PERFORMANCE = {
		{0, -20}, {1000, -20}, {3000, -10}, {5000, 0}, {7000, 8}, {9000, 5}, {16000, 5}};
	/** Avanço por rotação (rpm, graus) para gasolina e taxa de compressão média. */
	private static final double[][] AVANCO_RPM = {
		{0, 10}, {1000, 14}, {2000, 22}, {3000, 28}, {4000, 32}, {16000, 32}};
	/** Carga de bobina padrão (ms) em cada ponto do eixo da carga de bobina. */
	private static final double[] CARGA_BOBINA_PADRAO = {6.0, 5.0, 4.0, 3.6, 3.6, 3.6, 3.6, 3.4, 3.2, 3.0, 2.8};

	private TaxaCompressaoMotorEnum taxaCompressaoMotor;
	private ComandoValvulaEnum comandoValvula;
	private VazaoInjetoresBancadaAEnum vazaoInjetoresBancadaA;
	private CargaBobinaMapaBasicoEnum cargaBobina;
	private double inicioInjecaoBancadaB;
	private CombustivelEnum combustivel;

	private MotorMapa motorMapa = MotorMapaFactory.getInstance();

	public GeradorMapaBasico(TaxaCompressaoMotorEnum taxaCompressaoMotor, ComandoValvulaEnum comandoValvula,
			VazaoInjetoresBancadaAEnum vazaoInjetoresBancadaA, CargaBobinaMapaBasicoEnum cargaBobina,
			double inicioInjecaoBancadaB, CombustivelEnum combustivel) {
		this.taxaCompressaoMotor = taxaCompressaoMotor;
		this.comandoValvula = comandoValvula;
		this.vazaoInjetoresBancadaA = vazaoInjetoresBancadaA;
		this.cargaBobina = cargaBobina;
		this.inicioInjecaoBancadaB = inicioInjecaoBancadaB;
		this.combustivel = combustivel;
	}

	public void processar() {
		gerarInjecao();
		gerarIgnicao();
		gerarCargaBobina();
		// Set only after all three tables are written. If one of them throws, the flag is left as
		// it was.
		motorMapa.set(MapaEnum.B0_FLAG_GERAR_MAPA_INCIAL_OK, true);
	}

	private void gerarInjecao() {
		// Ethanol with low-flow injectors gives 6.0 × 1.4 × 1.35 = 11.34 ms.
		double tempoAtmosferico = TEMPO_INJ_ATMOSFERICO * getFatorCombustivel() * getFatorVazao();
		// The stored value is compared with the enum ordinal, so reordering ModoBancadaBEnum
		// changes this test.
		boolean bancadaBIndependente = (int) motorMapa.get(MapaEnum.B0_CONFIG_MODO_BANCADA_B) == ModoBancadaBEnum.B_INDEPENDENTE.ordinal();
		double tempoInicioB = tempoPorMap(tempoAtmosferico, inicioInjecaoBancadaB);

		for (LimiterItem item : new BarLimiter().getTodosItens()) {
			double tempo = tempoPorMap(tempoAtmosferico, item.getValor());
			double tempoA = tempo;
			double tempoB = 0;
			// Gasoline, medium flow, bank B from 1.0 bar: bank A stops at 6 × 2 × 1.05 = 12.6 ms.
			// At 2.0 bar the total of 6 × 3 × 1.1 = 19.8 ms gives A 12.6 ms and B 7.2 ms.
			if (bancadaBIndependente && item.getValor() >= inicioInjecaoBancadaB) {
				// The min keeps tempoB at zero or above when both times hit the 30 ms cap.
				tempoA = Math.min(tempo, tempoInicioB);
				tempoB = tempo - tempoA;
			}
			motorMapa.set(MapaEnum.B0_INJ_MAP_A, arredondarMs(tempoA), item.getPosicao());
			motorMapa.set(MapaEnum.B0_INJ_MAP_B, arredondarMs(tempoB), item.getPosicao());
		}

		for (LimiterItem item : new TpsLimiter().getTodosItens()) {
			// TPS values are percent. At 50% the factor is 0.25 + 0.75 × (1 − 0.25) = 0.8125.
			double abertura = item.getValor() / 100;
			double fator = 0.25 + 0.75 * (1 - (1 - abertura) * (1 - abertura));
			motorMapa.set(MapaEnum.B0_INJ_TPS_A, arredondarMs(tempoAtmosferico * fator), item.getPosicao());
			motorMapa.set(MapaEnum.B0_INJ_TPS_B, 0.0, item.getPosicao());
		}

		// Every value other than ALTA_PERFORMANCE uses the original table.
		double[][] correcao = comandoValvula == ComandoValvulaEnum.ALTA_PERFORMANCE ? CORR_RPM_ALTA_PERFORMANCE : CORR_RPM_ORIGINAL;
		for (LimiterItem item : new RpmLimiter().getTodosItens()) {
			motorMapa.set(MapaEnum.B1_INJ_CORR_RPM, arredondarPorcentagem(interpolar(correcao, item.getValor())), item.getPosicao());
		}
	}

	/**
	 * Tempo proporcional à pressão absoluta, com enriquecimento sob pressão positiva.
	 */
	private double tempoPorMap(double tempoAtmosferico, double bar) {
		// -0.5 bar gives half the atmospheric time. 1.0 bar gives 2 × 1.05 = 2.1 times it.
		double tempo = tempoAtmosferico * (bar + 1);
		if (bar > 0) {
			tempo = tempo * (1 + 0.05 * bar);
		}
		return Math.min(tempo, TEMPO_INJ_MAXIMO);
	}

	private void gerarIgnicao() {
		double ajusteAvanco = 0;
		// The two adjustments add up, so high compression with methanol gives −3 + 5 = +2°.
		if (taxaCompressaoMotor == TaxaCompressaoMotorEnum.ALTA) {
			ajusteAvanco -= 3;
		} else if (taxaCompressaoMotor == TaxaCompressaoMotorEnum.BAIXA) {
			ajusteAvanco += 3;
		}
		if (combustivel == CombustivelEnum.ETANOL) {
			ajusteAvanco += 3;
		} else if (combustivel == CombustivelEnum.METANOL) {
			ajusteAvanco += 5;
		}

		for (LimiterItem item : new RpmLimiter().getTodosItens()) {
			double avanco = interpolar(AVANCO_RPM, item.getValor()) + ajusteAvanco;
			// Clamped to the field's range of −15° to 48.75°.
			motorMapa.set(MapaEnum.B1_IGN_AVANCO_RPM, arredondarGraus(avanco, -15, 48.75), item.getPosicao());
		}

		// Vácuo adianta até 9°; pressão positiva atrasa 8° por bar (5° com álcool).
		double atrasoPorBar = combustivel == CombustivelEnum.GASOLINA ? 8 : 5;
		for (LimiterItem item : new BarLimiter().getTodosItens()) {
			double bar = item.getValor();
			// −0.5 bar gives +5°. 1.5 bar on gasoline gives −12°, and above 2.5 bar the −20° limit
			// holds it.
			double correcao = bar < 0 ? -bar * 10 : -bar * atrasoPorBar;
			motorMapa.set(MapaEnum.B1_IGN_CORR_MAP, arredondarGraus(correcao, -20, 43.75), item.getPosicao());
		}

		// Borboleta pouco aberta adianta até 8°, sem correção a partir de 50%.
		for (LimiterItem item : new TpsLimiter().getTodosItens()) {
			// 0% gives 8°, and 25% gives 4°.
			double correcao = Math.max(0, 8 * (1 - item.getValor() / 50));
			motorMapa.set(MapaEnum.B1_IGN_CORR_TPS, arredondarGraus(correcao, -20, 43.75), item.getPosicao());
		}
	}

	/**
	 * O passo da carga de bobina depende do ponto: 0,2 ms no primeiro, 0,1 ms no segundo e
	 * 0,05 ms nos demais (MsBobinaConverter).
	 */
	private void gerarCargaBobina() {
		double fator = cargaBobina == CargaBobinaMapaBasicoEnum.REDUZIDA ? 0.75 : 1.0;
		for (LimiterItem item : new CargaBobinaLimiter().getTodosItens()) {
			int pos = item.getPosicao();
			// CARGA_BOBINA_PADRAO has 11 points, so the coil-load axis must not have more
			// positions.
			double passo = pos == 0 ? 0.2 : (pos == 1 ? 0.1 : 0.05);
			// Reduced, point 7: 3.4 × 0.75 = 2.55 ms, which is 51 steps of 0.05.
			double carga = Math.round(CARGA_BOBINA_PADRAO[pos] * fator / passo) * passo;
			// Removes the float residue left by multiplying back by passo.
			motorMapa.set(MapaEnum.B1_IGN_DWELL, Math.round(carga * 100) / 100d, pos);
		}
	}

	private double getFatorCombustivel() {
		switch (combustivel) {
			case ETANOL:
				return 1.4;
			case METANOL:
				return 2.1;
			default:
				return 1.0;
		}
	}

	private double getFatorVazao() {
		switch (vazaoInjetoresBancadaA) {
			case ALTA:
				return 0.75;
			case BAIXA:
				return 1.35;
			default:
				return 1.0;
		}
	}

	/**
	 * Interpolação linear entre os pontos (x, y) da tabela, constante fora dela.
	 */
	private static double interpolar(double[][] pontos, double x) {
		// The x values must be ascending.
		if (x <= pontos[0][0]) {
			return pontos[0][1];
		}
		for (int i = 1; i < pontos.length; i++) {
			if (x <= pontos[i][0]) {
				double[] ant = pontos[i - 1];
				double[] prox = pontos[i];
				// Original table at 1750 rpm: −10 + 10 × 750 / 1500 = −5%.
				return ant[1] + (prox[1] - ant[1]) * (x - ant[0]) / (prox[0] - ant[0]);
			}
		}
		return pontos[pontos.length - 1][1];
	}

	/**
	 * Centésimos de ms, resolução aceita por todos os modelos.
	 */
	private static double arredondarMs(double ms) {
		return Math.round(ms * 100) / 100d;
	}

	/**
	 * Passo de 0,5% até 30% e de 1% acima disso (PorcentagemConverter).
	 */
	private static double arredondarPorcentagem(double porcentagem) {
		// 12.3% becomes 12.5%, and 31.6% becomes 32%.
		if (Math.abs(porcentagem) > 30) {
			return Math.round(porcentagem);
		}
		return Math.round(porcentagem * 2) / 2d;
	}

	/**
	 * Passo de 0,25° dentro dos limites do campo (GrausApmsConverter).
	 */
	private static double arredondarGraus(double graus, double minimo, double maximo) {
		// 10.1° becomes 10.0°, and the result is then clamped to the range from minimo to maximo.
		double valor = Math.round(graus * 4) / 4d;
		return Math.max(minimo, Math.min(maximo, valor));
	}
}
