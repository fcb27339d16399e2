package br.com.galnotix.ecumanager.gui.control.combo;

/**
 * Item de um ComboCampo: o texto exibido e o valor gravado no mapa. Texto vazio indica item oculto.
 * Mantém o equals por identidade, pois o ComboCampoModel localiza o próprio item nas listas.
 */
public class ComboItem {

	private String texto;
	private int valor;

	/**
	 * Leaves texto null, so toString returns null until setTexto is called; valor starts at 0.
	 */
	public ComboItem() {
	}

	public ComboItem(String texto, int valor) {
		this.texto = texto;
		this.valor = valor;
	}

	public String getTexto() {
		return texto;
	}

	public void setTexto(String texto) {
		this.texto = texto;
	}

	public int getValor() {
		return valor;
	}

	public void setValor(int valor) {
		this.valor = valor;
	}

	@Override
	public String toString() {
		return texto;
	}
}
