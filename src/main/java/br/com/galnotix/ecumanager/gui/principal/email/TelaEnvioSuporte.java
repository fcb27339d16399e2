/*
 * Builds and runs a modal dialog where the user sends a support message by email. The constructor
 * assembles a header, a form (name, email, phone, message, progress bar) and a button row,
 * prefills name and email from the stored sender data, and then shows the dialog. Sending
 * validates the fields, saves name and email back to storage, and then sends the email on a
 * SwingWorker thread while the controls stay disabled. The worker's completion step, run back on
 * the event thread, either reports success and hides the dialog or shows an error and re-enables
 * the controls.
 */
package br.com.galnotix.ecumanager.gui.principal.email;

import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.control.ControlConstantes;
import br.com.galnotix.ecumanager.gui.control.TxtCampo;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.email.config.DadosEnviarPorEmail;
import br.com.galnotix.ecumanager.gui.principal.email.config.DadosEnviarPorEmailGravacao;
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
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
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

import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.MultiPartEmail;
import org.apache.commons.validator.routines.EmailValidator;

public class TelaEnvioSuporte {
	
	private JDialog tela;
	
	private TxtCampo txtNome;
	private TxtCampo txtEmail;
	private TxtCampo txtTelefone;
	private JTextArea txtMensagem;
	
	private JProgressBar progressBar;
	
	private JLabel lblObrigado;
	
	private JButton botaoEnviar;
	private JButton botaoCancelar;


	/**
	 * Because the dialog is modal, the final setVisible(true) blocks until the dialog is hidden,
	 * so the constructor returns only after the user has finished with it. Every field must exist
	 * before carregarDados runs, which is why the panels are built first.
	 */
	public TelaEnvioSuporte(Frame parent){
		DefaultFormBuilder fbPrinc = new DefaultFormBuilder(
				new FormLayout("fill:pref:grow"));
		fbPrinc.append(criarPanelCabecalho());
		fbPrinc.append(criarPanelDados());
		fbPrinc.append(criarPanelBotoes());
		this.tela = new JDialog(parent);
		this.tela.add(fbPrinc.getPanel());
		this.tela.setTitle(R.get("telaenviosuporte.titulo"));
		this.tela.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.tela.setModal(true);
		this.tela.setResizable(false);
		this.tela.pack();
		this.tela.setLocationRelativeTo(parent);
		this.tratarEscFechar();
		this.carregarDados();
		this.tela.setVisible(true);
	}
	
