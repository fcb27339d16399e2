package br.com.galnotix.ecumanager.datalogger.chart;

/**
 * Events for selections and start control changes on the datalogger chart.
 */
public interface GraficoLogSelecaoEventListener {
	
	/**
	 * Selecionada a posição solicitada.
	 * 
	 * @param posicao Posição
	 * @param setarValor Setar o valor de tempo
	 */
	public void eventoSelecaoPosicao(int posicao, boolean setarValor);

	/**
	 * Selecionado a distância solicitada
	 * 
	 * @param distancia Distância
	 */
	public void eventoSelecaoDistancia(int distancia);
	
	/**
	 * Marcada tag
	 */
	public void eventoMarcarTag();

	/**
	 * Mudada posição do controle de largada.
	 * 
	 * @param tempo
	 *            Tempo inicial
	 * @param posicao
	 *            Posição inicial
	 */
	public void eventoMudarPosicaoControleLargada(float tempo, int posicao);

	/**
	 * Valor do slider (controle de largada) selecionado.
	 * 
	 * @param valor
	 *            Valor selecionado
	 * @param posicaoInicial Posição inicial
	 * @param posicaoFinal Posição final
	 */
	public void eventoSelecionarValorControleLargada(int valor, float valorSelecionado, int posicaoInicial, int posicaoFinal);
	
	/**
	 * Selecionada uma nova série.
	 * @param indice Índice selecionado.
	 */
	public void eventoSelecaoSerie(int indice);

}
