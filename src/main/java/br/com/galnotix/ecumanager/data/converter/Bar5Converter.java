/*
 * Maps one byte to byte × 5 / 100, giving values from 0.00 to 12.75 in steps of 0.05. set reverses
 * the mapping, and equals compares at two decimals.
 */
package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Bar5Converter implements Converter {

    private final int INCREMENTO = 5;
    private final double AJUSTE = 100d;

    @Override
    public Object get(byte[] mapa, DescricaoItemMapa descricao, int index) {
	int pos = descricao.getPosicao() + index;
	int intValue = mapa[pos] & 0xFF;
	double dlbValue = (intValue * INCREMENTO) / AJUSTE;
	return round(dlbValue);
    }

    @Override
    public void set(byte[] mapa, DescricaoItemMapa descricao, Object valor, int index) {
	int pos = descricao.getPosicao() + index;
	double dlbValue = (double) valor;
	// Scaling by 100 and then dividing by 5 truncates to a 0.05 step: 0.57 becomes 57, then 11,
	// and reads back as 0.55.
	int intValue = (int) Math.round(dlbValue * 100d);
	intValue = intValue / INCREMENTO;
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
