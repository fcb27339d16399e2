/*
 * Converts byte codes 0 to 200 into whole percentages from -100 to 100 through two lookup tables
 * built in the constructor. get looks up the raw byte, and set looks up the integer to store its
 * code.
 */
package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;

import java.util.HashMap;

public class PorcentagemInteiraConverter implements Converter {

    private static final int INCREMENTO = 1;

    private HashMap<Byte, Integer> mapValor = new HashMap<>();
    private HashMap<Integer, Byte> mapParcela = new HashMap<>();

    public PorcentagemInteiraConverter() {

        // Starting at -101 and adding before each entry makes code 0 equal -100, code 100 equal 0
        // and code 200 equal 100.
        int valor = -101;

        for (int parcela = 0; parcela <= 200; parcela++) {
            valor += INCREMENTO;
            add(parcela, valor);
        }

    }

    @Override
    public Object get(final byte[] mapa, final DescricaoItemMapa descricao, final int index) {
        final int pos = descricao.getPosicao() + index;
        final Byte parcela = mapa[pos];
        // Codes 201 to 255 are not in the table, so get returns null for them; codes 128 to 200
        // are keyed by their negative signed byte, matching add.
        return mapValor.get(parcela);
    }

    @Override
    public void set(final byte[] mapa, final DescricaoItemMapa descricao, final Object valor, final int index) {
        final int pos = descricao.getPosicao() + index;
        final int valorInt = ((Integer) valor).intValue();
        // Values outside -100 to 100 have no code; the lookup returns null and byteValue throws
        // NullPointerException.
        mapa[pos] = mapParcela.get(valorInt).byteValue();
    }

    private void add(final int parcela, final int valor) {
        mapValor.put((byte) parcela, valor);
        mapParcela.put(valor, (byte) parcela);
    }

    @Override
    public boolean equals(final Object oldValue, final Object newValue) {
        final double oldInt = ((Integer) oldValue).intValue();
        final double newInt = ((Integer) newValue).intValue();
        return (oldInt == newInt);
    }

}
