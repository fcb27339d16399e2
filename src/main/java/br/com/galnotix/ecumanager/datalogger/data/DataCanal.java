package br.com.galnotix.ecumanager.datalogger.data;

import java.util.Arrays;

/**
 * Amostras de um canal dentro de um log aberto, com o mínimo e o máximo e as posições (índices
 * das amostras) em que ocorrem pela primeira vez.
 */
public class DataCanal {

	private Canal canal;
	private float[] valores;
	private float valorMin;
	private float valorMax;
	private int posicaoValorMin;
	private int posicaoValorMax;
	/** Valor na posição do cursor do gráfico */
	private float valorAtual;
	private boolean visivel = true;
	private boolean selecionado;

	public DataCanal(Canal canal, float[] valores) {
		this.canal = canal;
		// The array is kept without copying, and getValores returns it. Writing into it changes
		// the samples without recomputing min and max.
		this.valores = valores;
		calcularMinMax();
	}

	/**
	 * Mantém as amostras de 0 até pos (inclusive), descartando as seguintes.
	 */
	public void cortarParaFrente(int pos) {
		// pos -1 leaves the array empty. A pos past the end pads with zeros, which then count in
		// min and max. A pos below -1 throws.
		valores = Arrays.copyOf(valores, pos + 1);
		calcularMinMax();
	}

	/**
	 * Mantém as amostras de pos até o fim, descartando as anteriores.
	 */
	public void cortarParaTras(int pos) {
		// pos equal to the length leaves the array empty. A larger or negative pos throws.
		valores = Arrays.copyOfRange(valores, pos, valores.length);
		calcularMinMax();
	}

	private void calcularMinMax() {
		// With no samples, min, max and both positions stay 0. Strict comparison keeps the first
		// occurrence: {3, 1, 1} gives posicaoValorMin 1.
		valorMin = 0;
		valorMax = 0;
		posicaoValorMin = 0;
		posicaoValorMax = 0;
		for (int i = 0; i < valores.length; i++) {
			if (i == 0 || valores[i] < valorMin) {
				valorMin = valores[i];
				posicaoValorMin = i;
			}
			if (i == 0 || valores[i] > valorMax) {
				valorMax = valores[i];
				posicaoValorMax = i;
			}
		}
	}

	public Canal getCanal() {
		return canal;
	}

	public void setCanal(Canal canal) {
		this.canal = canal;
	}

	public float[] getValores() {
		return valores;
	}

	public float getValorMin() {
		return valorMin;
	}

	public float getValorMax() {
		return valorMax;
	}

	public int getPosicaoValorMin() {
		return posicaoValorMin;
	}

	public int getPosicaoValorMax() {
		return posicaoValorMax;
	}

	public float getValorAtual() {
		return valorAtual;
	}

	public void setValorAtual(float valorAtual) {
		this.valorAtual = valorAtual;
	}

	public boolean isVisivel() {
		return visivel;
	}

	public void setVisivel(boolean visivel) {
		this.visivel = visivel;
	}

	public boolean isSelecionado() {
		return selecionado;
	}

	public void setSelecionado(boolean selecionado) {
		this.selecionado = selecionado;
	}
}
