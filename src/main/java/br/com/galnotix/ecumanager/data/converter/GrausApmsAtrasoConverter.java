/*
 * Converts one unsigned byte of the map array to a double in steps of 0.25 and back, and compares
 * two such values after rounding both to two decimals. The byte at the item's position plus index
 * holds the count of steps.
 */
package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class GrausApmsAtrasoConverter implements Converter {

    private static final double INCREMENTO = 0.25;

    @Override
    public Object get(byte[] mapa, DescricaoItemMapa descricao, int index) {
        int pos = (descricao.getPosicao() + index);
        // Masking with 0xFF reads the byte as 0 to 255, so get returns 0.0 to 63.75; byte 9 gives
        // 2.25.
        int parcelas = (mapa[pos] & 0xFF);
        return parcelas * INCREMENTO;
    }

    @Override
    public void set(byte[] mapa, DescricaoItemMapa descricao, Object valor, int index) {
        int pos = (descricao.getPosicao() + index);

        double valorDbl = ((Double) valor);
        valorDbl = round(valorDbl);

        // Working in hundredths avoids dividing doubles: 2.30 becomes 230, the step becomes 25,
        // and 230 / 25 truncates to 9. Math.abs drops the sign, and a count above 255 keeps only
        // its low eight bits when cast to byte.
        int valorInt = (int) Math.round(valorDbl * 100);
        int incrementoInt = (int) Math.round(INCREMENTO * 100);
        int parcelas = Math.abs(valorInt) / incrementoInt;

        mapa[pos] = (byte) parcelas;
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
