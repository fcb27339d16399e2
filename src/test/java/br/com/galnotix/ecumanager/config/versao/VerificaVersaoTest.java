/*
 * Tests VerificaVersao.verificarVersao against an in-process HTTP server that the JVM reaches as
 * its HTTP and HTTPS proxy, so the class keeps its own update URL while the answers come from
 * files under a temporary folder. Each test first writes the descriptor to serve (servir) and the
 * local firmware definitions (definirLocal), then runs a check and reads the flags. The server,
 * its folder and the proxy properties are static and shared by every test. The failure test
 * deletes the descriptor, but the other tests never depend on it surviving because servir rewrites
 * it each time.
 */
package br.com.galnotix.ecumanager.config.versao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.galnotix.ecumanager.config.GerenciadorConfiguracao;
import br.com.galnotix.ecumanager.gui.manuais.ManuaisEnum;
import br.com.galnotix.ecumanager.gui.manuais.loader.ManuaisLoader;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.net.ssl.HttpsURLConnection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import update.ServidorAtualizacao;

/**
 * Verificação de versões contra o servidor de atualização local (stand-in), alcançado como proxy
 * HTTP, como no programa.
 */
class VerificaVersaoTest {

	private static ServerSocket servidor;
	private static Path pastaServidor;

	@BeforeAll
	static void iniciarServidor() throws Exception {
		// Set before anything else, so every later reader of user.home in this JVM sees the
		// temporary directory.
		System.setProperty("user.home", Files.createTempDirectory("versao-home").toString());
		pastaServidor = Files.createTempDirectory("versao-servidor");
		Files.createDirectories(pastaServidor.resolve("update.example"));
		Path manual = Files.createDirectories(pastaServidor.resolve("boxinject.manual.fabricante.example"));
		// A folder holding the redirect file answers 302 to the URL written in it; the first test
		// expects ManuaisLoader to end up with that URL.
		Files.writeString(manual.resolve(ServidorAtualizacao.ARQUIVO_REDIRECIONAMENTO), "http://update.example/manuais/box_inject_v2.pdf");
		// Port 0 lets the system pick a free port, read back through getLocalPort.
		servidor = ServidorAtualizacao.iniciar(pastaServidor, 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(servidor.getLocalPort()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(servidor.getLocalPort()));
		// Makes HTTPS connections trust the test certificate that the server presents when it ends
		// the CONNECT tunnel.
		HttpsURLConnection.setDefaultSSLSocketFactory(ServidorAtualizacao.contextoTls().getSocketFactory());
	}

	@AfterAll
	static void pararServidor() throws Exception {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		// Closing the socket makes accept fail, which ends the accepting loop.
		servidor.close();
	}

	@Test
	void servidorComVersoesMaisNovasPedeAtualizacao() throws Exception {
		// Firmware 71 against a local 70 gives atualizarFirmware true; the CAN line differs from
		// the local one only in its fourth field, 12 against 11.
		servir("1.0.1", "71|70|A|B|C|D", "12|12|12|12|A|B|C|D");
		definirLocal("70|70|A|B|C|D", "12|12|12|11|A|B|C|D");

		VerificaVersao verificaVersao = new VerificaVersao();
		verificaVersao.verificarVersao();

		assertTrue(verificaVersao.isAtualizarSistema());
		assertTrue(verificaVersao.isAtualizarFirmware());
		assertTrue(verificaVersao.isAtualizarFirmwareCan());
		assertEquals(71, verificaVersao.getVersaoFirmware().getVersaoFirmware());
		assertEquals("galnotix_firmware_071.zip", verificaVersao.getVersaoFirmware().getNomeArquivoZip());
		// manual com endereço novo e ainda não baixado
		assertEquals("http://update.example/manuais/box_inject_v2.pdf", ManuaisLoader.getInstance().getUrl(ManuaisEnum.BOX_INJECT));
		assertTrue(ManuaisLoader.getInstance().baixarManual(ManuaisEnum.BOX_INJECT));
	}

	@Test
	void versoesIguaisNaoPedemAtualizacao() throws Exception {
		// Serving the running version makes compararVersoes return 0. The JVM line "1.8" is also
		// not newer: against a specification version such as "17", the first parts compare 1 < 17.
		servir(VersaoControl.getVersion(), "70|70|A|B|C|D", "12|12|12|12|A|B|C|D");
		definirLocal("70|70|A|B|C|D", "12|12|12|12|A|B|C|D");

		VerificaVersao verificaVersao = new VerificaVersao();
		verificaVersao.verificarVersao();

		assertFalse(verificaVersao.isAtualizarSistema());
		assertFalse(verificaVersao.isAtualizarJvm());
		assertFalse(verificaVersao.isAtualizarFirmware());
		assertFalse(verificaVersao.isAtualizarFirmwareCan());
	}

	@Test
	void semDescritorNoServidorAVerificacaoFalha() throws Exception {
		// The server then answers 404, and the test expects the download to surface it as an
		// IOException.
		Files.deleteIfExists(pastaServidor.resolve("update.example/versao.txt"));

		assertThrows(IOException.class, () -> new VerificaVersao().verificarVersao());
	}

	/**
	 * Four CRLF-separated lines; readLine drops the line ends and verificarVersao trims each line.
	 */
	private static void servir(String versaoSistema, String firmware, String firmwareCan) throws IOException {
		Files.writeString(pastaServidor.resolve("update.example/versao.txt"),
				versaoSistema + "|setup.exe|S1|S2\r\n1.8|jre.exe|S3|S4\r\n" + firmware + "\r\n" + firmwareCan + "\r\n");
	}

	/**
	 * Writes the two files that lerDefinicaoLocal reads, under the same names it uses.
	 */
	private static void definirLocal(String firmware, String firmwareCan) throws IOException {
		Path dir = GerenciadorConfiguracao.getCurrentInstance().getLocalFirmware().toPath();
		Files.writeString(dir.resolve("galnotix_firmware_new.txt"), firmware);
		Files.writeString(dir.resolve("galnotix_firmware_acessorios.txt"), firmwareCan);
	}
}
