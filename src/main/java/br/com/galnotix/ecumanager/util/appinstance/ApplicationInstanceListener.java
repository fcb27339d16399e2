package br.com.galnotix.ecumanager.util.appinstance;

/**
 * Avisado quando outra execução do programa tenta iniciar.
 */
@FunctionalInterface
public interface ApplicationInstanceListener {

	/**
	 * Called on the manager's listening thread, not on the Swing event thread.
	 */
	void newInstanceCreated();
}
