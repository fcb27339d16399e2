package br.com.galnotix.ecumanager.util;

/**
 * Tratamento dos nomes de mapa (14 caracteres) e de módulo (16 caracteres), que a ECU guarda um
 * byte por caractere.
 */
public class NomesUtil {

	private static final int TAMANHO_NOME_MAPA = 14;
	private static final int TAMANHO_NOME_MODULO = 16;

	public static String tratarNomeMapa(String nome) {
		return tratarNome(nome, TAMANHO_NOME_MAPA);
	}

	public static String tratarNomeModulo(String nome) {
		return tratarNome(nome, TAMANHO_NOME_MODULO);
	}

	/**
	 * Somente ASCII imprimível, pois cada caractere é enviado como um byte. Bytes negativos lidos
	 * da ECU (como 0xFF da flash apagada) chegam como 0xFFxx (char) e ficam de fora.
	 */
	public static boolean isCharValidNomes(char letra) {
		return letra >= 0x20 && letra <= 0x7E;
	}

	/**
	 * Remove os caracteres inválidos, apara os espaços de preenchimento e corta no tamanho máximo.
	 */
	private static String tratarNome(String nome, int tamanho) {
		StringBuilder validos = new StringBuilder();
		// A null name throws NullPointerException here.
		for (char letra : nome.toCharArray()) {
			if (isCharValidNomes(letra)) {
				validos.append(letra);
			}
		}
		String retorno = validos.toString().trim();
		if (retorno.length() > tamanho) {
			// The second trim drops a space left at the cut. For example, "ABCDEFGHIJKLM NOP" at
			// 14 becomes 13 characters, "ABCDEFGHIJKLM".
			retorno = retorno.substring(0, tamanho).trim();
		}
		return retorno;
	}
}
