/*
 * Stores an integer in tens in one unsigned byte: get multiplies the byte by 10 and set divides by
 * 10, so readable values run from 0 to 2550.
 */
package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;

public class Int10Converter implements Converter {

    private static final int INCREMENTO = 10;

    @Override
    public Object get(byte[] mapa, DescricaoItemMapa descricao, int index) {

        int pos = (descricao.getPosicao() + index);
        int valor = (mapa[pos] & 0xFF);
        return (valor * INCREMENTO);
    }

    @Override
    public void set(byte[] mapa, DescricaoItemMapa descricao, Object obj, int index) {

        int intValue = ((Integer) obj).intValue();
        int pos = (descricao.getPosicao() + index);

        // Integer division truncates, so 1234 stores 123 and reads back as 1230, and values below
        // 10 store 0.
        mapa[pos] = (byte) (intValue / INCREMENTO);
    }

    @Override
    public boolean equals(Object oldValue, Object newValue) {
        // Compares the exact Integers, so 1234 and 1230 differ even though they store the same
        // byte.
        int oldInt = ((Integer) oldValue).intValue();
        int newInt = ((Integer) newValue).intValue();

        return oldInt == newInt;
    }

}
