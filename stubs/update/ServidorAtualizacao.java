/*
 * STAND-IN, not part of the program: a small HTTP server on this machine that plays the outside
 * update server (https://update.example/ for the version check, http://update.example/ for the
 * downloads) and the manual hosts (http://*.manual.fabricante.example). The program reaches it as
 * its HTTP and HTTPS proxy (JVM options -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>
 * -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=<port>), so the code keeps its own URLs. An HTTPS
 * tunnel (CONNECT) is answered here with the test certificate update.example.p12 beside this file,
 * which the program is given as its truststore (-Djavax.net.ssl.trustStore=<that file>
 * -Djavax.net.ssl.trustStorePassword=changeit). Files are served from
 * <pasta>/<host>/<path>; a folder holding "redirecionar.txt" answers 302 to the URL written in it.
 * (Plain sockets rather than com.sun.net.httpserver: that one answers 404 by itself to the proxy
 * request "GET http://host HTTP/1.1", whose path is empty, which is how the manual URLs arrive.)
 *
 * Start (no build needed):  java stubs/update/ServidorAtualizacao.java stubs/update/arquivos 8780
 */
package update;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class ServidorAtualizacao {

	public static final String ARQUIVO_REDIRECIONAMENTO = "redirecionar.txt";
	/** Test certificate (and its key) of the hosts reached over HTTPS, from the project's root. */
	public static final String CERTIFICADO = "stubs/update/update.example.p12";
	private static final char[] SENHA_CERTIFICADO = "changeit".toCharArray();

	public static void main(String[] args) throws IOException, InterruptedException {
		Path pasta = Paths.get(args.length > 0 ? args[0] : "stubs/update/arquivos");
		int porta = args.length > 1 ? Integer.parseInt(args[1]) : 8780;
		ServerSocket servidor = iniciar(pasta, porta);
		System.out.println("Servidor de atualização (stand-in) em 127.0.0.1:" + servidor.getLocalPort()
				+ ", servindo " + pasta.toAbsolutePath());
		Thread.currentThread().join(); // serves until the process is stopped
	}

	/**
	 * Starts the server on the loopback address (port 0 picks a free one); closing the returned
	 * socket stops it.
	 */
	public static ServerSocket iniciar(Path pasta, int porta) throws IOException {
		Path raiz = pasta.toAbsolutePath().normalize();
		ServerSocket servidor = new ServerSocket(porta, 50, InetAddress.getLoopbackAddress());
		Thread aceitar = new Thread(() -> {
			while (!servidor.isClosed()) {
				try {
					Socket conexao = servidor.accept();
					new Thread(() -> atender(raiz, conexao)).start();
				} catch (IOException e) {
					// closed: stop accepting
				}
			}
		}, "servidor-atualizacao");
		aceitar.setDaemon(true);
		aceitar.start();
		return servidor;
	}

	/** One request per connection: request line and headers, then the answer and close. */
	private static void atender(Path raiz, Socket conexao) {
		try (Socket s = conexao; OutputStream saida = s.getOutputStream()) {
			BufferedReader entrada = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			String[] pedido = String.valueOf(entrada.readLine()).split(" ");
			String hostCabecalho = null;
			for (String linha = entrada.readLine(); linha != null && !linha.isEmpty(); linha = entrada.readLine()) {
				if (linha.toLowerCase(Locale.ROOT).startsWith("host:")) {
					hostCabecalho = linha.substring(5).trim();
				}
			}
			if (pedido.length < 3) {
				responder(saida, "400 Bad Request", null, null, null, false);
				return;
			}
			if ("CONNECT".equals(pedido[0])) {
				// HTTPS through the proxy: the tunnel ends here, and the request inside it is served
				// like any other, its host taken from the Host header.
				saida.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				saida.flush();
				SSLSocket tls = (SSLSocket) contextoTls().getSocketFactory().createSocket(s, null, s.getPort(), true);
				tls.setUseClientMode(false);
				atender(raiz, tls);
				return;
			}

			// Through a proxy the request line carries the whole URL; otherwise the host is in the Host header.
			URI uri = URI.create(pedido[1]);
			String host = uri.getHost() != null ? uri.getHost() : hostCabecalho;
			host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
			String caminho = uri.getPath() == null ? "" : uri.getPath();
			boolean head = "HEAD".equals(pedido[0]);
			System.out.println(pedido[0] + (s instanceof SSLSocket ? " https://" : " http://") + host + caminho);

			Path pastaHost = raiz.resolve(host).normalize();
			Path alvo = pastaHost.resolve(caminho.replaceFirst("^/+", "")).normalize();
			if (host.isEmpty() || !pastaHost.startsWith(raiz) || !alvo.startsWith(pastaHost)) {
				responder(saida, "404 Not Found", null, null, null, head);
			} else if (Files.isRegularFile(alvo.resolve(ARQUIVO_REDIRECIONAMENTO))) {
				String destino = new String(Files.readAllBytes(alvo.resolve(ARQUIVO_REDIRECIONAMENTO)), StandardCharsets.UTF_8).trim();
				responder(saida, "302 Found", destino, null, null, head);
			} else if (Files.isRegularFile(alvo)) {
				responder(saida, "200 OK", null, tipo(alvo), alvo, head);
			} else {
				responder(saida, "404 Not Found", null, null, null, head);
			}
		} catch (IOException | IllegalArgumentException | GeneralSecurityException e) {
			System.out.println("Falha ao atender: " + e);
		}
	}

	/** TLS context holding the test certificate, both as this server's key and as trusted. */
	public static SSLContext contextoTls() throws IOException, GeneralSecurityException {
		KeyStore certificado = KeyStore.getInstance("PKCS12");
		try (InputStream entrada = Files.newInputStream(Paths.get(CERTIFICADO))) {
			certificado.load(entrada, SENHA_CERTIFICADO);
		}
		KeyManagerFactory chaves = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		chaves.init(certificado, SENHA_CERTIFICADO);
		TrustManagerFactory confiaveis = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		confiaveis.init(certificado);
		SSLContext contexto = SSLContext.getInstance("TLS");
		contexto.init(chaves.getKeyManagers(), confiaveis.getTrustManagers(), null);
		return contexto;
	}

	private static void responder(OutputStream saida, String estado, String destino, String tipo, Path arquivo, boolean head) throws IOException {
		StringBuilder cabecalho = new StringBuilder("HTTP/1.1 ").append(estado).append("\r\n");
		if (destino != null) {
			cabecalho.append("Location: ").append(destino).append("\r\n");
		}
		if (tipo != null) {
			cabecalho.append("Content-Type: ").append(tipo).append("\r\n");
		}
		cabecalho.append("Content-Length: ").append(arquivo == null ? 0 : Files.size(arquivo)).append("\r\n");
		cabecalho.append("Connection: close\r\n\r\n");
		saida.write(cabecalho.toString().getBytes(StandardCharsets.ISO_8859_1));
		if (arquivo != null && !head) {
			Files.copy(arquivo, saida);
		}
		saida.flush();
	}

	private static String tipo(Path arquivo) {
		String nome = arquivo.getFileName().toString().toLowerCase(Locale.ROOT);
		if (nome.endsWith(".txt")) {
			return "text/plain; charset=UTF-8";
		} else if (nome.endsWith(".pdf")) {
			return "application/pdf";
		} else if (nome.endsWith(".zip")) {
			return "application/zip";
		}
		return "application/octet-stream";
	}
}
