package br.com.galnotix.ecumanager.gui.imagens.config;

import java.io.Serializable;

/**
 * Representa todas as images para todas as posições possíveis.
 * <p>
 * 
 * Pode ser serializado para xml com o xstream.
 *         
 */

public class ImagemConfiguracao implements Serializable {
	
	/**
	 * Eight positions with ids 1 to 8; a list read from xml or passed to setImagens may have a
	 * different length.
	 */
	private ImagemConfiguracaoItem[] imagens = new ImagemConfiguracaoItem[8];

	/**
	 * Cria um conjunto de imagens com as posições padrão.
	 */
	public ImagemConfiguracao() {
		super();
		// Cria os 8 itens e define os ids a partir de 1.
		for (int i = 0; i < imagens.length; i++) {
			imagens[i] = new ImagemConfiguracaoItem();
			imagens[i].setId(i+1);
		}
	}

	public ImagemConfiguracaoItem[] getImagens() {
		return imagens;
	}

	/**
	 * Stores the given array as is, so later changes by the caller show up here.
	 */
	public void setImagens(ImagemConfiguracaoItem[] imagens) {
		this.imagens = imagens;
	}
	
}
