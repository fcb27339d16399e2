/*
 * Shows a modal dialog where the user picks either the start ("partida") password or the maps
 * password of the connected ECU, with the ECU model and serial number shown above the choices.
 * abrir first probes for control of the ECU and shows the dialog only if that probe throws
 * nothing. A disconnect listener registered in the constructor hides the dialog, and abrir removes
 * that listener once the modal dialog returns. Choosing an option disables both buttons and reads
 * the password status on a SwingWorker. It then opens TelaInserirSenha when no password is set or
 * TelaRemoverSenha when one is, and re-enables the buttons afterwards.
 */
package br.com.galnotix.ecumanager.gui.principal.senha;

import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcuListener;
import br.com.galnotix.ecumanager.ecu.TipoConexaoEcu;
import br.com.galnotix.ecumanager.ecu.exception.EcuException;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.FocusManager;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

public class TelaOpcaoSenha {

	private JDialog tela;
	private JButton botaoSenhaPartida;
	private JButton botaoSenhaMapas;
	private JLabel lblModeloEcu;
	private JLabel lblNumeroSerie;
	/**
	 * Added to the shared ComunicadorEcu's listeners in the constructor; on disconnect it hides
	 * the dialog, which lets the blocked setVisible call in abrir return.
	 */
	private ComunicadorEcuListener eventoDispositivo;
	
	/**
	 * The model and serial labels are filled once here from ComunicadorEcu.getCurrentInstance and
	 * are not refreshed while the dialog is open.
	 */
	public TelaOpcaoSenha(Frame parent) {

		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout("fill:pref:grow"));
		
		builder.append(criarPanelCabecalho());
		builder.append(criarPanelDados());
		
		this.tela = new JDialog(parent);
		this.tela.add(builder.getPanel());
		this.tela.setTitle(R.get("telaopcaosenha.titulo"));
		this.tela.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// Being modal, setVisible(true) in abrir blocks until fechar hides the dialog.
		this.tela.setModal(true);
		this.tela.setResizable(false);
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
	
