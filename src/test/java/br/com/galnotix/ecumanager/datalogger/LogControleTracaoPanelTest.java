/*
 * Checks that cancelling after marking traction-control points leaves the log's first traction
 * table as it was. @BeforeAll points user.home at a temporary folder, loads Portuguese strings and
 * builds the main window once for the class.
 */
package br.com.galnotix.ecumanager.datalogger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static br.com.galnotix.ecumanager.gui.principal.mapa3d.ajusterapido.TelaAjusteRapido3dTest.componentes;

import br.com.galnotix.ecumanager.datalogger.data.Log;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.internacionalizacao.IdiomaEnum;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Controle de tração do log (precisa de tela: roda sob Xvfb).
 */
class LogControleTracaoPanelTest {

	@BeforeAll
	static void configurar() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("tracao-home").toString());
		R.carregar(IdiomaEnum.PORTUGUES);
		SwingUtilities.invokeAndWait(TelaPrincipal::new);
	}

	/**
	 * Clicks the button whose label is the localized text of chave, then flushes the event queue
	 * with an empty invokeAndWait, so follow-up events have run before it returns.
	 */
	private static void clicar(LogControleTracaoPanel painel, String chave) throws Exception {
		SwingUtilities.invokeAndWait(() -> componentes(painel.getPanel(), JButton.class).stream()
				.filter(b -> R.get(chave).equals(b.getText())).findFirst().get().doClick());
		SwingUtilities.invokeAndWait(() -> { });
	}

	@Test
	void cancelarDesfazOsPontosMarcados() throws Exception {
		Log log = LogControleLargadaPanelTest.criarLog();
		LogControleTracaoPanel painel = new LogControleTracaoPanel();
		SwingUtilities.invokeAndWait(() -> painel.setLog(log, new LogController(log, null, null)));
		// Reads the rpm of item 1 in the first traction table before any edit; get throws if
		// setLog left fewer tables or items.
		int rpmAntes = log.getControleTracao().get(0).getItens().get(1).getRpm();

		clicar(painel, "teladatalogger.ctrlargada.botaocriar");
		painel.setValor(0, 0f, 2000);
		// Point 1 gets rpm 2100, which the cancel below is expected to discard.
		painel.setValor(1, 0.3f, 2100);
		clicar(painel, "teladatalogger.ctrlargada.botaocancelar");

		assertEquals(rpmAntes, log.getControleTracao().get(0).getItens().get(1).getRpm());
	}
}
