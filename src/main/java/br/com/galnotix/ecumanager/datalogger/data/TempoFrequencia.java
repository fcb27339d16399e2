package br.com.galnotix.ecumanager.datalogger.data;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Eixo de tempo de um log aberto: o tempo de cada amostra, em segundos com duas casas, relativo ao
 * início da largada.
 */
public class TempoFrequencia {

	private final int frequencia;
	private final int qtdPosicoes;
	private float tempoLargada;
	private float[] tempos;

	/**
	 * @param frequencia
	 *            frequência de gravação em Hz (0 é tratado como 1)
	 * @param qtdPosicoes
	 *            quantidade de amostras
	 */
	public TempoFrequencia(int frequencia, int qtdPosicoes) {
		this.frequencia = frequencia > 0 ? frequencia : 1;
		this.qtdPosicoes = qtdPosicoes;
		calcularTempos();
	}

	private void calcularTempos() {
		tempos = new float[qtdPosicoes];
		// Float.toString gives the short decimal form, so 1.1f enters as 1.1 rather than its
		// binary expansion.
		BigDecimal largada = new BigDecimal(Float.toString(tempoLargada));
		for (int i = 0; i < qtdPosicoes; i++) {
			// Example: frequencia 50 and tempoLargada 1.5 give sample 80 the time 1.6 - 1.5 =
			// 0.10. Samples before the start get negative times.
			BigDecimal tempo = BigDecimal.valueOf((double) i / frequencia).subtract(largada);
			tempos[i] = tempo.setScale(2, RoundingMode.HALF_UP).floatValue();
		}
	}

	/**
	 * @return o intervalo entre duas amostras, em segundos
	 */
	public float getFracaoTempo() {
		return 1f / frequencia;
	}

	public float[] getTempos() {
		return tempos;
	}

	/**
	 * This is the sample count, not the last valid index.
	 */
	public int getPosicaoMax() {
		return qtdPosicoes;
	}

	/**
	 * @return a posição cujo tempo é o mais próximo do informado, ou -1 se o tempo estiver fora do
	 *         log
	 */
	public int getPosicaoByTempo(float tempo) {
		if (qtdPosicoes == 0 || tempo < tempos[0] || tempo > tempos[qtdPosicoes - 1]) {
			return -1;
		}
		// Example: tempos[0] -1.5, frequencia 50, tempo 0.1 gives round(1.6 * 50) = 80.
		int pos = Math.round((tempo - tempos[0]) * frequencia);
		pos = Math.max(0, Math.min(pos, qtdPosicoes - 1));
		// O arredondamento dos tempos pode deixar o vizinho mais perto
		while (pos > 0 && Math.abs(tempos[pos - 1] - tempo) < Math.abs(tempos[pos] - tempo)) {
			pos--;
		}
		while (pos < qtdPosicoes - 1 && Math.abs(tempos[pos + 1] - tempo) < Math.abs(tempos[pos] - tempo)) {
			pos++;
		}
		return pos;
	}

	public float getTempoLargada() {
		return tempoLargada;
	}

	/**
	 * Altera o início da largada e recalcula os tempos.
	 */
	public void setTempoLargada(float tempoLargada) {
		// Replaces the tempos array. Arrays taken earlier from getTempos keep the old times.
		this.tempoLargada = tempoLargada;
		calcularTempos();
	}
}
