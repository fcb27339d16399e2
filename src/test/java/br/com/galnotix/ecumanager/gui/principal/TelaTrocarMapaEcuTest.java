/*
 * Waits once for the simulated ECU to connect, then opens the map-switch dialog on its own thread.
 * It clears the list selection and clicks confirm while recording every packet transmitted. The
 * test expects that no packet went out, that the dialog stayed open, and that abrir returned false
 * once the dialog was hidden. Finding dialogs and components is borrowed from two other test
 * classes.
 */
package br.com.galnotix.ecumanager.gui.principal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static br.com.galnotix.ecumanager.gui.principal.email.TelaEnvioConteudoTest.esperarDialogo;
import static br.com.galnotix.ecumanager.gui.principal.mapa3d.ajusterapido.TelaAjusteRapido3dTest.componentes;

import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcuListener;
import br.com.galnotix.ecumanager.ecu.TipoConexaoEcu;
import br.com.galnotix.ecumanager.ecu.TransmissaoListener;
import br.com.galnotix.ecumanager.internacionalizacao.IdiomaEnum;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Troca do mapa atual pela tela, com a ECU simulada (precisa de tela: roda sob Xvfb).
 */
class TelaTrocarMapaEcuTest {

	@BeforeAll
	static void conectar() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("trocar-home").toString());
		R.carregar(IdiomaEnum.PORTUGUES);
		ComunicadorEcu ecu = ComunicadorEcu.getCurrentInstance();
		// The priority listener gets connect and disconnect callbacks that do nothing.
		ecu.setListenerPrioritario(new ComunicadorEcuListener() {
			@Override
			public void dispositivoConectado(TipoConexaoEcu tipoConexao) {
			}

			@Override
			public void dispositivoDesconectado(TipoConexaoEcu tipoConexao) {
			}
		});
		// Busy-waits without a limit; the @Timeout on the test method does not cover this
		// @BeforeAll.
		while (!ecu.isEcuConectada()) {
			Thread.sleep(50);
		}
	}

	@Test
	@Timeout(60)
	void semMapaSelecionadoNadaEEnviadoAEcu() throws Exception {
		// tx may be called from a thread other than the test's, so the list is safe for concurrent
		// add and read.
		List<byte[]> enviados = new CopyOnWriteArrayList<>();
		TransmissaoListener registrar = new TransmissaoListener() {
			@Override
			public void tx(byte[] pacote) {
				// Records a copy of each packet, so later reuse of the sender's buffer cannot
				// change what was recorded.
				enviados.add(pacote.clone());
			}

			@Override
			public void rx(byte[] pacote) {
			}
		};

		TelaTrocarMapaEcu[] tela = new TelaTrocarMapaEcu[1];
		SwingUtilities.invokeAndWait(() -> tela[0] = new TelaTrocarMapaEcu(null));
		// Starts as true, so the final assertFalse proves abrir really returned false.
		boolean[] confirmou = { true };
		Thread abrir = new Thread(() -> confirmou[0] = tela[0].abrir());
		abrir.start();

		JDialog dialogo = esperarDialogo(R.get("telatrocarmapaecu.tituto"));
		JButton confirmar = componentes(dialogo, JButton.class).stream()
				.filter(botao -> R.get("telatrocarmapaecu.botaoconfirmar").equals(botao.getText())).findFirst().get();
		// Registered only after the dialog is up, so packets sent while it opens are not counted.
		// It is removed in finally so it cannot stay attached for later tests.
		ComunicadorEcu.getCurrentInstance().getTransmissaoListeners().add(registrar);
		try {
			SwingUtilities.invokeAndWait(() -> {
				componentes(dialogo, JList.class).get(0).clearSelection();
				confirmar.doClick();
			});
			// Waits until confirmar is enabled again before the packets are counted.
			while (!confirmar.isEnabled()) {
				Thread.sleep(50);
			}
		} finally {
			ComunicadorEcu.getCurrentInstance().getTransmissaoListeners().remove(registrar);
		}

		assertEquals(0, enviados.size());
		assertTrue(dialogo.isShowing());
		// Hiding the modal dialog lets abrir return on its thread, so the join below can finish.
		SwingUtilities.invokeAndWait(() -> dialogo.setVisible(false));
		abrir.join();
		assertFalse(confirmou[0]);
	}
}
