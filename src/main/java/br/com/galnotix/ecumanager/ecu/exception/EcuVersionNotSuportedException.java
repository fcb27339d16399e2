/*
 * Fixed message says the ECU software is too old and unsupported, and asks the user to update it.
 */
package br.com.galnotix.ecumanager.ecu.exception;

public class EcuVersionNotSuportedException extends EcuException{

	public EcuVersionNotSuportedException() {
		super("Versão antiga de sofware do ECU e não suportada pelo ECU Manager...\n"
			+ "Atualize o ECU usando o programa do link abaixo:\n"
			+ "http://versaoantiga.ecu-vendor.example/");
	}
	
}
