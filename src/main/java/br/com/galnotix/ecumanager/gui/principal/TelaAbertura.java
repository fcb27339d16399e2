/*
 * Builds and runs the start window shown when the program opens: a header with language flags, a
 * left column of map and ECU actions, a recent-files list, a right column of backup, firmware,
 * update, manual and support actions, and a status bar describing the connected device.
 * Construction must create the panels before anything reads the button and label fields they
 * assign. It then registers a listener on the shared ComunicadorEcu and starts a thread that
 * re-reads the connection two seconds later. Every action either hands work to
 * TelaPrincipal.instance and calls fechar, or opens a dialog over this frame. Closing without any
 * action having set executouOperacao ends the process.
 */
package br.com.galnotix.ecumanager.gui.principal;

import br.com.galnotix.ecumanager.App;
import br.com.galnotix.ecumanager.config.ArquivoRecenteItem;
import br.com.galnotix.ecumanager.config.GerenciadorConfiguracao;
import br.com.galnotix.ecumanager.config.versao.VerificaVersao;
import br.com.galnotix.ecumanager.config.versao.VersaoControl;
import br.com.galnotix.ecumanager.config.versao.download.TelaVerificarVersaoManual;
import br.com.galnotix.ecumanager.config.versao.download.TelaVersaoDownload;
import br.com.galnotix.ecumanager.config.versao.download.TipoDownloadEnum;
import br.com.galnotix.ecumanager.config.versao.firmware.VersaoFirmware;
import br.com.galnotix.ecumanager.config.versao.firmware.VersaoFirmwareCan;
import br.com.galnotix.ecumanager.data.DispositivoConectadoEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcuListener;
import br.com.galnotix.ecumanager.ecu.EcuBootloaderIdentificacao;
import br.com.galnotix.ecumanager.ecu.EcuIdentificacao;
import br.com.galnotix.ecumanager.ecu.TipoConexaoEcu;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.manuais.ManuaisEnum;
import br.com.galnotix.ecumanager.gui.manuais.download.TelaManualDownload;
import br.com.galnotix.ecumanager.gui.manuais.loader.ManuaisLoader;
import br.com.galnotix.ecumanager.gui.principal.backup.TelaOpcaoBackupRestore;
import br.com.galnotix.ecumanager.gui.principal.email.TelaEnvioErro;
import br.com.galnotix.ecumanager.internacionalizacao.IdiomaEnum;
import br.com.galnotix.ecumanager.internacionalizacao.R;
import br.com.galnotix.ecumanager.util.WebBrowserUtil;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.BevelBorder;
import javax.swing.border.EtchedBorder;

/**
 * Tela quando o programa abre.
 *
 */
public class TelaAbertura {

	/**
	 * Static guard shared by all instances: true while a start window is open, so a second
	 * construction returns early and leaves tela null. Cleared by fechar and by the window-closed
	 * listener.
	 */
	private static boolean executando = false;
	private JFrame tela;

	private JButton botaoBackup;
	private JButton botaoLerMapaEcu;
	private JButton botaoLerPowerGripEcu;
	private JButton botaoLerLogEcu;
	private JButton botaoTrocarImagens;
	private JButton botaoAtualizarEcu;
	private JButton botaoAtualizarCan;

	/**
	 * Listener added to ComunicadorEcu's listener list in the constructor and removed in
	 * fecharELiberarEventos; it keeps the buttons and status bar in step with connects and
	 * disconnects.
	 */
	private ComunicadorEcuListener eventoEcu;

	private JLabel lblStatusConectado;
	private JLabel lblStatusDesatualizado;
	private JLabel lblStatusModoDtc;
	private JLabel lblStatusDadosEcu;

	private JButton botaoSelecionarArquivoRecente;
	private JButton botaoExcluirArquivoRecente;

	/**
	 * Becomes true once the delayed startup thread has checked for a bootloader; only after that
	 * does a BOOTLOADER connect event open the firmware update by itself.
	 */
	private boolean emModoBootoaderVerificadoNoInicio = false;
	/**
	 * Set only while the firmware or CAN update window constructor runs on the event thread;
	 * atualizarEcu and atualizarCan return at once while it is true.
	 */
	private boolean telaAtualizacaoFirmwareAberta;

	private JList<ArquivoRecenteItem> listArquivosRecentes;
	private DefaultListModel<ArquivoRecenteItem> modelList;

	/**
	 * Points to the most recently constructed start window; assigned only when construction gets
	 * past the executando guard.
	 */
	public static TelaAbertura instance;

	/**
	 * Set by every action that hands control to the main window; read by abrir and by
	 * fecharELiberarEventos, where false means the program exits.
	 */
	private boolean executouOperacao;

