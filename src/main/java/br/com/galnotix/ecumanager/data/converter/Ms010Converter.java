/*
 * Converts one unsigned byte at the item's position plus index to a decimal in tenths and back.
 * get divides the byte by ten and rounds to one place. set multiplies by ten, rounds to the
 * nearest count and stores it. equals compares both values after the same one-place rounding.
 */
package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Ms010Converter implements Converter {

    @Override
    public Object get(final byte[] mapa, final DescricaoItemMapa descricao, final int index) {
        final int pos = descricao.getPosicao() + index;
        final int valor = mapa[pos] & 0xFF;
        // Example: byte 0xC8 is 200, read as 20.0.
        return round((double) valor / 10);
    }

    @Override
    public void set(final byte[] mapa, final DescricaoItemMapa descricao, final Object valor, final int index) {
        final int pos = descricao.getPosicao() + index;
        final double dlbValue = ((Double) valor).doubleValue();
        int intValue = (int) Math.round(dlbValue * 10);
        // Only the low eight bits are kept, so only values from 0 to 25.5 round-trip.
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
        return new BigDecimal(valor).setScale(1, RoundingMode.HALF_UP).doubleValue();
    }
}
