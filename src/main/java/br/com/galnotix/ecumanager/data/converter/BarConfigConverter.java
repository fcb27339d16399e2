/*
 * Converts through a fixed lookup table instead of arithmetic. Byte codes 0, 1, 2 and upward map
 * to rising values starting at -1.00: first in steps of 0.05, then 0.1 from 0.2, then 0.2 from
 * 3.2. get and set use the two maps filled together by add, and equals compares at two decimals.
 */
package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

public class BarConfigConverter implements Converter {

    /**
     * mapValor is keyed by signed byte, matching the raw signed array element that get passes in.
     */
    private HashMap<Byte, Double> mapValor = new HashMap<>();
    private HashMap<Double, Byte> mapParcela = new HashMap<>();


    public BarConfigConverter() {
	int index = 0;
	add(index++, -1.00);
	add(index++, -0.95);
	// The loop variables gather floating-point error, so each value is rounded to two decimals
	// before it becomes a key; otherwise the rounded lookups in set would miss.
	for (double map = -.9; map <= 0.15; map += 0.05) add(index++, round(map));
	for (double map = 0.2; map < 3.1; map += 0.1) add(index++, round(map));
	for (double map = 3.2; map < 6.1; map += 0.2) add(index++, round(map));
    }


    @Override
    public Object get(byte[] mapa, DescricaoItemMapa descricao, int index) {
	int pos = descricao.getPosicao() + index;
	// A byte code with no table entry makes this return null.
	return mapValor.get(mapa[pos]);
    }

    @Override
    public void set(byte[] mapa, DescricaoItemMapa descricao, Object valor, int index) {
	int pos = descricao.getPosicao() + index;
	double valorDbl = round((double) valor);
	// The value is rounded like the table keys; a value with no table entry makes get return null
	// and unboxing throws NullPointerException.
	mapa[pos] = mapParcela.get(valorDbl);
    }

    /**
     * Fills both directions together so that get and set agree; a repeated value would overwrite
     * its reverse entry.
     */
    private void add(int parcela, double valor){
	mapValor.put((byte) parcela, valor);
	mapParcela.put(valor, (byte) parcela);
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
