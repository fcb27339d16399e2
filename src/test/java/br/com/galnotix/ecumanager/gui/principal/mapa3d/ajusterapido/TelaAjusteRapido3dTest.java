/*
 * Seeds three neighbouring cells of injection map A and opens the quick-adjust dialog for only two
 * of them. A helper thread enters 10 and confirms while the test thread is blocked in abrir. The
 * expected values show the percentage applied to the selected cells, capped at 30 ms, with the
 * third cell unchanged. componentes is a public helper that other test classes import.
 */
package br.com.galnotix.ecumanager.gui.principal.mapa3d.ajusterapido;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.galnotix.ecumanager.data.mapa3d.MotorMapa3d;
import br.com.galnotix.ecumanager.gui.control.TxtInt;
import br.com.galnotix.ecumanager.internacionalizacao.IdiomaEnum;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Ajuste rápido das células selecionadas do mapa 3D (precisa de tela: roda sob Xvfb).
 */
public class TelaAjusteRapido3dTest {

	@BeforeAll
	static void configurar() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("aj3d-home").toString());
		R.carregar(IdiomaEnum.PORTUGUES);
	}

	@Test
	@Timeout(30)
	void porcentagemAlteraSoAsCelulasSelecionadasDentroDoLimite() throws Exception {
		// Index 19 is not in the list given to the dialog, so it is the cell that must stay
		// unchanged.
		MotorMapa3d.setValorInj3dA(17, 4.0);
		MotorMapa3d.setValorInj3dA(18, 29.0);
		MotorMapa3d.setValorInj3dA(19, 5.0);

		TelaAjusteRapido3d[] tela = new TelaAjusteRapido3d[1];
		SwingUtilities.invokeAndWait(() -> tela[0] = new TelaAjusteRapido3d(null, TipoAjusteRapido3dEnum.INJ_BANCADA_A, List.of(17, 18)));

		quandoAbrir(dialogo -> {
			componentes(dialogo, TxtInt.class).get(0).setValue(10);
			for (JButton botao : componentes(dialogo, JButton.class)) {
				if (R.get("telaajusterapido.botaoconfirmar").equals(botao.getText())) {
					botao.doClick();
				}
			}
		});

		assertTrue(tela[0].abrir());
		// 4.0 + 10% = 4.4.
		assertEquals(4.4, (Double) MotorMapa3d.getValorInj3dA(17), 0.0005);
		// 29 ms + 10% passa do limite de 30 ms do tempo de injeção
		assertEquals(30.0, (Double) MotorMapa3d.getValorInj3dA(18), 0.0005);
		assertEquals(5.0, (Double) MotorMapa3d.getValorInj3dA(19), 0.0005);
	}

	/**
	 * Runs the action on the EDT as soon as a dialog is on screen, while the test thread is
	 * blocked in the modal abrir().
	 */
	static void quandoAbrir(Consumer<JDialog> acao) {
		// The search runs on a daemon thread, so a dialog that never appears cannot keep the JVM
		// alive; the test's @Timeout ends the wait.
		Thread thread = new Thread(() -> {
			try {
				JDialog dialogo = null;
				while (dialogo == null) {
					Thread.sleep(50);
					for (Window janela : Window.getWindows()) {
						// Matches any showing JDialog, whatever its title; when several are
						// showing, the last one in Window.getWindows() order is used.
						if (janela instanceof JDialog && janela.isShowing()) {
							dialogo = (JDialog) janela;
						}
					}
				}
				JDialog aberto = dialogo;
				// Runs on the Swing thread, where a modal dialog keeps dispatching events while
				// abrir is blocked.
				SwingUtilities.invokeAndWait(() -> acao.accept(aberto));
			} catch (Exception ex) {
				// Exceptions are only printed, so a failed action shows up only as a later
				// assertion failure or timeout in the test.
				ex.printStackTrace();
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Recursive pre-order search of the whole component tree. A matching container is still
	 * searched, so nested matches are found too, in layout order; callers index into that order.
	 */
	public static <T> List<T> componentes(Container container, Class<T> tipo) {
		List<T> encontrados = new ArrayList<>();
		for (Component componente : container.getComponents()) {
			if (tipo.isInstance(componente)) {
				encontrados.add(tipo.cast(componente));
			}
			if (componente instanceof Container) {
				encontrados.addAll(componentes((Container) componente, tipo));
			}
		}
		return encontrados;
	}
}