	/**
	 * Package-private constructor that builds the whole window; when another start window is
	 * already open it does nothing and tela stays null, which abrir reports as false.
	 */
	TelaAbertura() {
		if (executando)
			return;

		executando = true;

		// The three rows are header, data area (which grows) and status bar. Their order matters:
		// criarPanelDados assigns botaoTrocarImagens, which processarStatusEcu inside
		// criarBarraStatus may touch.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow", "pref, fill:pref:grow, pref"));
		builder.append(criarPanelCabecalho());
		builder.append(criarPanelDados());
		builder.append(criarBarraStatus());

		// Cria tela.
		tela = new JFrame();
		tela.add(builder.getPanel());
		tela.setTitle(String.format(R.get("telaabertura.titulo"), VersaoControl.getVersion()));
		// DISPOSE_ON_CLOSE makes the title-bar close fire windowClosed, which routes through
		// fecharELiberarEventos and may end the program.
		tela.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		tela.setResizable(false);
		tela.pack();

		// A null reference centres the frame on the screen; it must follow pack so the final size
		// is known.
		tela.setLocationRelativeTo(null);

		// Icone da tela.
		tela.setIconImage(new ImageIcon(getClass().getResource("/images/icon.png")).getImage());

		instance = this;

		// Settando eventos de fechar.
		tela.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				// Same cleanup as fechar for the case where the user closes the frame directly
				// instead of choosing an action.
				executando = false;
				fecharELiberarEventos();
			}
		});

		// Criando instancia de listener de eventos da ecu.
		eventoEcu = new ComunicadorEcuListener() {
			// Runs when ComunicadorEcu reports a new connection. A plain ECU re-enables the ECU
			// buttons, but only if the main window also considers it connected. It also offers a
			// firmware update, with a prompt, once the program version check has run. A bootloader
			// connect after the startup check enables the update button and opens the update
			// window right away. The status bar is refreshed in all cases.
			@Override
			public void dispositivoConectado(TipoConexaoEcu tipoConexaoEcu) {
				// Quando a ecu conectar ativo alguns botoes.
				if (tipoConexaoEcu == TipoConexaoEcu.ECU) {
					if (TelaPrincipal.instance.isEcuConectada) {
						tratarControlesConexaoEcu(true);
					}

					if (VersaoControl.versaoVerificadaNoInicio) {
						liberarAtualizacaoFirwwareEcu(true);
					}
				}
				// Caso conecta em modo bootloader.
				else if (tipoConexaoEcu == TipoConexaoEcu.BOOTLOADER && emModoBootoaderVerificadoNoInicio) {
					botaoAtualizarEcu.setEnabled(true);
					atualizarEcu();
				}
				processarStatusEcu();
			}

			@Override
			public void dispositivoDesconectado(TipoConexaoEcu tipoConexaoEcu) {
				// Only an ECU disconnect disables the ECU buttons; any disconnect refreshes the
				// status bar.
				if (tipoConexaoEcu == TipoConexaoEcu.ECU) {
					tratarControlesConexaoEcu(false);
				}
				processarStatusEcu();
			}

		};
		// Starts with the ECU buttons disabled and the status bar filled; the delayed thread and
		// the listener enable them later if a device is present.
		tratarControlesConexaoEcu(false);
		processarStatusEcu();

		// Reavalia a conexao com a ECU em outra thread apos uma espera.
		new Thread(() -> {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			tratarControlesConexaoEcu(true);
			processarStatusEcu();

			if (ComunicadorEcu.getCurrentInstance().isBootloaderConectado()) {
				botaoAtualizarEcu.setEnabled(true);

				atualizarEcu();
			}

			// From here on the listener handles bootloader connects; before this point only this
			// thread opens the update for a bootloader already present.
			emModoBootoaderVerificadoNoInicio = true;

			// Libera os botoes de atualizacao de firmware, sem perguntar.
			if (VersaoControl.versaoVerificadaNoInicio) {
				liberarAtualizacaoFirwwareEcu(false);
			}
		}).start();

		// Registered after the startup calls, so connect events are handled only from this point;
		// unregistered in fecharELiberarEventos.
		ComunicadorEcu.getCurrentInstance().getListeners().add(eventoEcu);

		// Atualiza os botoes da lista de arquivos recentes.
		atualizaStatusBarraListaRecentes();

		// Exibir versao disponivel do firmware localmente.
		exibirVersaoFirmwareLocalDisponivel();

		tratarEscFechar();

		// Gives the recent-files list keyboard focus so Enter opens the selected entry straight
		// away.
		listArquivosRecentes.requestFocus();
	}

	private void tratarEscFechar() {
		// WHEN_IN_FOCUSED_WINDOW binds Escape anywhere in the frame to the same fechar used by the
		// Close button.
		tela.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Fechar");
		tela.getRootPane().getActionMap().put("Fechar", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				fechar();
			}
		});
	}

	/**
	 * Enables the ECU-dependent buttons. The argument is overridden to false whenever the main
	 * window says no ECU is connected. Power grip is off for FUEL_INJECT. Image swap needs
	 * PRO_INJECT or a CAN monitor and software version 33 or above. For example, PRO_INJECT at
	 * version 32 leaves image swap disabled while map, log and backup are enabled.
	 */
	private void tratarControlesConexaoEcu(boolean conectado) {
		if (!TelaPrincipal.instance.isEcuConectada) {
			conectado = false;
		}

		boolean modeloEcuFuelInject = ComunicadorEcu.getCurrentInstance().getModeloECU() == ModeloECU.FUEL_INJECT;
		boolean modeloEcuProInject = ComunicadorEcu.getCurrentInstance().getModeloECU() == ModeloECU.PRO_INJECT;
		boolean monitorCanConectado = ComunicadorEcu.getCurrentInstance().getDispositivoConectado() == DispositivoConectadoEnum.MONITOR_CAN;
		boolean versaoMaiorOuIgual33 = ComunicadorEcu.getCurrentInstance().getVersaoSoftwareEcu() >= 33;

		botaoLerMapaEcu.setEnabled(conectado);
		botaoLerPowerGripEcu.setEnabled(conectado && !modeloEcuFuelInject);
		botaoTrocarImagens.setEnabled(conectado && (modeloEcuProInject || monitorCanConectado) && versaoMaiorOuIgual33);
		botaoLerLogEcu.setEnabled(conectado);
		botaoBackup.setEnabled(conectado);
	}

	/**
	 * Efetua a liberacao de acordo com o firmware encontrado na ECU.
	 */
	private void liberarAtualizacaoFirwwareEcu(boolean exibirPergunta) {
		try {
			ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();

			if (comunicadorEcu.isBootloaderConectado()) {
				return;
			}

			// Checa se existe firmware CAN disponivel.
			VersaoFirmwareCan versaoDisponivelCan = VerificaVersao.getVersaoDefinicaoFirmwareCanLocalSistema();

			// The CAN update is disabled only when ETPS, wideband and power grip are all 0; any
			// one non-zero version enables it.
			if (versaoDisponivelCan.getVersaoEtps() == 0 && versaoDisponivelCan.getVersaoWideband42() == 0 && versaoDisponivelCan.getVersaoPowerGrip() == 0) {
				botaoAtualizarCan.setEnabled(false);
			} else {
				botaoAtualizarCan.setEnabled(true);
			}

			// Checa se existe firmware da ECU disponivel.
			VersaoFirmware versaoDisponivel = VerificaVersao.getVersaoDefinicaoFirmwareLocalSistema();

			// A local firmware version of 0 disables the ECU update and returns before the label
			// or prompt, so the button text keeps its previous value.
			if (versaoDisponivel.getVersaoFirmware() == 0) {
				botaoAtualizarEcu.setEnabled(false);
				return;
			} else {
				botaoAtualizarEcu.setEnabled(true);
			}

			// Versions are stored times 100: 123 / 100f formats as "1.23". The replace turns a
			// comma decimal separator from the default locale into a dot, so it reads "1.23" in
			// every language.
			String versaoFirmwareDisponivel = String.format("%.02f", (versaoDisponivel.getVersaoFirmware() / 100f)).replace(',', '.');
			botaoAtualizarEcu.setText(String.format(R.get("telaabertura.botaoatualizarecu"), versaoFirmwareDisponivel));

			int versaoFirmwareEcu = ComunicadorEcu.getCurrentInstance().getVersaoSoftwareEcu();

			// Tratando caso firmware desatualizado.
			if ((versaoFirmwareEcu <= versaoDisponivel.getVersaoFirmware() || versaoFirmwareEcu == 255) && exibirPergunta && versaoFirmwareEcu >= 60 && versaoFirmwareEcu != versaoDisponivel.getVersaoFirmware()) {
				int resp = JOptionPane.showConfirmDialog(tela, R.get("telaabertura.msgatualizarfirmwareecu"), R.get("msg.atencao"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

				if (resp == JOptionPane.YES_OPTION) {
					atualizarEcu();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Verifica se a versao do ecu manager esta atualizada.
	 */
	private void verificarAtualizacao(boolean segundoPlano) {
		// Para nao verificar duas vezes na abertura do programa.
		if (VersaoControl.versaoVerificadaNoInicio && segundoPlano) {
			return;
		}

		// The manuals are checked only on the first check of the session, because the flag below
		// is set before the worker runs.
		boolean executarVerificacaoManuais = !VersaoControl.versaoVerificadaNoInicio;

		VersaoControl.versaoVerificadaNoInicio = true;

		VerificaVersao verificaVersao = new VerificaVersao();

		TelaVerificarVersaoManual telaProgresso = new TelaVerificarVersaoManual(tela);

		if (!segundoPlano) {
			SwingUtilities.invokeLater(telaProgresso::abrir);
		}

		SwingWorker<Exception, Object> processoVerificarVersao = new SwingWorker<Exception, Object>() {

			@Override
			protected Exception doInBackground() throws Exception {
				// Failures are returned, not thrown, so done() can tell a network error from a
				// failure of get itself.
				try {
					verificaVersao.verificarVersao();
				} catch (Exception ex) {
					if (!segundoPlano) {
						// In manual mode it waits three seconds before returning the error, while
						// the progress window is still open.
						Thread.sleep(3000);
					}
					return ex;
				}
				return null;
			}

			@Override
			protected void done() {
				if (!segundoPlano) {
					telaProgresso.fechar();
				}

				Exception erro;
				try {
					erro = get();
				} catch (Exception ex) {
					ex.printStackTrace();
					return;
				}

				// True when the operating system detected at runtime does not match the build's
				// MODO_WIN_7 constant, meaning the build for the other system is the one to offer.
				boolean versaoSoDiferente = VersaoControl.isRunWin7() != VersaoControl.MODO_WIN_7;

				// Caso ocorra algum erro durante a verificacao.
				if (erro != null) {
					erro.printStackTrace();
					TrataErro.gravarLog(erro);
					if (!segundoPlano) {
						JOptionPane.showMessageDialog(tela, R.get("telaabertura.msgseminternet"), R.get("telaabertura.msgseminternet_title"), JOptionPane.INFORMATION_MESSAGE);
					}
					// Pergunta se deseja baixar o Ecu Manager do outro sistema.
					else if (versaoSoDiferente) {
						String mensagem = "";
						if (VersaoControl.isRunWin7()) {
							mensagem = R.get("telaabertura.msgbaixarecumanagerwin7");
						} else {
							mensagem = R.get("telaabertura.msgbaixarecumanagernaowin7");
						}
						int resp = JOptionPane.showConfirmDialog(tela, mensagem, R.get("telaabertura.msgatualizacao_title"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
						if (resp == JOptionPane.YES_OPTION) {
							SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(tela, R.get("telaabertura.msgseminternet"), R.get("telaabertura.msgseminternet_title"), JOptionPane.INFORMATION_MESSAGE));
						}
					}
				} else {
					if (isDone()) {
						boolean semPendenciasAtualizacao = true;
						try {
							// Pergunta se deseja baixar o EcuManager.
							if (verificaVersao.isAtualizarSistema() || verificaVersao.isAtualizarJvm() || versaoSoDiferente) {
								semPendenciasAtualizacao = false;
								String mensagem = "";
								// A real program or JVM update takes priority over the system
								// mismatch when choosing the message.
								if (verificaVersao.isAtualizarSistema() || verificaVersao.isAtualizarJvm()) {
									mensagem = R.get("telaabertura.msgbaixarecumanager");
								} else if (VersaoControl.isRunWin7()) {
									mensagem = R.get("telaabertura.msgbaixarecumanagerwin7");
								} else {
									mensagem = R.get("telaabertura.msgbaixarecumanagernaowin7");
								}

								int resp = JOptionPane.showConfirmDialog(tela, mensagem, R.get("telaabertura.msgatualizacao_title"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
								if (resp == JOptionPane.YES_OPTION) {
									// Abre a tela de download.
									SwingUtilities.invokeLater(() -> new TelaVersaoDownload(tela, verificaVersao, TipoDownloadEnum.ECU_MANAGER));
									return;
								}
							}

							// Pergunta se deseja baixar os manuais.
							if (executarVerificacaoManuais) {
								ManuaisLoader loader = ManuaisLoader.getInstance();
								boolean atualizarManuais = false;

								// Stops at the first manual that needs downloading; one outdated
								// manual is enough to ask about all of them.
								for (ManuaisEnum manual : ManuaisEnum.values()) {
									if (loader.baixarManual(manual)) {
										atualizarManuais = true;
										break;
									}
								}

								// Atualizando manuais.
								if (atualizarManuais) {
									int resp = JOptionPane.showConfirmDialog(tela, R.get("telaabertura.msgbaixarmanual"), R.get("telaabertura.msgatualizacao_title"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
									if (resp == JOptionPane.YES_OPTION) {
										new TelaManualDownload(tela);
									}
								}
							}

							// Pergunta se deseja baixar o Firmware.
							if (verificaVersao.isAtualizarFirmware()) {
								semPendenciasAtualizacao = false;
								int resp = JOptionPane.showConfirmDialog(tela, R.get("telaabertura.msgbaixarfirmware"), R.get("telaabertura.msgatualizacao_title"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
								if (resp == JOptionPane.YES_OPTION) {
									// After the firmware download window is created, the local
									// version label is refreshed and the firmware buttons are
									// re-evaluated with a prompt. Declining still re-evaluates
									// them, so an existing local firmware can be offered.
									new TelaVersaoDownload(tela, verificaVersao, TipoDownloadEnum.FIRMWARE);

									// Liberando updates do firmware.
									exibirVersaoFirmwareLocalDisponivel();
									liberarAtualizacaoFirwwareEcu(true);
								}
								// Verificando caso seja negado o download do firmware.
								else {
									// Liberando updates do firmware.
									liberarAtualizacaoFirwwareEcu(true);
								}
							}

							// Pergunta se deseja baixar o Firmware CAN.
							if (verificaVersao.isAtualizarFirmwareCan()) {
								semPendenciasAtualizacao = false;
								int resp = JOptionPane.showConfirmDialog(tela, R.get("telaabertura.msgbaixarfirmwarecan"), R.get("telaabertura.msgatualizacao_title"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
								if (resp == JOptionPane.YES_OPTION) {
									// Abre a tela de download.
									SwingUtilities.invokeLater(() -> {
										new TelaVersaoDownload(tela, verificaVersao, TipoDownloadEnum.FIRMWARE_CAN);
										liberarAtualizacaoFirwwareEcu(false);
									});
								}
								// Verificando caso seja negado o download do firmware CAN.
								else {
									// Liberando updates do firmware.
									liberarAtualizacaoFirwwareEcu(true);
								}
							}

							// Executa caso nao tenha nenhuma atualizacao pendente.
							if (semPendenciasAtualizacao && !segundoPlano) {
								// Pergunta caso desejar baixar firmware sem atualizacao.
								int resp = JOptionPane.showConfirmDialog(tela, R.get("telaabertura.msgbaixarfirmwaredenovo"), R.get("msg.atencao"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
								if (resp == JOptionPane.YES_OPTION) {
									// Marks the VerificaVersao so the download window fetches the
									// firmware even though no newer version was reported.
									verificaVersao.marcarParaAtualizacaoManual();
									new TelaVersaoDownload(tela, verificaVersao, TipoDownloadEnum.FIRMWARE);
								}

								// Pergunta caso desejar baixar firmware CAN sem atualizacao.
								resp = JOptionPane.showConfirmDialog(tela, R.get("telaabertura.msgbaixarfirmwarecandenovo"), R.get("msg.atencao"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
								if (resp == JOptionPane.YES_OPTION) {
									verificaVersao.marcarParaAtualizacaoManual();
									new TelaVersaoDownload(tela, verificaVersao, TipoDownloadEnum.FIRMWARE_CAN);
								}

								// Pergunta caso desejar baixar EcuMager sem atualizacao.
								resp = JOptionPane.showConfirmDialog(tela, R.get("telaabertura.msgbaixarecumanagerdenovo"), R.get("msg.atencao"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
								if (resp == JOptionPane.YES_OPTION) {
									new TelaVersaoDownload(tela, verificaVersao, TipoDownloadEnum.ECU_MANAGER);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							TrataErro.gravarLog(e);
						}
					}
				}
			}
		};
		processoVerificarVersao.execute();
	}

	/**
	 * Abre a tela.
	 *
	 * @return <code>true</code> caso tenha efetuado alguma operacao, ou <code>false</code> se nao foi realizada operacao alguma.
	 */
	public boolean abrir() {

		if (tela == null) {
			return false;
		}

		tela.setVisible(true);
		tela.toFront();

		verificarAtualizacao(true);

		return executouOperacao;
	}

	private JPanel criarPanelCabecalho() {
		// Columns are margin, home icon, gap, title, gap, right-aligned languages that absorb
		// extra width, gap, logo; nextColumn skips the first margin column.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("8dlu, pref, 8dlu, pref, 4dlu, right:pref:grow, 1dlu, pref"));
		builder.nextColumn();
		builder.append(new JLabel(new ImageIcon(getClass().getResource("/images/home.png"))));
		builder.append(criarLabelCabecalho());
		builder.append(criarPanelIdiomas());
		builder.append(criarIconeBarra());

		JPanel panel = builder.getPanel();
		panel.setBackground(Color.WHITE);
		panel.setOpaque(true);
		panel.setBorder(new EtchedBorder());
		return panel;
	}

	private JLabel criarLabelCabecalho() {
		JLabel label = new JLabel(R.get("telaabertura.cabecalho"));
		Font f = label.getFont();
		label.setFont(new Font(f.getName(), Font.BOLD, 16));
		return label;
	}

	private JLabel criarIconeBarra() {
		Icon iconeBarra = new ImageIcon(getClass().getResource("/images/logo_barra.png"));

		JLabel label = new JLabel(iconeBarra);
		// The logo has no click action; its right-click popup has one entry that opens the
		// error-report window over the main window's frame.
		label.setComponentPopupMenu(criarMenuLogoBarra());

		return label;
	}

	private JPopupMenu criarMenuLogoBarra() {
		JPopupMenu menuPopup = new JPopupMenu();
		JMenuItem menuEnviarErro = new JMenuItem(R.get("logo.menuenviarerro"));
		menuEnviarErro.addActionListener(e -> new TelaEnvioErro(TelaPrincipal.instance.getTela()));
		menuPopup.add(menuEnviarErro);
		return menuPopup;
	}

	private JPanel criarPanelDados() {
		DefaultFormBuilder builder = new DefaultFormBuilder(
			new FormLayout("fill:pref:grow, 4dlu, pref, 4dlu, fill:pref:grow, 4dlu, pref, 4dlu, pref", "fill:pref:grow"));
		builder.append(criarPanelBotoesEsquerda());
		builder.append(new JSeparator(SwingConstants.VERTICAL));
		builder.append(criarPanelArquivosRecentes());
		builder.append(new JSeparator(SwingConstants.VERTICAL));
		builder.append(criarPanelBotoesDireita());

		// Grouping columns 1 and 9 gives the left and right button columns the same width, so the
		// list sits between two equal columns.
		builder.getLayout().setColumnGroups(new int[][] { { 1, 9 } });
		builder.border(Borders.DLU4);

		return builder.getPanel();
	}

	private JPanel criarPanelBotoesEsquerda() {

		// Each label, icon and mnemonic comes from the resource bundle R, so the keyboard
		// shortcuts follow the chosen language.
		JButton botaoNovoMapa = criarBotaoOpcao(R.get("telaabertura.botaonovomapa"), "/images/novo.png", R.getChar("telaabertura.botaonovomapa_key"));
		JButton botaoAbrir = criarBotaoOpcao(R.get("telaabertura.botaoabrir"), "/images/abrir.png", R.getChar("telaabertura.botaoabrir_key"));
		botaoLerMapaEcu = criarBotaoOpcao(R.get("telaabertura.botaolermapaecu"), "/images/ler_abertura.png", R.getChar("telaabertura.botaolermapaecu_key"));
		botaoLerPowerGripEcu = criarBotaoOpcao(R.get("telaabertura.botaolerpowergripecu"), "/images/ler_powergrip_abertura.png", R.getChar("telaabertura.botaolerpowergripecu_key"));
		botaoLerLogEcu = criarBotaoOpcao(R.get("telaabertura.botaolerlogecu"), "/images/ler_log_abertura.png", R.getChar("telaabertura.botaolerlogecu_key"));
		botaoTrocarImagens = criarBotaoOpcao(R.get("telaabertura.botaotrocarimagens"), "/images/imagem.png", R.getChar("telaabertura.botaotrocarimagens_key"));
		// Initial state only; tratarControlesConexaoEcu applies the finer rules by model and
		// version right after construction.
		botaoLerMapaEcu.setEnabled(TelaPrincipal.instance.isEcuConectada);
		botaoLerPowerGripEcu.setEnabled(TelaPrincipal.instance.isEcuConectada);
		botaoLerLogEcu.setEnabled(TelaPrincipal.instance.isEcuConectada);
		botaoTrocarImagens.setEnabled(TelaPrincipal.instance.isEcuConectada);

		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow"));
		builder.append(botaoNovoMapa);
		builder.append(botaoAbrir);
		builder.append(botaoLerMapaEcu);
		builder.append(botaoLerPowerGripEcu);
		builder.append(botaoLerLogEcu);
		builder.append(botaoTrocarImagens);
		builder.append(criarBotaoFechar());

		// Adicionando actions.
		botaoNovoMapa.addActionListener(e -> criarNovoMapa());

		botaoAbrir.addActionListener(e -> abrirArquivo());

		botaoLerMapaEcu.addActionListener(e -> lerMapaEcu());

		botaoLerPowerGripEcu.addActionListener(e -> lerRedeCan());

		botaoLerLogEcu.addActionListener(e -> lerLogEcu());

		botaoTrocarImagens.addActionListener(e -> trocarImagens());

		return builder.getPanel();
	}

	private JPanel criarPanelBotoesDireita() {
		botaoBackup = criarBotaoOpcao(R.get("telaabertura.botaobackup"), "/images/backup.png", R.getChar("telaabertura.botaobackup_key"));
		// Created with version "0.00"; exibirVersaoFirmwareLocalDisponivel and
		// liberarAtualizacaoFirwwareEcu replace the text once the local firmware is read.
		botaoAtualizarEcu = criarBotaoOpcao(String.format(R.get("telaabertura.botaoatualizarecu"), "0.00"), "/images/atualizar_ecu.png", R.getChar("telaabertura.botaoatualizarecu_key"));
		botaoAtualizarCan = criarBotaoOpcao(R.get("telaabertura.botaoatualizarcan"), "/images/atualizar_can.png", R.getChar("telaabertura.botaoatualizarcan_key"));
		JButton botaoBuscarAtualizacao = criarBotaoOpcao(R.get("telaabertura.botaobuscaratualizacao"), "/images/update_32.png", R.getChar("telaabertura.botaobuscaratualizacao_key"));
		JButton botaoManuais = criarBotaoOpcao(R.get("telaabertura.botaomanuais"), "/images/manuais_abrir.png", R.getChar("telaabertura.botaomanuais_key"));
		JButton botaoSuporte = criarBotaoOpcao(R.get("telaabertura.botaosuporte"), "/images/logo_p_small.png", R.getChar("telaabertura.botaosuporte_key"));
		botaoBackup.setEnabled(TelaPrincipal.instance.isEcuConectada);

		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref"));
		builder.append(botaoBackup);
		builder.append(botaoAtualizarEcu);
		builder.append(botaoAtualizarCan);
		builder.append(botaoBuscarAtualizacao);
		builder.append(botaoManuais);
		// The glue row takes the spare height, pushing the link icons and support button to the
		// bottom of the column.
		builder.appendGlueRow();
		builder.append(criarPanelLinks());
		builder.append(botaoSuporte);

		// Adicionando eventos de actionListener.
		botaoBackup.addActionListener(e -> abrirTelaBackup());

		botaoAtualizarEcu.addActionListener(e -> atualizarEcu());

		botaoAtualizarCan.addActionListener(e -> atualizarCan());

		botaoBuscarAtualizacao.addActionListener(e -> buscarAtualizacao());

		botaoManuais.addActionListener(e -> abrirManuais());

		botaoSuporte.addActionListener(e -> abrirSuporte());

		return builder.getPanel();
	}

	private JButton criarBotaoOpcao(String titulo, String icone, char atalho) {
		JButton botao = new JButton(titulo);
		// The mnemonic lets Alt plus the character from R trigger the button.
		botao.setMnemonic(atalho);
		botao.setIcon(new ImageIcon(getClass().getResource(icone)));
		// Text below a centred icon gives every option button the same tile shape.
		botao.setVerticalTextPosition(SwingConstants.BOTTOM);
		botao.setHorizontalTextPosition(SwingConstants.CENTER);
		return botao;
	}

	private JPanel criarPanelLinks() {
		// The outer columns grow equally (grouped below), which centres the two link icons.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:min:grow, pref, 6dlu, pref, fill:min:grow"));
		builder.nextColumn();
		builder.append(criarLabelFacebook());
		builder.append(criarLabelYoutube());

		builder.getLayout().setColumnGroups(new int[][] { { 1, 5 } });
		return builder.getPanel();
	}

	private JLabel criarLabelFacebook() {
		JLabel lbl = new JLabel();
		lbl.setIcon(new ImageIcon(getClass().getResource("/images/facebook_small.png")));
		lbl.setCursor(new Cursor(Cursor.HAND_CURSOR));
		lbl.setToolTipText(R.get("telaabertura.facebook_tip"));
		lbl.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Only the primary button opens the page; right and middle clicks are ignored.
				if (e.getButton() == MouseEvent.BUTTON1) {
					WebBrowserUtil.openWebpage("http://facebook.vendor.example/");
				}
			}
		});
		return lbl;
	}

	private JLabel criarLabelYoutube() {
		JLabel lbl = new JLabel();
		lbl.setIcon(new ImageIcon(getClass().getResource("/images/youtube_small.png")));
		lbl.setCursor(new Cursor(Cursor.HAND_CURSOR));
		lbl.setToolTipText(R.get("telaabertura.youtube_tip"));
		lbl.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1) {
					WebBrowserUtil.openWebpage("http://youtube.vendor.example/");
				}
			}
		});
		return lbl;
	}

	private JPanel criarPanelIdiomas() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 5dlu, pref, 5dlu, pref"));
		builder.append(criarBotaoIdioma(IdiomaEnum.PORTUGUES));
		builder.append(criarBotaoIdioma(IdiomaEnum.INGLES));
		builder.append(criarBotaoIdioma(IdiomaEnum.ESPANHOL));
		return builder.getPanel();
	}

	/**
	 * Builds a borderless flag button. The image path pattern takes a suffix: "" for the active
	 * language, "_lo" otherwise, "" on rollover and "_hi" while pressed. For example, INGLES while
	 * another language is active loads ingles_circle_lo.png. The button is created with
	 * setVisible(false). A click changes the language on a later event.
	 */
	private JButton criarBotaoIdioma(IdiomaEnum idioma) {
		JButton botao = new JButton();

		String imagePath = "";
		String tip = "";
		switch (idioma) {
		case PORTUGUES:
			imagePath = "/images/flag/portugues_circle%s.png";
			tip = String.format(R.get("telaabertura.botaoidioma_tip"), R.get("telaabertura.portugues"));
			break;
		case INGLES:
			imagePath = "/images/flag/ingles_circle%s.png";
			tip = String.format(R.get("telaabertura.botaoidioma_tip"), R.get("telaabertura.ingles"));
			break;
		case ESPANHOL:
			imagePath = "/images/flag/espanhol_circle%s.png";
			tip = String.format(R.get("telaabertura.botaoidioma_tip"), R.get("telaabertura.espanhol"));
			break;
		default:
		}

		// Compared with R.getIdioma(), so only the active language shows the full-colour flag.
		botao.setIcon(new ImageIcon(getClass().getResource(String.format(imagePath, idioma == R.getIdioma() ? "" : "_lo"))));
		botao.setRolloverIcon(new ImageIcon(getClass().getResource(String.format(imagePath, ""))));
		botao.setPressedIcon(new ImageIcon(getClass().getResource(String.format(imagePath, "_hi"))));
		botao.setToolTipText(tip);
		botao.setFocusable(false);
		botao.setOpaque(false);
		botao.setVisible(false);

		botao.setFocusPainted(false);
		botao.setBorderPainted(false);
		botao.setContentAreaFilled(false);
		botao.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

		botao.addActionListener(e -> {
			SwingUtilities.invokeLater(() -> {
				mudarIdioma(idioma);
			});
		});

		return botao;
	}

	/**
	 * Exibir na tela a versao do firmware detectado localmente.
	 */
	private void exibirVersaoFirmwareLocalDisponivel() {
		try {
			// Reads the local firmware definition and shows its version as "v1.23" for a stored
			// 123; any exception is only printed and the text stays unchanged.
			VersaoFirmware versaoDisponivel = VerificaVersao.getVersaoDefinicaoFirmwareLocalSistema();
			String versaoFirmwareDisponivel = String.format("%.02f", (versaoDisponivel.getVersaoFirmware() / 100f)).replace(',', '.');
			botaoAtualizarEcu.setText("Atualizar ECU - v" + versaoFirmwareDisponivel);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private JButton criarBotaoFechar() {
		JButton botao = new JButton(R.get("telaabertura.botaofechar"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/fechar.png")));
		botao.setVerticalTextPosition(SwingConstants.BOTTOM);
		botao.setHorizontalTextPosition(SwingConstants.CENTER);

		// Adicionando evento de acao.
		botao.addActionListener(e -> fechar());
		return botao;
	}

	private JPanel criarPanelArquivosRecentes() {
		// The 350dlu minimum width keeps the recent-files column wide; the list row grows to fill
		// the height.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:350dlu:grow", "pref, 4dlu, fill:pref:grow"));
		builder.append(criarBarraTarefasArquivosRecentes());
		builder.nextRow();
		// The vertical scroll bar is always shown and the horizontal one never, so long entries
		// are clipped by the renderer rather than scrolled.
		builder.append(new JScrollPane(criarListaArquivosRecentes(), JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
		return builder.getPanel();
	}

	private JPanel criarBarraTarefasArquivosRecentes() {
		DefaultFormBuilder builder = new DefaultFormBuilder(
			new FormLayout("pref, 4dlu, fill:pref:grow, 4dlu, pref, 4dlu, pref, 4dlu, pref"));

		builder.appendTitle(R.get("telaabertura.arquivosrecentes_title"));
		// Skips the gap and the growing column after the title, pushing the three buttons to the
		// right.
		builder.nextColumn(2);
		builder.append(criarBotaoExplorarPasta());
		builder.append(criarBotaoSelecionarArquivoRecente());
		builder.append(criarBotaoExcluirArquivoRecente());
		// Columns 7 and 9 hold the select and delete buttons, so they share one width.
		builder.getLayout().setColumnGroups(new int[][] { { 7, 9 } });
		return builder.getPanel();
	}

	private JButton criarBotaoExplorarPasta() {
		JButton botao = new JButton();
		botao.setText(R.get("telaabertura.botaoexplorarpasta"));
		botao.setToolTipText(R.get("telaabertura.botaoexplorarpasta_tip"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/explorar.png")));
		botao.setFocusable(false);
		// Buttons in this bar are not focusable, so keyboard focus stays on the list.
		botao.addActionListener(e -> SwingUtilities.invokeLater(this::explorarPastaHome));
		return botao;
	}

	private JButton criarBotaoSelecionarArquivoRecente() {
		botaoSelecionarArquivoRecente = new JButton();
		Icon icone = new ImageIcon(getClass().getResource("/images/botao/confirmar.png"));
		botaoSelecionarArquivoRecente.setIcon(icone);
		botaoSelecionarArquivoRecente.setToolTipText(R.get("telaabertura.botaoselecionararquivorecente_tip"));
		botaoSelecionarArquivoRecente.setFocusable(false);
		botaoSelecionarArquivoRecente.setText(R.get("telaabertura.botaoselecionararquivorecente"));

		botaoSelecionarArquivoRecente.addActionListener(e -> selecionarItem());

		return botaoSelecionarArquivoRecente;
	}

	private JButton criarBotaoExcluirArquivoRecente() {
		botaoExcluirArquivoRecente = new JButton();
		Icon icone = new ImageIcon(getClass().getResource("/images/botao/remover.png"));
		botaoExcluirArquivoRecente.setIcon(icone);
		botaoExcluirArquivoRecente.setToolTipText(R.get("telaabertura.botaoexcluirarquivorecente_tip"));
		botaoExcluirArquivoRecente.setFocusable(false);
		botaoExcluirArquivoRecente.setText(R.get("telaabertura.botaoexcluirarquivorecente"));
		botaoExcluirArquivoRecente.addActionListener(e -> SwingUtilities.invokeLater(this::removerItemLista));
		return botaoExcluirArquivoRecente;
	}

	/**
	 * Fills the model from the configuration, then selects the first row so Enter and the select
	 * button work immediately. A double click or Enter opens the selected file; a single click
	 * scrolls the selected cell into view.
	 */
	private JList<ArquivoRecenteItem> criarListaArquivosRecentes() {
		modelList = new DefaultListModel<>();
		carregarItensLista();

		listArquivosRecentes = new JList<>(modelList);
		listArquivosRecentes.setCellRenderer(new ArquivosRecentesListCellRenderer());
		listArquivosRecentes.setSelectedIndex(0);

		listArquivosRecentes.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					selecionarItem();
				} else {
					listArquivosRecentes.scrollRectToVisible(listArquivosRecentes.getCellBounds(listArquivosRecentes.getSelectedIndex(), listArquivosRecentes.getSelectedIndex()));
				}
			}
		});

		listArquivosRecentes.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					selecionarItem();
				}
			}
		});

		return listArquivosRecentes;
	}

	/**
	 * Replaces the model contents with the configured recent files in reverse order of getLista,
	 * so the last stored entry appears first. An IOException is logged and leaves the list empty.
	 */
	private void carregarItensLista() {
		modelList.clear();
		List<ArquivoRecenteItem> lista = new ArrayList<>();
		try {
			lista = GerenciadorConfiguracao.getCurrentInstance().getLista(true);
		} catch (IOException e) {
			TrataErro.gravarLog(e);
		}
		int qtdItens = lista.size();
		for (int i = qtdItens - 1; i >= 0; i--) {
			modelList.addElement(lista.get(i));
		}
	}

	/**
	 * Both recent-file buttons are enabled only while the list has at least one entry; called at
	 * startup and after every removal.
	 */
	private void atualizaStatusBarraListaRecentes() {
		boolean habilitar = (modelList.getSize() > 0);
		botaoSelecionarArquivoRecente.setEnabled(habilitar);
		botaoExcluirArquivoRecente.setEnabled(habilitar);
	}

	/*
	 * METODOS DOS CONTROLES/OPCOES
	 */

	private void criarNovoMapa() {
		// Closes the start window only if the main window reports that the new map was created;
		// otherwise this window stays open.
		if (TelaPrincipal.instance.gerarNovoMapa()) {
			executouOperacao = true;
			fechar();
		}
	}

	private void abrirArquivo() {
		if (TelaPrincipal.instance.abrirArquivo()) {
			executouOperacao = true;
			fechar();
		}
	}

	private void lerMapaEcu() {
		// The flag is set before fechar so closing does not exit the program. A blank map is
		// started before the ECU read fills it.
		executouOperacao = true;
		TelaPrincipal.instance.iniciarMapaEmBranco();
		TelaPrincipal.instance.lerEcu();
		TelaPrincipal.instance.atualizarAmbiente();
		fechar();
	}

	private void lerRedeCan() {
		executouOperacao = true;
		TelaPrincipal.instance.lerRedeCan();
		TelaPrincipal.instance.atualizarAmbiente();
		fechar();
	}

	private void lerLogEcu() {
		executouOperacao = true;
		// Unlike the other readers, this closes the start window first and starts the log read
		// afterwards, so the main window is already visible when reading begins.
		TelaPrincipal.instance.atualizarAmbiente();
		fechar();
		TelaPrincipal.instance.lerLogEcu();
	}

	private void trocarImagens() {
		// Runs on a later event so the click finishes before the main window switches to the
		// images tab and this window closes.
		SwingUtilities.invokeLater(() -> {
			executouOperacao = true;
			TelaPrincipal.instance.setarTabModulo(ModuloEnum.IMAGENS);
			TelaPrincipal.instance.atualizarAmbiente();
			fechar();
		});
	}

	private void selecionarItem() {
		// A failed open reloads the list from the configuration and reselects the first row; a
		// successful one sets the operation flag and closes.
		if (!TelaPrincipal.instance.abrirMapaArquivoRecente(listArquivosRecentes.getSelectedValue())) {
			carregarItensLista();
			listArquivosRecentes.setSelectedIndex(0);
		} else {
			executouOperacao = true;
			fechar();
		}
	}

	private void abrirTelaBackup() {
		SwingUtilities.invokeLater(() -> new TelaOpcaoBackupRestore(tela));
	}

	/**
	 * Reads the local firmware definition on the calling thread, so a read failure is logged and
	 * reported with the message under telaabertura.msgfirmwarecorrompido without opening a window.
	 * The update window is created on a later event inside the open flag, which is cleared in
	 * finally even if the constructor throws.
	 */
	private void atualizarEcu() {
		try {
			if (telaAtualizacaoFirmwareAberta) {
				return;
			}

			VersaoFirmware versaoDisponivel = VerificaVersao.getVersaoDefinicaoFirmwareLocalSistema();
			SwingUtilities.invokeLater(() -> {
				try {
					telaAtualizacaoFirmwareAberta = true;
					new TelaUpdateFirmware(tela, versaoDisponivel);
				} finally {
					telaAtualizacaoFirmwareAberta = false;
				}
			});

		} catch (Exception ex) {
			TrataErro.gravarLog(ex);
			JOptionPane.showMessageDialog(tela, R.get("telaabertura.msgfirmwarecorrompido"), R.get("msg.atencao"), JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Same pattern as atualizarEcu for the CAN firmware; after the CAN update window is created,
	 * the firmware buttons are re-evaluated without a prompt.
	 */
	private void atualizarCan() {
		try {
			if (telaAtualizacaoFirmwareAberta) {
				return;
			}

			VersaoFirmwareCan versaoDisponivel = VerificaVersao.getVersaoDefinicaoFirmwareCanLocalSistema();
			SwingUtilities.invokeLater(() -> {
				try {
					telaAtualizacaoFirmwareAberta = true;
					new TelaUpdateRedeCan(tela, versaoDisponivel);
					liberarAtualizacaoFirwwareEcu(false);
				} finally {
					telaAtualizacaoFirmwareAberta = false;
				}
			});
		} catch (Exception ex) {
			TrataErro.gravarLog(ex);
			JOptionPane.showMessageDialog(tela, R.get("telaabertura.msgfirmwarecorrompidocan"), R.get("msg.atencao"), JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * The manual check: segundoPlano false forces a new check with the progress window and the
	 * re-download offers.
	 */
	private void buscarAtualizacao() {
		verificarAtualizacao(false);
	}

	private void abrirManuais() {
		SwingUtilities.invokeLater(() -> {
			executouOperacao = true;
			TelaPrincipal.instance.setarTabModulo(ModuloEnum.MANUAIS);
			TelaPrincipal.instance.atualizarAmbiente();
			fechar();
		});
	}

	private void abrirSuporte() {
		SwingUtilities.invokeLater(() -> {
			executouOperacao = true;
			TelaPrincipal.instance.setarTabModulo(ModuloEnum.SUPORTE);
			TelaPrincipal.instance.atualizarAmbiente();
			fechar();
		});
	}

	/**
	 * Returns without asking when the chosen language is already configured. Otherwise it asks,
	 * naming the target language, and on yes saves the setting and restarts. The program's
	 * location is found through App's CodeSource: for a jar in dir/lib/x.jar it runs dir/app.exe,
	 * then exits. If launching fails the error is passed to TrataErro and the program keeps
	 * running with the new setting already saved.
	 */
	private void mudarIdioma(IdiomaEnum idioma) {
		GerenciadorConfiguracao configuracao = GerenciadorConfiguracao.getCurrentInstance();
		IdiomaEnum idiomaConfig = configuracao.getIdioma();

		String nomeIdioma = "";
		switch (idiomaConfig) {
		case PORTUGUES:
			nomeIdioma = R.get("telaabertura.portugues");
			break;
		case INGLES:
			nomeIdioma = R.get("telaabertura.ingles");
			break;
		case ESPANHOL:
			nomeIdioma = R.get("telaabertura.espanhol");
			break;
		default:
		}

		if (idioma == idiomaConfig) {
			return;
		}

		nomeIdioma = "";
		switch (idioma) {
		case PORTUGUES:
			nomeIdioma = R.get("telaabertura.portugues");
			break;
		case INGLES:
			nomeIdioma = R.get("telaabertura.ingles");
			break;
		case ESPANHOL:
			nomeIdioma = R.get("telaabertura.espanhol");
			break;
		default:
		}

		int opcao = JOptionPane.showConfirmDialog(tela, String.format(R.get("telaabertura.msgmudaridioma"), nomeIdioma), R.get("msg.atencao"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

		if (opcao == JOptionPane.YES_OPTION) {
			configuracao.setIdioma(idioma);

			try {
				// Localizando o executavel app.exe.
				CodeSource codeSource = App.class.getProtectionDomain().getCodeSource();
				File jarFile = new File(codeSource.getLocation().toURI().getPath());
				File appExe = new File(jarFile.getParentFile().getParentFile(), "app.exe");

				// Rodando o executavel.
				ProcessBuilder builder = new ProcessBuilder(appExe.getAbsolutePath());
				builder.start();
			} catch (Exception e) {
				TrataErro.tratar((Exception) e.getCause());
				return;
			}

			System.exit(0);
		}
	}

	private void fechar() {
		// The frame is only hidden, not disposed, so windowClosed does not fire here and the
		// cleanup is called directly.
		tela.setVisible(false);
		executando = false;
		fecharELiberarEventos();
		// Shows the main window whatever happened; with no operation performed the cleanup above
		// has already called System.exit.
		TelaPrincipal.instance.getTela().setVisible(true);
	}

	/**
	 * Confirms with a singular or plural message depending on the selection count, then removes
	 * each selected entry from the configuration and from the model. Removing the configured entry
	 * can throw IOException, which is shown to the user and stops the loop partway.
	 */
	private void removerItemLista() {
		try {
			// Pergunta confirmacao antes de remover.
			int qtdSelecionados = listArquivosRecentes.getSelectedIndices().length;
			String mensagem;
			if (qtdSelecionados > 1) {
				mensagem = R.get("telaabertura.msgremoverarquivosrecentes");
			} else {
				mensagem = R.get("telaabertura.msgremoverarquivorecente");
			}
			int opcao = JOptionPane.showConfirmDialog(tela, mensagem, R.get("msg.atencao"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (opcao != JOptionPane.YES_OPTION) {
				return;
			}

			int pos = listArquivosRecentes.getSelectedIndex();
			List<ArquivoRecenteItem> selectedValues = listArquivosRecentes.getSelectedValuesList();
			for (ArquivoRecenteItem item : selectedValues) {
				GerenciadorConfiguracao.getCurrentInstance().removerArquivoRecente(item);
				modelList.removeElement(item);
			}

			if (modelList.getSize() > 0) {
				// Reselects the row just above the first removed one, clamped to 0: removing rows
				// 3 and 4 selects row 2, removing row 0 selects row 0.
				if (--pos < 0) {
					pos = 0;
				}
				listArquivosRecentes.setSelectedIndex(pos);
			}

			atualizaStatusBarraListaRecentes();
		} catch (IOException e1) {
			TrataErro.tratar(tela, e1);
		}
	}

	private void explorarPastaHome() {
		try {
			GerenciadorConfiguracao config = GerenciadorConfiguracao.getCurrentInstance();
			File dirWork = config.getLocalWork();
			// Opens the configured work folder in the system file manager through
			// java.awt.Desktop; failures are printed and logged only.
			Desktop.getDesktop().open(dirWork);
		} catch (Exception e) {
			e.printStackTrace();
			TrataErro.gravarLog(e);
		}
	}

	/**
	 * Unregisters the ECU listener so it no longer touches this window's controls; if no action
	 * set executouOperacao, closing the start window ends the whole process with status 0.
	 */
	private void fecharELiberarEventos() {
		ComunicadorEcu.getCurrentInstance().getListeners().remove(eventoEcu);
		// Checa se houve operacao alguma.
		if (!executouOperacao) {
			System.exit(0);
		}
	}

	/**
	 * Chooses one of four status layouts. A connected ECU (per the main window) shows green with
	 * model, serial, versions and the outdated and DTC flags. Otherwise, older ECU software shows
	 * green with the bootloader data and the outdated flag. A CAN monitor identified by the
	 * bootloader shows green with its data and enables image swap. Any other case shows red and
	 * clears the details.
	 */
	private void processarStatusEcu() {
		ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();

		EcuBootloaderIdentificacao dadosBootloader = comunicadorEcu.getUltimaIdentificacaoBootloader();
		if (TelaPrincipal.instance.isEcuConectada) {
			lblStatusConectado.setBackground(new Color(0, 100, 0));
			lblStatusConectado.setText(" " + R.get("barrastatus.ecuconectada") + " ");
			lblStatusDesatualizado.setVisible(TelaPrincipal.instance.isFirmwareDesatualizado());
			lblStatusModoDtc.setVisible(comunicadorEcu.isModoDtc());

			// The detail text is set only when an identification exists, so an ECU without one
			// keeps the previous text.
			if (comunicadorEcu.getUltimaIdentificacao() != null) {
				EcuIdentificacao dadosEcu = comunicadorEcu.getUltimaIdentificacao();
				lblStatusDadosEcu.setText(String.format(R.get("barrastatus.dadosecu"), dadosEcu.getModelo().getNome(), dadosEcu.getSerial(), dadosEcu.getVersaoSoftware(), dadosEcu.getVersaoEdicaoMapa(), dadosEcu.getRevisaoProcessador()));
			}
		} else if (TelaPrincipal.instance.isEcuSoftwareOlder()) {
			lblStatusConectado.setBackground(new Color(0, 100, 0));
			lblStatusConectado.setText(" " + R.get("barrastatus.conectado") + " ");
			lblStatusDadosEcu.setText(String.format(R.get("barrastatus.dadosmonitor"), dadosBootloader.getModelo().getNome(), dadosBootloader.getNumSerie(), dadosBootloader.getVersaoSoftwareFormatado()));
			lblStatusDesatualizado.setVisible(true);
			lblStatusModoDtc.setVisible(false);
		} else if (comunicadorEcu.isEcuConectada() && dadosBootloader != null && dadosBootloader.getModelo() == ModeloECU.MONITOR_CAN) {
			lblStatusConectado.setBackground(new Color(0, 100, 0));
			lblStatusConectado.setText(" " + R.get("barrastatus.monitorconectado") + " ");
			lblStatusDadosEcu.setText(String.format(R.get("barrastatus.dadosmonitor"), dadosBootloader.getModelo().getNome(), dadosBootloader.getNumSerie(), dadosBootloader.getVersaoSoftwareFormatado()));
			// A CAN monitor enables image swap directly, regardless of the software version rule
			// in tratarControlesConexaoEcu.
			botaoTrocarImagens.setEnabled(true);
			lblStatusDesatualizado.setVisible(false);
			lblStatusModoDtc.setVisible(false);
		} else {
			lblStatusConectado.setBackground(new Color(178, 34, 34));
			lblStatusConectado.setText(" " + R.get("barrastatus.ecudesconectada") + " ");
			lblStatusDadosEcu.setText("");
			lblStatusDesatualizado.setVisible(false);
			lblStatusModoDtc.setVisible(false);
		}
	}

	/*
	 * Metodos para definir a barra de status.
	 */

	private JToolBar criarBarraStatus() {

		JToolBar barra = new JToolBar();
		barra.setFloatable(false);

		barra.add(criarLabelStatusConectado());
		barra.add(criarLabelStatusModoDtc());
		barra.add(criarLabelStatusDesatualizado());
		barra.addSeparator();
		barra.add(criarLabelStatusDadosEcu());

		// Fills the labels as soon as they exist, so the bar shows a state before the
		// constructor's later refresh.
		processarStatusEcu();

		return barra;
	}

	/**
	 * Its background colour and text are set only by processarStatusEcu; here it gets white bold
	 * text on an opaque raised bevel.
	 */
	private JLabel criarLabelStatusConectado() {
		lblStatusConectado = new JLabel();
		lblStatusConectado.setHorizontalTextPosition(SwingConstants.CENTER);
		lblStatusConectado.setForeground(Color.WHITE);
		Font f = lblStatusConectado.getFont();
		lblStatusConectado.setFont(new Font(f.getName(), Font.BOLD, f.getSize()));
		lblStatusConectado.setOpaque(true);
		lblStatusConectado.setBorder(new BevelBorder(BevelBorder.RAISED));
		return lblStatusConectado;
	}

	private JLabel criarLabelStatusDesatualizado() {
		lblStatusDesatualizado = new JLabel();
		lblStatusDesatualizado.setHorizontalTextPosition(SwingConstants.CENTER);
		lblStatusDesatualizado.setForeground(Color.WHITE);
		// The text and orange colour are fixed here; processarStatusEcu only toggles visibility.
		lblStatusDesatualizado.setBackground(new Color(255, 140, 0));
		Font f = lblStatusDesatualizado.getFont();
		lblStatusDesatualizado.setFont(new Font(f.getName(), Font.BOLD, f.getSize()));
		lblStatusDesatualizado.setOpaque(true);
		lblStatusDesatualizado.setBorder(new BevelBorder(BevelBorder.RAISED));
		lblStatusDesatualizado.setText(" " + R.get("barrastatus.firmwaredesatualizado") + " ");
		return lblStatusDesatualizado;
	}

	private JLabel criarLabelStatusModoDtc() {
		lblStatusModoDtc = new JLabel();
		lblStatusModoDtc.setHorizontalTextPosition(SwingConstants.CENTER);
		lblStatusModoDtc.setForeground(Color.WHITE);
		// Like the outdated label, the text is fixed and processarStatusEcu only shows or hides
		// it.
		lblStatusModoDtc.setBackground(new Color(160, 82, 45));
		Font f = lblStatusModoDtc.getFont();
		lblStatusModoDtc.setFont(new Font(f.getName(), Font.BOLD, f.getSize()));
		lblStatusModoDtc.setOpaque(true);
		lblStatusModoDtc.setBorder(new BevelBorder(BevelBorder.RAISED));
		lblStatusModoDtc.setText(" " + R.get("barrastatus.mododtc") + " ");
		return lblStatusModoDtc;
	}

	/**
	 * Left empty; processarStatusEcu writes the device details into it.
	 */
	private JLabel criarLabelStatusDadosEcu() {
		lblStatusDadosEcu = new JLabel();
		return lblStatusDadosEcu;
	}

	/*
	 * Getters
	 */

	public JFrame getTela() {
		// Null when this instance was blocked by the single-window guard in the constructor.
		return tela;
	}

}
