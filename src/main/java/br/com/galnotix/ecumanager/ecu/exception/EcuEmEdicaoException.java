/*
 * Fixed message: editing is in progress from another device and must finish.
 */
package br.com.galnotix.ecumanager.ecu.exception;

public class EcuEmEdicaoException extends EcuException {

	public EcuEmEdicaoException() {
		super("Em edição por outro dispositivo. Finalize edição em andamento!");
	}

}
