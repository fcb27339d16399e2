/*
 * Converts between a byte and a multiple of 50 through two lookup tables built once in the
 * constructor. get looks the byte up in one table, set rounds the value and looks it up in the
 * other, and equals compares the Integers directly.
 */
package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;

import java.util.HashMap;

public class Int50Converter implements Converter {

    private static final int INCREMENTO = 50;

    /**
     * Keyed by the signed byte: the cast in add files step 200 under -56, the same key get reads
     * from the array.
     */
    private HashMap<Byte, Integer> mapValor;
    private HashMap<Integer, Byte> mapParcela;

    public Int50Converter() {
        mapValor = new HashMap<Byte, Integer>();
        mapParcela = new HashMap<Integer, Byte>();

        int valor = 0;
        add(0, valor);
        // Fills 256 pairs, where step n maps to n times 50, so step 255 maps to 12750.
        for (int parcela = 1; parcela <= 255; parcela++) {
            valor += INCREMENTO;
            add(parcela, valor);
        }
    }

    @Override
    public Object get(byte[] mapa, DescricaoItemMapa descricao, int index) {

        int pos = (descricao.getPosicao() + index);
        return mapValor.get(mapa[pos]);
    }

    @Override
    public void set(byte[] mapa, DescricaoItemMapa descricao, Object obj, int index) {

        int pos = (descricao.getPosicao() + index);
        // Dividing by a float and rounding gives the nearest step: 1274 becomes 25.48, then 25,
        // then 1250, while 1275 becomes 25.5, then 26, then 1300.
        int valorInt = Math.round((Integer) obj / (float) INCREMENTO) * INCREMENTO;
        // The value is rounded to the nearest multiple of 50. Only 0 to 12750 are found. Any other
        // value gets null, and unboxing it throws NullPointerException.
        mapa[pos] = mapParcela.get(valorInt);
    }

    private void add(int parcela, int valor) {
        mapValor.put((byte) parcela, valor);
        mapParcela.put(valor, (byte) parcela);
    }

    @Override
    public boolean equals(Object oldValue, Object newValue) {

        int oldInt = ((Integer) oldValue).intValue();
        int newInt = ((Integer) newValue).intValue();

        return oldInt == newInt;
    }
}
