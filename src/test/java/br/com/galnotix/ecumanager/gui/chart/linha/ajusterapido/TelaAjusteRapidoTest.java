/*
 * Opens the quick-adjust dialog for a 2D curve, presses its interpolate option and then its
 * confirm button from a helper thread, and checks that the points were interpolated by their map
 * positions rather than by list order. abrir is called from the test thread and only returns after
 * the helper thread has confirmed.
 */
package br.com.galnotix.ecumanager.gui.chart.linha.ajusterapido;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.galnotix.ecumanager.gui.chart.linha.ItemGraficoLinha;
import br.com.galnotix.ecumanager.gui.control.TxtDouble;
import br.com.galnotix.ecumanager.internacionalizacao.IdiomaEnum;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Ajuste rápido de uma curva 2D (precisa de tela: roda sob Xvfb).
 */
class TelaAjusteRapidoTest {

	@BeforeAll
	static void configurar() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("aj2d-home").toString());
		R.carregar(IdiomaEnum.PORTUGUES);
	}

	@Test
	@Timeout(30)
	void interpolacaoSegueAsPosicoesDoMapa() throws Exception {
		List<ItemGraficoLinha> itens = new ArrayList<>();
		// The positions are 0, 1, 2 and 4, with 3 skipped; by position the line runs 2 + (6 −
		// 2)·p/4, so p = 1 gives 3.0 and p = 2 gives 4.0, whereas list order would give other
		// values.
		itens.add(new ItemGraficoLinha("1.000", 2.0, 0));
		itens.add(new ItemGraficoLinha("2.000", 9.0, 1));
		itens.add(new ItemGraficoLinha("3.000", 9.0, 2));
		itens.add(new ItemGraficoLinha("5.000", 6.0, 4));

		// A one-slot array lets the dialog built inside the lambda be read after invokeAndWait.
		TelaAjusteRapido[] tela = new TelaAjusteRapido[1];
		SwingUtilities.invokeAndWait(() -> {
			TxtDouble campo = new TxtDouble(2, 3).minMax(0.0, 30.0);
			tela[0] = new TelaAjusteRapido(null, TipoAjusteRapidoEnum.TEMPOS_INJ, campo, itens, 0, 4, "ms");
		});

		// abrir does not return while the dialog is open, so a separate thread has to find the
		// dialog and press its buttons.
		Thread thread = new Thread(() -> {
			try {
				JDialog dialogo = null;
				while (dialogo == null) {
					Thread.sleep(50);
					for (Window janela : Window.getWindows()) {
						if (janela instanceof JDialog && janela.isShowing()) {
							dialogo = (JDialog) janela;
						}
					}
				}
				JDialog aberto = dialogo;
				SwingUtilities.invokeAndWait(() -> {
					// 4th option of the injection times: interpolate the selected points
					botoes(aberto, JToggleButton.class).get(3).doClick();
					for (JButton botao : botoes(aberto, JButton.class)) {
						if (R.get("telaajusterapido.botaoconfirmar").equals(botao.getText())) {
							botao.doClick();
						}
					}
				});
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		});
		// As a daemon, this thread cannot keep the JVM alive if it never finds a dialog.
		thread.setDaemon(true);
		thread.start();

		assertTrue(tela[0].abrir());
		// straight line from 2.0 at position 0 to 6.0 at position 4
		assertEquals(2.0, itens.get(0).getValorY(), 0.0005);
		assertEquals(3.0, itens.get(1).getValorY(), 0.0005);
		assertEquals(4.0, itens.get(2).getValorY(), 0.0005);
		assertEquals(6.0, itens.get(3).getValorY(), 0.0005);
	}

	/**
	 * Walks the component tree depth-first and matches the exact class only, so JToggleButton
	 * subclasses such as JRadioButton or JCheckBox are left out, and the get(3) index relies on
	 * this order.
	 */
	private static <T extends AbstractButton> List<T> botoes(Container container, Class<T> tipo) {
		List<T> encontrados = new ArrayList<>();
		for (Component componente : container.getComponents()) {
			if (componente.getClass() == tipo) {
				encontrados.add(tipo.cast(componente));
			}
			if (componente instanceof Container) {
				encontrados.addAll(botoes((Container) componente, tipo));
			}
		}
		return encontrados;
	}
}
