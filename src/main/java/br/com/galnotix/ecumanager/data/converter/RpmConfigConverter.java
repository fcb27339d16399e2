/*
 * Converts byte codes to rpm values through two lookup tables built in the constructor. Codes 0 to
 * 20 cover 0 to 2000 in steps of 100, and later codes continue from 2200 in steps of 200. get
 * looks up the raw byte, and set looks up the rpm to store its code.
 */
package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;

import java.util.HashMap;

public class RpmConfigConverter implements Converter {

    private HashMap<Byte, Integer> mapValor = new HashMap<>();
    private HashMap<Integer, Byte> mapParcela = new HashMap<>();

    public RpmConfigConverter() {
        int index = 0;

        for (int rpm = 0; rpm <= 2000; rpm += 100) {
            add(index++, rpm);
        }

        // This range fills codes 21 to 90, so 16000 is code 90 and codes 91 to 255 have no value.
        for (int rpm = 2200; rpm <= 16000; rpm += 200) {
            add(index++, rpm);
        }
    }

    @Override
    public Object get(final byte[] mapa, final DescricaoItemMapa descricao, final int index) {
        final int pos = descricao.getPosicao() + index;
        final Byte parcela = mapa[pos];
        // get returns null for a code without an entry.
        return mapValor.get(parcela);
    }

    @Override
    public void set(final byte[] mapa, final DescricaoItemMapa descricao, final Object valor, final int index) {
        final int pos = descricao.getPosicao() + index;
        final int intValue = ((Integer) valor).intValue();
        // A value not in the table, such as 2100, has no code; the lookup returns null and
        // byteValue throws NullPointerException.
        mapa[pos] = mapParcela.get(intValue).byteValue();
    }

    private void add(final int parcela, final int valor) {
        mapValor.put((byte) parcela, valor);
        mapParcela.put(valor, (byte) parcela);
    }

    @Override
    public boolean equals(final Object oldValue, final Object newValue) {
        final int oldInt = ((Integer) oldValue).intValue();
        final int newInt = ((Integer) newValue).intValue();
        return (oldInt == newInt);
    }
}
