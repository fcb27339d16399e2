/*
 * Converts byte codes 0 to 7 to the values 1, 2, 4, 5, 8, 10, 16 and 32 through two lookup tables
 * built in the constructor. get turns a code into its value, and set turns a value back into its
 * code.
 */
package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;

import java.util.HashMap;

public class SensibilidadeGearConverter implements Converter {

    private HashMap<Byte, Integer> mapValor = new HashMap<>();
    private HashMap<Integer, Byte> mapParcela = new HashMap<>();

    public SensibilidadeGearConverter() {
        int pos = 0;
        add(pos++, 1);
        add(pos++, 2);
        add(pos++, 4);
        add(pos++, 5);
        add(pos++, 8);
        add(pos++, 10);
        add(pos++, 16);
        // No increment here, because code 7 is the last entry.
        add(pos  , 32);
    }

    @Override
    public Object get(final byte[] mapa, final DescricaoItemMapa descricao, final int index) {
        final int pos = descricao.getPosicao() + index;
        final Byte parcela = mapa[pos];
        // Unknown codes read as 1, the value of code 0, so get never returns null; writing that 1
        // back stores code 0, not the original byte.
        return mapValor.getOrDefault(parcela, 1);
    }

    @Override
    public void set(final byte[] mapa, final DescricaoItemMapa descricao, final Object valor, final int index) {
        final int pos = descricao.getPosicao() + index;
        final int valorInt = ((Integer) valor).intValue();
        // set has no default, so a value outside the list, such as 3, makes the lookup return null
        // and byteValue throw.
        mapa[pos] = mapParcela.get(valorInt).byteValue();
    }

    private void add(final int parcela, final int valor) {
        mapValor.put((byte) parcela, valor);
        mapParcela.put(valor, (byte) parcela);
    }

    @Override
    public boolean equals(final Object oldValue, final Object newValue) {
        final int oldInt = ((Integer) oldValue).intValue();
        final int newInt = ((Integer) newValue).intValue();
        return oldInt == newInt;
    }

}
