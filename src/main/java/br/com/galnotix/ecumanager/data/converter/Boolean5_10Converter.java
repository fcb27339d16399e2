/*
 * Stores a boolean as 10 for true and 5 for false; equals compares the unboxed booleans.
 */
package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;

public class Boolean5_10Converter implements Converter {
    @Override
    public Object get(byte[] mapa, DescricaoItemMapa descricao, int index) {
	int pos = descricao.getPosicao() + index;
	int intValue = mapa[pos] & 0xFF;
	// Only exactly 10 reads true, so any other byte, including 0 or 1, reads false.
	return intValue == 10;
    }

    @Override
    public void set(byte[] mapa, DescricaoItemMapa descricao, Object valor, int index) {
	boolean boolValue = (boolean) valor;
	int pos = descricao.getPosicao() + index;
	mapa[pos] = (byte) (boolValue ? 10 : 5);
    }

    @Override
    public boolean equals(Object oldValue, Object newValue) {
	boolean oldBool = (boolean) oldValue;
	boolean newBool = (boolean) newValue;
	return oldBool == newBool;
    }
}
