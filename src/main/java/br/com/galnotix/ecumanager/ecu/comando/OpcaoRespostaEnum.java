/*
 * Packet verdicts: LOCALIZADO ends Comando's wait, CONTINUA restarts its timeout clock.
 */
package br.com.galnotix.ecumanager.ecu.comando;

public enum OpcaoRespostaEnum {

	LOCALIZADO,
	NAO_LOCALIZADO,
	CONTINUA

}
