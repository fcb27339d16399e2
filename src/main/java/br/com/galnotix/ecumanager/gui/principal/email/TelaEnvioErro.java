/*
 * Shows a modal dialog that collects a sender name, an optional email address and a free-text
 * description, then emails a zipped error log with those details and the JVM system properties.
 * The constructor builds header, form and button panels, binds Escape to close, preloads the
 * stored name and email, and then shows the dialog. Sending validates on the event thread,
 * disables the form, saves the name and email, and runs the SMTP send in a SwingWorker. Its done()
 * either closes the dialog on success or re-enables the form after a failure.
 */
package br.com.galnotix.ecumanager.gui.principal.email;

import br.com.galnotix.ecumanager.config.GerenciadorConfiguracao;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.control.ControlConstantes;
import br.com.galnotix.ecumanager.gui.control.TxtCampo;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.email.config.DadosEnviarPorEmail;
import br.com.galnotix.ecumanager.gui.principal.email.config.DadosEnviarPorEmailGravacao;
import br.com.galnotix.ecumanager.internacionalizacao.R;
import br.com.galnotix.ecumanager.util.Compactador;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.MultiPartEmail;
import org.apache.commons.validator.routines.EmailValidator;

public class TelaEnvioErro {

	private JDialog tela;
	private TxtCampo txtNome;
	private TxtCampo txtEmail;
	private JTextArea txtDescricao;
	private JProgressBar progressBar;
	private JLabel lblObrigado;
	private JButton botaoEnviar;
	private JButton botaoCancelar;

	/**
	 * Panels must be built first because they create the text fields that carregarDados fills.
	 * Because the dialog is modal, setVisible(true) blocks, so the constructor returns only after
	 * fechar hides the dialog.
	 */
	public TelaEnvioErro(Frame parent) {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow"));
		builder.append(criarPanelCabecalho());
		builder.append(criarPanelDados());
		builder.append(criarPanelBotoes());

		tela = new JDialog(parent);
		tela.add(builder.getPanel());
		tela.setTitle(R.get("telaenvioerro.titulo"));
		tela.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		tela.setModal(true);
		tela.setResizable(false);
		tela.pack();
		tela.setLocationRelativeTo(parent);

		tratarEscFechar();
		carregarDados();

		tela.setVisible(true);
	}

