package br.com.galnotix.ecumanager.internacionalizacao;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class R {

	private static IdiomaEnum idioma;
	private static Properties messages;

	public static void carregar(IdiomaEnum idioma) {
		R.idioma = idioma;
		messages = new Properties();
		try (InputStreamReader stream = new InputStreamReader(getInputStream(), "utf8")) {
			messages.load(stream);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	private static InputStream getInputStream() throws FileNotFoundException {
		String nomeArquivo = String.format("/messages/messages_%s.properties", idioma.getAbreviacao());
		return R.class.getResourceAsStream(nomeArquivo);
	}

	public static String get(String key) {
		return messages.getProperty(key);
	}
	
	public static char getChar(String key) {
		String retorno = get(key);
		if (retorno != null && !retorno.equals("")) {
			return retorno.charAt(0);
		}
		
		return ' ';
	}
	
	public static IdiomaEnum getIdioma() {
		return idioma;
	}
}