	/**
	 * Binds Escape in the whole window, not just the focused control, to the same hide action as
	 * the Cancel button.
	 */
	private void tratarEscFechar(){
		tela.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Fechar");
		tela.getRootPane().getActionMap().put("Fechar", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				fechar();
			}
		});
	}
	
	/**
	 * Icon and title sit side by side on a grey strip; setOpaque(true) is needed for the panel to
	 * paint that background colour.
	 */
	private JPanel criarPanelCabecalho(){
		DefaultFormBuilder fb = new DefaultFormBuilder(
				new FormLayout( "pref, 4dlu, pref"));
		fb.append(new JLabel(new ImageIcon(this.getClass().getResource("/images/suporte_small.png"))));
		fb.append(criarLabelCabecalho());
		fb.border(Borders.DLU4);
		JPanel panel = fb.getPanel();
		panel.setBackground(ItemOpcaoCor.CINZA.getValue());
		panel.setOpaque(true);
		return panel;
	}

	private JLabel criarLabelCabecalho(){
		JLabel label = new JLabel(R.get("telaenviosuporte.cabecalho"));
		Font f = label.getFont();
		label.setFont(new Font(f.getName(), Font.BOLD, 16));
		label.setForeground(Color.WHITE);
		return label;
	}

	/**
	 * The row spec puts 4dlu gaps between fields, 8dlu before the message caption and 10dlu before
	 * the progress bar. The caption, the scrolled message area and the progress bar each span all
	 * 3 columns.
	 */
	private JPanel criarPanelDados() {
		DefaultFormBuilder dfb = new DefaultFormBuilder(
				new FormLayout( "pref, 4dlu, pref", "pref, 4dlu, pref, 4dlu, pref, 8dlu, pref, 4dlu, pref, 10dlu, pref"));
		dfb.append(R.get("telaenviosuporte.nome"), criarCampoNome());
		dfb.nextRow();
		dfb.append(R.get("telaenviosuporte.email"), criarCampoEmail());
		dfb.nextRow();
		dfb.append(R.get("telaenviosuporte.telefone"), criarCampoTelefone());
		dfb.nextRow();
		dfb.append(new JLabel(R.get("telaenviosuporte.conteudo")), 3);
		dfb.nextRow();
		dfb.append(new JScrollPane(criarCampoMensgem()), 3);
		dfb.nextRow();
		dfb.append(criarProgressBar(), 3);
		dfb.border(Borders.DIALOG);
		return dfb.getPanel();
	}
	
	/**
	 * The custom document uppercases every inserted character, so typing or pasting "maria" stores
	 * "MARIA". A null insert is passed straight to the superclass unchanged.
	 */
	private TxtCampo criarCampoNome(){
		TxtCampo txt = new TxtCampo();
		txt.maxLength(50);
		txt.setColumns(30);
		txt.setDocument(new PlainDocument() { 
	       public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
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
		txtNome = txt;
		return txt;
	}

	private TxtCampo criarCampoEmail(){
		TxtCampo txt = new TxtCampo();
		txt.maxLength(60);
		txt.setColumns(30);
		txt.setDocument(new PlainDocument() { 
			public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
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
		txtEmail = txt;
		return txt;
	}
	
	/**
	 * Inserted text is filtered down to digits, spaces, parentheses, plus and minus; any other
	 * character is dropped. For example, pasting "+55 (11) 9999-0000 ramal 2" keeps "+55 (11)
	 * 9999-0000  2", which has a double space where the letters were removed.
	 */
	private TxtCampo criarCampoTelefone(){
		TxtCampo txt = new TxtCampo();
		txt.maxLength(20);
		txt.setColumns(15);
		txt.setDocument(new PlainDocument() { 
			public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
				if (str == null) {
					super.insertString(offs, null, a);
				} else {
					StringBuilder conteudo = new StringBuilder();
					char[] letras = str.toCharArray();
					for (char letra : letras){
						if (Character.isDigit(letra) || letra == ' ' || letra == '(' || letra == ')' || letra == '+' || letra == '-'){
							conteudo.append(letra);
						}
					}
					super.insertString(offs, conteudo.toString(), a);
				}
			}
		});
		txtTelefone = txt;
		return txt;
	}

	/**
	 * Words wrap inside the 8-row by 30-column area. The focus listener paints the focus colour
	 * while the area is focused and restores the look-and-feel text field background when focus
	 * leaves.
	 */
	private JTextArea criarCampoMensgem(){
		JTextArea txt = new JTextArea(8, 30);
		txt.setLineWrap(true);
		txt.setWrapStyleWord(true);
		txt.addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent e) {
				txt.setBackground(UIManager.getColor("TextField.background"));
			}
			public void focusGained(FocusEvent e) {
				txt.setBackground(ControlConstantes.COR_FOCO);
			}
		});
		this.txtMensagem = txt;
		return txt;
	}

	/**
	 * The 0..100 range is never stepped; enviar only switches the bar between indeterminate and
	 * idle.
	 */
	private JProgressBar criarProgressBar(){
		JProgressBar progressBar = new JProgressBar(0, 100);
		this.progressBar = progressBar;
		return progressBar;
	}
	
	/**
	 * Column 1 grows and holds the thank-you label, pushing the buttons right. The column group
	 * {3, 5} gives both buttons the same width.
	 */
	private JPanel criarPanelBotoes() {
		FormLayout layout = new FormLayout("fill:pref:grow, 4dlu, pref, 4dlu, pref");
		DefaultFormBuilder fb = new DefaultFormBuilder(layout);
		fb.append(criarLabelObrigado());
		fb.append(criarBotaoEnviar());
		fb.append(criarBotaoCancelar());
		layout.setColumnGroups(new int[][] { { 3, 5 } });
		fb.border(Borders.DLU4);
		return fb.getPanel();
	}

	/**
	 * Starts hidden and is shown by enviar once validation passes.
	 */
	private JLabel criarLabelObrigado(){
		JLabel lbl = new JLabel(R.get("telaenviosuporte.obrigado"));
		lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));
		lbl.setForeground(new Color(0, 100, 0));
		lbl.setVisible(false);
		this.lblObrigado = lbl;
		return lbl;
	}
	
	private JButton criarBotaoEnviar() {
		JButton botao = new JButton("Enviar");
		botao.setMnemonic('S');
		botao.setIcon(new ImageIcon(this.getClass().getResource(
				"/images/botao/confirmar.png")));
		// Enter on the focused button is routed to enviar through invokeLater, in addition to the
		// normal click action.
		botao.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					SwingUtilities.invokeLater(() -> enviar());
				}
			}
		});
		botao.addActionListener((ActionEvent) -> enviar());
		this.botaoEnviar = botao;
		return botao;
	}
	
	private JButton criarBotaoCancelar() {
		JButton botao = new JButton("Cancelar");
		botao.setMnemonic('a');
		botao.setIcon(new ImageIcon(this.getClass().getResource(
				"/images/botao/cancelar.png")));
		botao.addActionListener((ActionEvent) -> SwingUtilities.invokeLater(this::fechar));
		this.botaoCancelar = botao;
		return botao;
	}

	/**
	 * Name is required, while email is optional but must pass EmailValidator when it is non-empty.
	 * Each failure shows a message and moves focus to the offending field.
	 */
	private void enviar(){
		EmailValidator emailValidator = EmailValidator.getInstance();
		if (txtNome.getText().equals("")){
			JOptionPane.showMessageDialog(tela, R.get("telaenviosuporte.msgnomenaovazio"), R.get("msg.atencao"), JOptionPane.INFORMATION_MESSAGE);
			txtNome.requestFocus();
		} else if (!txtEmail.getText().equals("") && !emailValidator.isValid(txtEmail.getText())){
			JOptionPane.showMessageDialog(tela, R.get("telaenviosuporte.msgemailinvalido"), R.get("msg.atencao"), JOptionPane.INFORMATION_MESSAGE);
			txtEmail.requestFocus();
		} else {
			// From here on the order matters: the controls are disabled and the window's close
			// button is ignored so the send cannot be repeated or interrupted. Name and email are
			// saved before sending, so they persist even if the send later fails.
			this.habilitarControles(false);
			this.tela.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			this.progressBar.setIndeterminate(true);
			this.lblObrigado.setVisible(true);
			this.gravarDados();
			SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
				@Override
				protected Void doInBackground() throws Exception {
					enviarEmail();
					return null;
				}
				@Override
				protected void done() {
                    // done() runs on the event thread. get() rethrows any exception from
                    // enviarEmail wrapped in an exception, which is logged and leaves ocorreuErro
                    // set.
                    boolean ocorreuErro = false;
					progressBar.setIndeterminate(false);
					try {
						get();
                    } catch (Exception ex) {
	                    JOptionPane.showMessageDialog(tela, R.get("telaenviosuporte.msgerroenvio"),
			                    R.get("msg.atencao"), JOptionPane.INFORMATION_MESSAGE);
	                    TrataErro.gravarLog(ex);
                        ocorreuErro = true;
                    }
					// Restores the normal close behaviour on both paths. Success then hides the
					// dialog, while an error re-enables the fields so the user can retry.
					tela.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                    if (!ocorreuErro) {
	                    JOptionPane.showMessageDialog(tela, R.get("telaenviosuporte.msgoperacaofinalizada"),
			                    R.get("telaenviosuporte.msgoperacaofinalizada.title"), JOptionPane.INFORMATION_MESSAGE);
                        fechar();
                    } else {
                        habilitarControles(true);
                    }
				}
			};
			worker.execute();
		}
	}

	/**
	 * Runs on the worker thread and reads the text fields from there. Each setter replaces the
	 * previous value, so the last host, port and authentication calls are the ones used.
	 */
	private void enviarEmail() throws IOException, EmailException {
		MultiPartEmail email = new MultiPartEmail();
		// Email de origem OUTLOOK (sobrescrito pela configuracao abaixo)
		email.setHostName("smtp-mail.outlook.com");
		email.setSmtpPort(587);
		email.setStartTLSEnabled(true);
		email.setAuthentication("remetente.log@mail.example", "<SENHA_REMETENTE_LOG>");
        // Email de origem outlook.office365
        email.setHostName(System.getProperty("ecumanager.smtp.host", "smtp.office365.com"));
        email.setSmtpPort(Integer.getInteger("ecumanager.smtp.port", 587));
        email.setStartTLSEnabled(true);
        email.setAuthentication("aplicativo@empresa.example", "<SENHA_APLICATIVO>");
		email.setFrom("aplicativo@empresa.example", "ECU Manager - Exemplo");
		email.addTo("atendimento@empresa.example", "atendimento@empresa.example", "ISO-8859-1");
		// The subject ends with the sender's name, which the name field has already uppercased.
		email.setSubject("[Contato Suporte Exemplo - ECU Manager] " + txtNome.getText());
		DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		// The body is plain text with one "label: value" line per field, each ending in CRLF. A
		// blank line follows the email, phone and message entries.
		StringBuilder msg = new StringBuilder();
		msg.append("Data: ").append(dateFormat.format(new Date())).append("\r\n");
		msg.append("Nome: ").append(txtNome.getText()).append("\r\n");
		msg.append("Email: ").append(txtEmail.getText()).append("\r\n").append("\r\n");
		msg.append("Telefone: ").append(txtTelefone.getText()).append("\r\n").append("\r\n");
		msg.append("Mensagem: ").append(txtMensagem.getText()).append("\r\n").append("\r\n");
		email.setMsg(msg.toString());
		email.send();
	}
	
	/**
	 * Prefills name and email from the stored sender data. On an IOException the error is printed
	 * and logged, and the fields stay empty.
	 */
	private void carregarDados(){
		try {
			DadosEnviarPorEmail dados = new DadosEnviarPorEmailGravacao().lerArquivo();
			txtNome.setText(dados.getNomeRemetente());
			txtEmail.setText(dados.getEmailRemetente());
		} 
	    catch (IOException e) {
		    e.printStackTrace();
		    TrataErro.gravarLog(e);
		}
	}
	
	/**
	 * Reads the stored record, overwrites only the sender name and email, and writes the record
	 * back, so any other values it holds are kept as read. Failures are logged and do not stop the
	 * send.
	 */
	private void gravarDados(){
		try {
			DadosEnviarPorEmailGravacao gravacao = new DadosEnviarPorEmailGravacao();
			DadosEnviarPorEmail dados = gravacao.lerArquivo();
			dados.setNomeRemetente(txtNome.getText());
			dados.setEmailRemetente(txtEmail.getText());
			gravacao.salvarArquivo(dados);
		} 
        catch (IOException e) {
		    e.printStackTrace();
		    TrataErro.gravarLog(e);
		}
	}
	
	/**
	 * Toggles all four inputs and both buttons together; the thank-you label and progress bar are
	 * left as they are.
	 */
	private void habilitarControles(boolean hablitar){
		this.txtNome.setEnabled(hablitar);
		this.txtEmail.setEnabled(hablitar);
		this.txtTelefone.setEnabled(hablitar);
		this.txtMensagem.setEnabled(hablitar);
		this.botaoEnviar.setEnabled(hablitar);
		this.botaoCancelar.setEnabled(hablitar);
	}

	/**
	 * Only hides the dialog. For this modal dialog, hiding it releases the blocked
	 * setVisible(true) call in the constructor.
	 */
	private void fechar() {
		this.tela.setVisible(false);
	}
	
}
