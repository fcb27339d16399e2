/*
 * Passes one byte through as an unsigned integer from 0 to 255, and compares two Integers by
 * value.
 */
package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;

public class Int8Converter implements Converter {

    @Override
    public Object get(byte[] mapa, DescricaoItemMapa descricao, int index) {

        int pos = (descricao.getPosicao() + index);
        // Masking with 0xFF turns byte -1 into 255.
        return (mapa[pos] & 0xFF);
    }

    @Override
    public void set(byte[] mapa, DescricaoItemMapa descricao, Object obj, int index) {

        int intValor = ((Integer) obj).intValue();
        int pos = (descricao.getPosicao() + index);
        // The cast keeps the low eight bits, so 256 stores 0 and reads back as 0.
        mapa[pos] = (byte) intValor;
    }

    @Override
    public boolean equals(Object oldValue, Object newValue) {

        int oldInt = ((Integer) oldValue).intValue();
        int newInt = ((Integer) newValue).intValue();

        return oldInt == newInt;
    }

}
