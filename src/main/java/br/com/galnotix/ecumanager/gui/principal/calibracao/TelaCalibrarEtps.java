/*
 * Guides the user through throttle-position calibration in a modal dialog. On the first click the
 * pedal is held down and one command is sent (operacao 0). On the next click the pedal is released
 * and the command is repeated while a sensor reports code 5 (operacao 1, then 2). The dialog then
 * shows a success or error message. Each click runs comunicadorEcu.calibrarTps on a SwingWorker,
 * and done() reads the pedal and sensor codes to advance `operacao`, where -1 means the next click
 * closes. temEtps1 and temEtps2, recorded at step 0, decide which sensors must succeed later. A
 * device disconnect closes the dialog, and abrir returns `sucesso`.
 */
package br.com.galnotix.ecumanager.gui.principal.calibracao;

import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcuListener;
import br.com.galnotix.ecumanager.ecu.EcuCalibrarTps;
import br.com.galnotix.ecumanager.ecu.TipoConexaoEcu;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Tela para calibrar o TPS.
 * 
 */
public class TelaCalibrarEtps {

	private JDialog tela;
	private JLabel lblMensagem;
	private JButton botaoProximoPasso;
	/**
	 * Step state: 0 is pedal pressed, 1 is the first release command, 2 is the repeated command
	 * while calibrating, and -1 is finished. It is written on the worker thread (1 to 2) and on
	 * the EDT in done().
	 */
	private int operacao = 0;
	/**
	 * Set at step 0 when ETPS1 returned code 1. Later steps then require ETPS1 to end with code 1.
	 */
	private boolean temEtps1 = false;
	private boolean temEtps2 = false;
	/**
	 * Becomes true only after the release step passes every check, and is returned by abrir.
	 */
	private boolean sucesso = false;
	private ComunicadorEcuListener eventoDispositivo;
	
	/**
	 * Construtor.
	 * 
	 * @param parent componente pai.
	 */
	public TelaCalibrarEtps(JDialog parent) {

		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:200dlu:grow"));
		builder.append(criarPanelCabecalho());
		builder.append(criarPanelDados());
		
		tela = new JDialog(parent);
		tela.add(builder.getPanel());
		tela.setTitle(R.get("telacalibracaoetps.titulo"));
		tela.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		tela.setResizable(false);
		tela.setModal(true);
		tela.pack();
		tela.setLocationRelativeTo(parent);
		
		// Replaces the label's initial text with the press-pedal instruction. This needs
		// lblMensagem, which criarPanelDados assigned earlier.
		lblMensagem.setText(R.get("telacalibracaoetps.msgpisarpedal"));
		
		// The listener is stored while it is registered so that abrir can remove it. A disconnect
		// hides the dialog.
		ComunicadorEcu.getCurrentInstance().getListeners().add(eventoDispositivo = new ComunicadorEcuListener() {

			@Override
			public void dispositivoConectado(TipoConexaoEcu tipoConexaoEcu) {
				
			}

			@Override
			public void dispositivoDesconectado(TipoConexaoEcu tipoConexaoEcu) {
				fechar();
			}
		});
		
		tratarEscFechar();
		
	}

