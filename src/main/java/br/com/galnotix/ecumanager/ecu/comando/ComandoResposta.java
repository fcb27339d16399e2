/*
 * Classifies each received packet for Comando as found, not found or continuing.
 */
package br.com.galnotix.ecumanager.ecu.comando;

public interface ComandoResposta {
	
	OpcaoRespostaEnum verificarResposta(byte[] buffer) throws Exception;
	
}
