/*
 * Three plain constants; GASOLINA, ETANOL, METANOL take ordinals zero to two.
 */
package br.com.galnotix.ecumanager.data.enuns;

public enum CombustivelEnum {
	GASOLINA,
	ETANOL,
	METANOL;
}
