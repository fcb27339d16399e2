/*
 * Maps one byte to (byte − 10) / 10 at one decimal and clamps results below zero to 0.0. set
 * rounds to one decimal before encoding, and equals compares at one decimal.
 */
package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BoostAutomaticoMapConverter implements Converter {

    private static final int ZERO = 10;

    @Override
    public Object get(byte[] mapa, DescricaoItemMapa descricao, int index) {
	int pos = descricao.getPosicao() + index;
	int valorInt = (mapa[pos] & 0xFF) - ZERO;
	// Raw bytes 0–9 would give negative values; they read as 0.0, so writing that value back
	// stores 10, not the original byte.
	if (valorInt < 0) valorInt = 0;
	return round(valorInt / 10d);
    }

    @Override
    public void set(byte[] mapa, DescricaoItemMapa descricao, Object valor, int index) {
	int pos = descricao.getPosicao() + index;
	double valorDbl = (double) valor;
	valorDbl = round(valorDbl);
	// Example: 1.26 first rounds to 1.3, and 13 + 10 gives 23.
	int valorInt = (int) Math.round((valorDbl * 10d) + ZERO);
	mapa[pos] = (byte) valorInt;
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
	return new BigDecimal(valor).setScale(1, RoundingMode.HALF_UP).doubleValue();
    }
}
