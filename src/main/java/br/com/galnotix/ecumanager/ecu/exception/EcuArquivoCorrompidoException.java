/*
 * ECU error carrying a caller-supplied message about a corrupted file.
 */
package br.com.galnotix.ecumanager.ecu.exception;

public class EcuArquivoCorrompidoException extends EcuException {

	public EcuArquivoCorrompidoException(String msg) {
		super(msg);
	}

}
