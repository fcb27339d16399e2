/*
 * Three field-less constants; TURBO_MAP is last, with ordinal two.
 */
package br.com.galnotix.ecumanager.data.enuns;

public enum ModoOperacaoEnum {
	ASPIRADO_TPS,
	ASPIRADO_MAP,
	TURBO_MAP;
}
