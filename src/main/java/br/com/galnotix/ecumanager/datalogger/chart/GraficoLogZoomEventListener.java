package br.com.galnotix.ecumanager.datalogger.chart;

/**
 * Receives the new zoom window when it is dragged, clicked, or moved with avancar or voltar.
 */
public interface GraficoLogZoomEventListener {
	
	/**
	 * Foi aplicado um zoom no gráfico.
	 * 
	 * @param start
	 *            Valor de inicio do zoom
	 * @param end
	 *            Valor de fim do zoom
	 */
	public void eventoZoom(float start, float end);

	/**
	 * Foi removido o zoom do gráfico.
	 */
	public void eventoRemoverZoom();

}
