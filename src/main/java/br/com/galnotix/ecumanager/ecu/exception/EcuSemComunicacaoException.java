/*
 * ECU error whose default message says there is no ECU communication and only the monitor's
 * features remain; a custom message may be given instead.
 */
package br.com.galnotix.ecumanager.ecu.exception;

public class EcuSemComunicacaoException extends EcuException {

	public EcuSemComunicacaoException() {
		super("Sem comunicação com a ECU.\nVerifique se a ECU está ligada, atualizada e conectada com o Monitor!\n\n" + "Apenas os recursos do Box Inject Monitor estão disponíveis.");
	}

	public EcuSemComunicacaoException(String msg) {
		super(msg);
	}

}
