package br.com.galnotix.ecumanager.gui.control;

/**
 * TxtFrequencia
 * Campo de frequência restrito a valores pré-definidos
 */
public class TxtFrequencia extends TxtDouble {

	/**
	 * Valores possiveis
	 */
	private double[] valores = { 10, 12.5, 20, 25, 50, 100 };

	public TxtFrequencia() {
		super(3, 1);
		setIncrDescr(1.0d);
		minMax(10, 100);
		format("0.#");
	}

	@Override
	protected double getIncremento(double value, boolean incrementar) {
		// Obter o incremento a partir do valor em campo
		double incremento = 0;
		// Steps move to the adjacent value in valores; free steps are not allowed.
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
				// When nothing lies below, i == 0 gives the step back to 10, which is 0 when
				// already at 10.
				if (this.valores[i] < value || i == 0) {
					incremento = this.valores[i] - value;
					break;
				}
			}
		}
		return incremento;
	}

	@Override
	public double tratarMinMax(double value) {
		if (value > this.maxValue) {
			value = this.maxValue;
		} else if (value < this.minValue) {
			value = this.minValue;
		}
		// Snaps to the nearest listed value, with ties going to the lower one. Example: 15 is 2.5
		// from 12.5 and 5 from 20, so it becomes 12.5. This overrides rounding to the step in
		// TxtDouble.
		double valorAnterior = 0;
		double valorProximo = 0;
		for (double item : this.valores) {
			if (value <= item) {
				valorProximo = item;
				break;
			} else {
				valorAnterior = item;
			}
		}
		double diferencaValorAnterior = Math.abs(value - valorAnterior);
		double diferencaValorProximo = Math.abs(value - valorProximo);
		if (diferencaValorAnterior > diferencaValorProximo) {
			return valorProximo;
		} else {
			return valorAnterior;
		}
	}

}
