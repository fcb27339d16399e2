/*
 * Shows a modal dialog with read-only details of a data log (ECU model, serial, id, download date,
 * frequency, channel count) and lets the user edit its descriptive fields. The constructor builds
 * the header, data and button panels first. The field factories called during that build store
 * each editable component in an instance field, which carregarDados then fills from the log's
 * LogInformacao. The constructor blocks in setVisible until the dialog is hidden. confirmar copies
 * the edited values back into that same LogInformacao, while cancel or Escape hide the dialog
 * without writing anything.
 */
package br.com.galnotix.ecumanager.datalogger;

import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.datalogger.data.Log;
import br.com.galnotix.ecumanager.datalogger.data.LogInformacao;
import br.com.galnotix.ecumanager.gui.control.ControlConstantes;
import br.com.galnotix.ecumanager.gui.control.TxtCampo;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.FocusManager;
import javax.swing.ImageIcon;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.MaskFormatter;

public class TelaDadosLog {

	/**
	 * Modal dialog; hiding it through fechar ends the blocking setVisible call in the constructor.
	 */
	private JDialog tela;
	
	/**
	 * Editable components assigned by the criarCampo factories while the panels are built; they
	 * stay null until then.
	 */
	private TxtCampo txtNomeLog;
	private TxtCampo txtEvento;
	private TxtCampo txtPiloto;
	private JFormattedTextField txtDataEvento;
	private TxtCampo txtPreparador;
	private JTextArea txtObservacao;
	
	/**
	 * Log whose LogInformacao fills the form and is written back in place by confirmar.
	 */
	private Log log;
	
	public TelaDadosLog(Frame parent, Log log) {
		this.log = log;
		
		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout(
						"fill:pref:grow",
						"pref, pref, pref"));
		// Panels must be built before carregarDados runs, because building them is what assigns
		// the text field references it writes to.
		builder.append(criarPanelCabecalho());
		builder.append(criarPanelDados());
		builder.append(criarPanelBotoes());
		
		tela = new JDialog(parent);
		tela.setTitle(R.get("teladadoslog.title"));
		tela.add(builder.getPanel());
		tela.setModal(true);
		tela.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		tela.setResizable(false);
		tela.pack();
		tela.setLocationRelativeTo(parent);
		
		tratarEscFechar();
		carregarDados();
		
