package br.com.galnotix.ecumanager.config.versao.download;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Abre a conexão HTTP de um arquivo a ser baixado e informa o seu nome e tamanho; a leitura
 * dos dados fica a cargo de quem chama, pelo {@link #getInputStream()}.
 */
public class HTTPDownloadUtil {
	
	/**
	 * Constantes de classe
	 */
	private static final int TEMPO_LIMITE = 15000;
	
	/**
	 * Atributos de classe
	 */
	private HttpURLConnection conexao;
	private InputStream inputStream;
	private String fileName;
	private int contentLength;
	
	
	/**
	 * Conecta ao endereço informado, seguindo os redirecionamentos.
	 * 
	 * @param url
	 * @throws IOException quando o servidor não responde HTTP 200
	 */
	public void downloadFile(String url) throws IOException {
		this.conexao = (HttpURLConnection) new URL(url).openConnection();
		// HttpURLConnection does not follow a redirect that changes protocol, such as http to
		// https. That reply is not 200, so it is rejected below.
		this.conexao.setInstanceFollowRedirects(true);
		// Allows 15 s to connect and 15 s for each read, including the caller's reads from
		// getInputStream.
		this.conexao.setConnectTimeout(TEMPO_LIMITE);
		this.conexao.setReadTimeout(TEMPO_LIMITE);
		
		// Sends the request, with redirects already followed here.
		final int codigo = this.conexao.getResponseCode();
		if (codigo != HttpURLConnection.HTTP_OK) {
			this.conexao.disconnect();
			throw new IOException("Não foi possível baixar o arquivo. HTTP code: " + codigo);
		}
		
		// nome do arquivo: cabeçalho Content-Disposition ou o fim do endereço final
		final String disposicao = this.conexao.getHeaderField("Content-Disposition");
		final int posNome = (disposicao == null) ? -1 : disposicao.indexOf("filename=");
		if (posNome >= 0) {
			// 9 is the length of "filename=". The name ends at the next ';' and quotes are
			// removed, so attachment; filename="a b.exe"; x=1 gives a b.exe.
			this.fileName = disposicao.substring(posNome + 9).split(";")[0].replace("\"", "").trim();
		} else {
			// Uses the path of the URL after redirects, percent-decoded as UTF-8.
			final String caminho = this.conexao.getURL().getPath();
			this.fileName = URLDecoder.decode(caminho.substring(caminho.lastIndexOf('/') + 1), StandardCharsets.UTF_8);
		}
		
		// -1 when the server sends no length.
		this.contentLength = this.conexao.getContentLength();
		this.inputStream = this.conexao.getInputStream();
	}
	
	
	/**
	 * Fecha o fluxo de dados e a conexão
	 * 
	 * @throws IOException
	 */
	public void disconnect() throws IOException {
		// Only valid after downloadFile succeeded. Before that, both fields are null.
		this.inputStream.close();
		this.conexao.disconnect();
	}


	public String getFileName() {
		return this.fileName;
	}


	public int getContentLength() {
		return this.contentLength;
	}


	public InputStream getInputStream() {
		return this.inputStream;
	}
	
}
