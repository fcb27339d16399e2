/*
 * Fixed message asks for the ECU password to unlock communication.
 */
package br.com.galnotix.ecumanager.ecu.exception;

public class EcuMapaBloqueadoException extends EcuException {

	public EcuMapaBloqueadoException() {
		super("Informe a senha na ECU para liberar comunicação.");
	}

}
