/*
 * Checks that closing the 3D injection map while the bench B tab is selected also stops monitoring
 * on the bench A table. The bench B mode is set to independent before the panel is built.
 * Building, loading, selecting the second tab and closing all run in one event-thread task. The
 * private fields are then read by reflection.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul;

import static org.junit.jupiter.api.Assertions.assertFalse;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.ModoBancadaBEnum;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.gui.principal.mapa3d.Mapa3dTablePanel;
import br.com.galnotix.ecumanager.gui.principal.mapa3d.ajusterapido.TelaAjusteRapido3dTest;
import br.com.galnotix.ecumanager.internacionalizacao.IdiomaEnum;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Mapa 3D de injeção com a bancada B independente (precisa de tela: roda sob Xvfb).
 */
class OpcaoMapInjecao_Mapa3DTest {

	@Test
	@Timeout(60)
	void fecharNaAbaDaBancadaBNaoDeixaABancadaAMonitorando() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("mapa3d-home").toString());
		R.carregar(IdiomaEnum.PORTUGUES);
		SwingUtilities.invokeAndWait(TelaPrincipal::new);
		// Set before the panel is built and loaded.
		MotorMapaFactory.getInstance().set(MapaEnum.B0_CONFIG_MODO_BANCADA_B, ModoBancadaBEnum.B_INDEPENDENTE.ordinal());

		OpcaoMapInjecao_Mapa3D[] painel = new OpcaoMapInjecao_Mapa3D[1];
		// Runs the steps in order on the event thread, with no other event between them.
		SwingUtilities.invokeAndWait(() -> {
			painel[0] = new OpcaoMapInjecao_Mapa3D();
			painel[0].eventoCarregar();
			// Index 1 is the second tab of the first tabbed pane found, which the test name calls
			// bench B.
			TelaAjusteRapido3dTest.componentes(painel[0].getPanel(), JTabbedPane.class).get(0).setSelectedIndex(1);
			painel[0].eventoFechar();
		});

		// The field names are looked up by string, so renaming either field makes this throw
		// NoSuchFieldException.
		Field campoTabela = OpcaoMapInjecao_Mapa3D.class.getDeclaredField("tableInjecaoBancadaA");
		campoTabela.setAccessible(true);
		Field monitorar = Mapa3dTablePanel.class.getDeclaredField("monitorar");
		monitorar.setAccessible(true);
		assertFalse(monitorar.getBoolean(campoTabela.get(painel[0])), "bancada A segue monitorando");
	}
}
