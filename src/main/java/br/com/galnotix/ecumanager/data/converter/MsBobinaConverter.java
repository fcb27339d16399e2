/*
 * Converts one unsigned byte to a decimal whose step depends on the entry index: entry 0 counts in
 * 0.20, entry 1 counts in 0.10, and every later entry counts in 0.05. get multiplies the byte by
 * the step in hundredths and divides by 100, and set reverses that. Both methods pick the step
 * with the same index tests, so the two must change together.
 */
package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MsBobinaConverter implements Converter {

    @Override
    public Object get(final byte[] mapa, final DescricaoItemMapa descricao, final int index) {
        final int pos = descricao.getPosicao() + index;
        final int intValue = mapa[pos] & 0xFF;

        int incremento;
        if (index == 0) {
            incremento = 20;
        } else if (index == 1) {
            incremento = 10;
        } else {
            incremento = 5;
        }
        // Example: byte 50 at index 0 gives 50 × 20 / 100 = 10.0.
        final double dlbValue = ((double) intValue * incremento) / 100;
        return round(dlbValue);
    }

    @Override
    public void set(final byte[] mapa, final DescricaoItemMapa descricao, final Object valor, final int index) {
        final int pos = descricao.getPosicao() + index;

        final double valorDbl = ((Double) valor).doubleValue();
        int intValue = (int) Math.round(valorDbl * 100);

        int incremento;
        if (index == 0) {
            incremento = 20;
        } else if (index == 1) {
            incremento = 10;
        } else {
            incremento = 5;
        }
        // Integer division truncates: 1.27 at index 2 becomes 127 / 5 = 25, which reads back as
        // 1.25.
        intValue = intValue / incremento;

        mapa[pos] = (byte) intValue;
    }

    @Override
    public boolean equals(final Object oldValue, final Object newValue) {
        double oldDouble = ((Double) oldValue).doubleValue();
        double newDouble = ((Double) newValue).doubleValue();
        oldDouble = round(oldDouble);
        newDouble = round(newDouble);
        return (oldDouble == newDouble);
    }

    private double round(final double valor) {
        return new BigDecimal(valor).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }
}
