package br.com.galnotix.ecumanager;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import br.com.galnotix.ecumanager.config.versao.VersaoControl;
import br.com.galnotix.ecumanager.internacionalizacao.R;

/**
 * Precisa de uma tela (roda sob Xvfb): o programa inicia por App e abre a tela de abertura.
 */
class AppTest {

	@Test
	void inicioAbreATelaDeAbertura() throws Exception {
		// main returns before the window is shown, so the test polls for it.
		App.main(new String[0]);

		boolean aberta = false;
		// Up to 300 rounds of 100 ms, about 30 seconds.
		for (int i = 0; i < 300 && !aberta; i++) {
			Thread.sleep(100);
			// The title is rebuilt each round because R may not have loaded its strings yet. While
			// the title is null, no frame matches.
			String titulo = R.get("telaabertura.titulo") == null ? null
					: String.format(R.get("telaabertura.titulo"), VersaoControl.getVersion());
			aberta = Arrays.stream(Frame.getFrames()).anyMatch(f -> f.isShowing() && f.getTitle().equals(titulo));
		}
		assertTrue(aberta);
	}
}
