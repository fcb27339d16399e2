package br.com.galnotix.ecumanager.ecu.comando;

import java.util.concurrent.locks.LockSupport;

/**
 * Pausa curta no laço de espera de resposta, para não ocupar a CPU enquanto o buffer não recebe
 * pacotes. Nada retoma um Pauser, então nenhum dos métodos pode bloquear.
 */
public class Pauser {

	private static final long PAUSA_NANOS = 500_000;

	/**
	 * Cede o processador por cerca de 0,5 ms.
	 */
	public void pause() {
		// parkNanos can return early, and returns at once while the interrupt flag is set, so
		// callers recheck the buffer.
		LockSupport.parkNanos(PAUSA_NANOS);
	}

	/**
	 * Ponto de verificação do laço; nunca espera.
	 */
	public void look() {
		Thread.onSpinWait();
	}
}
