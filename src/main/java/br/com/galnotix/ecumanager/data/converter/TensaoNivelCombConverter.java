/*
 * Stores a decimal in hundredths as a 16-bit unsigned count over two bytes, low byte first, with
 * entry n starting at position plus 2n. get divides the count by 100 and rounds to two places. set
 * multiplies by 100, rounds to the nearest count and splits it into two bytes.
 */
package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class TensaoNivelCombConverter implements Converter {

    @Override
    public Object get(final byte[] mapa, final DescricaoItemMapa descricao, final int index) {
        final int pos = descricao.getPosicao() + (index * 2);
        final int lo = mapa[pos] & 0xFF;
        final int hi = mapa[pos + 1] & 0xFF;
        int intValor = hi;
        intValor <<= 8;
        intValor |= lo;
        // Example: lo 0xF4 and hi 0x01 give 500, returned as 5.0.
        return round((double) intValor / 100);
    }

    @Override
    public void set(final byte[] mapa, final DescricaoItemMapa descricao, final Object valor, final int index) {
        final double valorDouble = ((Double) valor).doubleValue();

        final int valorInt = (int) Math.round(valorDouble * 100);
        final int lo = (valorInt) & 0xFF;
        // Only 16 bits are kept, so only values from 0 to 655.35 round-trip.
        final int hi = (valorInt >> 8) & 0xFF;

        final int pos = descricao.getPosicao() + (index * 2);
        mapa[pos] = (byte) lo;
        mapa[pos + 1] = (byte) hi;
    }

    @Override
    public boolean equals(final Object oldValue, final Object newValue) {
        final double oldDouble = ((Double) oldValue).doubleValue();
        final double newDouble = ((Double) newValue).doubleValue();
        // The doubles are compared exactly, with no rounding, so 1.0 and 1.004 count as different.
        return (oldDouble == newDouble);
    }

    private double round(final double valor) {
        return new BigDecimal(valor).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

}
