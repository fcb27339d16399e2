/*
 * Converts between a byte from 0 to 10 and a fixed list of doubles through two tables filled in
 * the constructor. get and set are exact lookups in either direction, and equals rounds both
 * values to one decimal before comparing.
 */
package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

public class LentaPwmFrequenciaConverter implements Converter {

    private HashMap<Byte, Double> mapValor;
    private HashMap<Double, Byte> mapParcela;

    public LentaPwmFrequenciaConverter() {
        mapValor = new HashMap<Byte, Double>();
        mapParcela = new HashMap<Double, Byte>();

        // From byte 1 on, each value is 100 divided by the byte, rounded to one decimal: byte 3 is
        // 33.3 and byte 7 is 14.3. Byte 0 maps to 0.
        add(0, 0);
        add(1, 100);
        add(2, 50);
        add(3, 33.3);
        add(4, 25);
        add(5, 20);
        add(6, 16.7);
        add(7, 14.3);
        add(8, 12.5);
        add(9, 11.1);
        add(10, 10);
    }

    @Override
    public Object get(byte[] mapa, DescricaoItemMapa descricao, int index) {

        int pos = (descricao.getPosicao() + index);
        // A byte outside 0 to 10 is not a key, so get returns null.
        return mapValor.get(mapa[pos]);
    }

    @Override
    public void set(byte[] mapa, DescricaoItemMapa descricao, Object obj, int index) {

        int pos = (descricao.getPosicao() + index);
        double valorDbl = ((Double) obj).doubleValue();
        // The lookup needs the exact double: 33.3 finds byte 3, but 33.33 finds no key.
        mapa[pos] = mapParcela.get(valorDbl);
    }

    private void add(int parcela, double valor) {
        mapValor.put((byte) parcela, valor);
        mapParcela.put(valor, (byte) parcela);
    }

    @Override
    public boolean equals(Object oldValue, Object newValue) {
        double oldDouble = ((Double) oldValue).doubleValue();
        double newDouble = ((Double) newValue).doubleValue();

        oldDouble = round(oldDouble);
        newDouble = round(newDouble);

        return oldDouble == newDouble;
    }

    private double round(double valor) {
        return new BigDecimal(valor).setScale(1, RoundingMode.HALF_UP).doubleValue();
    }
}
