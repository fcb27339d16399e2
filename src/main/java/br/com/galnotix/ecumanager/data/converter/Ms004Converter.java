/*
 * Converts between a byte and a multiple of 0.04 through two lookup tables filled in the
 * constructor. get looks up the stored byte, set looks up the exact double, and equals compares
 * values rounded to two decimals.
 */
package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

public class Ms004Converter implements Converter {

    private static final double INCREMENTO = 0.04;

    private HashMap<Byte, Double> mapValor;
    private HashMap<Double, Byte> mapParcela;

    public Ms004Converter() {
        mapValor = new HashMap<Byte, Double>();
        mapParcela = new HashMap<Double, Byte>();

        // Each step adds 0.04 and rounds to two decimals, so table values match what round yields:
        // step 3 is 0.12 and step 255 is 10.2.
        double valor = 0;
        add(0, valor);
        for (int parcela = 1; parcela <= 255; parcela++) {
            valor = valor + INCREMENTO;
            valor = round(valor);
            add(parcela, valor);
        }
    }

    @Override
    public Object get(byte[] mapa, DescricaoItemMapa descricao, int index) {

        int pos = (descricao.getPosicao() + index);
        // Keys are signed bytes, matching the cast in add, so byte 0xFF finds step 255.
        return mapValor.get(mapa[pos]);
    }

    @Override
    public void set(byte[] mapa, DescricaoItemMapa descricao, Object obj, int index) {

        int pos = (descricao.getPosicao() + index);
        double valorDbl = ((Double) obj).doubleValue();
        // The input must equal a table value exactly. 0.05 finds no key, and unboxing the null
        // result throws NullPointerException.
        mapa[pos] = mapParcela.get(valorDbl);
    }

    private void add(int parcela, double valor) {
        mapValor.put((byte) parcela, valor);
        mapParcela.put(valor, (byte) parcela);
    }

    @Override
    public boolean equals(Object oldValue, Object newValue) {
        double oldDouble = ((Double) oldValue);
        double newDouble = ((Double) newValue);

        oldDouble = round(oldDouble);
        newDouble = round(newDouble);

        return oldDouble == newDouble;
    }

    private double round(double valor) {
        return new BigDecimal(valor).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }
}
