/*
 * Treats one byte as a two-state switch: byte 10 reads as 1 and any other byte reads as 0. set
 * writes 10 for 1 and 5 for anything else.
 */
package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;

public class Int5_10Converter implements Converter {

    @Override
    public Object get(byte[] mapa, DescricaoItemMapa descricao, int index) {

        int pos = (descricao.getPosicao() + index);
        int intValue = (mapa[pos] & 0xFF);
        // Bytes 5, 0 and 255 all read as 0, and writing that 0 back stores 5.
        return (intValue == 10) ? 1 : 0;
    }

    @Override
    public void set(byte[] mapa, DescricaoItemMapa descricao, Object obj, int index) {

        int intValue = ((Integer) obj).intValue();
        int pos = (descricao.getPosicao() + index);

        mapa[pos] = (byte) ((intValue == 1) ? 10 : 5);
    }

    @Override
    public boolean equals(Object oldValue, Object newValue) {
        int oldInt = ((Integer) oldValue).intValue();
        int newInt = ((Integer) newValue).intValue();

        return oldInt == newInt;
    }

}
