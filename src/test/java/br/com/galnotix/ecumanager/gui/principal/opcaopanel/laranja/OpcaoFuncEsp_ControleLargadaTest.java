/*
 * Sets launch control to speed mode and seeds the eight cut-time positions with 0 to 7. It then
 * builds and shows the panel and reads its private txtVelocidade array by reflection. With the
 * third speed field focused, it enters 100 and saves the panel. The test expects positions 4 to 8
 * to have been pushed up into increasing order.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.LargadaTipoEnum;
import br.com.galnotix.ecumanager.gui.control.TxtInt;
import br.com.galnotix.ecumanager.internacionalizacao.IdiomaEnum;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Controle de largada por velocidade (precisa de tela: roda sob Xvfb).
 */
class OpcaoFuncEsp_ControleLargadaTest {

	@Test
	@Timeout(30)
	void velocidadeEmpurradaGravaTemposEmOrdem() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("largada-home").toString());
		R.carregar(IdiomaEnum.PORTUGUES);
		MotorMapa motorMapa = MotorMapaFactory.getInstance();
		motorMapa.set(MapaEnum.B2_LARGADA_TIPO, LargadaTipoEnum.POR_VELOCIDADE.ordinal());
		for (int pos = 1; pos <= 8; pos++) {
			// pos - 1 seeds T1 to T8 with 0.0 to 7.0, all below the 10.0 s that 100 km/h gives, so
			// every later point has to be pushed.
			motorMapa.set(MapaEnum.valueOf("B1_LARGADA_CORTE_T" + pos), (double) pos - 1);
		}

		OpcaoFuncEsp_ControleLargada[] painel = new OpcaoFuncEsp_ControleLargada[1];
		TxtInt[][] velocidade = new TxtInt[1][];
		SwingUtilities.invokeAndWait(() -> {
			painel[0] = new OpcaoFuncEsp_ControleLargada();
			painel[0].eventoCarregar();
			JFrame frame = new JFrame();
			frame.add(painel[0].getPanel());
			frame.pack();
			frame.setVisible(true);
			try {
				// txtVelocidade is private, so it is read by reflection with setAccessible.
				Field campo = OpcaoFuncEsp_ControleLargada.class.getDeclaredField("txtVelocidade");
				campo.setAccessible(true);
				velocidade[0] = (TxtInt[]) campo.get(painel[0]);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		});
		TxtInt ponto3 = velocidade[0][2];
		// Focus is requested again and again until it is granted, because requestFocusInWindow can
		// fail before the frame is active.
		while (!ponto3.isFocusOwner()) {
			SwingUtilities.invokeAndWait(ponto3::requestFocusInWindow);
			Thread.sleep(50);
		}

		// 100 km/h no ponto 3 empurra os pontos 4 a 8 para 101..105 km/h, ou seja 10,1..10,5 s.
		SwingUtilities.invokeAndWait(() -> {
			ponto3.setValue(100);
			painel[0].salvarDadosDoMapa();
		});

		for (int pos = 4; pos <= 8; pos++) {
			// 9.7 + pos / 10 gives 10.1 for pos 4 up to 10.5 for pos 8, the times that match 101
			// to 105 km/h.
			assertEquals(9.7 + pos / 10d, (double) motorMapa.get(MapaEnum.valueOf("B1_LARGADA_CORTE_T" + pos)), 0.001);
		}
	}
}
