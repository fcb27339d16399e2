/*
 * Represents a byte as a character offset from 'A': raw 0 reads 'A' and raw 1 reads 'B'. set
 * subtracts 'A' from the given character.
 */
package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;

public class BorboletaConverter implements Converter {

    private final int LETRA_A = 'A';

    @Override
    public Object get(byte[] mapa, DescricaoItemMapa descricao, int index) {
	int pos = descricao.getPosicao() + index;
	int intValue = mapa[pos] & 0xFF;
	intValue = intValue + LETRA_A;
	return (char) intValue;
    }

    @Override
    public void set(byte[] mapa, DescricaoItemMapa descricao, Object valor, int index) {
	int intValor = (char) valor;
	int pos = descricao.getPosicao() + index;
	intValor = intValor - LETRA_A;
	// Characters below 'A' give a negative difference, stored as its low 8 bits: '@' stores 0xFF
	// and reads back as char 320, not '@'.
	mapa[pos] = (byte) intValor;
    }

    /**
     * Compares values cast to char, as returned by get.
     */
    @Override
    public boolean equals(Object oldValue, Object newValue) {
	int oldInt = (char) oldValue;
	int newInt = (char) newValue;
	return oldInt == newInt;
    }
}
