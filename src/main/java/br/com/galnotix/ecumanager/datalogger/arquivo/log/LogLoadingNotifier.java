package br.com.galnotix.ecumanager.datalogger.arquivo.log;

/**
 * Used while a log loads: isCanceled is checked before each read, and returning true aborts
 * loading.
 */
public interface LogLoadingNotifier {

	/**
	 * Notifica o progresso da leitura do arquivo
	 * 
	 * @param bytesLidos bytes lidos
	 * @param total total de bytes a serem lidos
	 */
	public void nofity(long bytesLidos, long total);

	/**
	 * @return True caso o processo seja cancelado
	 */
	public boolean isCanceled();
}
