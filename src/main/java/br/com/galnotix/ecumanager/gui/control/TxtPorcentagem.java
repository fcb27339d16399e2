/*
 * Percentage field from -95.0 to 100.0 with one decimal, stepped by 0.5 near zero and 1.0 beyond
 * ±30.
 */
package br.com.galnotix.ecumanager.gui.control;

public class TxtPorcentagem extends TxtDouble {

    public TxtPorcentagem() {
        super(3, 1);

        minMax(-95.0, 100.0);
        setIncrDescr(0.5);
        format("#0.0");
    }

    /**
     * At the ±30 limits the step away from zero is 1.0 and the step back is 0.5; at 30.0, up is
     * 1.0 and down is 0.5.
     */
    @Override
    protected double getIncremento(double value, boolean incrementar) {
        double valorIncremento;
        if (incrementar) {
            if (value >= 30.0 || value < -30.0) {
                valorIncremento = 1.0;
            } else {
                valorIncremento = 0.5;
            }
        } else {
            if (value <= -30.0 || value > 30.0) {
                valorIncremento = -1.0;
            } else {
                valorIncremento = -0.5;
            }
        }

        return valorIncremento;
    }
}
