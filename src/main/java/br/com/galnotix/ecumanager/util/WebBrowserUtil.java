package br.com.galnotix.ecumanager.util;

import br.com.galnotix.ecumanager.erro.TrataErro;

import java.awt.Desktop;
import java.net.URI;

/**
 * Abre um endereço no navegador padrão do sistema.
 */
public class WebBrowserUtil {

	/**
	 * Usa o Desktop quando disponível; senão chama o programa do sistema (rundll32 no Windows,
	 * xdg-open nos demais). Erros vão para TrataErro, nada é lançado.
	 */
	public static void openWebpage(String url) {
		try {
			// Desktop is tried first; the process fallbacks run only where BROWSE is unsupported.
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
			} else if (System.getProperty("os.name", "").toLowerCase().startsWith("windows")) {
				// start does not wait for the process, so a browser that fails later is not
				// reported.
				new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url).start();
			} else {
				new ProcessBuilder("xdg-open", url).start();
			}
		} catch (Exception e) {
			TrataErro.tratar(e);
		}
	}
}
