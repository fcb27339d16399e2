/*
 * Four constants; MAX_LEITURA_ROTACAO is declared last, after the three other options.
 */
package br.com.galnotix.ecumanager.data.enuns;

public enum SensorRotacaoEnum {

	DISTRIBUIDOR,
	RODA_FONICA,
	RODA_FONICA_DISTR,
	MAX_LEITURA_ROTACAO
}
