/*
 * Three plain constants, FASE_QTDE_PULSOS through FASE_NIVEL_PULSO, with ordinals zero to two.
 */
package br.com.galnotix.ecumanager.data.enuns;

public enum ModoSensorFaseEnum {
	FASE_QTDE_PULSOS,
	FASE_TAMANHO_PULSO,
	FASE_NIVEL_PULSO;
}
