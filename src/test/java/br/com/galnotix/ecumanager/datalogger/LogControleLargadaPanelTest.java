/*
 * Drives LogControleLargadaPanel on the Swing event thread against a small in-memory log. One test
 * stores eight cut times in the map singleton under the time-based launch mode and checks that the
 * read-from-map button copies them unchanged into the log's launch-control table. The other
 * creates a table, sets eight points and switches to another log, then checks the points stayed in
 * the first log. Each test points user.home at a fresh temporary folder and loads Portuguese
 * strings, so buttons can be found by their label text.
 */
package br.com.galnotix.ecumanager.datalogger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static br.com.galnotix.ecumanager.gui.principal.mapa3d.ajusterapido.TelaAjusteRapido3dTest.componentes;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.DataloggerEnum;
import br.com.galnotix.ecumanager.data.enuns.LargadaTipoEnum;
import br.com.galnotix.ecumanager.datalogger.data.CanalProvider;
import br.com.galnotix.ecumanager.datalogger.data.DataCanal;
import br.com.galnotix.ecumanager.datalogger.data.Log;
import br.com.galnotix.ecumanager.datalogger.data.LogInformacao;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.internacionalizacao.IdiomaEnum;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Controle de largada do log (precisa de tela: roda sob Xvfb).
 */
class LogControleLargadaPanelTest {

	@Test
	void lerDoMapaPorTempoMantemOsTemposGravados() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("largada-home").toString());
		R.carregar(IdiomaEnum.PORTUGUES);
		// The main window is built on the event thread before the panel is created.
		SwingUtilities.invokeAndWait(TelaPrincipal::new);
		// Eight times for positions 1 to 8, read as tempos[pos - 1]; for example, position 2
		// stores 1.5 in B1_LARGADA_CORTE_T2.
		double[] tempos = { 0, 1.5, 2, 3, 4, 5, 6, 7 };
		MotorMapa motorMapa = MotorMapaFactory.getInstance();
		motorMapa.set(MapaEnum.B2_LARGADA_TIPO, LargadaTipoEnum.POR_TEMPO.ordinal());
		for (int pos = 1; pos <= 8; pos++) {
			motorMapa.set(MapaEnum.valueOf("B1_LARGADA_CORTE_T" + pos), tempos[pos - 1]);
		}

		Log log = criarLog();

		SwingUtilities.invokeAndWait(() -> {
			LogControleLargadaPanel painel = new LogControleLargadaPanel();
			painel.setLog(new LogController(log, null, null));
			// The button is found by its localized label, so the key must match the text loaded by
			// R.carregar; get() throws if no button has that text.
			componentes(painel.getPanel(), JButton.class).stream()
					.filter(b -> R.get("teladatalogger.ctrlargada.botaolermapa").equals(b.getText())).findFirst().get().doClick();
		});
		// An empty invokeAndWait lets any events the click queued on the event thread run before
		// the assertions.
		SwingUtilities.invokeAndWait(() -> { });

		for (int i = 0; i < 8; i++) {
			assertEquals(tempos[i], log.getControleLargada().get(i).getTempo(), 0.001);
		}
	}

	@Test
	void tabelaCriadaFicaNoLogAoTrocarDeLog() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("largada-home").toString());
		R.carregar(IdiomaEnum.PORTUGUES);
		// The main window is created only if none exists yet, since the other test may already
		// have built one in this JVM.
		if (TelaPrincipal.instance == null) {
			SwingUtilities.invokeAndWait(TelaPrincipal::new);
		}
		Log log = criarLog();
		LogControleLargadaPanel painel = new LogControleLargadaPanel();

		SwingUtilities.invokeAndWait(() -> {
			painel.setLog(new LogController(log, null, null));
			componentes(painel.getPanel(), JButton.class).stream()
					.filter(b -> R.get("teladatalogger.ctrlargada.botaocriar").equals(b.getText())).findFirst().get().doClick();
		});
		SwingUtilities.invokeAndWait(() -> { });
		for (int pos = 0; pos < 8; pos++) {
			// setValor is called from the test thread; for pos 7 it stores rpm 2000 + 7 * 100 =
			// 2700, the value checked below.
			painel.setValor(pos, pos * 0.5f, pos * 5, 2000 + pos * 100);
		}
		// Switching to a new log must leave the eight marked points in the log being left.
		SwingUtilities.invokeAndWait(() -> painel.setLog(new LogController(criarLog(), null, null)));

		// Os oito pontos marcados ficam no log deixado, em vez da tabela anterior
		assertEquals(2700, log.getControleLargada().get(7).getRpm());
	}

	/**
	 * Minimal log: 20 Hz frequency and one RPM channel of three samples. Also used by
	 * LogControleTracaoPanelTest.
	 */
	static Log criarLog() {
		Log log = new Log();
		LogInformacao info = new LogInformacao();
		info.setFrequencia(20);
		log.setInformacao(info);
		log.getListaDados().add(new DataCanal(CanalProvider.getInstance().procurar(DataloggerEnum.H_RPM.getValue()),
				new float[] { 1000, 2500, 6800 }));
		return log;
	}
}
