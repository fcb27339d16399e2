package br.com.galnotix.ecumanager;

import java.util.Arrays;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import com.jgoodies.looks.plastic.PlasticXPLookAndFeel;

import br.com.galnotix.ecumanager.config.GerenciadorConfiguracao;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.internacionalizacao.IdiomaEnum;
import br.com.galnotix.ecumanager.internacionalizacao.R;
import br.com.galnotix.ecumanager.util.appinstance.ApplicationInstanceManager;

/**
 * Início do programa: instância única, mensagens, aparência e a tela principal (que abre a tela de abertura).
 */
public class App {

	/** Com a opção --debug, cada alteração de campo do mapa é escrita no console. */
	public static boolean MODO_DEBUG_CONSOLE = false;

	/**
	 * Time in milliseconds when main started, taken before anything else runs.
	 */
	public static long inicio;

	public static void main(String[] args) throws Exception {
		inicio = System.currentTimeMillis();
		MODO_DEBUG_CONSOLE = Arrays.asList(args).contains("--debug");

		// A second launch ends here with exit status 0, before messages or windows are loaded.
		if (!ApplicationInstanceManager.registerInstance()) {
			System.exit(0);
		}

		// Portuguese is always loaded before the configured language, even when they are the same.
		R.carregar(IdiomaEnum.PORTUGUES);
		R.carregar(GerenciadorConfiguracao.getCurrentInstance().getIdioma());
		// Set before TelaPrincipal is built, so its components take this look and feel.
		UIManager.setLookAndFeel(new PlasticXPLookAndFeel());

		// The window is built on the Swing event thread, and main returns right after queuing it.
		SwingUtilities.invokeLater(TelaPrincipal::new);
	}
}
