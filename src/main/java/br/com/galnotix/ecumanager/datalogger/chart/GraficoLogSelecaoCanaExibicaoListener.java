package br.com.galnotix.ecumanager.datalogger.chart;

/**
 * Notified after the shown channel changes through setIdCanalExibicao.
 */
public interface GraficoLogSelecaoCanaExibicaoListener {

	/**
	 * Selecionado o canal para exibição.
	 * 
	 * @param idCanal
	 *            Id do canal selecionado
	 */
	public void selecionar(int idCanal);

}
