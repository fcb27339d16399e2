package br.com.galnotix.ecumanager.gui.manuais;

import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.manuais.loader.ManuaisLoader;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.JPanel;

import org.icepdf.ri.common.ComponentKeyBinding;
import org.icepdf.ri.common.MyAnnotationCallback;
import org.icepdf.ri.common.SwingController;
import org.icepdf.ri.common.SwingViewBuilder;
import org.icepdf.ri.util.PropertiesManager;

/**
 * Tab para exibir um manual de um produto.
 */
public class TabManuaisPanel extends JPanel {

	private ManuaisEnum manual;
	
	public TabManuaisPanel(ManuaisEnum manual) {
		super();
		this.manual = manual;
		CellConstraints cc = new CellConstraints();
		FormLayout layout = new FormLayout(
				"fill:min:grow", // Colunas
				"fill:min:grow"); // Linhas
		setLayout(layout);
		
		// The viewer is built in the constructor, so opening a tab also loads the PDF.
		add(criarPanelPdf(), cc.xy(1, 1));
	}
	
	private JPanel criarPanelPdf() {
		try {
			// Ensures the viewer's settings directory exists in the user home before the viewer is
			// built.
			criarDirConfigIcePdf();
			// Carrega as mensagens do icepdf
			ResourceBundle messageBundle = ResourceBundle.getBundle
					("org.icepdf.ri.resources.MessageBundle");
			// Build a PropertiesManager using  System properties and the Viewer Preferences
			PropertiesManager prop = new PropertiesManager(System.getProperties(), messageBundle);
			// Turns off the toolbar and side panes the viewer does not need, so only reading the
			// manual stays available.
			prop.setBoolean("application.toolbar.show.utility.save", Boolean.FALSE);
			prop.setBoolean("application.toolbar.show.forms", Boolean.FALSE);
			prop.setBoolean("application.toolbar.show.annotation", Boolean.FALSE);
			prop.setBoolean("application.toolbar.show.rotate", Boolean.FALSE);
			prop.setBoolean("application.toolbar.show.tool", Boolean.FALSE);
			prop.setBoolean("application.toolbar.show.rotate", Boolean.FALSE);
			prop.setBoolean("application.statusbar", Boolean.FALSE);
			prop.setBoolean("application.utilitypane.show.annotation", Boolean.FALSE);
			prop.setBoolean("application.utilitypane.show.signatures", Boolean.FALSE);
			prop.setBoolean("application.utilitypane.show.layers", Boolean.FALSE);

			SwingController controller = new SwingController();
			SwingViewBuilder factory = new SwingViewBuilder(controller, prop);
			JPanel viewerComponentPanel = factory.buildViewerPanel();

			// add copy keyboard command
			ComponentKeyBinding.install(controller, viewerComponentPanel);

			// add interactive mouse link annotation support via callback
			controller.getDocumentViewController().setAnnotationCallback(
					new MyAnnotationCallback(
							controller.getDocumentViewController()));

			// Now that the GUI is all in place, we can try opening a PDF
			controller.setPageViewMode(2, false);
			controller.setDocumentToolMode(1);
			// The file comes from ManuaisLoader, which may throw before the document is opened.
			controller.openDocument(getEnderecoArquivo());

			return viewerComponentPanel;
		} catch (Exception e) {
			e.printStackTrace();
			TrataErro.gravarLog(e);
			return new JPanel();
		}
	}

	/**
	 * Obtem pelo loader o arquivo do manual correspondente ao tipo do
	 * componente. Retorna a referencia do endereco do arquivo.
	 * 
	 * @return nome absoluto do arquivo
	 * 
	 * @throws Exception erro ao obter o arquivo
	 */
	String getEnderecoArquivo() throws Exception {
		ManuaisLoader loader = ManuaisLoader.getInstance();
		File arq = loader.getArquivo(manual);
		return arq.getAbsolutePath();
	}

	/**
	 * Cria o diretorio ".icesoft/icepdf-viewer" na home do usuario se nao
	 * existir.
	 * 
	 * @throws IOException erro ao criar o diretorio
	 */
	private void criarDirConfigIcePdf() throws IOException {
		File dirHome = new File(System.getProperty("user.home"));
		File dirIcesoft = new File(dirHome, ".icesoft");
		File dirIcepdf = new File(dirIcesoft, "icepdf-viewer");
		// An existing directory is kept, and mkdirs also creates ".icesoft" when it is missing.
		if (!dirIcepdf.exists() && !dirIcepdf.mkdirs()) {
			throw new IOException("Não foi possivel criar o diretório: " + dirIcepdf.getAbsolutePath());
		}
	}

	public ManuaisEnum getManual() {
		return manual;
	}

}
