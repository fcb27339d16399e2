/*
 * Converts through a sparse lookup table of byte codes and values; get returns null for codes not
 * in the table. set needs an exact table value, and equals compares at one decimal.
 */
package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

public class FrequenciaConverter implements Converter {

    private HashMap<Byte, Double> mapValor = new HashMap<>();
    private HashMap<Double, Byte> mapParcela = new HashMap<>();


    public FrequenciaConverter() {
	// Each code maps to 100 divided by the code, with 0 for code 0; codes 3, 6, 7, 9 and anything
	// above 10 have no entry.
	add(0 , 0d);
	add(1 , 100d);
	add(2 , 50d);
	add(4 , 25d);
	add(5 , 20d);
	add(8 , 12.5d);
	add(10, 10d);
    }


    @Override
    public Object get(byte[] mapa, DescricaoItemMapa descricao, int index) {
	int pos = descricao.getPosicao() + index;
	return mapValor.get(mapa[pos]);
    }

    @Override
    public void set(byte[] mapa, DescricaoItemMapa descricao, Object valor, int index) {
	int pos = descricao.getPosicao() + index;
	double valorDbl = (double) valor;
	// The lookup is exact: 12.5 stores 8, but 33.3 has no code, so this returns null and unboxing
	// it to byte throws NullPointerException.
	mapa[pos] = mapParcela.get(valorDbl);
    }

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
	return new BigDecimal(valor).setScale(1, RoundingMode.HALF_UP).doubleValue();
    }
}
