/*
 * Runs the manuals download screen against ServidorAtualizacao on a local port; the JVM's HTTP
 * proxy points at that server, so every http request of the program reaches it. The test leaves
 * only the Box Inject manual missing and lets the first download fail. It then puts the PDF on the
 * server, answers the retry question with yes, and checks that the downloaded file holds the same
 * bytes. esperarMensagem watches for the dialogs by title, and the test answers them by setting
 * the JOptionPane's value.
 */
package br.com.galnotix.ecumanager.gui.manuais.download;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import br.com.galnotix.ecumanager.gui.manuais.ManuaisEnum;
import br.com.galnotix.ecumanager.gui.manuais.loader.ManuaisLoader;

import java.awt.Window;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import update.ServidorAtualizacao;

/**
 * Download dos manuais pela tela do programa (precisa de tela: roda sob Xvfb), contra o servidor
 * de atualização local (stand-in).
 */
class TelaManualDownloadTest {

	private static ServerSocket servidor;
	private static Path pastaServidor;

	@BeforeAll
	static void iniciarServidor() throws Exception {
		// The manuals are saved under this temporary home, away from the real user's files.
		System.setProperty("user.home", Files.createTempDirectory("manual-home").toString());
		pastaServidor = Files.createTempDirectory("manual-servidor");
		Files.createDirectories(pastaServidor.resolve("update.example/manuais"));
		// Port 0 lets the socket take any free port, which getLocalPort then gives to the proxy
		// settings.
		servidor = ServidorAtualizacao.iniciar(pastaServidor, 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(servidor.getLocalPort()));
	}

	@AfterAll
	static void pararServidor() throws Exception {
		// The proxy properties are cleared so later test classes in the same JVM connect directly.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		servidor.close();
	}

	@Test
	@Timeout(60)
	void tentarNovamenteBaixaOManual() throws Exception {
		// Só o manual do Box Inject falta; o PDF ainda não está no servidor
		Path host = Files.createDirectories(pastaServidor.resolve(URI.create(ManuaisEnum.BOX_INJECT.getEndereco()).getHost()));
		Files.writeString(host.resolve(ServidorAtualizacao.ARQUIVO_REDIRECIONAMENTO), "http://update.example/manuais/box_inject_v1.pdf");
		ManuaisLoader loader = ManuaisLoader.getInstance();
		for (ManuaisEnum manual : ManuaisEnum.values()) {
			if (manual != ManuaisEnum.BOX_INJECT) {
				// Empty local files for the other manuals leave Box Inject as the only manual to
				// download.
				Files.write(loader.getArquivo(manual).toPath(), new byte[0]);
			}
		}
		loader.verificarAtualizacoes();

		// invokeLater does not wait, so the test thread is free to watch for the dialogs the
		// screen opens.
		SwingUtilities.invokeLater(() -> new TelaManualDownload(null));

		// Falha: o PDF chega ao servidor e o usuário pede para tentar de novo
		JOptionPane pergunta = esperarMensagem("Atenção");
		byte[] pdf = "%PDF-1.4 manual".getBytes();
		Files.write(pastaServidor.resolve("update.example/manuais/box_inject_v1.pdf"), pdf);
		// The PDF is written before the answer, so the retry finds it on the server.
		SwingUtilities.invokeAndWait(() -> pergunta.setValue(JOptionPane.YES_OPTION));

		JOptionPane sucesso = esperarMensagem("Sucesso!");
		SwingUtilities.invokeAndWait(() -> sucesso.setValue(JOptionPane.OK_OPTION));
		assertArrayEquals(pdf, Files.readAllBytes(loader.getArquivo(ManuaisEnum.BOX_INJECT).toPath()));
	}

	private static JOptionPane esperarMensagem(String titulo) throws InterruptedException {
		while (true) {
			for (Window janela : Window.getWindows()) {
				if (janela.isShowing() && janela instanceof JDialog && titulo.equals(((JDialog) janela).getTitle())) {
					return (JOptionPane) ((JDialog) janela).getContentPane().getComponent(0);
				}
			}
			Thread.sleep(50);
		}
	}
}
