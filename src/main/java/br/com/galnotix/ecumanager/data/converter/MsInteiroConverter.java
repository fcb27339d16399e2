/*
 * Maps one unsigned byte at the item's position plus index to an integer in steps of ten and back,
 * and compares values as plain integers.
 */
package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MsInteiroConverter implements Converter {

    @Override
    public Object get(final byte[] mapa, final DescricaoItemMapa descricao, final int index) {
        final int pos = descricao.getPosicao() + index;
        final int valor = mapa[pos] & 0xFF;
        // Byte 0xFF gives 2550, the largest readable value.
        return valor * 10;
    }

    @Override
    public void set(final byte[] mapa, final DescricaoItemMapa descricao, final Object valor, final int index) {
        final int pos = descricao.getPosicao() + index;
        final int intValue = ((Integer) valor).intValue();
        // Division truncates, so 1235 stores as 123 and reads back as 1230; above 2550 only the
        // low eight bits are kept.
        mapa[pos] = (byte) (intValue / 10);
    }

    @Override
    public boolean equals(final Object oldValue, final Object newValue) {
        final int oldInt = ((Integer) oldValue).intValue();
        final int newInt = ((Integer) newValue).intValue();
        return oldInt == newInt;
    }

    private double round(final double valor) {
        return new BigDecimal(valor).setScale(1, RoundingMode.HALF_UP).doubleValue();
    }

}
