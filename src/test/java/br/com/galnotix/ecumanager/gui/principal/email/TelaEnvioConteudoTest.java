/*
 * Starts a local GreenMail SMTP server with authentication disabled and points the program at it
 * through two system properties. The tests then drive the send dialogs as a user would: fill the
 * text fields, click send, wait for a delivery and dismiss the notice. One test sends a file and
 * checks the subject, the attachment name and the attachment bytes. The other sends the error
 * report before erros.log exists and expects a zip attachment. esperarDialogo is a public static
 * helper that other test classes import.
 */
package br.com.galnotix.ecumanager.gui.principal.email;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static br.com.galnotix.ecumanager.gui.principal.mapa3d.ajusterapido.TelaAjusteRapido3dTest.componentes;

import br.com.galnotix.ecumanager.config.GerenciadorConfiguracao;
import br.com.galnotix.ecumanager.gui.control.TxtCampo;
import br.com.galnotix.ecumanager.internacionalizacao.IdiomaEnum;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Envio de um arquivo por e-mail pela tela do programa (precisa de tela: roda sob Xvfb) ao
 * servidor SMTP local GreenMail.
 */
public class TelaEnvioConteudoTest {

	/**
	 * Both tests share the server, so received messages pile up; the second test counts them
	 * before it sends.
	 */
	private static GreenMail greenMail;

	@BeforeAll
	static void iniciarSmtp() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("email-home").toString());
		R.carregar(IdiomaEnum.PORTUGUES);
		// Port 0 lets the server pick any free port; the real one is read back after start.
		greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		greenMail.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		greenMail.start();
		System.setProperty("ecumanager.smtp.host", "127.0.0.1");
		// Set only after start, because the chosen port is not known before then.
		System.setProperty("ecumanager.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
	}

	@AfterAll
	static void pararSmtp() {
		// The properties are cleared so that code running later in the same JVM does not pick up
		// this server's address after it stops.
		System.clearProperty("ecumanager.smtp.host");
		System.clearProperty("ecumanager.smtp.port");
		greenMail.stop();
	}

	@Test
	@Timeout(60)
	void arquivoChegaAoDestinatarioComoAnexo() throws Exception {
		File arquivo = Files.createTempFile("mapa", ".mpandoo").toFile();
		byte[] conteudo = {1, 2, 3, 4, 5};
		Files.write(arquivo.toPath(), conteudo);

		// invokeLater keeps the test thread free even if building the dialog shows it modally;
		// esperarDialogo then polls for it.
		SwingUtilities.invokeLater(() -> new TelaEnvioConteudo(null, arquivo, "Mapa"));
		JDialog tela = esperarDialogo(R.get("telaenvioemail.titulo"));
		SwingUtilities.invokeAndWait(() -> {
			List<TxtCampo> campos = componentes(tela, TxtCampo.class);
			// The fields are found only by their order in the component tree, so a change in
			// layout order breaks this. The first name comes back upper-cased in the subject.
			campos.get(0).setText("Fulano");
			campos.get(1).setText("fulano@origem.example.com");
			campos.get(2).setText("Oficina");
			campos.get(3).setText("oficina@destino.example.com");
		});
		for (JButton botao : componentes(tela, JButton.class)) {
			if (R.get("telaenvioemail.botaoenviar").equals(botao.getText())) {
				// Clicked with invokeLater because the send can open a modal notice, which would
				// block an invokeAndWait call.
				SwingUtilities.invokeLater(botao::doClick);
			}
		}

		// Uma entrega (SMTP) para o destinatário, com cópia para o remetente
		assertTrue(greenMail.waitForIncomingEmail(20000, 1));
		// The notice's content pane holds the JOptionPane as its first child; setting its value
		// closes the dialog as pressing OK does.
		JOptionPane aviso = (JOptionPane) esperarDialogo(R.get("telaenvioemail.msgenviosucesso.title")).getContentPane().getComponent(0);
		SwingUtilities.invokeAndWait(() -> aviso.setValue(JOptionPane.OK_OPTION));

		// Looked up by the recipient's domain, so the copy sent to the sender's domain is not
		// picked.
		MimeMessage mensagem = greenMail.getReceivedMessagesForDomain("destino.example.com")[0];
		assertEquals("[ECU Manager] Mapa - FULANO", mensagem.getSubject());
		// The attachment is expected as the second body part; it must carry the temp file's name
		// and exactly the five bytes written.
		BodyPart anexo = new MimeMultipart(mensagem.getDataHandler().getDataSource()).getBodyPart(1);
		assertEquals(arquivo.getName(), anexo.getFileName());
		assertArrayEquals(conteudo, anexo.getInputStream().readAllBytes());
	}

	@Test
	@Timeout(60)
	void relatorioDeErroChegaSemErrosLog() throws Exception {
		// Primeira execução: a pasta de configuração existe, ainda sem erros.log
		GerenciadorConfiguracao.getCurrentInstance().getLocalConfig().mkdirs();
		// The wait below needs one message more than this count, not just one, because the first
		// test may already have filled the server.
		int recebidas = greenMail.getReceivedMessages().length;

		SwingUtilities.invokeLater(() -> new TelaEnvioErro(null));
		JDialog tela = esperarDialogo(R.get("telaenvioerro.titulo"));
		SwingUtilities.invokeAndWait(() -> componentes(tela, TxtCampo.class).get(0).setText("Fulano"));
		for (JButton botao : componentes(tela, JButton.class)) {
			// This button is matched by the literal Portuguese text instead of through R.
			if ("Enviar".equals(botao.getText())) {
				SwingUtilities.invokeLater(botao::doClick);
			}
		}

		assertTrue(greenMail.waitForIncomingEmail(20000, recebidas + 1));
		JOptionPane aviso = (JOptionPane) esperarDialogo(R.get("telaenvioerro.msgoperacaofinalizada.title")).getContentPane().getComponent(0);
		SwingUtilities.invokeAndWait(() -> aviso.setValue(JOptionPane.OK_OPTION));

		// The report goes to a fixed destination domain, not to an address typed into the dialog.
		MimeMessage mensagem = greenMail.getReceivedMessagesForDomain("mailbox.example")[0];
		assertEquals("[ECU Manager Log] FULANO", mensagem.getSubject());
		// A zip named erros.log.zip is attached even though erros.log does not exist yet.
		assertEquals("erros.log.zip", new MimeMultipart(mensagem.getDataHandler().getDataSource()).getBodyPart(1).getFileName());
	}

	public static JDialog esperarDialogo(String titulo) throws InterruptedException {
		while (true) {
			for (Window janela : Window.getWindows()) {
				if (janela.isShowing() && janela instanceof JDialog && titulo.equals(((JDialog) janela).getTitle())) {
					return (JDialog) janela;
				}
			}
			Thread.sleep(50);
		}
	}
}
