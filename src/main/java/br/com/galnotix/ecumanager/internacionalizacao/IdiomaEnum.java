/*
 * Supported interface languages; R puts each code into the messages file name, e.g.
 * messages_en.properties.
 */
package br.com.galnotix.ecumanager.internacionalizacao;

public enum IdiomaEnum {
	
	PORTUGUES("pt"),
	INGLES("en"),
	ESPANHOL("es"),
	;
	private String abreviacao;

	private IdiomaEnum(String abreviacao) {
		this.abreviacao = abreviacao;
	}

	public String getAbreviacao() {
		return abreviacao;
	}
	
}
