/*
 * Describes an action with one title for when it can run and one for when it cannot. textoExibir
 * holds the title the table model chose. Unless a subclass overrides them, podeExecutar returns
 * false and executar does nothing, so tituloSemExecutar is shown.
 */
package br.com.galnotix.ecumanager.gui.principal.modulo;

public class RecursoModeloEcuAcao {
	
	private String tituloExecutar;
	private String tituloSemExecutar;
	private String textoExibir;
	
	public RecursoModeloEcuAcao(String tituloExecutar, String tituloSemExecutar) {
		this.tituloExecutar = tituloExecutar;
		this.tituloSemExecutar = tituloSemExecutar;
	}
	
	public boolean podeExecutar() {
		return false;
	}
	
	public void executar() {
		
	}

	public String getTituloExecutar() {
		return tituloExecutar;
	}

	public String getTituloSemExecutar() {
		return tituloSemExecutar;
	}

	public String getTextoExibir() {
		return textoExibir;
	}

	public void setTextoExibir(String textoExibir) {
		this.textoExibir = textoExibir;
	}

}
