/*
 * Pairs each colour option with a fixed AWT Color and with two classpath images under
 * /images/opcao/, one regular and one small. getValue returns the Color given to the constant's
 * constructor. getSmallIcon and getIcon switch on the constant to pick an image path and build a
 * new ImageIcon on every call. Icons are therefore not cached, so callers that need one repeatedly
 * should keep the instance. The enum holds no other state.
 */
package br.com.galnotix.ecumanager.gui.principal;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public enum ItemOpcaoCor {

	/**
	 * ROXO and ROXO_MAPA_BASICO below use the same RGB values, (83, 54, 165), so they differ only
	 * in the images their icon methods load; comparing by getValue cannot tell them apart.
	 */
	AZUL(new Color(0, 76, 254)),
	AMARELO(new Color(220, 176, 0)),
	VERMELHO(new Color(253, 4, 4)),
	VERDE(new Color(0, 153, 51)),
	VERDE_CLARO(new Color(5, 157, 5)),
	LARANJA(new Color(245, 134, 52)),
	VIOLETA(new Color(164, 0, 171)),
	CINZA(new Color(114, 115, 118)),
	CINZA_ASSISTENTE(new Color(102, 102, 102)),
	ROXO(new Color(83, 54, 165)),
	ROXO_MAPA_BASICO(new Color(83, 54, 165)),
	AZUL_CLARO(new Color(56, 158, 232)),
	AZUL_MEIO(new Color(52, 107, 153)),
	VERMELHO_ESCURO(new Color(194, 16, 35));

	/**
	 * Set once by the constructor and never reassigned, so each constant keeps the colour listed
	 * in its declaration.
	 */
	private Color cor;

	ItemOpcaoCor(Color cor) {
		this.cor = cor;
	}

	public Color getValue() {
		return cor;
	}

	/**
	 * Every constant has a case here, so the null start value is returned only if a constant is
	 * added without a matching case. The same holds for getIcon, and both switches need a new case
	 * for each new constant.
	 */
	public Icon getSmallIcon() {
		Icon icone = null;
		switch (this) {
			case AZUL:
				icone = new ImageIcon(getClass().getResource("/images/opcao/azul_small.png"));
				break;
			case AMARELO:
				icone = new ImageIcon(getClass().getResource("/images/opcao/amarelo_small.png"));
				break;
			case VERMELHO:
				icone = new ImageIcon(getClass().getResource("/images/opcao/vermelho_small.png"));
				break;
			case VERDE:
				icone = new ImageIcon(getClass().getResource("/images/opcao/verde_small.png"));
				break;
			case VERDE_CLARO:
				icone = new ImageIcon(getClass().getResource("/images/opcao/verde_claro_small.png"));
				break;
			case LARANJA:
				icone = new ImageIcon(getClass().getResource("/images/opcao/laranja_small.png"));
				break;
			case VIOLETA:
				icone = new ImageIcon(getClass().getResource("/images/opcao/violeta_small.png"));
				break;
			case ROXO:
				icone = new ImageIcon(getClass().getResource("/images/opcao/roxo_small.png"));
				break;
			case ROXO_MAPA_BASICO:
				icone = new ImageIcon(getClass().getResource("/images/opcao/roxo_mapa_basico_small.png"));
				break;
			case AZUL_CLARO:
				icone = new ImageIcon(getClass().getResource("/images/opcao/azul_claro_small.png"));
				break;
			case CINZA:
				icone = new ImageIcon(getClass().getResource("/images/opcao/cinza_small.png"));
				break;
			case CINZA_ASSISTENTE:
				icone = new ImageIcon(getClass().getResource("/images/opcao/cinza_assistente_small.png"));
				break;
			case AZUL_MEIO:
				icone = new ImageIcon(getClass().getResource("/images/opcao/azul_meio_small.png"));
				break;
			case VERMELHO_ESCURO:
				icone = new ImageIcon(getClass().getResource("/images/opcao/vermelho_escuro.png"));
				break;
		}
		return icone;
	}

	/**
	 * Uses the same mapping as getSmallIcon but the file names without the _small suffix. Each
	 * resource is resolved through this enum's class, and the leading slash makes the path
	 * absolute from the classpath root.
	 */
	public Icon getIcon() {
		Icon icone = null;
		switch (this) {
			case AZUL:
				icone = new ImageIcon(getClass().getResource("/images/opcao/azul.png"));
				break;
			case AMARELO:
				icone = new ImageIcon(getClass().getResource("/images/opcao/amarelo.png"));
				break;
			case VERMELHO:
				icone = new ImageIcon(getClass().getResource("/images/opcao/vermelho.png"));
				break;
			case VERDE:
				icone = new ImageIcon(getClass().getResource("/images/opcao/verde.png"));
				break;
			case VERDE_CLARO:
				icone = new ImageIcon(getClass().getResource("/images/opcao/verde_claro.png"));
				break;
			case LARANJA:
				icone = new ImageIcon(getClass().getResource("/images/opcao/laranja.png"));
				break;
			case VIOLETA:
				icone = new ImageIcon(getClass().getResource("/images/opcao/violeta.png"));
				break;
			case ROXO:
				icone = new ImageIcon(getClass().getResource("/images/opcao/roxo.png"));
				break;
			case ROXO_MAPA_BASICO:
				icone = new ImageIcon(getClass().getResource("/images/opcao/roxo_mapa_basico.png"));
				break;
			case AZUL_CLARO:
				icone = new ImageIcon(getClass().getResource("/images/opcao/azul_claro.png"));
				break;
			case CINZA:
				icone = new ImageIcon(getClass().getResource("/images/opcao/cinza.png"));
				break;
			case CINZA_ASSISTENTE:
				icone = new ImageIcon(getClass().getResource("/images/opcao/cinza_assistente.png"));
				break;
			case AZUL_MEIO:
				icone = new ImageIcon(getClass().getResource("/images/opcao/azul_meio.png"));
				break;
			case VERMELHO_ESCURO:
				icone = new ImageIcon(getClass().getResource("/images/opcao/vermelho_escuro.png"));
				break;
		}
		return icone;
	}
}
