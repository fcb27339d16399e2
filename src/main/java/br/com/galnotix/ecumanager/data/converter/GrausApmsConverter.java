/*
 * Maps one map byte to a signed double in 0.25 steps around an offset byte value, and back. The
 * constructor picks the offset once. get measures how far the stored byte is from it, set adds or
 * subtracts the step count, and equals compares two values rounded to two decimals.
 */
package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class GrausApmsConverter implements Converter {

    /**
     * Byte value that stands for 0.0: 60 when principal is true, otherwise 80.
     */
    private int zero;
    private static final double INCREMENTO = 0.25;

    public GrausApmsConverter(boolean principal) {
        if (principal) {
            this.zero = 60;
        } else {
            this.zero = 80;
        }
    }

    @Override
    public Object get(byte[] mapa, DescricaoItemMapa descricao, int index) {
        int pos = (descricao.getPosicao() + index);
        int parcelas = (mapa[pos] & 0xFF);

        double retorno;
        // With zero at 60, byte 68 reads as 2.0 and byte 52 reads as -2.0.
        if (parcelas > zero) {
            retorno = (parcelas - zero) * INCREMENTO;
        } else if (parcelas < zero) {
            retorno = (zero - parcelas) * INCREMENTO * -1;
        } else {
            retorno = 0;
        }

        return retorno;
    }

    @Override
    public void set(byte[] mapa, DescricaoItemMapa descricao, Object valor, int index) {
        int pos = (descricao.getPosicao() + index);

        double valorDbl = ((Double) valor);
        valorDbl = round(valorDbl);

        // In hundredths, -1.75 becomes -175, and 175 / 25 gives 7 steps, so with zero at 80 the
        // byte written is 73. A value of zero leaves resultado at the offset.
        int valorInt = (int) Math.round(valorDbl * 100);
        int incrementoInt = (int) Math.round(INCREMENTO * 100);
        int resultado = zero;
        int parcelas = Math.abs(valorInt) / incrementoInt;
        if (valorInt > 0) {
            resultado = parcelas + zero;
        } else if (valorInt < 0) {
            resultado = zero - parcelas;
        }

        mapa[pos] = (byte) resultado;
    }

    @Override
    public boolean equals(Object oldValue, Object newValue) {
        double oldDouble = ((Double) oldValue);
        double newDouble = ((Double) newValue);

        oldDouble = round(oldDouble);
        newDouble = round(newDouble);

        return oldDouble == newDouble;
    }

    private double round(double valor) {
        return new BigDecimal(valor).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }
}
