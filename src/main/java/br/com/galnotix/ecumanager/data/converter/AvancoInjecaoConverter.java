/*
 * Stores a value as a 16-bit little-endian unsigned integer at position plus twice the index. get
 * returns it as a Double, set rounds the given Double to a whole number, and equals compares
 * values rounded to three decimals.
 */
package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class AvancoInjecaoConverter implements Converter {

    @Override
    public Object get(byte[] mapa, DescricaoItemMapa descricao, int index) {
	int pos = descricao.getPosicao() + (index * 2);
	int lo = mapa[pos] & 0xFF;
	int hi = mapa[pos + 1] & 0xFF;
	int intValor = hi;
	intValor <<= 8;
	intValor |= lo;
	// The value is whole, so rounding leaves it unchanged and get returns 0.0 to 65535.0.
	return round(intValor);
    }

    @Override
    public void set(byte[] mapa, DescricaoItemMapa descricao, Object valor, int index) {
	double doubleValue = (double) valor;
	int intValue = (int) Math.round(doubleValue);
	int lo = intValue & 0xFF;
	// Only the low 16 bits are kept: 65536 stores 0, and -1 stores 0xFFFF, which reads back as
	// 65535.0.
	int hi = (intValue >> 8) & 0xFF;
	int pos = descricao.getPosicao() + (index * 2);
	mapa[pos] = (byte) lo;
	mapa[pos + 1] = (byte) hi;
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
	return new BigDecimal(valor).setScale(3, RoundingMode.HALF_UP).doubleValue();
    }
}
