/*
 * Called once by Comando.enviar to push the command to the device.
 */
package br.com.galnotix.ecumanager.ecu.comando;

import br.com.galnotix.ecumanager.ecu.usb.DispositivoUsb;

public interface ComandoEnvio {
	
	void enviarComando(DispositivoUsb dispositivo) throws Exception;
	
}
