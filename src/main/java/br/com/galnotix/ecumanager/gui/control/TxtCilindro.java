/*
 * Integer field for cylinder counts from 1 to 8 that only settles on counts the current ECU model
 * supports. With the FUEL_INJECT model it skips 3, 5 and 7, and with other models it skips only 7.
 * getIncremento returns a step that jumps over unsupported counts. tratarMinMax clamps to the
 * range, then snaps a typed value to the nearest supported count, taking the lower one on a tie.
 */
package br.com.galnotix.ecumanager.gui.control;

import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;

public class TxtCilindro extends TxtInt {

    public TxtCilindro() { // (min=1, max=8)
        super(1);
        minMax(1, 8);
        setIncrDescr(1);
    }

    @Override
    protected int getIncremento(int value, boolean incrementar) {
        int valorIncremento;
        boolean ecuFuelInject = MotorMapaFactory.getInstance().getModeloECU() == ModeloECU.FUEL_INJECT;
        if (incrementar) {
            // From 6 the step is 2 to skip 7; with FUEL_INJECT, 2 goes to 4 and 4 goes to 6.
            if (value == 6) valorIncremento = 2;
            else valorIncremento = 1;
            if (ecuFuelInject) {
                int cilindro = value + valorIncremento;
                if (cilindro == 3 || cilindro == 5) valorIncremento++;
            }
        } else {
            // Mirrors the upward case: from 8 the step is -2, and with FUEL_INJECT, 6 goes to 4
            // and 4 goes to 2.
            if (value == 8) valorIncremento = -2;
            else valorIncremento = -1;
            if (ecuFuelInject) {
                int cilindro = value + valorIncremento;
                if (cilindro == 3 || cilindro == 5) valorIncremento--;
            }
        }
        return valorIncremento;
    }

    @Override
    public int tratarMinMax(int value) {
        boolean ecuFuelInject = MotorMapaFactory.getInstance().getModeloECU() == ModeloECU.FUEL_INJECT;

        if (value > maxValue) {
            value = maxValue;
        } else if (value < minValue) {
            value = minValue;
        }

        int[] cilindros;
        if (ecuFuelInject) {
            cilindros = new int[] {1, 2, 4, 6, 8};
        } else {
            cilindros = new int[] {1, 2, 3, 4, 5, 6, 8};
        }

        int valorAnterior = 0;
        int valorProximo = 0;
        // Stops at the first supported count at or above value and keeps the one before it; for
        // FUEL_INJECT and a value of 5, the previous count is 4 and the next is 6.
        for (int cilindro : cilindros) {
            if (value <= cilindro) {
                valorProximo = cilindro;
                break;
            }
            valorAnterior = cilindro; 
        }
        int diferencaValorAnterior = Math.abs(value - valorAnterior);
        int diferencaValorProximo = Math.abs(value - valorProximo);

        // A tie returns the lower count, so 5 becomes 4; a value of 1 has no previous count (0),
        // so 1 wins.
        if (diferencaValorAnterior > diferencaValorProximo) {
            return valorProximo;
        } else {
            return valorAnterior;
        }
    }
}
