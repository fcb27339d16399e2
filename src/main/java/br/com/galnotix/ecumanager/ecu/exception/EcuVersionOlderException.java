/*
 * Fixed message says the ECU software is outdated and must be updated.
 */
package br.com.galnotix.ecumanager.ecu.exception;

public class EcuVersionOlderException extends EcuException{

	public EcuVersionOlderException() {
		super("Versão antiga de sofware da ECU. Atualize sua ECU para continuar...");
	}
	
}
