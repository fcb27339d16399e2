/*
 * Builds the whole main window on the Swing thread, then opens the same configured map once as
 * FUEL_INJECT and once as BOX_INJECT. After each opening it collects the title of every node in
 * the options tree of the ECU tab. The assertions expect five option titles to be absent for the
 * first model and present for the second, so the tree has to follow the model of the opened map.
 * Before the window is created, the home folder is pointed at a new temporary directory and the
 * Portuguese strings are loaded.
 */
package br.com.galnotix.ecumanager.gui.principal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.PassosAssistenteProgramacaoEnum;
import br.com.galnotix.ecumanager.internacionalizacao.IdiomaEnum;
import br.com.galnotix.ecumanager.internacionalizacao.R;
import br.com.galnotix.ecumanager.mapa.MapaFormato;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Precisa de uma tela (roda sob Xvfb): monta a tela principal inteira, como o programa.
 */
class ArvoreOpcoesTest {

	@Test
	void arvoreOcultaOsPaineisQueOModeloDoMapaNaoTem() throws Exception {
		// The test starts from an empty home folder instead of the user's real one.
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		R.carregar(IdiomaEnum.PORTUGUES);
		SwingUtilities.invokeAndWait(TelaPrincipal::new);
		// Reads the window through the static instance field after the constructor has finished on
		// the Swing thread.
		TelaPrincipal tela = TelaPrincipal.instance;

		List<String> fuel = titulosAposAbrirMapa(tela, ModeloECU.FUEL_INJECT);
		List<String> box = titulosAposAbrirMapa(tela, ModeloECU.BOX_INJECT);

		// Each key is resolved through R, so the check compares against the same Portuguese titles
		// that the tree holds.
		for (String chave : List.of("telaprincipal.opcao.inj.sondalearn", "telaprincipal.opcao.inj.correcaoindividualcilindro",
				"telaprincipal.opcao.inj.avancoinjecao", "telaprincipal.opcao.protecoesmotor.valetlimiter", "telaprincipal.opcao.esp.odometro")) {
			assertFalse(fuel.contains(R.get(chave)), chave);
			assertTrue(box.contains(R.get(chave)), chave);
		}
	}

	/**
	 * Marks the shared map as configured, with its setup wizard concluded, and copies its bytes
	 * into a new map file of the given model. It then opens that file on the Swing thread and
	 * returns the titles of the first tree in the ECU tab, in pre-order.
	 */
	private List<String> titulosAposAbrirMapa(TelaPrincipal tela, ModeloECU modelo) throws Exception {
		// mapa já configurado e com o assistente concluído, para não abrir diálogos
		MotorMapa motorMapa = MotorMapaFactory.getInstance();
		motorMapa.set(MapaEnum.B0_CHECK_MAPA_CONFIGURADO, MotorMapaFactory.MAPA_CONFIGURADO);
		motorMapa.set(MapaEnum.B2_STEP_CONFIG_PRODUTO, PassosAssistenteProgramacaoEnum.CONCLUIDO.ordinal());

		MapaFormato mapa = new MapaFormato();
		mapa.setModeloECU(modelo);
		// clone gives the opened file its own array instead of the one returned by getMapa.
		mapa.setMapa(motorMapa.getMapa().clone());
		mapa.setNomeMapa("Mapa 1");
		mapa.setNomeModulo("ECU");
		mapa.setNumSerieOrigem(new byte[] { -1, -1, -1, -1 });
		mapa.setSondaLearn(new byte[256]);

		SwingUtilities.invokeAndWait(() -> {
			try {
				assertTrue(tela.abrirMapaArquivo(mapa, ""));
			} catch (Exception e) {
				// The Runnable cannot throw checked exceptions, so the exception is wrapped;
				// invokeAndWait rethrows it inside an InvocationTargetException, which fails the
				// test.
				throw new RuntimeException(e);
			}
		});

		// The ECU tab is found by the ordinal of ECUMANAGER, so this depends on the tabs being in
		// enum order.
		Container tabEcu = (Container) tela.tabs.getComponentAt(ModuloEnum.ECUMANAGER.ordinal());
		ArvoreModel model = (ArvoreModel) arvores(tabEcu, new ArrayList<>()).get(0).getModel();
		return titulos(model, model.getRoot(), new ArrayList<>());
	}

	/**
	 * Depth-first search for JTree components. A tree's own children are not searched, and the
	 * caller takes the first tree in component order.
	 */
	private List<JTree> arvores(Container container, List<JTree> lista) {
		for (Component c : container.getComponents()) {
			if (c instanceof JTree) {
				lista.add((JTree) c);
			} else if (c instanceof Container) {
				arvores((Container) c, lista);
			}
		}
		return lista;
	}

	/**
	 * Pre-order walk: each child's title is added before its descendants. The cast expects every
	 * node to be an ItemOpcao.
	 */
	private List<String> titulos(ArvoreModel model, Object no, List<String> lista) {
		for (int i = 0; i < model.getChildCount(no); i++) {
			Object filho = model.getChild(no, i);
			lista.add(((ItemOpcao) filho).getTitulo());
			titulos(model, filho, lista);
		}
		return lista;
	}
}
