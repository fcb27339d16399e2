/*
 * Shows a modal dialog that collects sender and recipient names and addresses plus a free message,
 * then mails either one file or the list returned by an IEmailVariosArquivos as attachments, over
 * authenticated SMTP with STARTTLS. The constructor builds the header, form and button panels,
 * loads the last saved names and addresses, and blocks in setVisible until fechar hides the
 * dialog. Sending follows one path: enviar validates the fields on the event thread, saves them,
 * disables the controls and starts a SwingWorker. The worker's background step, enviarLog, zips
 * large files and sends the message, and its done step reports the outcome. The dialog's close
 * operation doubles as a busy flag: it is DO_NOTHING_ON_CLOSE only while a send runs, which blocks
 * both the window close button and Escape.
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
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
import javax.swing.WindowConstants;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.MultiPartEmail;
import org.apache.commons.validator.routines.EmailValidator;

public class TelaEnvioConteudo {

	/**
	 * Created in the constructor; its default close operation is switched to DO_NOTHING_ON_CLOSE
	 * during a send and read by the Escape handler to tell whether a send is in progress.
	 */
	private JDialog tela;
	/**
	 * The four input fields are assigned inside criarPanelDados, so they are null until that panel
	 * is built; carregarDados, enviar, enviarLog and habilitarControles all rely on them.
	 */
	private TxtCampo txtNomeRemetente;
	private TxtCampo txtEmailRemetente;
	private TxtCampo txtNomeDestinatario;
	private TxtCampo txtEmailDestinatario;
	private JTextArea txtMensagem;
	/**
	 * Assigned by criarProgressBar and used only in indeterminate mode while the worker runs.
	 */
	private JProgressBar progressBar;
	private JButton botaoEnviar;
	private JButton botaoCancelar;

	/**
	 * When this is null, the file name and size rows are left out of the form.
	 */
	private File arquivo;
	private String descricao;
	/**
	 * When not null, its carregarArquivos list is taken at send time in place of arquivo.
	 */
	private IEmailVariosArquivos eventoVariosArquivos;

	/**
	 * Construtor que exibe a tela modal de envio do arquivo por e-mail.
	 * 
	 * @param parent
	 *            janela pai
	 * @param arquivo
	 *            arquivo a enviar
	 * @param descricao
	 *            descrição do conteúdo enviado
	 */
	public TelaEnvioConteudo(Window parent, File arquivo, String descricao) {
		this(parent, arquivo, descricao, null);
	}

	/**
	 * Construtor que exibe a tela modal de envio por e-mail.
	 * 
	 * @param parent
	 *            janela pai
	 * @param arquivo
	 *            arquivo a enviar
	 * @param descricao
	 *            descrição do conteúdo enviado
	 * @param eventoVariosArquivos
	 *            quando informado, fornece os arquivos a enviar no lugar do
	 *            arquivo
	 */
	public TelaEnvioConteudo(Window parent, File arquivo, String descricao,
			IEmailVariosArquivos eventoVariosArquivos) {
		this.arquivo = arquivo;
		this.descricao = descricao;
		this.eventoVariosArquivos = eventoVariosArquivos;

		this.arquivo = arquivo;
		this.descricao = descricao;

		// The three panels stack vertically in one growing column; they must be built before
		// carregarDados and habilitarControles, because building them creates the text fields
		// those methods use.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(
				"fill:pref:grow", "pref, pref, pref"));
		builder.append(criarPanelCabecalho());
		builder.append(criarPanelDados());
		builder.append(criarPanelBotoes());

		tela = new JDialog(parent);
		tela.add(builder.getPanel());
		tela.setTitle(R.get("telaenvioemail.titulo"));
		tela.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// Modal, so setVisible(true) at the end blocks the caller until fechar hides the dialog.
		tela.setModal(true);
		tela.setResizable(false);
		tela.pack();
		tela.setLocationRelativeTo(parent);
		// Must run after tela exists, since it binds to the dialog's root pane; carregarDados
		// fills the fields before the dialog shows.
		tratarEscFechar();
		carregarDados();
		tela.setVisible(true);
	}

	// Definir tratar esc para fechar
	private void tratarEscFechar() {
		// WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child component has focus.
		tela.getRootPane()
				.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Fechar");
		tela.getRootPane().getActionMap()
				.put("Fechar", new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// DO_NOTHING_ON_CLOSE is set only while a send is running, so Escape is
						// ignored then, just like the window close button.
						if (tela.getDefaultCloseOperation() != WindowConstants.DO_NOTHING_ON_CLOSE) {
							fechar();
						}
					}
				});
	}

	private JPanel criarPanelCabecalho() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(
				"pref, 4dlu, pref"));
		builder.append(new JLabel(new ImageIcon(getClass().getResource(
				"/images/enviar_email.png"))));
		builder.append(criarLabelCabecalho());
		builder.border(Borders.DLU4);
		JPanel panel = builder.getPanel();
		// The panel must be opaque or the grey background would not be painted.
		panel.setBackground(ItemOpcaoCor.CINZA.getValue());
		panel.setOpaque(true);
		return panel;
	}

	private JLabel criarLabelCabecalho() {
		JLabel label = new JLabel(R.get("telaenvioemail.cabecalho"));
		Font f = label.getFont();
		label.setFont(new Font(f.getName(), Font.BOLD, 16));
		label.setForeground(Color.WHITE);
		return label;
	}

	private JPanel criarPanelDados() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(
				"pref, 4dlu, pref"));
		builder.appendSeparator(R.get("telaenvioemail.conteudoaserenviado"));
		builder.append(R.get("telaenvioemail.tipo"), new JLabel(descricao));
		if (arquivo != null) {
			builder.append(R.get("telaenvioemail.arquivo"), new JLabel(
					arquivo.getName()));
			// Size is shown in binary units, e.g. 1536 bytes as 1.5 KB.
			builder.append(R.get("telaenvioemail.tamanho"), new JLabel(
					humanReadableByteCount(arquivo.length(), false)));
		}

		builder.appendSeparator(R.get("telaenvioemail.remetente"));
		builder.append(R.get("telaenvioemail.nome"),
				txtNomeRemetente = criarCampoNome());
		builder.append(R.get("telaenvioemail.email"),
				txtEmailRemetente = criarCampoEmail());
		builder.appendSeparator(R.get("telaenvioemail.destinatario"));
		builder.append(R.get("telaenvioemail.nome"),
				txtNomeDestinatario = criarCampoNome());
		builder.append(R.get("telaenvioemail.email"),
				txtEmailDestinatario = criarCampoEmail());

		builder.append(R.get("telaenvioemail.mensagem"),
				new JScrollPane(criarCampoDescricao()));

		// Two empty labels spanning all three columns add blank rows above the progress bar.
		builder.append(new JLabel(), 3);
		builder.append(new JLabel(), 3);
		builder.append(criarProgressBar(), 3);

		builder.border(Borders.DIALOG);
		return builder.getPanel();
	}

	// nome
	private TxtCampo criarCampoNome() {
		TxtCampo txt = new TxtCampo();
		txt.maxLength(50);
		txt.setColumns(30);
		// The replacement document upper-cases every insert, whether typed, pasted or set through
		// setText, so values loaded by carregarDados are upper-cased too; a null string is passed
		// through unchanged.
		txt.setDocument(new PlainDocument() {
			@Override
			public void insertString(int offs, String str, AttributeSet a)
					throws BadLocationException {
				if (str == null) {
					super.insertString(offs, null, a);
				} else {
					char[] upper = str.toCharArray();
					for (int i = 0; i < upper.length; i++) {
						upper[i] = Character.toUpperCase(upper[i]);
					}
					super.insertString(offs, new String(upper), a);
				}
			}
		});
		return txt;
	}

	// email
	private TxtCampo criarCampoEmail() {
		TxtCampo txt = new TxtCampo();
		txt.maxLength(60);
		txt.setColumns(30);
		// Same approach as criarCampoNome but lower-casing, so addresses are validated and saved
		// in lower case.
		txt.setDocument(new PlainDocument() {
			@Override
			public void insertString(int offs, String str, AttributeSet a)
					throws BadLocationException {
				if (str == null) {
					super.insertString(offs, null, a);
				} else {
					char[] lower = str.toCharArray();
					for (int i = 0; i < lower.length; i++) {
						lower[i] = Character.toLowerCase(lower[i]);
					}
					super.insertString(offs, new String(lower), a);
				}
			}
		});
		return txt;
	}

	// Criar o campo descrição
	private JTextArea criarCampoDescricao() {
		final JTextArea txt = new JTextArea(8, 30);
		txt.setLineWrap(true);
		txt.setWrapStyleWord(true);
		// Gives the message area a focus highlight and restores the look-and-feel text field
		// background when focus is lost.
		txt.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				txt.setBackground(ControlConstantes.COR_FOCO);
			}

			@Override
			public void focusLost(FocusEvent e) {
				txt.setBackground(UIManager.getColor("TextField.background"));
			}
		});
		// Kept in txtMensagem so enviarLog can read the text and habilitarControles can disable
		// it.
		txtMensagem = txt;
		return txt;
	}

	private JProgressBar criarProgressBar() {
		JProgressBar progressBar = new JProgressBar(0, 100);
		this.progressBar = progressBar;
		return progressBar;
	}

	// criando painel para os botões
	private JPanel criarPanelBotoes() {
		FormLayout layout = new FormLayout(
				"fill:pref:grow, 4dlu, pref, 4dlu, pref");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		// The empty label fills the growing first column and pushes the buttons to the right.
		builder.append("");
		builder.append(criarBotaoEnviar());
		builder.append(criarBotaoCancelar());
		// Columns 3 and 5 hold the two buttons; grouping them gives both buttons the same width.
		layout.setColumnGroups(new int[][] { { 3, 5 } });
		builder.border(Borders.DLU4);
		return builder.getPanel();
	}

	// Criar o botão enviar
	private JButton criarBotaoEnviar() {
		JButton botao = new JButton(R.get("telaenvioemail.botaoenviar"));
		botao.setMnemonic(R.getChar("telaenvioemail.botaoenviar_key"));
		botao.setIcon(new ImageIcon(getClass().getResource(
				"/images/botao/confirmar.png")));
		// Pressing Enter on the focused button also sends; invokeLater defers the call until the
		// current key event has been handled.
		botao.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					SwingUtilities.invokeLater(() -> enviar());
				}
			}
		});
		botao.addActionListener(e -> enviar());
		botaoEnviar = botao;
		return botao;
	}

	// Criar o botão cancelar
	private JButton criarBotaoCancelar() {
		JButton botao = new JButton(R.get("telaenvioemail.botaocancelar"));
		botao.setIcon(new ImageIcon(getClass().getResource(
				"/images/botao/cancelar.png")));
		// Cancel is disabled while a send runs, so it only closes an idle dialog.
		botao.addActionListener(e -> SwingUtilities.invokeLater(this::fechar));
		botaoCancelar = botao;
		return botao;
	}

	// --------------------------------------------------------------------------------------------
	// | FUNCIONALIDADES |
	// --------------------------------------------------------------------------------------------

	// confirmar
	private void enviar() {
		// Validações
		final EmailValidator emailValidator = EmailValidator.getInstance();

		// validar nome esta vazio
		if (txtNomeRemetente.getText().equals("")) {
			// Checks run in field order; the first failure shows its message, moves focus to that
			// field and stops. Only exactly empty text fails, so a field holding only spaces
			// passes.
			JOptionPane.showMessageDialog(tela,
					R.get("telaenvioemail.msgnomeremetentenaovazio"),
					R.get("msg.atencao"), JOptionPane.INFORMATION_MESSAGE);
			txtNomeRemetente.requestFocus();
			return;
		}

		// validar email esta vazio
		if (txtEmailRemetente.getText().equals("")) {
			JOptionPane.showMessageDialog(tela,
					R.get("telaenvioemail.msgemailremetentenaovazio"),
					R.get("msg.atencao"), JOptionPane.INFORMATION_MESSAGE);
			txtEmailRemetente.requestFocus();
			return;
		}

		// validar email valido
		if (!emailValidator.isValid(txtEmailRemetente.getText())) {
			// EmailValidator checks only the syntax of the address, not whether it can receive
			// mail.
			JOptionPane.showMessageDialog(tela,
					R.get("telaenvioemail.msgemailremetenteinvalido"),
					R.get("msg.atencao"), JOptionPane.INFORMATION_MESSAGE);
			txtEmailRemetente.requestFocus();
			return;
		}

		// validar nome esta vazio
		if (txtNomeDestinatario.getText().equals("")) {
			JOptionPane.showMessageDialog(tela,
					R.get("telaenvioemail.msgnomedestinatarionaovazio"),
					R.get("msg.atencao"), JOptionPane.INFORMATION_MESSAGE);
			txtNomeDestinatario.requestFocus();
			return;
		}

		// validar email esta vazio
		if (txtEmailDestinatario.getText().equals("")) {
			JOptionPane.showMessageDialog(tela,
					R.get("telaenvioemail.msgemaildestinatarionaovazio"),
					R.get("msg.atencao"), JOptionPane.INFORMATION_MESSAGE);
			txtEmailDestinatario.requestFocus();
			return;
		}

		// validar email valido
		if (!emailValidator.isValid(txtEmailDestinatario.getText())) {
			JOptionPane.showMessageDialog(tela,
					R.get("telaenvioemail.msgemaildestinatarioinvalido"),
					R.get("msg.atencao"), JOptionPane.INFORMATION_MESSAGE);
			txtEmailDestinatario.requestFocus();
			return;
		}

		// desativar os controles
		habilitarControles(false);

		// gravar dados
		gravarDados();

		// pegar todos os arquivos
		final List<File> arquivos = new ArrayList<>();
		// The names and addresses were saved just above, before any sending, so they persist even
		// if the send fails. The file list comes from eventoVariosArquivos when it is set,
		// otherwise from the single arquivo.
		if (eventoVariosArquivos != null) {
			arquivos.addAll(eventoVariosArquivos.carregarArquivos());
		} else {
			arquivos.add(arquivo);
		}

		// verificar se tem arquivo
		if (arquivos.size() == 0) {
			// An empty list closes the dialog with nothing sent and no message shown.
			fechar();
			return;
		}

		// ---------------------------
		// ---- ENVIAR ---
		tela.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		// Close and Escape stay blocked from here until done restores DISPOSE_ON_CLOSE.
		progressBar.setIndeterminate(true);

		SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				// Runs off the event thread, so the dialog keeps repainting during zipping and the
				// SMTP exchange; any exception is kept for done.
				enviarLog(arquivos);
				return null;
			}

			@Override
			protected void done() {
				// done runs on the event thread after the background step; get rethrows any
				// failure from enviarLog wrapped in an ExecutionException.
				boolean ocorreuErro = false;
				progressBar.setIndeterminate(false);

				try {
					get();
				} catch (Exception ex) {
					ex.printStackTrace();
					JOptionPane.showMessageDialog(tela,
							R.get("telaenvioemail.msgerroenvio"),
							R.get("msg.atencao"), JOptionPane.INFORMATION_MESSAGE);
					TrataErro.gravarLog(ex);
					ocorreuErro = true;
				}

				// Restored before either branch so the dialog can be closed again after success or
				// failure.
				tela.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

				if (!ocorreuErro) {
					JOptionPane
							.showMessageDialog(
									tela,
									R.get("telaenvioemail.msgenviosucesso"),
									R.get("telaenvioemail.msgenviosucesso.title"),
									JOptionPane.INFORMATION_MESSAGE);
					fechar();
				} else {
					// After a failure the controls come back so the user can edit and retry.
					habilitarControles(true);
				}
			}

		};
		worker.execute();
	}

	// enviar por email
	private void enviarLog(List<File> arquivos) throws IOException,
			EmailException {

		// criar todos os anexos
		final List<EmailAttachment> anexos = new ArrayList<>();
		// Each file becomes one attachment whose description is descricao plus the file name
		// without its last extension. For example, descricao Log with dados.bin gives Log dados,
		// and a zipped dados.bin.zip gives Log dados.bin.
		for (File arq : arquivos) {

			// preparar arquivo a enviar
			File arquivoEnviar = prepararArquivoEnviar(arq);

			// definir attachment
			EmailAttachment attachment = new EmailAttachment();
			attachment.setPath(arquivoEnviar.getAbsolutePath());
			attachment.setDisposition(EmailAttachment.ATTACHMENT);
			attachment.setDescription(descricao + " "
					+ FilenameUtils.removeExtension(arquivoEnviar.getName()));
			attachment.setName(arquivoEnviar.getName());

			// adicionar anexo
			anexos.add(attachment);
		}

		// dados de envio
		final String ipHost = System.getProperty("ecumanager.smtp.host", "smtp.office365.com");
		// Server, port, user and password come from ecumanager.smtp.* system properties, each with
		// a built-in fallback; Integer.getInteger also falls back when the port property is not a
		// number. STARTTLS is always enabled.
		final int porta = Integer.getInteger("ecumanager.smtp.port", 587);
		final boolean ssl = true;
		final String usuario = System.getProperty("ecumanager.smtp.user", "envio@mail.example");
		final String senha = System.getProperty("ecumanager.smtp.password", "SMTP_PASSWORD_PLACEHOLDER");
		final String enviarDe = "envio@mail.example";
		final String enviarDeDescricao = "ECU Manager - Exemplo";
		final String enviarPara = txtEmailDestinatario.getText();
		final String enviarParaDescricao = txtEmailDestinatario.getName();
		// The subject joins a fixed tag, descricao and the sender's name as typed, which is upper
		// case because of the name field's document.
		final String asunto = "[ECU Manager] " + descricao + " - "
				+ txtNomeRemetente.getText();

		// criar obs
		DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		final String CR = "\r\n";
		final String corpo = R.get("telaenvioemail.email.obs")
				+ CR
				+ CR
				+ CR
				+ R.get("telaenvioemail.email.data")
				+ ": "
				+ dateFormat.format(new Date())
				+ CR
				+ CR
				+ R.get("telaenvioemail.email.ecumanagerfoiusado")
				+ ": "
				+ CR
				+ " - "
				+ descricao
				+ CR
				+ CR
				+ R.get("telaenvioemail.email.remetente")
				+ ":"
				+ CR
				+ " - Nome: "
				+ txtNomeRemetente.getText()
				+ CR
				+ " - E-mail: "
				+ txtEmailRemetente.getText()
				+ CR
				+ CR
				+ R.get("telaenvioemail.email.destinatario")
				+ ":"
				+ CR
				+ " - Nome: "
				+ txtNomeDestinatario.getText()
				+ CR
				+ " - E-mail: "
				+ txtEmailDestinatario.getText()
				+ CR
				+ CR
				+ R.get("telaenvioemail.email.mensagem")
				+ ":" + CR + txtMensagem.getText().trim() + CR;

		// Create the email message
		final MultiPartEmail email = new MultiPartEmail();
		email.setHostName(ipHost);
		email.setSmtpPort(porta);
		email.setStartTLSEnabled(ssl);
		email.setAuthentication(usuario, senha);
		email.setFrom(enviarDe, enviarDeDescricao);
		// The recipient goes in To and the sender in Cc, so both receive the message; display
		// names are encoded in ISO-8859-1.
		email.addTo(enviarPara, enviarParaDescricao, "ISO-8859-1");
		email.addCc(txtEmailRemetente.getText(), txtEmailRemetente.getName(),
				"ISO-8859-1");
		email.setSubject(asunto);
		email.setMsg(corpo);

		// add anexos
		for (EmailAttachment anexo : anexos) {
			email.attach(anexo);
		}

		// enviar
		email.send();
	}

	// preparar o arquivo para enviar
	private File prepararArquivoEnviar(File arquivo) throws IOException {

		// se tiver até 10 mega retornar arquivo sem compactação
		if (arquivo.length() <= 10485760L) {
			// 10485760 bytes is 10 MiB, so a file of exactly that size is sent as is and one byte
			// larger is zipped. The zip goes into the configured temp directory, named after the
			// original file plus .zip.
			return arquivo;
		}

		// definir diretório onde será salvo
		File dir = GerenciadorConfiguracao.getCurrentInstance().getLocalTemp();

		// caminhos
		File arqSaida = new File(dir, arquivo.getName() + ".zip");

		// compactar o arquivo antes de enviar
		Compactador.compactarParaZip(arqSaida, arquivo);

		// retornar arquivo compactado
		return arqSaida;
	}

	// converter bytes para kb, mb..
	public static String humanReadableByteCount(long bytes, boolean si) {
		// si selects 1000-based units with prefixes k, M, G and so on; otherwise units are
		// 1024-based with K, M, G and so on.
		int unit = si ? 1000 : 1024;
		// Below one unit the raw count is returned, e.g. 512 B; this also covers zero and negative
		// values.
		if (bytes < unit)
			return bytes + " B";
		// exp is the floor of the logarithm in the chosen base. For example, 1536 bytes in base
		// 1024 gives exp 1, prefix K and 1536/1024 = 1.5, so 1.5 KB; 5 MiB gives exp 2 and 5.0 MB.
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1)
				+ (si ? "" : "");
		// String.format uses the default locale, so the decimal separator may be a comma.
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	// Hablitar ou Desabilitar controles
	private void habilitarControles(boolean hablitar) {
		// The progress bar is not toggled here; it shows activity through indeterminate mode
		// instead.
		txtNomeRemetente.setEnabled(hablitar);
		txtEmailRemetente.setEnabled(hablitar);
		txtNomeDestinatario.setEnabled(hablitar);
		txtEmailDestinatario.setEnabled(hablitar);
		txtMensagem.setEnabled(hablitar);
		botaoEnviar.setEnabled(hablitar);
		botaoCancelar.setEnabled(hablitar);
	}

	// carregar dados
	private void carregarDados() {
		try {
			// Loads the last saved sender and recipient; on IOException the error is logged and
			// the fields stay empty.
			DadosEnviarPorEmail dados = new DadosEnviarPorEmailGravacao()
					.lerArquivo();
			txtNomeRemetente.setText(dados.getNomeRemetente());
			txtEmailRemetente.setText(dados.getEmailRemetente());
			txtNomeDestinatario.setText(dados.getNomeDestinatario());
			txtEmailDestinatario.setText(dados.getEmailDestinatario());
		} catch (IOException e) {
			e.printStackTrace();
			TrataErro.gravarLog(e);
		}
	}

	// gravar dados
	private void gravarDados() {
		try {
			// Reads the stored record first so any other values it holds are kept, then overwrites
			// the four fields. A save failure is only logged, and the send goes on.
			DadosEnviarPorEmailGravacao gravacao = new DadosEnviarPorEmailGravacao();
			DadosEnviarPorEmail dados = gravacao.lerArquivo();
			dados.setNomeRemetente(txtNomeRemetente.getText());
			dados.setEmailRemetente(txtEmailRemetente.getText());
			dados.setNomeDestinatario(txtNomeDestinatario.getText());
			dados.setEmailDestinatario(txtEmailDestinatario.getText());
			gravacao.salvarArquivo(dados);
		} catch (IOException e) {
			e.printStackTrace();
			TrataErro.gravarLog(e);
		}
	}

	// fechar a tela
	private void fechar() {
		// Hiding a modal dialog makes the blocked setVisible(true) call in the constructor return.
		tela.setVisible(false);
	}
}
