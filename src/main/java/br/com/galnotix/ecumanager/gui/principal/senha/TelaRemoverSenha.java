/*
 * Shows a modal dialog that removes either the start ("partida") or the maps password from the ECU
 * using a 4-digit password typed by the user. The field accepts only digits, at most four, and is
 * right-padded with zeros when focus leaves it. confirmar refuses "0000". Otherwise it disables
 * the controls and calls configurarSenha on a SwingWorker; on success it sets confirmou, shows a
 * message and hides the dialog. abrir blocks while the dialog is visible, then unregisters the
 * disconnect listener (which also hides the dialog) and returns confirmou.
 */
package br.com.galnotix.ecumanager.gui.principal.senha;

import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcuListener;
import br.com.galnotix.ecumanager.ecu.TipoConexaoEcu;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.control.ControlConstantes;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.FocusManager;
import javax.swing.ImageIcon;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class TelaRemoverSenha {

	private JDialog tela;
	private JButton botaoConfirmar;
	private JButton botaoCancelar;
	private JPasswordField txtSenha;
	private ComunicadorEcuListener eventoDispositivo;
	private JPanel panelAvisoRemoverSenhaPartida;
	/**
	 * Selects the localized title and header word, and decides whether the notice panel is shown.
	 */
	private boolean partida;
	/**
	 * Set only after configurarSenha completes without error; abrir returns it once the dialog is
	 * hidden.
	 */
	private boolean confirmou = false;
	
	public TelaRemoverSenha(JDialog parent, boolean partida) {
		
		this.partida = partida;
		
		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout("fill:180dlu:grow"));

		builder.append(criarPanelCabecalho());
		builder.append(criarPanelDados());
		builder.append(criarPanelAvisoRemoverSenhaPartida());
		builder.append(criarPanelBotoes());
		
		// The notice panel is created hidden and is made visible only for the maps password.
		if(!partida) {
			this.panelAvisoRemoverSenhaPartida.setVisible(true);
		}
		
		this.tela = new JDialog(parent);
		this.tela.add(builder.getPanel());
		// The title format string is filled with the localized word for start or maps.
		this.tela.setTitle(
				String.format(R.get("telaremoversenha.titulo"), (partida ? R.get("telaremoversenha.partida") : R.get("telaremoversenha.mapas"))));
		
		this.tela.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.tela.setResizable(false);
		this.tela.setModal(true);
		this.tela.pack();
		this.tela.setLocationRelativeTo(parent);
		
		this.eventoDispositivo = new ComunicadorEcuListener() {
			
			@Override
			public void dispositivoConectado(TipoConexaoEcu tipoConexaoEcu) {}
			
			@Override
			public void dispositivoDesconectado(TipoConexaoEcu tipoConexaoEcu) {
				fechar();
			}
		};
		
		ComunicadorEcu.getCurrentInstance().getListeners().add(this.eventoDispositivo);
		
		tratarEscFechar();
	}

	private void tratarEscFechar() {
		
		this.tela.getRootPane().getInputMap(JRootPane.WHEN_IN_FOCUSED_WINDOW)
			.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Fechar");
		
		this.tela.getRootPane().getActionMap().put( "Fechar", new AbstractAction() {
	    	@Override
	    	public void actionPerformed(ActionEvent e) {
	    		fechar();
	    	}
		});
	}
	
	private JPanel criarPanelCabecalho() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref"));
		
		builder.append(new JLabel(new ImageIcon(getClass().getResource("/images/senha.png"))));
		builder.append(criarLabelCabecalho());
		builder.border(Borders.DLU4);
		
		JPanel panel = builder.getPanel();
		panel.setBackground(ItemOpcaoCor.CINZA.getValue());
		panel.setOpaque(true);
		
		return panel;
	}
	
	private JLabel criarLabelCabecalho() {
		
		JLabel label = new JLabel(
				String.format(R.get("telaremoversenha.cabecalho"), (partida ? R.get("telaremoversenha.partida") : R.get("telaremoversenha.mapas"))));
		Font f = label.getFont();
		label.setFont(new Font(f.getName(), Font.BOLD, 16));
		label.setForeground(Color.WHITE);
		return label;
	}
	
	private JPanel criarPanelDados() {
		
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("right:pref, 4dlu, pref, 4dlu, pref"));
		
		// Java evaluates the arguments left to right, so txtSenha is assigned before
		// criarBotaoMostrarSenha receives it, and the eye button acts on this same field.
		builder.append(R.get("telaremoversenha.senha"), txtSenha = criarCampoSenha(), criarBotaoMostrarSenha(txtSenha));

		builder.border(Borders.DIALOG);
		
		return builder.getPanel();
	}
	
	private JPasswordField criarCampoSenha() {
		JPasswordField txt = new JPasswordField(4);
		txt.setFont(txt.getFont().deriveFont(22f));
		txt.setHorizontalAlignment(SwingConstants.CENTER);
		txt.setEchoChar('*');
		
		txt.addFocusListener(new FocusListener() {
			
			@Override
			public void focusLost(FocusEvent e) {
				txt.setBackground(UIManager.getColor("TextField.background"));
			}
			
			@Override
			public void focusGained(FocusEvent e) {
				// Highlights the field and selects all of its text, so typing replaces the whole
				// value rather than being refused by the 4-character limit.
				txt.setBackground(ControlConstantes.COR_FOCO);
				txt.selectAll();
			}
		});
		
		txt.addKeyListener(new KeyAdapter() {
			
			@Override
			public void keyPressed(KeyEvent e) {
				if(e.getKeyCode() == KeyEvent.VK_ENTER) {
					// Focus moves later on the event queue so the Enter event finishes first.
					// Leaving the field then runs the InputVerifier, which pads the value.
					SwingUtilities.invokeLater(() -> {
						FocusManager.getCurrentManager().focusNextComponent();
					});
				}
			}
		});
		
		// verify always returns true, so it never blocks focus from leaving; it only zero-pads the
		// value before it is read.
		txt.setInputVerifier(new InputVerifier() {
			
			@Override
			public boolean verify(JComponent input) {
				completarSenhasComZeros(txt);
				return true;
			}
		});
		
		txt.setDocument(new PlainDocument() {

			@Override
			public void insertString(int offs, String texto, AttributeSet attrs) throws BadLocationException {
				// The length check uses the raw text before non-digits are removed. For example,
				// pasting "12-34" into an empty field is 5 characters and is dropped whole, while
				// "1a" inserts "1".
				if (texto == null || getLength() + texto.length() > 4) {
	                return;
	            }else{
	            	super.insertString(offs, texto.replaceAll("\\D++", ""), attrs);
	            }
			}
			
			@Override
			public void replace(int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
				// Replacements, such as a paste over a selection, are also stripped to digits.
				super.replace(offset, length, text.replaceAll("\\D++", ""), attrs);
			}
		});
		
		return txt;
	}
	
	/**
	 * Pads on the right to four digits: "7" becomes "7000" and an empty field becomes "0000".
	 * substring needs a length of 4 or less, which the document limit keeps.
	 */
	private void completarSenhasComZeros(JPasswordField txt) {
		String senha = String.valueOf(txt.getPassword());
    	txt.setText(senha + "0000".substring(senha.length()));
    }
	
	private JButton criarBotaoMostrarSenha(final JPasswordField txt) {
		JButton botao = new JButton();
		// Not focusable, so focus traversal from the field passes over it.
		botao.setFocusable(false);
		botao.setToolTipText(R.get("telaremoversenha.botaomostrarsenha_tip"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/olho.png")));
		
		botao.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mousePressed(MouseEvent e) {
				// An echo char of 0 shows the typed digits only while the mouse button is held
				// down.
				txt.setEchoChar((char)0);
			}
			
			@Override
			public void mouseReleased(MouseEvent e) {
				txt.setEchoChar('*');
			}
		});
		
		return botao;
	}
	
	private JPanel criarPanelAvisoRemoverSenhaPartida() {
		
		ImageIcon img = new ImageIcon(getClass().getResource("/images/info.png"));
		
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref", "pref, 8dlu"));
		builder.append(new JLabel(img));
		builder.appendTitle(R.get("telaremoversenha.msgsenhapartidaremovida"));
		JPanel panel = builder.getPanel();
		
		DefaultFormBuilder builderCenter = new DefaultFormBuilder(new FormLayout("center:pref:grow"));
		builderCenter.append(panel);
		
		JPanel panelCenter = builderCenter.getPanel();
		panelCenter.setVisible(false);
		
		this.panelAvisoRemoverSenhaPartida = panelCenter;
		
		return panelCenter;
	}
	
	private JPanel criarPanelBotoes() {
		FormLayout layout = new FormLayout("fill:pref:grow, 4dlu, pref, 4dlu, pref");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		
		builder.append("");
		builder.append(criarBotaoConfirmar());
		builder.append(criarBotaoCancelar());
		
		// Grouping columns 3 and 5 gives both buttons the same width; the empty growing column 1
		// pushes them to the right.
		layout.setColumnGroups(new int[][] {{3, 5}});
		
		builder.border(Borders.DLU4);
		
		return builder.getPanel();
	}
	
	private JButton criarBotaoConfirmar() {
		
		JButton botao = new JButton(R.get("telaremoversenha.botaoconfirmar"));
		botao.setMnemonic(R.getChar("telaremoversenha.botaoconfirmar_key"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/confirmar.png")));
		botao.addKeyListener(new KeyAdapter() {
			
			@Override
			public void keyPressed(KeyEvent e) {
				if(e.getKeyCode() == KeyEvent.VK_ENTER) {
					// Deferred like the field's Enter handling, so the key event completes before
					// confirmar runs.
					SwingUtilities.invokeLater(() -> {
						confirmar();
					});
				}
			}
		});
		
		botao.addActionListener((ActionEvent e) -> {
			confirmar();
		});
		
		this.botaoConfirmar = botao;
		
		return botao;
	}
	
	private JButton criarBotaoCancelar() {
		
		JButton botao = new JButton(R.get("telaremoversenha.botaocancelar"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/cancelar.png")));
		botao.addActionListener((ActionEvent e) -> {
			SwingUtilities.invokeLater(this::fechar);
		});
		
		this.botaoCancelar = botao;
		
		return botao;
	}
	
	/**
	 * Disabled while the worker talks to the ECU, so the password can't be edited and Cancel can't
	 * be pressed during the write.
	 */
	private void habilitarControles(boolean habilitar) {
		txtSenha.setEnabled(habilitar);
		botaoConfirmar.setEnabled(habilitar);
		botaoCancelar.setEnabled(habilitar);
	}
	
	/**
	 * Blocks until fechar hides the modal dialog, then removes the listener and reports whether
	 * the removal succeeded.
	 */
	public boolean abrir() {
		this.tela.setVisible(true);
		
		// Remove o callback dos eventos de dispositivo
		ComunicadorEcu.getCurrentInstance().getListeners().remove(this.eventoDispositivo);
		
		return confirmou;
	}
	
	/**
	 * Because of the zero padding, a field left empty arrives here as "0000"; that value is
	 * refused with a message and focus goes back to the field.
	 */
	private void confirmar() {
		final char[] senha = txtSenha.getPassword();
		
		String strSenha = new String(senha);
		
		if(strSenha.equals("0000")) {
			JOptionPane.showMessageDialog(tela, 
					R.get("telaremoversenha.msgsenhanaovazia"),
					R.get("msg.atencao"),
					JOptionPane.INFORMATION_MESSAGE);
			
			txtSenha.requestFocus();
			return;
		}
		
		habilitarControles(false);

		SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {

			@Override
			protected Void doInBackground() throws Exception {
				
				ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
				// The char array read on the event thread is passed to the worker thread as is.
				comunicadorEcu.configurarSenha(partida, true, senha);
				return null;
			}
			
			@Override
			protected void done() {	
				
				try {
					get();
					
					confirmou = true;
										
					JOptionPane.showMessageDialog(tela, 
							R.get("telaremoversenha.msgsenhadesabilitada"),
							R.get("telaremoversenha.msgsenhadesabilitada_title"), 
							JOptionPane.INFORMATION_MESSAGE);
					
					fechar();
				} catch (Exception ex) {
					TrataErro.tratar((Exception)ex.getCause());
				}
				
				habilitarControles(true);
			}
		};
		
		worker.execute();
	}
	
	/**
	 * Hides rather than disposes, so the blocked setVisible in abrir returns and abrir can remove
	 * the listener and return confirmou.
	 */
	private void fechar() {
		this.tela.setVisible(false);
	}
}
