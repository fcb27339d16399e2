/*
 * ECU error with a caller-supplied message about an older map edition.
 */
package br.com.galnotix.ecumanager.ecu.exception;

public class EcuEditionOlderMapException extends EcuException {

	public EcuEditionOlderMapException(String mensagem) {
		super(mensagem);
	}

}
