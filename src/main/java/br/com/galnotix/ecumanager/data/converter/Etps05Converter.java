/*
 * Converts through a lookup table in which byte code n maps to n × 0.5, from 0.0 up to 100.0. set
 * looks up the exact given double, and equals compares at one decimal.
 */
package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

public class Etps05Converter implements Converter {

    private static final double INCREMENTO = .5d;

    private HashMap<Byte, Double> mapValor = new HashMap<>();
    private HashMap<Double, Byte> mapParcela = new HashMap<>();


    public Etps05Converter() {
	double valor = 0d;
	int parcela = 0;
	add(parcela, valor);
	// Each step is rounded to one decimal so keys stay exact multiples of 0.5. The loop stops
	// after code 200 adds 100.0, so codes 201–255 have no entry and get returns null for them.
	for (parcela = 1; parcela <= 255 ; parcela++) {
	    valor += INCREMENTO;
	    valor = round(valor);
	    add(parcela, valor);
	    if(valor == 100) break;
	}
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
	// The value is not rounded before lookup, so a value such as 0.3 with no entry returns null,
	// and unboxing it to byte throws NullPointerException.
	mapa[pos] = mapParcela.get(valorDbl);
    }

    private void add(int parcela, double valor){
	// Codes above 127 become negative bytes (200 becomes -56), matching the signed array element
	// that get looks up.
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
