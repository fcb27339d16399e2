/*
 * Fixed message reports a failure writing the map to the ECU.
 */
package br.com.galnotix.ecumanager.ecu.exception;

public class EcuMapaGravacaoException extends EcuException {

	public EcuMapaGravacaoException() {
		super("Erro ao gravar mapa no ECU.");
	}

}
