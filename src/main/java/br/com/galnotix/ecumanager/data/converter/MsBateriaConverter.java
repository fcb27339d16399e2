/*
 * Converts between a byte code and a decimal value using two lookup tables built once in the
 * constructor. Code 0 stands for -0.55, and each following code adds 0.01, rounded to two places.
 * get looks the raw byte up in one table, and set looks the value up in the other to store its
 * code.
 */
package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

public class MsBateriaConverter implements Converter {

    private static final double INCREMENTO = 0.01;

    private HashMap<Byte, Double> mapValor = new HashMap<>();
    private HashMap<Double, Byte> mapParcela = new HashMap<>();

    public MsBateriaConverter() {
        double valor = -0.55;

        add(0, valor);
        for (int parcela = 1; parcela <= 255; parcela++) {
            valor += INCREMENTO;
            // Rounding after each step keeps floating-point drift out of the keys, so each value
            // matches exactly when compared.
            valor = round(valor);
            add(parcela, valor);
            // Counting 0.01 steps from -0.55, 2.00 is reached at code 255, so the break and the
            // loop end coincide and every code 0 to 255 gets a value.
            if (valor == 2.00) {
                break;
            }
        }

    }

    @Override
    public Object get(final byte[] mapa, final DescricaoItemMapa descricao, final int index) {
        final int pos = descricao.getPosicao() + index;
        // The signed byte is the key, matching the (byte) cast in add, so codes 128 to 255 are
        // found under negative keys.
        final Byte parcela = mapa[pos];
        return mapValor.get(parcela);
    }

    @Override
    public void set(final byte[] mapa, final DescricaoItemMapa descricao, final Object valor, final int index) {
        final int pos = descricao.getPosicao() + index;
        final double valorDbl = ((Double) valor).doubleValue();
        // The value is looked up unrounded, so it must equal a table entry exactly, such as 1.25;
        // otherwise the lookup returns null and byteValue throws NullPointerException.
        mapa[pos] = mapParcela.get(valorDbl).byteValue();
    }

    private void add(final int parcela, final double valor) {
        mapValor.put((byte) parcela, valor);
        mapParcela.put(valor, (byte) parcela);
    }

    @Override
    public boolean equals(final Object oldValue, final Object newValue) {
        double oldDouble = ((Double) oldValue).doubleValue();
        double newDouble = ((Double) newValue).doubleValue();
        oldDouble = round(oldDouble);
        newDouble = round(newDouble);
        return (oldDouble == newDouble);
    }

    private double round(final double valor) {
        return new BigDecimal(valor).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

}
