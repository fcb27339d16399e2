/*
 * Opens the pinheirinho dialog from its own thread and waits until the dialog is showing and the
 * shared monitor reports monitoring as active. It then sends a window-closing event and expects
 * monitoring to stop within five seconds.
 */
package br.com.galnotix.ecumanager.gui.principal;

import static org.junit.jupiter.api.Assertions.assertFalse;

import br.com.galnotix.ecumanager.gui.monitoramento.data.MotorMonitor;
import br.com.galnotix.ecumanager.internacionalizacao.IdiomaEnum;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Tela do pinheirinho (precisa de tela: roda sob Xvfb).
 */
class TelaPinheirinhoTest {

	@Test
	@Timeout(60)
	void fecharPelaJanelaEncerraOMonitoramento() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("pinheirinho-home").toString());
		R.carregar(IdiomaEnum.PORTUGUES);
		MotorMonitor monitor = MotorMonitor.getInstance();

		// A one-element array lets the lambda run on the Swing thread hand the new dialog back to
		// this thread.
		TelaPinheirinho[] tela = new TelaPinheirinho[1];
		SwingUtilities.invokeAndWait(() -> tela[0] = new TelaPinheirinho(null));
		Thread abrir = new Thread(() -> tela[0].abrir());
		abrir.start();

		JDialog dialogo = null;
		// Both conditions are needed: the dialog can be showing before monitoring starts, and
		// closing it then would make the final assertion pass without proving anything.
		while (dialogo == null || !monitor.isProcessaMonitoramento()) {
			Thread.sleep(50);
			for (Window janela : Window.getWindows()) {
				if (janela.isShowing() && janela instanceof JDialog && R.get("pinheirinho.title").equals(((JDialog) janela).getTitle())) {
					dialogo = (JDialog) janela;
				}
			}
		}

		JDialog aberto = dialogo;
		// Sends WINDOW_CLOSING, as the close button of the title bar does, rather than calling
		// dispose, so the dialog's own close handling runs.
		SwingUtilities.invokeAndWait(() -> aberto.dispatchEvent(new WindowEvent(aberto, WindowEvent.WINDOW_CLOSING)));
		abrir.join();

		// Monitoring may stop a little later, so the flag is polled for up to 5000 ms before the
		// final check.
		long limite = System.currentTimeMillis() + 5000;
		while (monitor.isProcessaMonitoramento() && System.currentTimeMillis() < limite) {
			Thread.sleep(50);
		}
		assertFalse(monitor.isProcessaMonitoramento());
	}
}
