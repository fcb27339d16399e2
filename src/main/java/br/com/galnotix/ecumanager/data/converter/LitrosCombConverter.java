/*
 * Stores a double in halves in one unsigned byte: get divides the byte by 2, and set multiplies by
 * 2 and rounds, giving 0.0 to 127.5.
 */
package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class LitrosCombConverter implements Converter {

    @Override
    public Object get(byte[] mapa, DescricaoItemMapa descricao, int index) {

        int pos = (descricao.getPosicao() + index);
        int valor = (mapa[pos] & 0xFF);
        return round(valor / 2d);
    }

    @Override
    public void set(byte[] mapa, DescricaoItemMapa descricao, Object obj, int index) {

        int pos = (descricao.getPosicao() + index);
        double dlbValue = ((Double) obj).doubleValue();
        // 3.3 times 2 is 6.6, which rounds to 7 and reads back as 3.5. 3.2 gives 6.4, stored as 6,
        // which reads back as 3.0.
        int intValue = (int) Math.round(dlbValue * 2);

        mapa[pos] = (byte) intValue;
    }


    @Override
    public boolean equals(Object oldValue, Object newValue) {
        // Rounding to one decimal keeps 3.5 and 3.50001 equal, but 3.3 and 3.5 still differ even
        // though both store 7.
        double oldDouble = ((Double) oldValue);
        double newDouble = ((Double) newValue);

        oldDouble = round(oldDouble);
        newDouble = round(newDouble);

        return oldDouble == newDouble;
    }

    private double round(double valor) {
        return new BigDecimal(valor).setScale(1, RoundingMode.HALF_UP).doubleValue();
    }


}
