/*
 * Seven field-less constants; declaration order fixes each ordinal, with POR_TEMPO at zero.
 */
package br.com.galnotix.ecumanager.data.enuns;

public enum PowerBoostTrocaEnum {
	POR_TEMPO,
	POR_GEAR_E_TEMPO,
	POR_BOTAO_E_TEMPO,
	POR_GEAR_E_ROTACAO,
	POR_BOTAO_E_ROTACAO,
	POR_MARCHA_E_TEMPO,
	POR_MARCHA_E_ROTACAO

}