	/**
	 * Trata ESC para fechar.
	 */
	private void tratarEscFechar() {
		
		// Bound at window level, so ESC closes the dialog whichever component has focus.
		tela.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Fechar");
		tela.getRootPane().getActionMap().put("Fechar", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				fechar();
			}
		});
		
	}

	/**
	 * Cria o panel do cabecalho.
	 * 
	 * @return panel.
	 */
	private JPanel criarPanelCabecalho() {
	
		// Panel.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref"));

		// Icone.
		builder.append(new JLabel(new ImageIcon(getClass().getResource("/images/calibrar_tps_branco.png"))));

		// Descricao.
		builder.append(criarLabelCabecalho());
		
		// Borda.
		builder.border(Borders.DIALOG);

		JPanel panel = builder.getPanel();
		panel.setBackground(ItemOpcaoCor.AZUL_CLARO.getValue());
		panel.setOpaque(true);
		
		return panel;
		
	}
	
	/**
	 * Cria o label do cabecalho.
	 * 
	 * @return label.
	 */
	private JLabel criarLabelCabecalho() {
		
		JLabel label = new JLabel(R.get("telacalibracaoetps.cabecalho"));
		
		Font f = label.getFont();
		label.setFont(new Font(f.getName(), Font.BOLD, 16));
		
		label.setForeground(Color.WHITE);
		
		return label;
		
	}
	
	/**
	 * Cria o panel dos dados.
	 * 
	 * @return panel.
	 */
	private JPanel criarPanelDados() {
	
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("center:pref:grow", "pref, 10dlu, pref"));

		// Mensagem.
		builder.append(criarLabelMensagem());

		builder.nextRow();
		
		// Botao proximo passo.
		builder.append(criarBotaoProximoPasso());

		builder.border(Borders.DIALOG);
		
		return builder.getPanel();
		
	}

	/**
	 * Cria o label da mensagem.
	 * 
	 * @return label.
	 */
	private JLabel criarLabelMensagem() {
		
		JLabel lbl = new JLabel(R.get("telacalibracaoetps.msgcalibradosucessoetps"));
		Font f = lbl.getFont();
		lbl.setFont(f.deriveFont(Font.BOLD));
		
		lblMensagem = lbl;
		return lbl;
		
	}
	
	/**
	 * Criar o botao proximo passo.
	 * 
	 * @return botao.
	 */
	public JButton criarBotaoProximoPasso() {
		
		// Botao.
		JButton botao = new JButton(R.get("telacalibracaoetps.botaoproximopasso"));
		botao.setMnemonic(R.getChar("telacalibracaoetps.botaoproximopasso_key"));

		// Icone.
		botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/confirmar.png")));

		// Eventos.
		botao.addActionListener(e -> calibrar());
		// Enter calls calibrar directly as well as through the action listener.
		botao.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				
				switch (e.getKeyCode()) {
				
					case KeyEvent.VK_ENTER:
						calibrar();
						break;
				}
				
			}
		});

		botaoProximoPasso = botao;

		return botao;
	}

	/**
	 * Calibra o TPS.
	 * 
	 * - Pisar no pedal E enviar comando calibrar TPS
	 * - Soltar pedal
	 */
	private void calibrar() {
		
		// After an error or success the button reads close or OK, so the click only closes the
		// dialog.
		if (operacao == -1) {

			// Fechar.
			fechar();
			return;
			
		}
		
		// Desabilia o botao enquanto processa a acao.
		botaoProximoPasso.setEnabled(false);
		// The button is disabled and shows the wait text so that no second worker can start while
		// one is running. done() restores the text and the enabled state.
		botaoProximoPasso.setText(R.get("telacalibracaoetps.aguarde"));
		
		SwingWorker<EcuCalibrarTps, Void> worker = new SwingWorker<EcuCalibrarTps, Void>() {
			
			@Override
			protected EcuCalibrarTps doInBackground() throws Exception {

				ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
				boolean continuar = true;
				EcuCalibrarTps retorno = null;
				
				// Na operacao 0 envia uma vez; nas operacoes 1 e 2 repete enquanto o ETPS estiver calibrando.
				while (continuar) {
					
					// Calibra o ETPS no modo selecionado.
					retorno = comunicadorEcu.calibrarTps(operacao);

					// Step 0 sends one command and leaves the loop.
					if (operacao == 0) {
					
						continuar = false;
						continue;
						
					}

					// The command is resent every 500 ms while the pedal code is 1 and either
					// sensor reports 5. For example, pedal 1 with ETPS1 at 5 continues, and once
					// ETPS1 becomes 1 the loop ends. The first repeat switches operacao from 1 to
					// 2 and updates the label through invokeLater, because this runs off the EDT.
					if ((operacao == 1) || (operacao == 2)) {

						// Soltar o pedal.
						continuar = (retorno.getRetornoPedal() == 1) && ((retorno.getRetornoEtps1() == 5) || (retorno.getRetornoEtps2() == 5));
						
						if (continuar) {

							if (operacao == 1) {
								
								operacao = 2;
								SwingUtilities.invokeLater(() -> {
									lblMensagem.setText(R.get("telacalibracaoetps.msgcalibrando"));
								});
								
							}
							
							// Pausa de 0,5 segundos.
							Thread.sleep(500);
							
						}
						
					}
					
				}
				
				return retorno;
				
			}
			
			@Override
			protected void done() {
				
				// get() rethrows a doInBackground failure wrapped in an exception, and the catch
				// passes its cause to TrataErro. operacao is left unchanged, so the re-enabled
				// button retries the same step.
				try {

					// Restaura o texto do botao.
					botaoProximoPasso.setText(R.get("telacalibracaoetps.botaoproximopasso"));
					
					// Resposta da ECU.
					EcuCalibrarTps retorno = get();

					// Tratar o resultado.
					boolean erro = false;
					String msgErro = "";
					
					// Tratar o resultado do pedal.
					if (retorno.getRetornoPedal() == 1) {
						
						// Any pedal code other than 1 is an error carrying the pedal message. At
						// step 0, code 1 marks a sensor as present and any code above 1 is an
						// error. ETPS1 is checked first, so only its message shows when both fail.
						if (operacao == 0) {
							
							// Vericica se tem ETPS 1E/OU 2.
							temEtps1 = (retorno.getRetornoEtps1() == 1);
							temEtps2 = (retorno.getRetornoEtps2() == 1);

							if (retorno.getRetornoEtps1() > 1) {
								
								// Erro ETPS1.
								erro = true;
								msgErro = retorno.getMsgEtps1();
								
							} else if (retorno.getRetornoEtps2() > 1) {
								
								// Erro ETPS2.
								erro = true;
								msgErro = retorno.getMsgEtps2();
								
							}
							
						} else if ((operacao == 1) || (operacao == 2)) {
						
							// A sensor fails if its code is above 1, or if it was present at step
							// 0 and now ends with a code other than 1. For example, temEtps1 true
							// with a final ETPS1 code of 0 is an error.
							if ((retorno.getRetornoEtps1() > 1) || ((temEtps1) && (retorno.getRetornoEtps1() != 1))) {

								// Erro ETPS1.
								erro = true;
								msgErro = retorno.getMsgEtps1();
								
							} else if ((retorno.getRetornoEtps2() > 1) || ((temEtps2) && (retorno.getRetornoEtps2() != 1))) {

								// Erro ETPS2.
								erro = true;
								msgErro = retorno.getMsgEtps2();
								
							}
							
						}
						
					} else {
						
						// Mensagem de erro do pedal.
						erro = true;
						msgErro = retorno.getMsgPedal();
						
					}
					
					// Atualiza a tela conforme o resultado.
					if (erro) {
						
						// Erro.
						operacao = -1;
						// An error ends the flow: operacao becomes -1, the message turns red and
						// the button becomes close.
						lblMensagem.setText(msgErro);
						lblMensagem.setForeground(Color.RED);
						botaoProximoPasso.setText(R.get("telacalibracaoetps.fechar"));
						
					} else if (operacao == 0) {
						
						// Pede para soltar o pedal.
						operacao = 1;
						// A clean step 0 advances to 1 and asks the user to release the pedal. The
						// next click runs the repeating loop.
						lblMensagem.setText(R.get("telacalibracaoetps.msgsoltepedal"));
				
					} else {
						
						// Calibrado com sucesso.
						String msgSucesso = R.get("telacalibracaoetps.msgcalibradosucesso");
						// When any ETPS sensor was detected at step 0, the ETPS-specific success
						// text is shown.
						if (temEtps1 || temEtps2) {
							msgSucesso = R.get("telacalibracaoetps.msgcalibradosucessoetps");
						}
						
						sucesso = true;
						operacao = -1;
						lblMensagem.setText(msgSucesso);
						lblMensagem.setForeground(new Color(0x1B521F));
						botaoProximoPasso.setText(R.get("telacalibracaoetps.ok"));
						
					}
					
				} catch (Exception ex) {
					
					// Tratar erro.
					TrataErro.tratar(tela, (Exception) ex.getCause());
					
				}

				// Habilita o botao.
				botaoProximoPasso.setEnabled(true);
				
			}
			
		};
		// doInBackground runs on a worker thread and done() runs on the EDT afterwards.
		worker.execute();

	}

	/**
	 * Abrir a tela.
	 * 
	 * @return sucesso.
	 */
	public boolean abrir() {
		
		// Blocks until fechar, ESC or the window close hides the modal dialog. The listener is
		// then removed, and the value returned is false unless the flow reached success.
		tela.setVisible(true);
		ComunicadorEcu.getCurrentInstance().getListeners().remove(eventoDispositivo);
		return sucesso;
		
	}
	
	/**
	 * Fecha a tela.
	 */
	private void fechar() {
		
		tela.setVisible(false);
		
	}
	
}
