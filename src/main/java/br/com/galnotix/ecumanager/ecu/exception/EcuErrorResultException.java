/*
 * ECU error whose default message asks to disconnect and reconnect; another constructor takes a
 * custom one.
 */
package br.com.galnotix.ecumanager.ecu.exception;

public class EcuErrorResultException extends EcuException {

	public EcuErrorResultException() {
		super("Desconecte e conecte o dispositivo novamente.");
	}

	public EcuErrorResultException(String msg) {
		super(msg);
	}

}
