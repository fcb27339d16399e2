/*
 * Shows one unsigned byte as a value from 0 down to -255: get negates the byte and set stores the
 * magnitude.
 */
package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;

public class Int8NegativoConverter implements Converter {

    @Override
    public Object get(byte[] mapa, DescricaoItemMapa descricao, int index) {

        int pos = (descricao.getPosicao() + index);
        // Byte 30 reads as -30.
        return (mapa[pos] & 0xFF) * -1;
    }

    @Override
    public void set(byte[] mapa, DescricaoItemMapa descricao, Object obj, int index) {

        int intValor = ((Integer) obj).intValue();
        // Because of the absolute value, both -30 and 30 store byte 30, and both read back as -30.
        intValor = Math.abs(intValor);
        int pos = (descricao.getPosicao() + index);
        mapa[pos] = (byte) intValor;
    }

    @Override
    public boolean equals(Object oldValue, Object newValue) {

        int oldInt = ((Integer) oldValue).intValue();
        int newInt = ((Integer) newValue).intValue();

        return oldInt == newInt;
    }

}
