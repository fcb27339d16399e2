package br.com.galnotix.ecumanager.gui.alertas;

/**
 * Quando algum alerta muda o valor
 */
public interface AlertaEventListener {

	/**
	 * Called once per alert whose bit differs from the previous map, with its new state.
	 */
	public void eventoTransicao(AlertaEnum alerta, boolean novoValor);

	/**
	 * Called when monitoring stops, so views drop every shown alert.
	 */
	public void eventoLimpar();

}
