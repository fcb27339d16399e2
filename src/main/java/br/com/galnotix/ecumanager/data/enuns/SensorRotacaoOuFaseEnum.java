/*
 * Four constants pairing HALL and INDUTIVO each with SUBIDA and DESCIDA.
 */
package br.com.galnotix.ecumanager.data.enuns;

public enum SensorRotacaoOuFaseEnum {
	
	HALL_SUBIDA,
	INDUTIVO_SUBIDA,
	HALL_DESCIDA,
	INDUTIVO_DESCIDA;
}
