/*
 * Maps one byte to byte / 10, covering 0.0 to 25.5. set multiplies by 10 and rounds, and equals
 * compares at two decimals.
 */
package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BarZeroConverter implements Converter {

    @Override
    public Object get(byte[] mapa, DescricaoItemMapa descricao, int index) {
	int pos = descricao.getPosicao() + index;
	int intValue = mapa[pos] & 0xFF;
	double dlbValue = intValue / 10d;
	return round(dlbValue);
    }

    @Override
    public void set(byte[] mapa, DescricaoItemMapa descricao, Object valor, int index) {
	int pos = descricao.getPosicao() + index;
	double dlbValue = (double) valor;
	// Example: 2.34 becomes 23.4, rounds to 23, and reads back as 2.3. Above 25.5 the value wraps:
	// 25.6 stores 256, which becomes byte 0.
	int intValue = (int) Math.round(dlbValue * 10d);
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
