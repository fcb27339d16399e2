/*
 * Same byte / 10 mapping as the zero-based converter, covering 0.0 to 25.5, but get and equals
 * round to one decimal, the finest step a byte can hold here.
 */
package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BatVoltsConverter implements Converter {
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
	// Rounding to one decimal makes equals treat 12.34 and 12.3 as the same value.
	return new BigDecimal(valor).setScale(1, RoundingMode.HALF_UP).doubleValue();
    }
}
