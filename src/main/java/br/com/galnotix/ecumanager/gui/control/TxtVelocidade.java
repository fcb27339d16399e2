/*
 * Speed field limited to 0 to 400 whose step, given by getIncremento, is 1 below 100 and 2 from
 * 100 upward.
 */
package br.com.galnotix.ecumanager.gui.control;

/**
 * <p>
 * Classe responsável por implementar um componente para velocidade.
 * </p>
 *
 */
public class TxtVelocidade extends TxtInt {

	public TxtVelocidade() {
		super(3);
		minMax(0, 400);
		setIncrDescr(1);
	}

	@Override
	protected int getIncremento(int value, boolean incrementar) {
		int valorIncremento;
		if (incrementar) {
			if (value >= 100) {
				valorIncremento = 2;
			} else {
				valorIncremento = 1;
			}
		} else {
			// Strict comparison: stepping down from 100 gives 99, while stepping down from 102
			// gives 100.
			if (value > 100) {
				valorIncremento = -2;
			} else {
				valorIncremento = -1;
			}
		}
		return valorIncremento;
	}

}
