/*
 * Maps one byte to a selector from 0 to 3 and back: bytes 10, 15 and 20 stand for 1, 2 and 3, and
 * 5 is written for 0. equals compares the two Integers directly.
 */
package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;

public class Int5_10_15_20Converter implements Converter {

    @Override
    public Object get(byte[] mapa, DescricaoItemMapa descricao, int index) {

        int pos = (descricao.getPosicao() + index);
        int intValue = (mapa[pos] & 0xFF);

        // Any byte other than 10, 15 or 20, including 5, reads as 0.
        switch (intValue) {
            case 10:
                return 1;
            case 15:
                return 2;
            case 20:
                return 3;
            default:
                return 0;
        }
    }

    @Override
    public void set(byte[] mapa, DescricaoItemMapa descricao, Object obj, int index) {

        int intValue = ((Integer) obj).intValue();
        int pos = (descricao.getPosicao() + index);

        // Any value outside 1 to 3, such as -1 or 7, writes 5, so it reads back as 0.
        switch (intValue) {
            case 1:
                mapa[pos] = 10;
                break;
            case 2:
                mapa[pos] = 15;
                break;
            case 3:
                mapa[pos] = 20;
                break;
            default:
                mapa[pos] = 5;
        }
    }

    @Override
    public boolean equals(Object oldValue, Object newValue) {
        int oldInt = ((Integer) oldValue).intValue();
        int newInt = ((Integer) newValue).intValue();

        return oldInt == newInt;
    }

}
