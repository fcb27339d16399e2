/*
 * Converts one unsigned byte at position plus index to and from an int in steps of 5. get turns
 * raw 0–255 into 0–1275, and set divides by 5.
 */
package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;

public class AccRapidaReducaoConverter implements Converter {

    private static final int INCREMENTO = 5;

    @Override
    public Object get(byte[] mapa, DescricaoItemMapa descricao, int index) {
	int pos = descricao.getPosicao() + index;
	int valor = mapa[pos] & 0xFF;
	return valor * INCREMENTO;
    }

    @Override
    public void set(byte[] mapa, DescricaoItemMapa descricao, Object valor, int index) {
	int intValue = (int) valor;
	int pos = descricao.getPosicao() + index;
	// Integer division truncates, so 12 stores 2 and reads back as 10. Values above 1275 wrap:
	// 1280 stores 0.
	mapa[pos] = (byte) (intValue / INCREMENTO);
    }

    @Override
    public boolean equals(Object oldValue, Object newValue) {
	int oldInt = (int) oldValue;
	int newInt = (int) newValue;
	return oldInt == newInt;
    }
}