	/**
	 * WHEN_IN_FOCUSED_WINDOW binds Escape for the whole window, so it closes the dialog whichever
	 * component has focus.
	 */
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
		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout("pref, 4dlu, pref"));
		
		builder.append(new JLabel(new ImageIcon(getClass().getResource("/images/senha.png"))));
		builder.append(criarLabelCabecalho());
		
		builder.border(Borders.DLU4);
		JPanel panel = builder.getPanel();
		panel.setBackground(ItemOpcaoCor.CINZA.getValue());
		panel.setOpaque(true);
		
		return panel;
	}
	
	private JLabel criarLabelCabecalho() {
		JLabel label = new JLabel(R.get("telaopcaosenha.cabecalho"));
		Font f = label.getFont();
		label.setFont(new Font(f.getName(), Font.BOLD, 16));
		label.setForeground(Color.WHITE);
		return label;
	}
	
	/**
	 * A disconnected ECU overrides the argument, so passing true still leaves both buttons
	 * disabled when TelaPrincipal reports no connection.
	 */
	private void habilitarBotoes(boolean enable) {
		
		// Se estiver desconectado ele força o enable a ser false
		
		if (!TelaPrincipal.instance.isEcuConectada) {
			enable = false;
		}
		
		botaoSenhaPartida.setEnabled(enable);
		botaoSenhaMapas.setEnabled(enable);
	}

	private JPanel criarPanelDados() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(
				"pref", "pref, 4dlu, pref, 9dlu, pref, 4dlu, pref"));
		
		builder.append(criarPanelDadosEcu());
		builder.nextRow();
		builder.append(criarBotaoSenhaPartida());
		builder.nextRow();
		builder.append(criarBotaoSenhaMapa());
		
		builder.border(Borders.DLU9);
		
		return builder.getPanel();
	}
	
	private JPanel criarPanelDadosEcu() {

		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref"));
		// With the "pref, 4dlu, pref" layout each append of a label and a value fills one row,
		// giving two rows.
		builder.append(R.get("telaopcaosenha.modeloecu")+":", criarLabelModeloEcu());
		builder.append(R.get("telaopcaosenha.numserie")+":", criarLabelNumSerie());

		return builder.getPanel();
	}

	private JLabel criarLabelModeloEcu() {
		ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
		lblModeloEcu = new JLabel();
		lblModeloEcu.setText(comunicadorEcu.getModeloECU().getNome());
		return lblModeloEcu;
	}

	private JLabel criarLabelNumSerie() {
		ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
		lblNumeroSerie = new JLabel();
		lblNumeroSerie.setText(comunicadorEcu.getNumSerieFormatado());
		return lblNumeroSerie;
	}
	
	private JButton criarBotaoSenhaPartida() {
		JButton botao = new JButton(R.get("telaopcaosenha.botaosenhapartida"));
		botao.setMnemonic(R.getChar("telaopcaosenha.botaosenhapartida_key"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/senha_partida.png")));
		botao.setIconTextGap(10);
		botao.setHorizontalAlignment(SwingConstants.LEFT);
		botao.setMargin(new Insets(10,10,10,30));
		botao.addActionListener((ActionEvent e) -> {
			configurarSenha(true);
		});
		
		// Enter behaves like a click, and the Down arrow moves focus to the next component; the
		// maps button mirrors this with the Up arrow.
		botao.addKeyListener(new KeyAdapter() {
			
			@Override
			public void keyPressed(KeyEvent e) {
				switch(e.getKeyCode()) {
					case KeyEvent.VK_ENTER:
						configurarSenha(true);
						break;
					case KeyEvent.VK_DOWN:
						FocusManager.getCurrentManager().focusNextComponent();
						break;
				}
			}
		});
		
		this.botaoSenhaPartida = botao;
		return botao;
	}

	private JButton criarBotaoSenhaMapa() {
		JButton botao = new JButton(R.get("telaopcaosenha.botaosenhamapas"));
		botao.setMnemonic(R.getChar("telaopcaosenha.botaosenhamapas_key"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/senha_mapas.png")));
		botao.setIconTextGap(10);
		botao.setHorizontalAlignment(SwingConstants.LEFT);
		botao.setMargin(new Insets(10,10,10,30));
		botao.addActionListener((ActionEvent e) -> {
			configurarSenha(false);
		});
		
		botao.addKeyListener(new KeyAdapter() {
			
			@Override
			public void keyPressed(KeyEvent e) {
				switch(e.getKeyCode()) {
					case KeyEvent.VK_ENTER:
						configurarSenha(false);
						break;
					case KeyEvent.VK_UP:
						FocusManager.getCurrentManager().focusPreviousComponent();
						break;
				}
			}
		});
		
		this.botaoSenhaMapas = botao;
		return botao;
	}
	
	/**
	 * partida true means the start password and false the maps password. The buttons are disabled
	 * first so that a second press can't start a parallel worker.
	 */
	private void configurarSenha(final boolean partida) {
		
		habilitarBotoes(false);
		
		SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>() {

			@Override
			protected Boolean doInBackground() throws Exception {
				ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
				// Index 0 holds the start password status and index 1 the maps password status; as
				// done() shows, true means a password is already set.
				boolean[] status = comunicadorEcu.verificarSenha();
				
				if(partida) {
					return status[0];
				}
				
				return status[1];
			}

			@Override
			protected void done() {

				try {
					boolean temSenha = get();
					
					if(!temSenha) {
						new TelaInserirSenha(tela, partida).abrir();
					}else {
						new TelaRemoverSenha(tela, partida).abrir();
					}
				} catch (Exception ex) {
					// get() wraps failures from doInBackground in an exception, so the cause is
					// reported when present; an exception with no cause, such as an interruption,
					// is reported as is.
					Exception e = (ex.getCause() != null ? (Exception)ex.getCause() : ex);
					TrataErro.tratar(tela, e);
				}
				
				habilitarBotoes(true);
			}
		};
		
		worker.execute();
	}
	
	/**
	 * Entering and at once leaving edit mode checks that the ECU accepts control. The check is
	 * skipped in real-time mode, and any failure reaches abrir, which then never shows the dialog.
	 */
	public void adquirirControle() throws Exception {
		
		// Adquire controle entrando em modo edicao e caso nao tenha um 
		// qualquer exception será jogada
		
		ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
		if (!comunicadorEcu.isModoTempoReal()) {
			// Tenta adquirir o controle da ECU
			comunicadorEcu.entrarModoEdicao();
			comunicadorEcu.sairModoEdicao();
		}
	}
	
	public void abrir() {
		try {
			adquirirControle();
		}catch (Exception ex) {
			
			// EcuException goes to TrataErro.tratar; any other exception is only printed and
			// written to the log.
			if (ex instanceof EcuException) {
				TrataErro.tratar(ex);
			}else {
				ex.printStackTrace();
				
				// Grava no log
				
				TrataErro.gravarLog(ex);
			}
			
			return;
		}
		
		// Abri a tela
		
		this.tela.setVisible(true);
		
		// Remove o callback dos eventos de dispositivo
		
		ComunicadorEcu.getCurrentInstance().getListeners().remove(this.eventoDispositivo);
	}
	
	/**
	 * Hides instead of disposing, so the modal setVisible in abrir returns and its listener
	 * removal runs.
	 */
	private void fechar() {
		this.tela.setVisible(false);
	}
}
