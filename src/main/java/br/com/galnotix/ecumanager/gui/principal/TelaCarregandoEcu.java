/*
 * Shows a modal, non-resizable loading dialog. It contains the current ECU model's image and name,
 * an arrow, a PC image, and an indeterminate progress bar with a message. abrir publishes the
 * dialog through the static telaCarregandoInstance field and shows it later on the event thread,
 * so the modal show does not block the caller. fechar queues the hide and clears that static
 * field. The constructor needs ComunicadorEcu.getCurrentInstance() to return an instance with a
 * model, because building the model label reads it.
 */
package br.com.galnotix.ecumanager.gui.principal;

import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Window;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class TelaCarregandoEcu {

	private JDialog tela;
	private JProgressBar progressBar;
	private JLabel lblProgresso;
	/**
	 * Shared by every instance of the class; it holds the dialog between abrir and fechar and is
	 * null otherwise.
	 */
	public static JDialog telaCarregandoInstance = null;
	private boolean telaAberta;
	private ComunicadorEcu comunicadorEcu;

	public TelaCarregandoEcu(Window parent) {
		// Must be set before criarPanelConteudo runs, because that method reads the model from
		// this field.
		this.comunicadorEcu = ComunicadorEcu.getCurrentInstance();
		FormLayout layout = new FormLayout("fill:pref:grow");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		builder.append(criarPanelConteudo());
		builder.border(Borders.DLU4);
		tela = new JDialog(parent);
		tela.add(builder.getPanel());
		tela.setTitle(R.get("telacarregandoecu.title"));
		tela.setModal(true);
		tela.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		tela.setResizable(false);
		tela.pack();
		tela.setLocationRelativeTo(parent);
	}

	/**
	 * Abre a tela
	 */
	public void abrir() {
		telaCarregandoInstance = tela;
		telaAberta = true;
		// Deferring the show lets abrir return at once; a modal setVisible would otherwise block
		// the calling code until the dialog closed.
		SwingUtilities.invokeLater(() -> {
			try {
				tela.setVisible(true);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		});
	}

	private JPanel criarPanelConteudo() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref, 4dlu, pref"));
		builder.append(criarLabelModeloEcu());
		builder.append(criarImgSeta());
		builder.append(criarLabelPc());
		// The three items and their gap columns fill the first row, so this panel starts a new row
		// and spans all five columns beneath them.
		builder.append(criarPanelBarraProgresso(), 5);
		builder.border(Borders.DIALOG);
		return builder.getPanel();
	}

	private JLabel criarLabelModeloEcu() {
		JLabel lbl = new JLabel();
		lbl.setVerticalTextPosition(JLabel.BOTTOM);
		lbl.setHorizontalTextPosition(JLabel.CENTER);
		lbl.setIconTextGap(0);
		ModeloECU modeloECU = comunicadorEcu.getModeloECU();
		lbl.setIcon(new ImageIcon(getClass().getResource(modeloECU.getImagem())));
		lbl.setText(modeloECU.getNome());
		return lbl;
	}

	private JLabel criarLabelPc() {
		JLabel lbl = new JLabel();
		lbl.setVerticalTextPosition(JLabel.BOTTOM);
		lbl.setHorizontalTextPosition(JLabel.CENTER);
		lbl.setIconTextGap(0);
		lbl.setIcon(new ImageIcon(getClass().getResource("/images/pc.png")));
		return lbl;
	}

	private JLabel criarImgSeta() {
		return new JLabel(new ImageIcon(getClass().getResource("/images/seta_direita.png")));
	}

	private JPanel criarPanelBarraProgresso() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow"));
		builder.append(criarBarraProgresso());
		builder.append(criarLabelProgresso());
		return builder.getPanel();
	}

	private JProgressBar criarBarraProgresso() {
		JProgressBar bar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
		// Indeterminate mode animates continuously, so the 0 to 100 range is not shown as a fill
		// level.
		bar.setIndeterminate(true);
		progressBar = bar;
		return bar;
	}

	private JLabel criarLabelProgresso() {
		JLabel lbl = new JLabel();
		lbl.setText(R.get("telacarregandoecu.progresso"));
		lblProgresso = lbl;
		return lbl;
	}

	/**
	 * Fecha a tela
	 */
	public void fechar() {
		// Does nothing if abrir was never called. Otherwise the hide is queued on the event
		// thread, while the static reference is cleared right away.
		if (!telaAberta) return;
		SwingUtilities.invokeLater(() -> {
			tela.setVisible(false);
		});
		telaCarregandoInstance = null;
	}
}
