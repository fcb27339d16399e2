/*
 * Maps one unsigned byte at the item's position plus index to an integer in steps of two and back,
 * and compares values as plain integers.
 */
package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;

public class Ms2Converter implements Converter {

    private static final int INCREMENTO = 2;

    @Override
    public Object get(final byte[] mapa, final DescricaoItemMapa descricao, final int index) {
        final int pos = descricao.getPosicao() + index;
        final int valor = mapa[pos] & 0xFF;
        // Byte 0xFF reads as 510.
        return valor * INCREMENTO;
    }

    @Override
    public void set(final byte[] mapa, final DescricaoItemMapa descricao, final Object valor, final int index) {
        final int intValue = ((Integer) valor).intValue();
        final int pos = descricao.getPosicao() + index;
        // Integer division drops odd remainders, so 7 stores as 3 and reads back as 6; above 510
        // only the low eight bits are kept.
        mapa[pos] = (byte) (intValue / INCREMENTO);
    }

    @Override
    public boolean equals(final Object oldValue, final Object newValue) {
        final int oldInt = ((Integer) oldValue).intValue();
        final int newInt = ((Integer) newValue).intValue();
        return oldInt == newInt;
    }

}
