/*
 * Two-digit field from 1 to 32 that steps and snaps through the fixed values 1, 2, 4, 5, 8, 10, 16
 * and 32.
 */
package br.com.galnotix.ecumanager.gui.control;

public class TxtSensibilidadeGear extends TxtInt {

    private int[] valores = new int[] {1, 2, 4, 5, 8, 10, 16, 32};

    public TxtSensibilidadeGear() {
        super(2);
        setIncrDescr(1);
        minMax(1, 32);
    }

    /**
     * Moves to the next larger or smaller listed value; down from 1 falls back to index 0 and
     * gives 0. From 5, up is +3 and down is -1.
     */
    @Override
    protected int getIncremento(int value, boolean incrementar) {
        int incremento = 0;

        if (incrementar) {
            for (int i = 0; i < valores.length; i++) {
                if (valores[i] > value) {
                    incremento = valores[i] - value;
                    break;
                }
            }
        } else {
            for (int i = valores.length - 1; i >= 0; i--) {
                if (valores[i] < value || i == 0) {
                    incremento = valores[i] - value;
                    break;
                }
            }
        }

        return incremento;
    }

    /**
     * Nearest listed value wins, ties going to the lower: 3 gives 2, 6 gives 5, 13 gives 10.
     */
    public int tratarMinMax(int value) {
        if (value > maxValue) {
            value = maxValue;
        } else if (value < minValue) {
            value = minValue;
        }

        int valorAnterior = 0;
        int valorProximo = 0;

        for (int item : valores) {
            if (value <= item) {
                valorProximo = item;
                break;
            }
            valorAnterior = item;
        }

        int diferencaValorAnterior = Math.abs(value - valorAnterior);
        int diferencaValorProximo = Math.abs(value - valorProximo);

        if (diferencaValorAnterior > diferencaValorProximo) {
            return valorProximo;
        }

        return valorAnterior;
    }
}
