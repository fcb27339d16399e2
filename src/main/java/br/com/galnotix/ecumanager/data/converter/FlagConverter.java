package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;

/**
 * The item's position is a bit number within its flag region, not a byte offset.
 */
public class FlagConverter implements Converter {


    @Override
    public Object get(byte[] mapa, DescricaoItemMapa descricao, int index) {
	//Le o byte que contem o flag de interesse
	int bytePos = getPosByte(descricao.getPosicao());
	int posMapa = descricao.getFlagRegion().getPosicao() + bytePos;
	int valor = mapa[posMapa] & 0xFF;

	//Obter o valor do flag (byte small endian)
	int posFlag = descricao.getPosicao() % 8;
	// Bit 0 is the least significant bit: flag 11 is bit 3 of byte 1.
	return (valor & (1<< posFlag)) != 0;
    }


    @Override
    public void set(byte[] mapa, DescricaoItemMapa descricao, Object valor, int index) {
	//Le o byte que contem o flag de interesse
	int bytePos = getPosByte(descricao.getPosicao());
	int posMapa = descricao.getFlagRegion().getPosicao() + bytePos;
	boolean boolValue = (boolean) valor;

	//Tratar Flag internamente (byte small endian)
	int posFlag = descricao.getPosicao() % 8;
	// Only the target bit changes; the other flags in the byte are kept.
	if (boolValue) mapa[posMapa] |= (1<<posFlag);
	else mapa[posMapa] &= (~(1 << posFlag));
    }

    private int getPosByte(int posFlag) {
	return posFlag / 8;
    }

    @Override
    public boolean equals(Object oldValue, Object newValue) {
	boolean oldBool = (boolean) oldValue;
	boolean newBool = (boolean) newValue;
	return oldBool == newBool;
    }
}
