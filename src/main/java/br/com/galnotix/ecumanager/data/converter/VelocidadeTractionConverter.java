/*
 * Translates between a map byte and a speed through two lookup tables, one per direction, built
 * once in the constructor; get and set both index the array at the descricao position plus offset.
 */
package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;

import java.util.HashMap;

public class VelocidadeTractionConverter implements Converter {

	/**
	 * Keys are byte casts, so parcels above 127 become negative keys, matching the signed bytes
	 * read from mapa.
	 */
	private HashMap<Byte,Integer> mapValor = new HashMap<>();
	private HashMap<Integer,Byte> mapParcela = new HashMap<>();
	
	public VelocidadeTractionConverter(){
		
		// Steps of 1 up to parcel 100, then steps of 2
		int valor = 0;
		this.add(0, valor);

		int parcela = 1;
		while (parcela <= 255){

            int incremento;

            if (parcela <= 100) {
                incremento = 1;
            } else {
                incremento = 2;
            }

			valor += incremento;

			// Parcel 101 gets 102 and parcel 255 gets 410.
			this.add(parcela, valor);

			parcela++;
		}

	}

	@Override
	public Object get(byte[] mapa, DescricaoItemMapa descricao, int offset) {

		final int pos = descricao.getPosicao() + offset;
		return this.mapValor.get(mapa[pos]);
	}

	@Override
	public void set(byte[] mapa, DescricaoItemMapa descricao, Object valor, int offset) {

		final int pos = descricao.getPosicao() + offset;
		// valor must be a table value: 0 to 100, or an even number from 102 to 410.
		final int valorInt = (int) valor;
		
		mapa[pos] = this.mapParcela.get(valorInt);
	}

	private void add(int parcela, int valor){
		this.mapValor.put((byte)parcela, valor);
		this.mapParcela.put(valor, (byte)parcela);
	}

    @Override
    public boolean equals(Object oldValue, Object newValue) {
        int oldInt = (int)oldValue;
        int newInt = (int)newValue;
        return (oldInt == newInt);
    }
}
