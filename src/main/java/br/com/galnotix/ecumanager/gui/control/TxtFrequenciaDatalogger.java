package br.com.galnotix.ecumanager.gui.control;

/**
 * TxtFrequenciaDatalogger
 * Campo de frequência do datalogger restrito a valores pré-definidos
 */
public class TxtFrequenciaDatalogger extends TxtInt {

	/**
	 * Valores possiveis
	 */
	private int[] valores = { 5, 10, 20, 25, 50, 100 };

	public TxtFrequenciaDatalogger() {
		super(3);
		setIncrDescr(1);
		minMax(5, 100);
	}

	@Override
	protected int getIncremento(int value, boolean incrementar) {
		// Obter o incremento a partir do valor em campo
		int incremento = 0;
		// Moves to the adjacent value in valores rather than by 1.
		if (incrementar) {
			// Só pode incrementar para o proximo nivel maior, baseado no valor
			// atual
			for (int i = 0; i < this.valores.length; i++) {
				if (this.valores[i] > value) {
					incremento = this.valores[i] - value;
					break;
				}
			}
		} else {
			// Só pode decrementar para o proximo nivel menor, baseado no valor
			// atual
			for (int i = this.valores.length - 1; i >= 0; i--) {
				// When nothing lies below, i == 0 steps back to 5, which is 0 when already at 5.
				if (this.valores[i] < value || i == 0) {
					incremento = this.valores[i] - value;
					break;
				}
			}
		}
		return incremento;
	}

	@Override
	public int tratarMinMax(int value) {
		if (value > this.maxValue) {
			value = this.maxValue;
		} else if (value < this.minValue) {
			value = this.minValue;
		}
		// Snaps to the nearest listed value, with ties going to the lower one. Example: 15 is
		// exactly between 10 and 20, so it becomes 10; 23 becomes 25.
		int valorAnterior = 0;
		int valorProximo = 0;
		for (int item : this.valores) {
			if (value <= item) {
				valorProximo = item;
				break;
			} else {
				valorAnterior = item;
			}
		}
		int diferencaValorAnterior = Math.abs(value - valorAnterior);
		int diferencaValorProximo = Math.abs(value - valorProximo);
		if (diferencaValorAnterior > diferencaValorProximo) {
			return valorProximo;
		} else {
			return valorAnterior;
		}
	}

}
