package br.com.galnotix.ecumanager.util.appinstance;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Instância única do programa por meio de um socket local (somente loopback). A primeira execução
 * escuta a porta; uma segunda execução avisa a primeira, que vem para a frente, e termina.
 */
public class ApplicationInstanceManager {

	/**
	 * The port is fixed, so every copy of the program looks for the others in the same place.
	 */
	private static final int PORTA = 44331;
	private static final String CHAVE_NOVA_INSTANCIA = "$$EcuManagerNovaInstancia$$";

	/**
	 * volatile because it is set from one thread and read on the listening thread.
	 */
	private static volatile ApplicationInstanceListener listener;

	/**
	 * Retorna true quando esta é a única execução (e passa a escutar a porta), ou false quando
	 * outra execução já escuta: esta então a avisa e deve terminar.
	 */
	public static boolean registerInstance() {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		ServerSocket serverSocket;
		try {
			// Backlog of 10, bound to loopback only, so other machines cannot reach it.
			serverSocket = new ServerSocket(PORTA, 10, loopback);
		} catch (IOException e) {
			// Porta em uso: avisar a execução que já está aberta.
			try (Socket socket = new Socket(loopback, PORTA); OutputStream out = socket.getOutputStream()) {
				// The trailing newline is needed: the listener reads one line with readLine.
				out.write((CHAVE_NOVA_INSTANCIA + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
				return false;
			} catch (IOException ex) {
				// Ninguém respondeu na porta: seguir sem o controle de instância.
				ex.printStackTrace();
				return true;
			}
		}

		Thread thread = new Thread(() -> escutar(serverSocket), "ApplicationInstanceManager");
		// Daemon, so the listening loop does not keep the JVM running after the program exits.
		thread.setDaemon(true);
		thread.start();
		return true;
	}

	private static void escutar(ServerSocket serverSocket) {
		while (!serverSocket.isClosed()) {
			try (Socket cliente = serverSocket.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(cliente.getInputStream(), StandardCharsets.UTF_8))) {
				String mensagem = in.readLine();
				if (CHAVE_NOVA_INSTANCIA.equals(mensagem)) {
					// Read once into a local, so a concurrent set to null cannot race between the
					// check and the call. A notice received before any listener is set is dropped.
					ApplicationInstanceListener atual = listener;
					if (atual != null) {
						atual.newInstanceCreated();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void setApplicationInstanceListener(ApplicationInstanceListener listener) {
		ApplicationInstanceManager.listener = listener;
	}
}
