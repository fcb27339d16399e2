package br.com.galnotix.ecumanager.gui.imagens.config;

import java.io.Serializable;

/**
 * Configuracao de uma imagem: o formato de envio, a posicao do apontador e se deve ser enviada.
 * <p>
 * Pode ser serializado para xml com o xstream (alias "imagem").
 */
public class ImagemConfiguracaoItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Posicao da imagem, de 1 a 8.
	 */
	private int id;

	/**
	 * Formato de envio: 0 tons de cinza, 1 colorida leve, 2 colorida.
	 */
	private int tipo;

	/**
	 * Posicao do apontador na imagem, de 1 a 9 (1 a 3 na linha de cima, 5 no centro).
	 */
	private byte posicao;

	private boolean naoEnviar;

	/**
	 * A new item has id 0 and posicao 0, outside their ranges, tipo 0 (grayscale) and naoEnviar
	 * false; the setters check no range.
	 */
	public ImagemConfiguracaoItem() {
		super();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getTipo() {
		return tipo;
	}

	public void setTipo(int tipo) {
		this.tipo = tipo;
	}

	public byte getPosicao() {
		return posicao;
	}

	public void setPosicao(byte posicao) {
		this.posicao = posicao;
	}

	public boolean isNaoEnviar() {
		return naoEnviar;
	}

	public void setNaoEnviar(boolean naoEnviar) {
		this.naoEnviar = naoEnviar;
	}
}
