/*
 * Five field-less constants; declaration order fixes ordinals, with MAX_MODO_INJECAO at two.
 */
package br.com.galnotix.ecumanager.data.enuns;

public enum ModoInjecaoEnum {
	INJ_NORMAL,
	INJ_ALTERNADA,
	MAX_MODO_INJECAO,
	INJ_SEMI_SEQUENCIAL,
	INJ_SEQUENCIAL;

}
