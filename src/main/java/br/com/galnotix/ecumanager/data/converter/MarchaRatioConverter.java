/*
 * Stores a ratio in two-hundredths in one unsigned byte: get divides the byte by 200, and set
 * multiplies by 200 and rounds, so values run from 0.0 to 1.275.
 */
package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MarchaRatioConverter implements Converter {

    @Override
    public Object get(byte[] mapa, DescricaoItemMapa descricao, int index) {

        int pos = (descricao.getPosicao() + index);
        int valor = (mapa[pos] & 0xFF);
        return round(valor / 200d);
    }

    @Override
    public void set(byte[] mapa, DescricaoItemMapa descricao, Object obj, int index) {

        int pos = (descricao.getPosicao() + index);
        double dlbValue = ((Double) obj).doubleValue();
        // 0.733 times 200 is 146.6, which is stored as 147 and reads back as 0.735.
        int intValue = (int) Math.round(dlbValue * 200);

        mapa[pos] = (byte) intValue;
    }


    @Override
    public boolean equals(Object oldValue, Object newValue) {
        // Comparing at three decimals matches get, whose results never need more than three
        // decimals.
        double oldDouble = ((Double) oldValue);
        double newDouble = ((Double) newValue);

        oldDouble = round(oldDouble);
        newDouble = round(newDouble);

        return oldDouble == newDouble;
    }

    private double round(double valor) {
        return new BigDecimal(valor).setScale(3, RoundingMode.HALF_UP).doubleValue();
    }
}
