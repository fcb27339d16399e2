/*
 * Checked base class for the ECU errors here; carries only a message.
 */
package br.com.galnotix.ecumanager.ecu.exception;

public class EcuException extends Exception {

	public EcuException(String message) {
		super(message);
	}

}
