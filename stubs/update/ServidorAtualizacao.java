/*
 * STAND-IN, not part of the program: a small HTTP server on this machine that plays the outside
 * update server (http://update.example/) and the manual hosts (http://*.manual.fabricante.example).
 * The program reaches it as its HTTP proxy (JVM options -Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=<port>), so the code keeps its own URLs. Files are served from
 * <pasta>/<host>/<path>; a folder holding "redirecionar.txt" answers 302 to the URL written in it.
 *
 * Start (no build needed):  java stubs/update/ServidorAtualizacao.java stubs/update/arquivos 8780
 */
package update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

public class ServidorAtualizacao {

	public static final String ARQUIVO_REDIRECIONAMENTO = "redirecionar.txt";

	public static void main(String[] args) throws IOException {
		Path pasta = Paths.get(args.length > 0 ? args[0] : "stubs/update/arquivos");
		int porta = args.length > 1 ? Integer.parseInt(args[1]) : 8780;
		HttpServer servidor = iniciar(pasta, porta);
		System.out.println("Servidor de atualização (stand-in) em 127.0.0.1:" + servidor.getAddress().getPort()
				+ ", servindo " + pasta.toAbsolutePath());
	}

	/**
	 * Starts the server on the loopback address (port 0 picks a free one) and returns it running.
	 */
	public static HttpServer iniciar(Path pasta, int porta) throws IOException {
		Path raiz = pasta.toAbsolutePath().normalize();
		HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
		servidor.createContext("/", troca -> {
			try {
				responder(raiz, troca);
			} finally {
				troca.close();
			}
		});
		servidor.start();
		return servidor;
	}

	private static void responder(Path raiz, HttpExchange troca) throws IOException {
		// Through a proxy the request line carries the whole URL; otherwise the host is in the Host header.
		URI uri = troca.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : troca.getRequestHeaders().getFirst("Host");
		host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
		String caminho = uri.getPath() == null ? "" : uri.getPath();

		Path pastaHost = raiz.resolve(host).normalize();
		Path alvo = pastaHost.resolve(caminho.replaceFirst("^/+", "")).normalize();
		System.out.println(troca.getRequestMethod() + " http://" + host + caminho);

		if (host.isEmpty() || !pastaHost.startsWith(raiz) || !alvo.startsWith(pastaHost)) {
			troca.sendResponseHeaders(404, -1);
		} else if (Files.isRegularFile(alvo.resolve(ARQUIVO_REDIRECIONAMENTO))) {
			String destino = new String(Files.readAllBytes(alvo.resolve(ARQUIVO_REDIRECIONAMENTO)), StandardCharsets.UTF_8).trim();
			troca.getResponseHeaders().set("Location", destino);
			troca.sendResponseHeaders(302, -1);
		} else if (Files.isRegularFile(alvo)) {
			troca.getResponseHeaders().set("Content-Type", tipo(alvo));
			boolean head = "HEAD".equals(troca.getRequestMethod());
			troca.sendResponseHeaders(200, head ? -1 : Files.size(alvo));
			if (!head) {
				try (OutputStream saida = troca.getResponseBody()) {
					Files.copy(alvo, saida);
				}
			}
		} else {
			troca.sendResponseHeaders(404, -1);
		}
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
