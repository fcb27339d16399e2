/*
 * Maps one byte to (byte − 10) / 10, so raw 10 reads 0.0 and raw 0–255 covers −1.0 to 24.5. set
 * multiplies by 10, rounds, and adds the offset back; equals compares at two decimals.
 */
package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BarConverter implements Converter {

    private static final int ZERO = 10;

    @Override
    public Object get(byte[] mapa, DescricaoItemMapa descricao, int index) {
	int pos = descricao.getPosicao() + index;
	int intValue = mapa[pos] & 0xFF;
	double dlbValue = (intValue - ZERO) / 10d;
	return round(dlbValue);
    }

    @Override
    public void set(byte[] mapa, DescricaoItemMapa descricao, Object valor, int index) {
	int pos = descricao.getPosicao() + index;
	double dlbValue = (double) valor;
	int intValue = (int) Math.round(dlbValue * 10d);
	// Example: 1.26 becomes 12.6, which rounds to 13, is stored as 23, and reads back as 1.3.
	intValue = intValue + ZERO;
	mapa[pos] = (byte) intValue;
    }

    @Override
    public boolean equals(Object oldValue, Object newValue) {
	double oldDouble = (double) oldValue;
	double newDouble = (double) newValue;
	oldDouble = round(oldDouble);
	newDouble = round(newDouble);
	return oldDouble == newDouble;
    }

    private double round(double valor) {
	return new BigDecimal(valor).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }
}