		// Because the dialog is modal, this call returns only after fechar hides it, so the
		// constructor returns with the log already updated if the user confirmed.
		tela.setVisible(true);
	}
	
	/**
	 * Binds Escape anywhere in the window to fechar, so it acts like cancel and leaves the log
	 * unchanged.
	 */
	private void tratarEscFechar() {
		tela.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
			put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Fechar");
		tela.getRootPane().getActionMap().put("Fechar", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				fechar();
			}
		});
	}
	
	private void carregarDados() {
		LogInformacao info = log.getInformacao();
		txtNomeLog.setText(info.getNomeLog());
		txtEvento.setText(info.getEvento());
		txtPiloto.setText(info.getPiloto());
		txtDataEvento.setText(info.getDataEvento());
		txtPreparador.setText(info.getPreparador());
		txtObservacao.setText(info.getObservacao());
	}
	
	private JPanel criarPanelCabecalho() {
		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout(
						"pref, 4dlu, pref"
						));
		builder.append(new JLabel(new ImageIcon(getClass().getResource("/images/propriedades.png"))));
		builder.append(criarLabelCabecalho());
		builder.border(Borders.DLU4);
		JPanel panel = builder.getPanel();
		panel.setBackground(ItemOpcaoCor.CINZA.getValue());
		panel.setOpaque(true);
		return panel;
	}
	
	private JLabel criarLabelCabecalho() {
		JLabel label = new JLabel(R.get("teladadoslog.cabecalho"));
		Font f = label.getFont();
		label.setFont(new Font(f.getName(), Font.BOLD, 16));
		label.setForeground(Color.WHITE);
		return label;
	}
	
	private JPanel criarPanelDados() {
		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout(
						"fill:pref:grow"
						));
		builder.append(criarPanelDadosLog());
		return builder.getPanel();
	}
	
	@SuppressWarnings("unused")
	private JTabbedPane criarTabContainer() {
		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.addTab(R.get("teladadoslog.tabdadoslog"), criarPanelDadosLog());
		return tabbedPane;
	}
	
	private JPanel criarPanelDadosLog() {
		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout(
						"right:50dlu, 4dlu, fill:pref:grow"
						));
		
		// ECU summary spans all three columns, above the first separator.
		builder.append(criarPanelDadosEcu(), 3);
		
		builder.appendSeparator(R.get("teladadoslog.dados.dadoslog"));
		builder.append(R.get("teladadoslog.dados.nomelog"), criarCampoNomeLog());
		
		builder.appendSeparator(R.get("teladadoslog.dados.dadosevento"));
		builder.append(R.get("teladadoslog.dados.evento"), criarCampoEvento());
		builder.append(R.get("teladadoslog.dados.piloto"), criarCampoPiloto());
		// Building the date mask can throw ParseException; in that case the date row is not
		// appended to the form.
		try {
			builder.append(R.get("teladadoslog.dados.dataevento"), criarCampoDataEvento());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		builder.appendSeparator(R.get("teladadoslog.dados.configuracao"));
		builder.append(R.get("teladadoslog.dados.preparador"), criarCampoPreparador());
		builder.append(R.get("teladadoslog.dados.obs"), new JScrollPane(criarCampoObservacao()));
		
		builder.border(Borders.DIALOG);
		return builder.getPanel();
	}
	
	private JPanel criarPanelDadosEcu() {
		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout(
						"80dlu, 4dlu, pref"
						));
		
		// Model is looked up by the id stored in the log; its name here and its image in
		// criarLabelModeloEcu both come from it.
		ModeloECU modeloECU = ModeloECU.getById(log.getInformacao().getModeloEcu());
		
		builder.append(R.get("teladadoslog.log.modeloecu"), new JLabel(modeloECU.getNome()));
		builder.append(R.get("teladadoslog.log.numserie"), new JLabel(log.getInformacao().getNumSerieEcu()));
		// Blank label spanning all three columns adds an empty row that separates the groups of
		// values.
		builder.append(new JLabel(), 3);
		// Id gets a # prefix, e.g. 7 becomes "#7"; the frequency below gets a Hz suffix, e.g. 50
		// becomes "50 Hz".
		builder.append(R.get("teladadoslog.log.idlog"), new JLabel(String.format("#%d", log.getInformacao().getIdLog())));
		builder.append(R.get("teladadoslog.log.datadownload"), new JLabel(log.getInformacao().getDataDownload()));
		builder.append(new JLabel(), 3);
		builder.append(R.get("teladadoslog.log.frequencia"), new JLabel(String.format("%d Hz", log.getInformacao().getFrequencia())));
		// Channel count is computed as the size of the log's data list, not read from
		// LogInformacao.
		builder.append(R.get("teladadoslog.log.numcanaias"), new JLabel(String.format("%d", log.getListaDados().size())));
		
		DefaultFormBuilder builderComImg = new DefaultFormBuilder(
				new FormLayout(
						"pref, 10dlu, pref",
						"center:pref"
						));
		// Model image sits left of the value grid, vertically centered by the single center:pref
		// row.
		builderComImg.append(criarLabelModeloEcu(), builder.getPanel());
		return builderComImg.getPanel();
	}
	
	private JLabel criarLabelModeloEcu() {
		JLabel lbl = new JLabel();
		lbl.setVerticalTextPosition(JLabel.BOTTOM);
		lbl.setHorizontalTextPosition(JLabel.CENTER);
		lbl.setIconTextGap(0);
		ModeloECU modeloECU = ModeloECU.getById(log.getInformacao().getModeloEcu());
		lbl.setIcon(new ImageIcon(getClass().getResource(modeloECU.getImagem())));
		return lbl;
	}
	
	private TxtCampo criarCampoNomeLog() {
		// Limited through maxLength(50) and sized to 50 columns; the event, pilot and preparer
		// fields follow the same pattern.
		TxtCampo txt = new TxtCampo().maxLength(50);
		txt.setColumns(50);
		this.txtNomeLog = txt;
		return txt;
	}
	
	private TxtCampo criarCampoEvento() {
		TxtCampo txt = new TxtCampo().maxLength(50);
		txt.setColumns(50);
		this.txtEvento = txt;
		return txt;
	}
	
	private TxtCampo criarCampoPiloto() {
		TxtCampo txt = new TxtCampo().maxLength(50);
		txt.setColumns(50);
		this.txtPiloto = txt;
		return txt;
	}
	
	private JFormattedTextField criarCampoDataEvento() throws ParseException {
		// Mask accepts digits only in the dd/MM/yyyy positions; an untouched field reads as spaces
		// and slashes.
		final JFormattedTextField txt = new JFormattedTextField(new MaskFormatter("##/##/####"));
		txt.setColumns(8);
		txt.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				txt.setBackground(ControlConstantes.COR_FOCO);
			}
			public void focusLost(FocusEvent e) {
				txt.setBackground(UIManager.getColor("TextField.background"));
			}
		});
		// Enter moves focus to the next component instead of committing the value.
		txt.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					FocusManager.getCurrentManager().focusNextComponent();
				}
			}
		});
		
		final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		// Non-lenient parsing rejects impossible dates such as 31/02/2024 instead of rolling them
		// over into March.
		dateFormat.setLenient(false);
		
		txt.setInputVerifier(new InputVerifier() {
			public boolean verify(JComponent input) {
				JFormattedTextField txt = (JFormattedTextField)input;
				// A field holding only mask characters counts as empty and is left as it is.
				if (!txt.getText().replaceAll("[ /]", "").equals("")) {
					Date date = null;
					try { date = dateFormat.parse(txt.getText()); } catch (ParseException e) { e.printStackTrace(); }
					// Unparseable text is cleared; a valid date is rewritten through the same
					// format.
					if (date == null) {
						// Data inválida
						txt.setText("");
					} else {
						txt.setText(dateFormat.format(date));
					}
				}
				// Always returns true, so focus is never held in the field; bad input is cleared
				// rather than blocked.
				return true;
			};
		});
		
		this.txtDataEvento = txt;
		return txt;
	}
	
	private TxtCampo criarCampoPreparador() {
		TxtCampo txt = new TxtCampo().maxLength(50);
		txt.setColumns(50);
		this.txtPreparador = txt;
		return txt;
	}
	
	private JTextArea criarCampoObservacao() {
		// Three rows of 30 columns, wrapping at word boundaries.
		final JTextArea txt = new JTextArea(3, 30);
		txt.setLineWrap(true);
		txt.setWrapStyleWord(true);
		txt.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				txt.setBackground(ControlConstantes.COR_FOCO);
			}
			public void focusLost(FocusEvent e) {
				txt.setBackground(UIManager.getColor("TextField.background"));
			}
		});
		txt.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Enter moves focus and is consumed, so no newline is inserted; line breaks come
                // only from wrapping.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    FocusManager.getCurrentManager().focusNextComponent();
                    e.consume();
                } else if (e.getKeyCode() == KeyEvent.VK_TAB) {
                    // Exact comparison: only Shift alone moves backwards, so Ctrl+Shift+Tab, for
                    // example, moves forward.
                    if (e.getModifiers() == InputEvent.SHIFT_MASK) {
                        FocusManager.getCurrentManager().focusPreviousComponent();
                    } else {
                        FocusManager.getCurrentManager().focusNextComponent();
                    }
                }
            }
        });
		this.txtObservacao = txt;
		return txt;
	}
	
	private JPanel criarPanelBotoes() {
		FormLayout layout = new FormLayout(
						"fill:pref:grow, 4dlu, pref, 4dlu, pref");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		
		// Empty label fills the growing first column, pushing both buttons to the right edge.
		builder.append(""); // placeholder
		builder.append(criarBotaoConfirmar());
		builder.append(criarBotaoCancelar());

	    // Grouping columns 3 and 5 gives the confirm and cancel buttons equal width.
	    layout.setColumnGroups(new int[][]{ {3, 5} });
		builder.border(Borders.DLU4);
		return builder.getPanel();
	}
	
	private JButton criarBotaoConfirmar() {
		JButton botao = new JButton(R.get("teladadoslog.botaoconfirmar"));
		botao.setMnemonic(R.getChar("teladadoslog.botaoconfirmar_key"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/confirmar.png")));
		botao.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Enter on the focused button also confirms, in addition to normal button
				// activation.
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					SwingUtilities.invokeLater(() -> confirmar());
				}
			};
		});
		botao.addActionListener(e -> SwingUtilities.invokeLater(() -> confirmar()));
		return botao;
	}
	
	private JButton criarBotaoCancelar() {
		JButton botao = new JButton(R.get("teladadoslog.botaocancelar"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/cancelar.png")));
		// Cancel only hides the dialog, so no field value reaches the log.
		botao.addActionListener(e -> SwingUtilities.invokeLater(() -> fechar()));
		return botao;
	}
	
	/**
	 * Copies every field into the log's LogInformacao, trimming the text values, then hides the
	 * dialog.
	 */
	private void confirmar() {
		LogInformacao info = log.getInformacao();
		info.setNomeLog(txtNomeLog.getText().trim());
		info.setEvento(txtEvento.getText().trim());
		info.setPiloto(txtPiloto.getText().trim());
		// A date with no digits, e.g. "  /  /    ", is stored as an empty string; otherwise the
		// full masked text, slashes included, is stored.
		info.setDataEvento(txtDataEvento.getText().replaceAll("[ /]", "").equals("") ? "" : txtDataEvento.getText());
		info.setPreparador(txtPreparador.getText().trim());
		info.setObservacao(txtObservacao.getText().trim());
		
		fechar();
	}
	
	/**
	 * Hides without disposing; DISPOSE_ON_CLOSE applies only when the window's own close button is
	 * used.
	 */
	private void fechar() {
		tela.setVisible(false);
	}
}
