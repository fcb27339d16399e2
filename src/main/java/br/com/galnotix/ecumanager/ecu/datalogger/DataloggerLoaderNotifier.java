/*
 * Progress callback taking loaded and total counts, plus an abort query.
 */
package br.com.galnotix.ecumanager.ecu.datalogger;

public interface DataloggerLoaderNotifier {
	
	void notify(int totalCarregado, int total);
	
	boolean isAbortar();
	
}
