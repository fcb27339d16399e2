/*
 * Shows a modal progress dialog while a caller-supplied Runnable runs on a SwingWorker background
 * thread. getNotifier supplies a LogLoadingNotifier: its progress calls move the bar, and its
 * isCanceled reflects the cancel button and Escape. carregarLog starts the worker and then blocks
 * in the modal setVisible. When the Runnable ends, normally or by exception, done reports any
 * error and hides the dialog, which lets carregarLog return.
 */
package br.com.galnotix.ecumanager.datalogger;

import br.com.galnotix.ecumanager.datalogger.arquivo.log.LogLoadingNotifier;
import br.com.galnotix.ecumanager.ecu.exception.EcuException;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

public class TelaLoadingFile {

	private JDialog tela;
	/**
	 * Work to run in the background; set by carregarLog before the worker starts.
	 */
	private Runnable processo = null;
	private JLabel lblImgArquivo;
	private JProgressBar progressBar;
	private JButton botaoCancelar;
	/**
	 * Set by cancelar; read through the notifier's isCanceled and used to suppress the error
	 * message after a cancelled load.
	 */
	private boolean abortarProcesso;
	private LogLoadingNotifier notifier;
	
	public TelaLoadingFile(Frame parent) {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow"));
		
		builder.append(criarPanelConteudo());
		builder.append(criarPanelBotao());
		
		builder.border(Borders.DLU4);
		
		tela = new JDialog(parent);
		tela.add(builder.getPanel());
		tela.setTitle(R.get("teladataloggerloadingfile.title"));
		tela.setModal(true);
		// Window close button does nothing while loading; fechar switches to DISPOSE_ON_CLOSE once
		// the work ends.
		tela.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		tela.setResizable(false);
		tela.pack();
		tela.setLocationRelativeTo(parent);
		
		tratarEscFechar();
	}
	
	public void carregarLog(Runnable processo, String nomeArquivo) {
		this.processo = processo;
		lblImgArquivo.setText(nomeArquivo);
		// Worker must start before setVisible, since the modal call blocks this thread until
		// fechar hides the dialog.
		processar();
		tela.setVisible(true);
	}
	
	private void processar() {
		SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
			protected Void doInBackground() throws Exception {
				TelaLoadingFile.this.processo.run();
				return null;
			}
			
			protected void done() {
				try {
					get();
				} catch (Exception ex) {
					ex.printStackTrace();
					String msg = R.get("teladataloggerloadingfile.msgerro");
					Throwable cause = ex.getCause();
					// get() wraps failures in an ExecutionException, so the EcuException check
					// looks at the cause's cause, while the message shown is taken from the
					// first-level cause.
					if (cause != null) cause = cause.getCause();
					if (cause instanceof EcuException) {
						msg = ex.getCause().getMessage();
					}
					// After a cancel, failures are neither shown nor logged.
					if (!abortarProcesso) {
						JOptionPane.showMessageDialog(tela, msg, R.get("msg.atencao"), JOptionPane.INFORMATION_MESSAGE);
						TrataErro.gravarLog(ex);
					}
				}
				// Reached on success and on failure, so the dialog closes whenever the work ends.
				fechar();
			};
		};
		worker.execute();
	}
	
	private void tratarEscFechar() {
		tela.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
			put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Fechar");
		tela.getRootPane().getActionMap().put("Fechar", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Escape maps to cancelar, which does not close the dialog by itself.
				cancelar();
			}
		});
	}
	
	private JPanel criarPanelConteudo() {
		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout(
						"pref, 4dlu, pref, 4dlu, pref"
						));
		builder.append(criarLabelImagemArquivo());
		builder.append(criarImgSeta());
		builder.append(criarLabelPc());
		builder.append(criarPanelBarraProgresso(), 5);
		builder.border(Borders.DIALOG);
		return builder.getPanel();
	}
	
	private JLabel criarLabelImagemArquivo() {
		JLabel lbl = new JLabel();
		lbl.setVerticalTextPosition(JLabel.BOTTOM);
		lbl.setHorizontalTextPosition(JLabel.CENTER);
		lbl.setHorizontalAlignment(JLabel.CENTER);
		lbl.setIconTextGap(0);
		// Fixed size; carregarLog puts the file name as text under this icon.
		lbl.setPreferredSize(new Dimension(300, 220));
		lbl.setIcon(new ImageIcon(getClass().getResource("/images/arqlogger.png")));
		lblImgArquivo = lbl;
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
		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout(
						"fill:pref:grow"
						));
		builder.append(criarBarraProgresso());
		builder.append(criarLabelProgresso());
		return builder.getPanel();
	}
	
	private JProgressBar criarBarraProgresso() {
		JProgressBar bar = new JProgressBar(JProgressBar.HORIZONTAL);
 		bar.setMaximum(100); // 0-100%
		bar.setStringPainted(true); // with % progress text
		progressBar = bar;
		return bar;
	}
	
	private JLabel criarLabelProgresso() {
		JLabel lbl = new JLabel();
		lbl.setText(R.get("teladataloggerloadingfile.progresso"));
		return lbl;
	}
	
	public LogLoadingNotifier getNotifier() {
		if (notifier == null) {
			notifier = new LogLoadingNotifier() {
				private int ultimaPorcentagem;
				public void nofity(long progress, long total) {
					// Whole-number percentage, e.g. 250 of 1000 gives 25; total must be nonzero,
					// because long division by zero throws ArithmeticException.
					int porc = (int)((progress * 100) / total);
					// Only changes reach the bar, posted to the event thread; since
					// ultimaPorcentagem starts at 0, an initial 0% is never posted.
					if (porc != ultimaPorcentagem) {
						ultimaPorcentagem = porc;
						SwingUtilities.invokeLater(() -> progressBar.setValue(porc));
					}
				}
				public boolean isCanceled() {
					return abortarProcesso;
				}
			};
		}
		return notifier;
	}
	
	private JPanel criarPanelBotao() {
		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout(
						"fill:pref:grow, 4dlu, pref"
						));
		builder.append("", criarBotaoCancelar());
		return builder.getPanel();
	}
	
	private JButton criarBotaoCancelar() {
		JButton botao = new JButton(R.get("teladataloggerloadingfile.botaocancelar"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/cancelar.png")));
		botao.addActionListener(e -> SwingUtilities.invokeLater(() -> cancelar()));
		botaoCancelar = botao;
		return botao;
	}
	
	private void cancelar() {
		try {
			// Only raises the flag and disables the button; the loading code must check isCanceled
			// to stop, and the dialog closes once the worker finishes.
			abortarProcesso = true;
			botaoCancelar.setEnabled(false);
		} catch (Exception ex) {
			ex.printStackTrace();
			TrataErro.gravarLog(ex);
		}
	}

	private void fechar() {
		tela.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// Hiding is posted to the event thread, and it ends the modal setVisible call in
		// carregarLog.
		SwingUtilities.invokeLater(() -> tela.setVisible(false));
	}
}
