/*
 * Builds a modal dialog for ignition auto-calibration. A background worker loads the engine map:
 * in real-time mode it reads the map from the ECU, otherwise it keeps a byte copy of the working
 * map. It then shows either the distributor message or the sync-tooth and fine-adjust fields bound
 * to map entries. In real-time mode a separate thread keeps telling the ECU that calibration is
 * active until the dialog closes. abrir blocks while the dialog is shown, then stops that thread,
 * removes the disconnect listener and, unless confirmar ran, rolls the map back.
 */
package br.com.galnotix.ecumanager.gui.principal.calibracao;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.RodaFonicaEnum;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcuListener;
import br.com.galnotix.ecumanager.ecu.TipoConexaoEcu;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.control.TxtDenteSincronismoConfig;
import br.com.galnotix.ecumanager.gui.control.TxtDouble;
import br.com.galnotix.ecumanager.gui.control.TxtInt;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Objects;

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
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * 
 * Wizard de auto calibração da ignição
 *
 */
public class TelaCalibrarIgnicao {
	private JDialog tela;
	private JButton botaoConfirmar;
	private JButton botaoCancelar;
	private JLabel lblMsg;
	private JPanel panelConfigRodaFonica;
	private TxtInt txtDenteSincronismo;
	private TxtDouble txtAjusteFino;
	private ComunicadorEcuListener eventoDispositivo;
	private boolean distribuidor;
	private RodaFonicaEnum rodaFonica;
	private int numCilindros;
	/**
	 * Filled only when the map loads offline and stays null in real-time mode, so
	 * cancelarAlteracoes can tell which copy to restore.
	 */
	private byte[] backupMapaSemTempoReal;
	/**
	 * Shared by both field triggers, which return early while it is true, so values set by code do
	 * not zero the adjust or shift the tooth again.
	 */
	private boolean processandoGatilhos;
	
	/**
	 * Polled every 100 ms by the notification thread; abrir clears it once the dialog is hidden to
	 * end that loop.
	 */
	private boolean notificarCalibracao = true;
	/**
	 * Set only by confirmar; abrir reads it to skip the rollback and returns it to the caller.
	 */
	private boolean confirmou = false;
	
	public TelaCalibrarIgnicao(JDialog parent) {
		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout(
						"fill:320dlu:grow", 
						"pref, fill:pref:grow, pref"
				)
		);
		
		builder.append(criarPanelCabecalho());
		builder.append(criarPanelDados());
		builder.append(criarPanelBotoes());
		
		tela = new JDialog(parent);
		tela.add(builder.getPanel());
		tela.setTitle(R.get("telacalibracaoign.titulo"));
		tela.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		tela.setResizable(false);
		tela.setModal(true);
		tela.pack();
		tela.setLocationRelativeTo(parent);
		
		// Kept in eventoDispositivo so abrir can remove it; a disconnect hides the dialog, which
		// makes the blocked abrir call return.
		ComunicadorEcu.getCurrentInstance().getListeners().add(
				eventoDispositivo = new ComunicadorEcuListener() {
			@Override
			public void dispositivoConectado(TipoConexaoEcu tipoConexaoEcu) {
			}
			@Override
			public void dispositivoDesconectado(TipoConexaoEcu tipoConexaoEcu) {
				fechar();
			}
		});
		
