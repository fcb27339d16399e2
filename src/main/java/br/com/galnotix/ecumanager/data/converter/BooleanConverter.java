/*
 * Stores a boolean as 1 or 0; equals compares the unboxed booleans.
 */
package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;

public class BooleanConverter implements Converter {
    @Override
    public Object get(byte[] mapa, DescricaoItemMapa descricao, int index) {
	int pos = descricao.getPosicao() + index;
	int intValue = mapa[pos] & 0xFF;
	// Any non-zero byte reads true, so a 5 or 10 written by other code also reads true.
	return intValue != 0;
    }

    @Override
    public void set(byte[] mapa, DescricaoItemMapa descricao, Object valor, int index) {
	boolean boolValue = (boolean) valor;
	int pos = descricao.getPosicao() + index;
	// set always writes 1 for true, so a read-then-write turns any non-zero byte into 1.
	mapa[pos] = (byte) (boolValue ? 1 : 0);
    }

    @Override
    public boolean equals(Object oldValue, Object newValue) {
	boolean oldBool = (boolean) oldValue;
	boolean newBool = (boolean) newValue;
	return oldBool == newBool;
    }
}
