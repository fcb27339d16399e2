/*
 * Maps one unsigned byte at the item's position plus index to an integer in multiples of five and
 * back, and compares values as plain integers.
 */
package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;

public class TpsObjetivoConverter implements Converter {

    private static final int FATOR = 5;

    @Override
    public Object get(final byte[] mapa, final DescricaoItemMapa descricao, final int index) {
        final int pos = descricao.getPosicao() + index;
        final int valor = mapa[pos] & 0xFF;
        // Byte 0xFF reads as 1275.
        return valor * FATOR;
    }

    @Override
    public void set(final byte[] mapa, final DescricaoItemMapa descricao, final Object valor, final int index) {
        final int intValue = ((Integer) valor).intValue();
        final int pos = descricao.getPosicao() + index;
        // Division truncates, so 12 stores as 2 and reads back as 10; above 1275 only the low
        // eight bits are kept.
        mapa[pos] = (byte) (intValue / FATOR);
    }

    @Override
    public boolean equals(final Object oldValue, final Object newValue) {
        final int oldInt = ((Integer) oldValue).intValue();
        final int newInt = ((Integer) newValue).intValue();
        return (oldInt == newInt);
    }

}
