/*
 * ECU error whose fixed message says the device is in use elsewhere.
 */
package br.com.galnotix.ecumanager.ecu.exception;

public class EcuBusyException extends EcuException {

	public EcuBusyException() {
		super("Dispositivo em uso por outro aplicativo.");
	}

}
