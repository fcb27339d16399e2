/*
 * Fixed message: the ECU's reply message came back empty.
 */
package br.com.galnotix.ecumanager.ecu.exception;

public class EcuEmptyMessageException extends EcuException {

	public EcuEmptyMessageException() {
		super("Mensagem de retorno da resposta do ECU vazia.");
	}

}
