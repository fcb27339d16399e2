/*
 * Shows a modal, resizable dialog that displays a PDF file in the ICEpdf viewer, with a localized
 * title filled with the given description. The constructor opens the dialog itself and blocks
 * until it is closed. The viewer is built with its toolbars, status bar and side panes turned off,
 * after making sure ICEpdf's settings folder exists in the user's home. Any failure during setup
 * leaves an empty panel above the close button, and the dialog still opens.
 */
package br.com.galnotix.ecumanager.gui.principal;

import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.icepdf.ri.common.ComponentKeyBinding;
import org.icepdf.ri.common.MyAnnotationCallback;
import org.icepdf.ri.common.SwingController;
import org.icepdf.ri.common.SwingViewBuilder;
import org.icepdf.ri.util.PropertiesManager;

@SuppressWarnings("serial")
public class TelaNovidadesVersao {

	private JDialog tela;
	/**
	 * Must be set before criarPanelPdf runs, which is why the constructor assigns it first.
	 */
	private File arquivo;

	public TelaNovidadesVersao(JDialog parent, String descricao, File arquivo) {
		this.arquivo = arquivo;

		// A single column: the PDF row grows to fill the window, and the button row keeps its
		// preferred height below a 4dlu gap.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:min:grow", "fill:min:grow, 4dlu, pref"));
		builder.append(criarPanelPdf());
		builder.nextRow();
		builder.append(criarPanelBotoes());
		builder.border(Borders.DLU4);

		tela = new JDialog(parent);
		tela.setTitle(String.format(R.get("telanovidadesversao.titulo"), descricao));
		tela.add(builder.getPanel());
		tela.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		tela.setModal(true);
		tela.setResizable(true);
		// Starts at 850 by 530 pixels; the dialog can be resized, and the PDF row takes any extra
		// height.
		tela.setSize(new Dimension(850, 530));
		tela.setLocationRelativeTo(parent);

		tratarEscFechar();

		// Modal, so this call does not return until fechar or closing the window hides the dialog.
		tela.setVisible(true);
	}

	private void tratarEscFechar() {
		tela.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Fechar");
		tela.getRootPane().getActionMap().put("Fechar", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				fechar();
			}
		});
	}

	private JPanel criarPanelPdf() {
		try {
			criarDirConfigIcePdf();

			ResourceBundle messageBundle = ResourceBundle.getBundle("org.icepdf.ri.resources.MessageBundle");
			PropertiesManager prop = new PropertiesManager(System.getProperties(), messageBundle);
			// Each of these flags hides one part of the viewer's controls, leaving only the page
			// view.
			prop.setBoolean("application.statusbar", Boolean.FALSE);
			prop.setBoolean("application.toolbar.show.utility", Boolean.FALSE);
			prop.setBoolean("application.toolbar.show.tool", Boolean.FALSE);
			prop.setBoolean("application.toolbar.show.pagenav", Boolean.FALSE);
			prop.setBoolean("application.toolbar.show.forms", Boolean.FALSE);
			prop.setBoolean("application.toolbar.show.annotation", Boolean.FALSE);
			prop.setBoolean("application.toolbar.show.rotate", Boolean.FALSE);
			prop.setBoolean("application.toolbar.show.fit", Boolean.FALSE);
			prop.setBoolean("application.toolbar.show.zoom", Boolean.FALSE);
			prop.setBoolean("application.utilitypane.show.bookmarks", Boolean.FALSE);
			prop.setBoolean("application.utilitypane.show.search", Boolean.FALSE);
			prop.setBoolean("application.utilitypane.show.annotation", Boolean.FALSE);
			prop.setBoolean("application.utilitypane.show.thumbs", Boolean.FALSE);
			prop.setBoolean("application.utilitypane.show.layers", Boolean.FALSE);

			SwingController controller = new SwingController();
			SwingViewBuilder factory = new SwingViewBuilder(controller, prop);
			JPanel panel = factory.buildViewerPanel();
			ComponentKeyBinding.install(controller, panel);
			controller.getDocumentViewController().setAnnotationCallback(
					new MyAnnotationCallback(controller.getDocumentViewController()));
			controller.setPageViewMode(2, false);
			// If arquivo is null, getAbsolutePath throws a NullPointerException, which is caught
			// below, and the dialog opens with an empty panel.
			controller.openDocument(arquivo.getAbsolutePath());
			controller.setPageFitMode(4, false);
			return panel;
		} catch (Exception e) {
			e.printStackTrace();
			TrataErro.gravarLog(e);
			return new JPanel();
		}
	}

	/**
	 * Builds user.home/.icesoft/icepdf-viewer. mkdirs also creates .icesoft if it is absent, and
	 * an existing folder is left untouched.
	 */
	private void criarDirConfigIcePdf() throws IOException {
		File dirHome = new File(System.getProperty("user.home"));
		File dirIcesoft = new File(dirHome, ".icesoft");
		File dirIcepdf = new File(dirIcesoft, "icepdf-viewer");
		if (!dirIcepdf.exists()) {
			if (!dirIcepdf.mkdirs()) {
				// The exception is caught by criarPanelPdf, so a folder that cannot be created
				// only costs the viewer.
				throw new IOException(String.format(R.get("telaerro.errocriarpasta"), dirIcepdf.getAbsolutePath()));
			}
		}
	}

	private JPanel criarPanelBotoes() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow, 4dlu, pref"));
		// The empty label fills the growing first column, pushing the single button to the right.
		builder.append("", criarBotaoFechar());
		return builder.getPanel();
	}

	private JButton criarBotaoFechar() {
		JButton botao = new JButton(R.get("telanovidadesversao.botaofechar"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/cancelar.png")));
		botao.addActionListener(e -> SwingUtilities.invokeLater(this::fechar));
		return botao;
	}

	private void fechar() {
		tela.setVisible(false);
	}
}
