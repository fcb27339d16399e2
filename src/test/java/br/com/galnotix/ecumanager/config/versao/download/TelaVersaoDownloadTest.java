/*
 * Runs the firmware download dialog end to end against a local HTTP server reached as the proxy.
 * The served descriptor announces firmware 71 while the fresh home folder has no local definition,
 * so the check asks for an update. The zip is built so that the dialog rejects it and asks whether
 * to retry. The test opens TelaVersaoDownload, answers the question with No and waits for the
 * dialog to close. It then checks that the zip was saved but not extracted, and that the local
 * definition is still version 0.
 */
package br.com.galnotix.ecumanager.config.versao.download;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.galnotix.ecumanager.config.GerenciadorConfiguracao;
import br.com.galnotix.ecumanager.config.versao.VerificaVersao;
import br.com.galnotix.ecumanager.internacionalizacao.IdiomaEnum;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import update.ServidorAtualizacao;

/**
 * Download do pacote de firmware pela tela do programa (precisa de tela: roda sob Xvfb), contra o
 * servidor de atualização local (stand-in).
 */
class TelaVersaoDownloadTest {

	private static ServerSocket servidor;

	@BeforeAll
	static void iniciarServidor() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("download-home").toString());
		// Portuguese texts are loaded so that the "corrompido" message and the dialog title used
		// below match.
		R.carregar(IdiomaEnum.PORTUGUES);

		// Pacote cujo binário não tem o SHA-1 informado no descritor
		Path site = Files.createDirectories(Files.createTempDirectory("download-servidor").resolve("update.example"));
		// The same definition line is served as the descriptor's third line and is packed inside
		// the zip. The descriptor's fourth line is left empty.
		String definicao = "71|70|0000000000000000000000000000000000000000|B|C|D";
		Files.writeString(site.resolve("versao.txt"), "1.0|setup.exe|S1|S2\r\n1.8|jre.exe|S3|S4\r\n" + definicao + "\r\n\r\n");
		// The name matches the one VerificaVersaoTest expects VersaoFirmware to give for version
		// 71.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(site.resolve("galnotix_firmware_071.zip")))) {
			zip.putNextEntry(new ZipEntry("galnotix_firm_fuel_071.bin"));
			zip.write("50414E444F4F0B000000000010000000101F\r\nFFFF\r\nABC\r\n".getBytes(StandardCharsets.US_ASCII));
			zip.putNextEntry(new ZipEntry("galnotix_firmware_new.txt"));
			zip.write(definicao.getBytes(StandardCharsets.US_ASCII));
		}

		// The root is the parent of the host folder, so the update.example folder serves that
		// host.
		servidor = ServidorAtualizacao.iniciar(site.getParent(), 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(servidor.getLocalPort()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(servidor.getLocalPort()));
		HttpsURLConnection.setDefaultSSLSocketFactory(ServidorAtualizacao.contextoTls().getSocketFactory());
	}

	@AfterAll
	static void pararServidor() throws Exception {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		servidor.close();
	}

	@Test
	@Timeout(60)
	void pacoteComSha1DiferenteERecusado() throws Exception {
		VerificaVersao verificaVersao = new VerificaVersao();
		verificaVersao.verificarVersao();
		// This is a precondition: without it the dialog would have nothing to download.
		assertTrue(verificaVersao.isAtualizarFirmware());

		// invokeLater returns at once, so this thread stays free to poll for windows while the
		// dialog works on the event thread.
		SwingUtilities.invokeLater(() -> new TelaVersaoDownload(null, verificaVersao, TipoDownloadEnum.FIRMWARE));

		// O programa pergunta se tenta de novo: responde que não
		JOptionPane pergunta = esperarPergunta();
		assertTrue(String.valueOf(pergunta.getMessage()).contains("corrompido"));
		// Setting the value of a JOptionPane shown in its own dialog closes that dialog. It is
		// done on the event thread.
		SwingUtilities.invokeAndWait(() -> pergunta.setValue(JOptionPane.NO_OPTION));
		// The loop is bounded only by the 60-second timeout on the test.
		while (telaDownloadAberta()) {
			Thread.sleep(50);
		}

		File dirFirmware = GerenciadorConfiguracao.getCurrentInstance().getLocalFirmware();
		assertTrue(new File(dirFirmware, "galnotix_firmware_071.zip").exists());
		assertFalse(new File(dirFirmware, "galnotix_firm_fuel_071.bin").exists());
		// The rejected package must not have replaced the local definition, so its version still
		// reads 0.
		assertEquals(0, VerificaVersao.getVersaoDefinicaoFirmwareLocalSistema().getVersaoFirmware());
	}

	/**
	 * Looks for a showing dialog whose first content component is a JOptionPane, which is how
	 * option-pane dialogs are built. It waits with no limit of its own.
	 */
	private static JOptionPane esperarPergunta() throws InterruptedException {
		while (true) {
			for (Window janela : Window.getWindows()) {
				if (janela.isShowing() && janela instanceof JDialog
						&& ((JDialog) janela).getContentPane().getComponentCount() > 0
						&& ((JDialog) janela).getContentPane().getComponent(0) instanceof JOptionPane) {
					return (JOptionPane) ((JDialog) janela).getContentPane().getComponent(0);
				}
			}
			Thread.sleep(50);
		}
	}

	/**
	 * Finds the download dialog by its Portuguese title, so it depends on the language loaded in
	 * setup.
	 */
	private static boolean telaDownloadAberta() {
		for (Window janela : Window.getWindows()) {
			if (janela.isShowing() && janela instanceof JDialog
					&& "Definições de atualização de Firmware da ECU".equals(((JDialog) janela).getTitle())) {
				return true;
			}
		}
		return false;
	}
}