		tratarEscFechar();
		// Runs last because it disables the fields and buttons built above and sets the cursor on
		// tela.
		carregarMapa();
	}
	
	/**
	 * Trata o fechamento da tela ao pressionar tecla esc
	 */
	private void tratarEscFechar() {
		tela.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Fechar");
		tela.getRootPane().getActionMap().put("Fechar", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				fechar();
			}
		});
	}
	
	private JPanel criarPanelCabecalho() {
		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout(
						"pref, 4dlu, pref"
		));
		builder.append(new JLabel(new ImageIcon(this.getClass().getResource("/images/calibrar_ignicao_branco.png"))));
		builder.append(criarLabelCabecalho());
		builder.border(Borders.DIALOG);
		
		JPanel panel = builder.getPanel();
		panel.setBackground(ItemOpcaoCor.AZUL_CLARO.getValue());
		panel.setOpaque(true);
		return panel;
	}

	private JLabel criarLabelCabecalho() {
		JLabel label = new JLabel(R.get("telacalibracaoign.cabecalho"));
		Font f = label.getFont();
		label.setFont(new Font(f.getName(), Font.BOLD, 16));
		label.setForeground(Color.WHITE);
		return label;
	}

	private JPanel criarPanelDados() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(
				"fill:min:grow",
				"pref, pref, 10dlu, 40dlu"
		));
		builder.append(criarPanelAviso());
		builder.append(criarPanelMensagens());
		builder.append("");
		builder.append(criarPanelConfigRodaFonica());
		
		builder.border(Borders.DIALOG);
		return builder.getPanel();
	}
	
	private JPanel criarPanelConfigRodaFonica() {
		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout(
						"right:pref, 4dlu, pref, 4dlu, pref"
		));
		builder.append(R.get("telacalibracaoign.dentesincronismo"), criarCampoDenteSincronismo(), new JLabel());
		builder.append(R.get("telacalibracaoign.ajustefino"), criarCampoAjusteFino(), new JLabel("ºAPMS"));
		
		JPanel panel = builder.getPanel();
		// Stays hidden until the map is loaded, and is shown only when rotation is not read from a
		// distributor.
		panel.setVisible(false);
		this.panelConfigRodaFonica = panel;
		return panel;
	}

	private TxtInt criarCampoDenteSincronismo() {
		TxtInt txt = new TxtDenteSincronismoConfig().setCampoMapa(MapaEnum.B0_CONFIG_DENTE_SINCRONISMO);
		// A tooth change made by the user resets the fine adjust to 0 with that field's own
		// trigger off. The finally turns the trigger back on even if setValue throws. The trigger
		// is skipped while the fine-adjust trigger is moving the tooth itself.
		txt.setGatilhoAteracaoValor(() -> {
				try {
					if(processandoGatilhos) 
						return;
					txtAjusteFino.setExecutarGatilhoAlteracaoValores(false);
					txtAjusteFino.setValue(0.0);
				} finally {
					txtAjusteFino.setExecutarGatilhoAlteracaoValores(true);
				}
		});
		txtDenteSincronismo = txt;
		return txt;
	}
	
	private TxtDouble criarCampoAjusteFino() {
		// Fine adjust runs from -20 to 20 in steps of 0.25 and is bound to the B1_CALIB_PONTO map
		// entry.
		TxtDouble txt = new TxtDouble(2, 2)
			.minMax(-20.0, 20.0)
			.setIncrDescr(0.25)
			.format("0.00")
			.fixedSignal()
			.setCampoMapa(MapaEnum.B1_CALIB_PONTO);
		// When the adjust passes ±fatorCalibracao, the tooth moves one place in the available list
		// and the adjust jumps to the opposite edge, one step inside. Example: factor 3.0, teeth
		// [10,11,12], tooth 11, adjust 3.25 gives tooth 10 and adjust -3.0+0.25 = -2.75. An adjust
		// of -3.25 gives tooth 12 and 2.75. At the first or last tooth nothing changes.
		txt.setGatilhoAteracaoValor(() -> {
			if(processandoGatilhos)
				return;
			float ajusteFino = (float) txtAjusteFino.getValue();
			int denteAtual = txtDenteSincronismo.getValue();
			
			// The cast holds because criarCampoDenteSincronismo always creates a
			// TxtDenteSincronismoConfig.
			TxtDenteSincronismoConfig txtDenteSinc = (TxtDenteSincronismoConfig) txtDenteSincronismo;
			float fatorCalibracao = txtDenteSinc.getFatorCalibracao();
			Integer[] dentesDisponiveis = txtDenteSinc.getDentesDisponiveis();
			// The first and last entries are used as the min and max teeth, and the position
			// search below walks the same order.
			int denteMin = dentesDisponiveis[0];
			int denteMax = dentesDisponiveis[dentesDisponiveis.length - 1];
			
			boolean processar = false;
			int novoDente = 0;
			float novoAjuste = 0;
			
			int posDenteAtual = 0;
			for(int i = 0; i < dentesDisponiveis.length; i++) {
				if(dentesDisponiveis[i].equals(denteAtual)) {
					posDenteAtual = i;
					break;
				}
			}
			if(ajusteFino > fatorCalibracao) {
				if(denteAtual > denteMin) {
					posDenteAtual--;
					novoDente = dentesDisponiveis[posDenteAtual];
					novoAjuste = (fatorCalibracao * -1) + 0.25f;
					processar = true;
				}
			} else if(ajusteFino < (fatorCalibracao * -1)) {
				if(denteAtual < denteMax) {
					posDenteAtual++;
					novoDente = dentesDisponiveis[posDenteAtual];
					novoAjuste = fatorCalibracao - 0.25f;
					processar = true;
				}
			}
			
			if(processar) {
				// The flag stops the tooth trigger from zeroing novoAjuste and stops this trigger
				// from firing again on its own setValue.
				try {
					processandoGatilhos = true;
					txtDenteSincronismo.setValue(novoDente);
					txtAjusteFino.setValue(novoAjuste);
				} finally {
					processandoGatilhos = false;
				}
			}
		});
		txtAjusteFino = txt;
		return txt;
	}

	private JLabel criarPanelMensagens() {
		JLabel lbl = new JLabel(R.get("telacalibracaoign.msgaguarde"));
		lbl.setOpaque(true);
		lbl.setBackground(Color.WHITE);
		lbl.setBorder(new CompoundBorder(new LineBorder(Color.DARK_GRAY), new EmptyBorder(10, 5, 10, 5)));
		lblMsg = lbl;
		return lbl;
	}
	
	private JPanel criarPanelAviso() {
		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout(
						"pref, 4dlu, pref"
		));
		builder.append(criarIconeAviso());
		builder.append(criarLabelAviso());
		
		DefaultFormBuilder builderCenter = new DefaultFormBuilder(
				new FormLayout(
						"center:pref:grow"
		));
		builderCenter.append(builder.getPanel());
		
		return builderCenter.getPanel();
	}

	private JLabel criarIconeAviso() {
		ImageIcon img = new ImageIcon(this.getClass().getResource("/images/aviso.png"));
		return new JLabel(img);
	}
	
	private JLabel criarLabelAviso() {
		JLabel lbl = new JLabel();
		lbl.setText(R.get("telacalibracaoign.msgaviso"));
		lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));
		return lbl;
	}

	private JPanel criarPanelBotoes() {
		FormLayout layout = new FormLayout(
				"fill:pref:grow, 4dlu, pref, 4dlu, pref"
		);
		
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		builder.append("");
		builder.append(criarBotaoConfirmar());
		builder.append(criarBotaoCancelar());
		
		// Grouping columns 3 and 5 gives the two buttons the same width.
		layout.setColumnGroups(new int[][]{{3, 5}});
		builder.border(Borders.DLU4);
		return builder.getPanel();
	}
	
	private JButton criarBotaoConfirmar() {
		JButton botao = new JButton(R.get("telacalibracaoign.botaoconfirmar"));
		botao.setMnemonic(R.getChar("telacalibracaoign.botaoconfirmar_key"));
		botao.setIcon(new ImageIcon(this.getClass().getResource("/images/botao/confirmar.png")));
		botao.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Enter on the focused confirm button also confirms; the call is queued with
				// invokeLater.
				if(e.getKeyCode() == KeyEvent.VK_ENTER) {
					SwingUtilities.invokeLater(() -> confirmar());
				}
			}
		});
		botao.addActionListener((e) -> {
			confirmar();
		});
		
		this.botaoConfirmar = botao;
		return botao;
	}

	private JButton criarBotaoCancelar() {
		JButton botao = new JButton(R.get("telacalibracaoign.botaocancelar"));
		botao.setIcon(new ImageIcon(this.getClass().getResource("/images/botao/cancelar.png")));
		botao.addActionListener((e) -> {
			SwingUtilities.invokeLater(this::fechar);
		});
		
		this.botaoCancelar = botao;
		return botao;
	}
	
	/**
	 * The worker uses this to disable all four controls while loading; they are enabled again in
	 * done.
	 */
	private void habilitarControles(boolean habilitar) {
		txtDenteSincronismo.setEnabled(habilitar);
		txtAjusteFino.setEnabled(habilitar);
		botaoConfirmar.setEnabled(habilitar);
		botaoCancelar.setEnabled(habilitar);
	}
	
	private void carregarMapa() {
		habilitarControles(false);
		tela.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
		SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
				// In real-time mode the ECU map becomes both the working map and the based map, so
				// a later cancel compares against what the ECU held when the dialog opened.
				if(comunicadorEcu.isModoTempoReal()) {
					byte[] mapa = comunicadorEcu.lerMapa();
					MotorMapaFactory.getInstance().setMapa(mapa, false);
					MotorMapaFactory.getBasedMapa().setMapa(mapa, false);
				} else {
					backupMapaSemTempoReal = MotorMapaFactory.getInstance().getMapa().clone();
				}
				
				MotorMapa motorMapa = MotorMapaFactory.getInstance();
				// The rotation-reading config value 0 selects the distributor path.
				distribuidor = Objects.equals(motorMapa.get(MapaEnum.B0_CONFIG_LEITURA_ROTACAO), 0);
				// The tooth-count config value is used as an ordinal into RodaFonicaEnum.
				rodaFonica = RodaFonicaEnum.values()[(int)motorMapa.get(MapaEnum.B0_CONFIG_RODA_FONICA_DENTES)];
				numCilindros = (int) motorMapa.get(MapaEnum.B0_CONFIG_CILINDROS);
				return null;
			}

			@Override
			protected void done() {
				tela.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				// get rethrows a worker failure as an exception whose cause is the original error;
				// that cause goes to TrataErro and the dialog is hidden.
				try {
					get();
					((TxtDenteSincronismoConfig)txtDenteSincronismo).setRodaFonica(rodaFonica, numCilindros);
					txtDenteSincronismo.atualizar();
					SwingUtilities.invokeLater(() -> {
						String msg = distribuidor ? 
								R.get("telacalibracaoign.msgdistribuidor") : 
								R.get("telacalibracaoign.msgrodafonica");
						
						SwingUtilities.invokeLater(() -> {
							lblMsg.setText(msg);
						});
						
						// Map values are loaded with the triggers suppressed, so loading does not
						// reset the adjust or shift the tooth.
						try {
							processandoGatilhos = true;
							txtDenteSincronismo.carregarValorMapa();
							txtAjusteFino.carregarValorMapa();
						} finally {
							processandoGatilhos = false;
						}
						
						panelConfigRodaFonica.setVisible(!distribuidor);
					});
					ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
					// Notification runs only in real-time mode; offline nothing is sent to the
					// ECU.
					if(comunicadorEcu.isModoTempoReal()) 
						iniciarNotificacaoCalibracao();
				} catch (Exception ex) {
					TrataErro.tratar(tela, (Exception) ex.getCause());
					fechar();
				}
				
				// Reached after a failure as well, so the controls are re-enabled even when the
				// dialog has been hidden.
				habilitarControles(true);
			}
		};
		worker.execute();
	}
	
	/**
	 * Wakes every 100 ms and sends calibrarIgnicao(true) whenever the timer reaches 700. The timer
	 * starts at 0, so the first send comes after seven sleeps, then every 700 ms. Leaving
	 * real-time mode hides the dialog and ends the loop. Any exception is logged and also hides
	 * the dialog.
	 */
	private void iniciarNotificacaoCalibracao() {
		new Thread(() -> {
			ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
			try {
				int timer = 0;
				while(notificarCalibracao) {
					if(timer >= 700) {
						comunicadorEcu.calibrarIgnicao(true);
						timer = 0;
					}
					try {
						Thread.sleep(100);
						timer += 100;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					if(!comunicadorEcu.isModoTempoReal()) {
						fechar();
						break;
					}
				}
				// Runs both when abrir clears the flag and when real-time mode ends, so the ECU
				// receives calibrarIgnicao(false) on either exit.
				comunicadorEcu.calibrarIgnicao(false);
			} catch(Exception ex) {
				TrataErro.gravarLog(ex);
				fechar();
			}
		}).start();
	}
	
	/**
	 * setVisible blocks here because the dialog is modal; it returns once fechar hides it. Cleanup
	 * then runs on this thread, and the rollback happens only if confirmar did not run.
	 */
	public boolean abrir() {
		tela.setVisible(true);
		notificarCalibracao  = false;
		ComunicadorEcu.getCurrentInstance().getListeners().remove(eventoDispositivo);
		if(!confirmou) 
			cancelarAlteracoes();
		return confirmou;
	}
	
	/**
	 * With a trigger wheel in real-time mode, the main window is asked to commit the changes to
	 * flash before the dialog is hidden. With a distributor, or offline, it only hides.
	 */
	private void confirmar() {
		confirmou = true;
		if(!distribuidor) {
			ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
			if(comunicadorEcu.isModoTempoReal())
				TelaPrincipal.instance.confirmarAlteracoesMemoriaFlash(false);
		}
		fechar();
	}
	
	/**
	 * Does nothing when the working map still matches the based map byte for byte.
	 */
	private void cancelarAlteracoes() {
		ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
		
		byte[] mapaBased = MotorMapaFactory.getBasedMapa().getMapa();
		byte[] mapa = MotorMapaFactory.getInstance().getMapa();
		
		if(!Arrays.equals(mapa, mapaBased)) {
			try {
				if(!comunicadorEcu.isModoTempoReal()) {
					// Offline the working map goes back to the copy taken at load time, or to the
					// based map when the dialog was opened in real-time mode.
					MotorMapaFactory.getInstance().setMapa(backupMapaSemTempoReal != null ? backupMapaSemTempoReal : mapaBased, false);
				} else {
					// In real-time mode the based map is written back to the ECU, the change
					// counter is set to -1, the working map is replaced, and the thread waits 1100
					// ms.
					comunicadorEcu.gravarMapa(mapaBased);
					comunicadorEcu.setContadorAlteracoes(-1);
					MotorMapaFactory.getInstance().setMapa(mapaBased, false);
					Thread.sleep(1100);
				}
			} catch (Exception e) {
				TrataErro.tratar(e);
			}
			
			// If a timed auto-save happened during the session, agendarGravacaoNaRam is set on the
			// communicator and the main window's auto-save flag is cleared.
			if(comunicadorEcu.isModoTempoReal()) {
				if(TelaPrincipal.instance.isOcorreuAutoSaveTemporizado()) {
					try {
						comunicadorEcu.setAgendarGravacaoNaRam(true);
					} catch (Exception e) {
						TrataErro.tratar(e);
					}
					TelaPrincipal.instance.setOcorreuAutoSaveTemporizado(false);
				}
			}
		}
	}
	
	/**
	 * Only hides the dialog. Esc, Cancel, confirmar, the disconnect listener, the notification
	 * thread and a load failure all call it, and the hidden dialog lets abrir carry on.
	 */
	private void fechar() {
		tela.setVisible(false);
	}
}
