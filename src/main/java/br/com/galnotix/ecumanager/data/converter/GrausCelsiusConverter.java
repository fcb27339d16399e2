/*
 * Stores an integer as one byte shifted by 10: the byte holds the value plus 10 and reads back as
 * the byte minus 10. equals compares the Integer values directly.
 */
package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;

public class GrausCelsiusConverter implements Converter {

    private static final int ZERO = 10;

    @Override
    public Object get(byte[] mapa, DescricaoItemMapa descricao, int index) {

        int pos = (descricao.getPosicao() + index);
        // The unsigned read gives a range of -10 to 245; byte 0 reads as -10.
        int valor = (mapa[pos] & 0xFF);
        return (valor - ZERO);
    }

    @Override
    public void set(byte[] mapa, DescricaoItemMapa descricao, Object obj, int index) {

        int intValue = ((Integer) obj).intValue();
        int pos = (descricao.getPosicao() + index);

        // Writing 25 stores 35. Only -10 to 245 survive the byte cast and read back unchanged.
        mapa[pos] = (byte) (intValue + ZERO);
    }

    @Override
    public boolean equals(Object oldValue, Object newValue) {
        int oldInt = ((Integer) oldValue).intValue();
        int newInt = ((Integer) newValue).intValue();

        return oldInt == newInt;
    }

}
