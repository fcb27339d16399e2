/*
 * Converts byte codes to integers through two lookup tables filled in the constructor. Code 0 is
 * 50, and each following code adds 5. get looks up the raw byte, and set looks up the integer to
 * store its code.
 */
package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;

import java.util.HashMap;

public class ObjetivoMvConverter implements Converter {

    private static final int INCREMENTO = 5;

    private HashMap<Byte, Integer> mapValor = new HashMap<>();
    private HashMap<Integer, Byte> mapParcela = new HashMap<>();

    public ObjetivoMvConverter() {
        int valor = 50;

        add(0, valor);
        for (int parcela = 1; parcela <= 255; parcela++) {
            valor += INCREMENTO;
            add(parcela, valor);
            // The table stops at 1200, which is code 230, so codes 231 to 255 have no value and
            // get returns null for them.
            if (valor == 1200) {
                break;
            }
        }

    }

    @Override
    public Object get(final byte[] mapa, final DescricaoItemMapa descricao, final int index) {
        final int pos = descricao.getPosicao() + index;
        final Byte parcela = mapa[pos];
        // The signed byte is the key, matching add, so codes above 127 are found under negative
        // keys.
        return mapValor.get(parcela);
    }

    @Override
    public void set(final byte[] mapa, final DescricaoItemMapa descricao, final Object valor, final int index) {
        final int pos = descricao.getPosicao() + index;
        final int valorInt = ((Integer) valor).intValue();
        // Only multiples of 5 from 50 to 1200 have a code; for any other value the lookup returns
        // null and byteValue throws NullPointerException.
        mapa[pos] = mapParcela.get(valorInt).byteValue();
    }

    private void add(final int parcela, final int valor) {
        mapValor.put((byte) parcela, valor);
        mapParcela.put(valor, (byte) parcela);
    }

    @Override
    public boolean equals(final Object oldValue, final Object newValue) {
        double oldInt = ((Integer) oldValue).intValue();
        double newInt = ((Integer) newValue).intValue();
        return oldInt == newInt;
    }

}