	private void tratarEscFechar() {
		// WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child has focus, and the shared key
		// "Fechar" links this input binding to the action registered below.
		tela.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Fechar");
		tela.getRootPane().getActionMap().put("Fechar", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				fechar();
			}
		});
	}

	private JPanel criarPanelCabecalho() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref"));
		builder.append(new JLabel(new ImageIcon(getClass().getResource("/images/envio_erro.png"))));
		builder.append(criarLabelCabecalho());
		builder.border(Borders.DLU4);
		JPanel panel = builder.getPanel();
		panel.setBackground(ItemOpcaoCor.CINZA.getValue());
		panel.setOpaque(true);
		return panel;
	}

	private JLabel criarLabelCabecalho() {
		JLabel label = new JLabel(R.get("telaenvioerro.cabecalho"));
		Font fonte = label.getFont();
		label.setFont(new Font(fonte.getName(), Font.BOLD, 16));
		label.setForeground(Color.WHITE);
		return label;
	}

	private JPanel criarPanelDados() {
		// Columns are label, gap and field. There are five component rows separated by 4dlu gaps,
		// with a wider 10dlu gap above the progress bar.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref", "pref, 4dlu, pref, 4dlu, pref, 4dlu, pref, 10dlu, pref"));

		builder.append(R.get("telaenvioerro.nome"), criarCampoNome());
		builder.nextRow();
		builder.append(R.get("telaenvioerro.email"), criarCampoEmail());
		builder.nextRow();
		// Spanning 3 columns lets the prompt use the full width instead of the narrow label
		// column.
		builder.append(new JLabel(R.get("telaenvioerro.oqueestavafazendo")), 3);
		builder.nextRow();
		// The empty label keeps the description area aligned in the field column under the other
		// inputs.
		builder.append("", new JScrollPane(criarCampoDescricao()));
		builder.nextRow();
		builder.append(criarProgressBar(), 3);

		builder.border(Borders.DIALOG);
		return builder.getPanel();
	}

	private TxtCampo criarCampoNome() {
		TxtCampo txt = new TxtCampo();
		txt.maxLength(50);
		txt.setColumns(30);
		// Converte o texto digitado para maiusculas
		txt.setDocument(new PlainDocument() {
			@Override
			public void insertString(int offset, String texto, AttributeSet attrs) throws BadLocationException {
				if (texto == null) {
					super.insertString(offset, null, attrs);
				} else {
					// Typed and pasted text both pass through insertString, so typing "joão"
					// stores "JOÃO". Converting char by char keeps the length unchanged, and null
					// is passed on untouched.
					char[] upper = texto.toCharArray();
					for (int i = 0; i < upper.length; i++) {
						upper[i] = Character.toUpperCase(upper[i]);
					}
					super.insertString(offset, new String(upper), attrs);
				}
			}
		});
		return this.txtNome = txt;
	}

	private TxtCampo criarCampoEmail() {
		TxtCampo txt = new TxtCampo();
		txt.maxLength(60);
		txt.setColumns(30);
		// Converte o texto digitado para minusculas
		txt.setDocument(new PlainDocument() {
			@Override
			public void insertString(int offset, String texto, AttributeSet attrs) throws BadLocationException {
				if (texto == null) {
					super.insertString(offset, null, attrs);
				} else {
					char[] lower = texto.toCharArray();
					for (int i = 0; i < lower.length; i++) {
						lower[i] = Character.toLowerCase(lower[i]);
					}
					super.insertString(offset, new String(lower), attrs);
				}
			}
		});
		return this.txtEmail = txt;
	}

	private JTextArea criarCampoDescricao() {
		final JTextArea txt = new JTextArea(8, 30);
		txt.setLineWrap(true);
		txt.setWrapStyleWord(true);

		// Highlights the area while focused and restores the look-and-feel text field background
		// when focus leaves.
		txt.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				txt.setBackground(ControlConstantes.COR_FOCO);
			}

			public void focusLost(FocusEvent e) {
				txt.setBackground(UIManager.getColor("TextField.background"));
			}
		});

		return this.txtDescricao = txt;
	}

	private JProgressBar criarProgressBar() {
		// The 0–100 range is never advanced; the bar is only switched to indeterminate mode while
		// a send runs.
		return this.progressBar = new JProgressBar(0, 100);
	}

	private JPanel criarPanelBotoes() {
		// The growing first column holds the thank-you label and pushes the buttons right.
		// Grouping columns 3 and 5 gives both buttons the same width.
		FormLayout layout = new FormLayout("fill:pref:grow, 4dlu, pref, 4dlu, pref");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		builder.append(criarLabelObrigado());
		builder.append(criarBotaoEnviar());
		builder.append(criarBotaoCancelar());
		layout.setColumnGroups(new int[][] { { 3, 5 } });
		builder.border(Borders.DLU4);
		return builder.getPanel();
	}

	private JLabel criarLabelObrigado() {
		JLabel lbl = new JLabel(R.get("telaevnioerro.obrigado"));
		lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));
		lbl.setForeground(new Color(0, 100, 0));
		// Hidden until a send starts, so it reads as feedback while the worker runs.
		lbl.setVisible(false);
		return this.lblObrigado = lbl;
	}

	private JButton criarBotaoEnviar() {
		JButton botao = new JButton("Enviar");
		botao.setMnemonic('S');
		botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/confirmar.png")));
		// Enter on the focused Enviar button triggers a send. The action listener below covers
		// mouse clicks and the Alt+S mnemonic.
		botao.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					SwingUtilities.invokeLater(() -> enviar());
				}
			}
		});
		botao.addActionListener((e) -> enviar());
		return this.botaoEnviar = botao;
	}

	private JButton criarBotaoCancelar() {
		JButton botao = new JButton("Cancelar");
		botao.setMnemonic('a');
		botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/cancelar.png")));
		botao.addActionListener((e) -> SwingUtilities.invokeLater(this::fechar));
		return this.botaoCancelar = botao;
	}

	/**
	 * The name is required. The email is optional but must pass EmailValidator when present, so ""
	 * is accepted and "abc" is rejected. Each rejection shows a message, focuses the field and
	 * returns without sending.
	 */
	private void enviar() {
		EmailValidator emailValidator = EmailValidator.getInstance();

		if (txtNome.getText().equals("")) {
			JOptionPane.showMessageDialog(tela, R.get("telaenvioerro.msgnomenaovazio"), R.get("msg.atencao"), JOptionPane.INFORMATION_MESSAGE);
			txtNome.requestFocus();
			return;
		} else if (!txtEmail.getText().equals("") && !emailValidator.isValid(txtEmail.getText())) {
			JOptionPane.showMessageDialog(tela, R.get("telaenvioerro.msgemailinvalido"), R.get("msg.atencao"), JOptionPane.INFORMATION_MESSAGE);
			txtEmail.requestFocus();
			return;
		}

		habilitarControles(false);
		// Disabling the window close button, together with disabled buttons, keeps the dialog open
		// while the worker runs. done() restores DISPOSE_ON_CLOSE.
		tela.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		progressBar.setIndeterminate(true);
		lblObrigado.setVisible(true);
		// Saving before the send persists the name and email even if the email later fails.
		gravarDados();

		SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				enviarLog();
				return null;
			}

			@Override
			protected void done() {
				boolean ocorreuErro = false;
				progressBar.setIndeterminate(false);

				try {
					get();
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(tela, R.get("telaenvioerro.msgerroenvio"), R.get("msg.atencao"), JOptionPane.INFORMATION_MESSAGE);
					TrataErro.gravarLog(ex);
					ocorreuErro = true;
				}

				tela.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

				if (ocorreuErro == false) {
					JOptionPane.showMessageDialog(tela, R.get("telaenvioerro.msgoperacaofinalizada"), R.get("telaenvioerro.msgoperacaofinalizada.title"),
							JOptionPane.INFORMATION_MESSAGE);

					fechar();
				} else {
					habilitarControles(true);
				}
			}
		};

		worker.execute();
	}

	/**
	 * Attaches the zipped log under the name erros.log.zip and sends it by SMTP with STARTTLS. The
	 * subject carries the user's name. The body lists the date, name, email and description, then
	 * one line per system property.
	 */
	private void enviarLog() throws IOException, EmailException {
		EmailAttachment attachment = new EmailAttachment();
		attachment.setPath(prepararArquivoLog());
		attachment.setDisposition(EmailAttachment.ATTACHMENT);
		attachment.setDescription("Arquivo logs de erro");
		attachment.setName("erros.log.zip");

		MultiPartEmail email = new MultiPartEmail();
		// Host and port can be overridden with -Decumanager.smtp.host and -Decumanager.smtp.port.
		// Integer.getInteger falls back to 587 when the port property is missing or not a number.
		email.setHostName(System.getProperty("ecumanager.smtp.host", "smtp.office365.com"));
		email.setSmtpPort(Integer.getInteger("ecumanager.smtp.port", 587));
		email.setStartTLSEnabled(true);
		email.setAuthentication("logs@mailbox.example", "SMTP_PASSWORD_PLACEHOLDER");
		email.setFrom("logs@mailbox.example", "Sistema de Log", "ISO-8859-1");
		email.addTo("logs@mailbox.example");
		email.setSubject("[ECU Manager Log] " + txtNome.getText());

		// Produces day/month/year with 24-hour hours and minutes, followed by CRLF like every
		// other line of the body.
		DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		StringBuilder msg = new StringBuilder();
		msg.append("Data: ").append(dateFormat.format(new Date())).append("\r\n");
		msg.append("Nome: ").append(txtNome.getText()).append("\r\n");
		msg.append("Email: ").append(txtEmail.getText()).append("\r\n").append("\r\n");
		msg.append("Descrição do usuário: ").append(txtDescricao.getText()).append("\r\n").append("\r\n");
		msg.append("Propriedades da instalação:");

		// Each property becomes its own "key: value" line, so the message shows the Java version,
		// OS and paths of the sender's installation.
		for (Object key : System.getProperties().keySet()) {
			msg.append("\r\n").append(key).append(": ").append(System.getProperties().getProperty(key.toString()));
		}

		email.setMsg(msg.toString());
		email.attach(attachment);
		email.send();
	}

	/**
	 * Compresses erros.log from the local configuration directory into erros.log.zip beside it and
	 * returns the zip's absolute path. It returns null without zipping when that directory does
	 * not exist.
	 */
	private String prepararArquivoLog() throws IOException {
		File dir = GerenciadorConfiguracao.getCurrentInstance().getLocalConfig();

		if (dir.exists() == false) {
			return null;
		}

		File arqEntrada = new File(dir, "erros.log");
		File arqSaida = new File(dir, "erros.log.zip");

		Compactador.compactarParaZip(arqSaida, arqEntrada);

		return arqSaida.getAbsolutePath();
	}

	/**
	 * A read failure is printed and logged, and both fields are left empty; the dialog still
	 * opens.
	 */
	private void carregarDados() {
		try {
			DadosEnviarPorEmail dados = new DadosEnviarPorEmailGravacao().lerArquivo();
			txtNome.setText(dados.getNomeRemetente());
			txtEmail.setText(dados.getEmailRemetente());
		} catch (IOException e) {
			e.printStackTrace();
			TrataErro.gravarLog(e);
		}
	}

	/**
	 * Reads the stored record first and replaces only the name and email, so its other stored
	 * values are written back unchanged. A failure is logged and does not stop the send.
	 */
	private void gravarDados() {
		try {
			DadosEnviarPorEmailGravacao gravacao = new DadosEnviarPorEmailGravacao();
			DadosEnviarPorEmail dados = gravacao.lerArquivo();
			dados.setNomeRemetente(txtNome.getText());
			dados.setEmailRemetente(txtEmail.getText());
			gravacao.salvarArquivo(dados);
		} catch (IOException e) {
			e.printStackTrace();
			TrataErro.gravarLog(e);
		}
	}

	/**
	 * Cancel is disabled along with the inputs so the user cannot start a second send or cancel
	 * through the button mid-send.
	 */
	private void habilitarControles(boolean hablitar) {
		txtNome.setEnabled(hablitar);
		txtEmail.setEnabled(hablitar);
		txtDescricao.setEnabled(hablitar);
		botaoEnviar.setEnabled(hablitar);
		botaoCancelar.setEnabled(hablitar);
	}

	/**
	 * Hiding the modal dialog ends the blocking setVisible(true) call in the constructor.
	 */
	private void fechar() {
		tela.setVisible(false);
	}
}
