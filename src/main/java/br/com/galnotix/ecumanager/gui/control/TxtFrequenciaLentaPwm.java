package br.com.galnotix.ecumanager.gui.control;

/**
 * TxtFrequenciaLentaPwm
 * Campo de frequência lenta de PWM restrito a valores pré-definidos
 */
public class TxtFrequenciaLentaPwm extends TxtDouble {

	/**
	 * Valores possiveis
	 */
	private double[] valores = { 10, 11.1, 12.5, 14.3, 16.7, 20, 25, 33.3, 50, 100 };

	public TxtFrequenciaLentaPwm() {
		super(3, 1);
		setIncrDescr(1.0d);
		minMax(10, 100);
		format("0.0");
	}

	@Override
	protected double getIncremento(double value, boolean incrementar) {
		// Obter o incremento a partir do valor em campo
		double incremento = 0;
		// Moves to the adjacent listed frequency rather than by the step of 1.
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
				// When nothing lies below, i == 0 steps back to 10, which is 0 when already at 10.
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
		// Snaps to the nearest listed frequency, with ties going to the lower one. Example: 30 is
		// 5 from 25 and 3.3 from 33.3, so it becomes 33.3. This replaces rounding to the step in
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
