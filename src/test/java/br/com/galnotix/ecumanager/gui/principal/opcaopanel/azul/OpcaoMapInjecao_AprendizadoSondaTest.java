/*
 * Checks that the loading dialog closes when the ECU never confirms Aplicar of the probe learning
 * panel. The test opens the main window and waits for the ECU connection, then turns on real-time
 * mode. A transmission listener spoils every received "Eb" packet. With the listener in place, the
 * test clicks Aplicar and confirms. It waits for the loading dialog and then for the error
 * message, dismisses the error, and asserts the loading dialog is gone.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static br.com.galnotix.ecumanager.gui.principal.email.TelaEnvioConteudoTest.esperarDialogo;
import static br.com.galnotix.ecumanager.gui.principal.mapa3d.ajusterapido.TelaAjusteRapido3dTest.componentes;

import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.ecu.TransmissaoListener;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.internacionalizacao.IdiomaEnum;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Aplicar do aprendizado da sonda em tempo real, com a ECU simulada (precisa de tela: roda sob Xvfb).
 */
class OpcaoMapInjecao_AprendizadoSondaTest {

	@Test
	@Timeout(60)
	void aplicarQueAEcuNaoConfirmaFechaATelaDeCarregamento() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("sondalearn-home").toString());
		R.carregar(IdiomaEnum.PORTUGUES);
		SwingUtilities.invokeAndWait(TelaPrincipal::new);
		// Busy-waits for the connection; the @Timeout ends the test if it never comes.
		while (!TelaPrincipal.instance.isEcuConectada) {
			Thread.sleep(50);
		}
		ComunicadorEcu ecu = ComunicadorEcu.getCurrentInstance();
		ecu.setModoTempoReal(true);
		// the ECU never confirms the Aplicar (its "Eb" reply does not arrive)
		TransmissaoListener semConfirmacao = new TransmissaoListener() {
			@Override
			public void tx(byte[] pacote) {
			}

			@Override
			public void rx(byte[] pacote) {
				if (pacote[0] == 'E' && pacote[1] == 'b') {
					// Overwrites the second byte of the received array in place, so the packet no
					// longer starts with "Eb".
					pacote[1] = 0;
				}
			}
		};
		ecu.getTransmissaoListeners().add(semConfirmacao);
		try {
			aplicarComAEcuSemResponder();
		} finally {
			ecu.getTransmissaoListeners().remove(semConfirmacao);
			ecu.setModoTempoReal(false);
		}
	}

	private static void aplicarComAEcuSemResponder() throws Exception {
		// A one-element array carries the panel built inside the lambda out to this thread.
		OpcaoMapInjecao_AprendizadoSonda[] painel = new OpcaoMapInjecao_AprendizadoSonda[1];
		SwingUtilities.invokeAndWait(() -> painel[0] = new OpcaoMapInjecao_AprendizadoSonda());
		// Finds the button by its localized text; get() throws if no button has that text.
		JButton aplicar = componentes(painel[0].getPanel(), JButton.class).stream()
				.filter(botao -> R.get("op.azul.sondalearn.aplicar").equals(botao.getText())).findFirst().get();
		// invokeLater leaves this thread free to wait for the confirmation dialog that the click
		// opens.
		SwingUtilities.invokeLater(aplicar::doClick);
		JOptionPane confirmar = (JOptionPane) esperarDialogo(R.get("msg.atencao")).getContentPane().getComponent(0);
		SwingUtilities.invokeAndWait(() -> confirmar.setValue(JOptionPane.YES_OPTION));

		JDialog carregando = esperarDialogo(R.get("telacarregandoecu.title"));
		// the error of the failed write, reported once the loading thread has given up
		JOptionPane erro = (JOptionPane) esperarDialogo(R.get("msg.atencao")).getContentPane().getComponent(0);
		SwingUtilities.invokeAndWait(() -> erro.setValue(JOptionPane.OK_OPTION));
		// An empty task queued behind pending events returns only after they have run, so the
		// assert sees the dialog's final state.
		SwingUtilities.invokeAndWait(() -> { });
		assertFalse(carregando.isShowing());
	}
}
