package br.com.galnotix.ecumanager.gui.principal;

import br.com.galnotix.ecumanager.config.ArquivoRecenteItem;
import br.com.galnotix.ecumanager.config.GerenciadorConfiguracao;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.mapa3d.MotorSondaLearn;
import br.com.galnotix.ecumanager.datalogger.TelaDataloggerPanel;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.ecu.exception.EcuException;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.monitoramento.MonitoramentoPanel;
import br.com.galnotix.ecumanager.gui.powergrip.TelaPowerGripPanel;
import br.com.galnotix.ecumanager.gui.principal.modulo.TelaModeloMapaConversao;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;
import br.com.galnotix.ecumanager.mapa.GravadorMapaFormato;
import br.com.galnotix.ecumanager.mapa.MapaFormato;
import java.awt.Component;
import java.awt.Cursor;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import javax.swing.FocusManager;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.java.balloontip.BalloonTip;
import net.java.balloontip.utils.TimingUtils;

public class TelaPrincipal {
	private JFrame tela;
	private PanelOpcao panelOpcaoAberto;
	private JButton botaoCancelar;
	private JButton botaoLerEcu;
	private JButton botaoEnviarEcu;
	private JButton botaoFecharMapa;
	public JTabbedPane tabs;
	private TelaDataloggerPanel dataloggerPanel;
	private TelaPowerGripPanel powerGripPanel;
	private MonitoramentoPanel monitoramentoPanel;
	private JTree arvore;
	private JLabel lblStatusConectado;
	private boolean modoTempoReal = false;
	private boolean ocorreuAutoSaveTemporizado = false;
	private String enderecoMapa = "";
	private boolean mapaAberto = false;

	private void enviarEcu(int numMapa, boolean trocarMapa) {
		System.out.println("Mapa: " + numMapa);

		// Moving focus to the tree and then back makes the focused editor commit any pending value
		// before the map bytes are read below. The original owner gets focus back on a later
		// event-loop pass.
		Component comp = FocusManager.getCurrentManager().getFocusOwner();

		if (comp != null) {
			arvore.requestFocus();
			SwingUtilities.invokeLater(comp::requestFocus);
		}

		ModeloECU modeloMapa = MotorMapaFactory.getInstance().getModeloECU();
		ModeloECU modeloConectado = ComunicadorEcu.getCurrentInstance().getModeloECU();

		// Stops the send when the connected ECU's serial check fails, before any state is changed.
		if (!ComunicadorEcu.getCurrentInstance().validarNumSerieOrigem(MotorMapaFactory.getInstance())) {
			return;
		}

		// The connected ECU's serial number becomes the map's origin serial. It is later written
		// into saved files and compared in verificarMapaEmEdicaoNaoSalvo.
		byte[] numSerieOrigem = ComunicadorEcu.getCurrentInstance().getNumSerie();
		MotorMapaFactory.getInstance().setNumSerieOrigem(numSerieOrigem);

		// Modelos diferentes exigem conversão, exceto entre as variantes do Power Inject.
		if (modeloMapa != modeloConectado && (modeloMapa != ModeloECU.POWER_INJECT
				&& modeloMapa != ModeloECU.POWER_INJECT_LCD
				|| modeloConectado != ModeloECU.POWER_INJECT && modeloConectado != ModeloECU.POWER_INJECT_LCD)) {
			TelaModeloMapaConversao telaConversao = new TelaModeloMapaConversao(tela, modeloMapa, modeloConectado);

			if (!telaConversao.abrir()) {
				return;
			}

			// The conversion was accepted, so the map is retagged with the connected model. Its
			// bytes are then set again so they are handled under that model before controls
			// refresh.
			MotorMapaFactory.getInstance().setModeloECU(modeloConectado);
			byte[] mapa = MotorMapaFactory.getInstance().getMapa();
			MotorMapaFactory.getInstance().setMapa(mapa, false);
			atualizarDadosControles();
		}

		// Both buttons stay disabled until the delayed thread below re-enables them. This happens
		// whether or not the send failed.
		botaoLerEcu.setEnabled(false);
		botaoEnviarEcu.setEnabled(false);

		Thread thEnviar = new Thread(() -> {
			final ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
			byte[] mapaEnvio = MotorMapaFactory.getInstance().getMapa();

			try {
				comunicadorEcu.gravarMapa(mapaEnvio, numMapa, trocarMapa);
				// Resets the ECU change counter only when the write succeeded.
				comunicadorEcu.setContadorAlteracoes(-1);
			} catch (EcuException ex) {
				TrataErro.tratar(ex);
			}

			// Marks the sent bytes as the saved baseline, so the unsaved-change check sees no
			// edits. This runs even if gravarMapa threw.
			MotorMapaFactory.getBasedMapa().setMapa(mapaEnvio, false);

			if (comunicadorEcu.isModoTempoReal()) {
				try {
					comunicadorEcu.setAgendarGravacaoNaRam(true);
				} catch (Exception ex) {
					TrataErro.tratar(ex);
				}
			}

			// A failed backup is only logged, never shown, so it cannot block a send that already
			// reached the ECU.
			try {
				gravarBackupEnvioEcu();
			} catch (Exception ex) {
				TrataErro.gravarLog(ex);
			}

			// Waits one second, then reads TrataErro.EM_ERRO to decide whether to show the success
			// balloon and reload the panel. UI work is posted back to the Swing thread.
			Thread th = new Thread(() -> {
				try {
					Thread.sleep(1 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (!TrataErro.EM_ERRO) {
					SwingUtilities.invokeLater(() -> {
						MotorMapaFactory.getBasedMapa().setMapa(mapaEnvio, false);
						MotorMapaFactory.getBasedMapa().setNomeMapa(MotorMapaFactory.getInstance().getNomeMapa());
						MotorMapaFactory.getBasedMapa().setNomeModulo(MotorMapaFactory.getInstance().getNomeModulo());
						panelOpcaoAberto.carregarDadosDoMapa();
					});

					BalloonTip balao = new BalloonTip(lblStatusConectado,
							R.get("telaprincipal.msgsenviadoecu"));
					TimingUtils.showTimedBalloon(balao, 1500);
				}

				SwingUtilities.invokeLater(() -> {
					botaoLerEcu.setEnabled(true);
					botaoEnviarEcu.setEnabled(true);
				});
			});
			th.start();
		});
		thEnviar.start();
	}

	private void cancelarAlteracoes() {

		botaoCancelar.setEnabled(false);
		botaoLerEcu.setEnabled(false);
		botaoEnviarEcu.setEnabled(false);

		arvore.requestFocus();

		Thread thCancelar = new Thread(() -> {
			final ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
			// Cancelling restores the baseline map, name and module into the working instance and
			// writes that baseline back to the ECU.
			byte[] mapaBased = MotorMapaFactory.getBasedMapa().getMapa();
			String nomeMapa = MotorMapaFactory.getBasedMapa().getNomeMapa();
			String nomeModulo = MotorMapaFactory.getBasedMapa().getNomeModulo();

			MotorMapaFactory.getInstance().setMapa(mapaBased, false);
			MotorMapaFactory.getInstance().setNomeMapa(nomeMapa);
			MotorMapaFactory.getInstance().setNomeModulo(nomeModulo);

			try {
				comunicadorEcu.gravarMapa(mapaBased);
				comunicadorEcu.setContadorAlteracoes(-1);
			} catch (Exception ex) {
				TrataErro.tratar(ex);
			}

			// If a timed auto-save wrote to the ECU, a RAM write is scheduled again and the flag
			// is cleared, so it is not repeated on the next cancel.
			if (ocorreuAutoSaveTemporizado) {
				try {
					comunicadorEcu.setAgendarGravacaoNaRam(true);
				} catch (Exception ex) {
					TrataErro.tratar(ex);
				}

				ocorreuAutoSaveTemporizado = false;
			}

			Thread th = new Thread(() -> {
				try {
					Thread.sleep(1 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (!TrataErro.EM_ERRO) {
					SwingUtilities.invokeLater(() -> {
						atualizarPanelOpcoesAberto();
						atualizarExibicaoNomeMapa();
					});

					BalloonTip balao = new BalloonTip(lblStatusConectado,
							R.get("telaprincipal.msgalteracoescanceladas"));
					TimingUtils.showTimedBalloon(balao, 2000);
				}

				SwingUtilities.invokeLater(() -> {
					botaoLerEcu.setEnabled(true);
					botaoEnviarEcu.setEnabled(true);
				});
			});
			th.start();
		});
		thCancelar.start();
	}

	private boolean salvarMapa() {
		boolean retorno = true;

		try {
			Component comp = FocusManager.getCurrentManager().getFocusOwner();

			if (comp != null) {
				arvore.requestFocus();
				SwingUtilities.invokeLater(comp::requestFocus);
			}

			File enderecoArquivo;

			// With no path yet, the user must choose a file. Cancelling the dialog returns false,
			// and verificarMapaEmEdicaoNaoSalvo treats that as aborting its caller.
			if (enderecoMapa.equals("")) {
				JFileChooser dlgAbrirArquivo = new JFileChooser(
						GerenciadorConfiguracao.getCurrentInstance().getUltimoLocalAberto());

				dlgAbrirArquivo.setFileSelectionMode(JFileChooser.FILES_ONLY);
				dlgAbrirArquivo.setDialogTitle(R.get("telaprincipal.dlgsalvarmapa.title"));
				dlgAbrirArquivo.setMultiSelectionEnabled(false);
				dlgAbrirArquivo.setFileFilter(new FileNameExtensionFilter(
						R.get("telaprincipal.filtrodlgsalvarmapa") + " (*.mpandoo)", "mpandoo"));
				dlgAbrirArquivo.setSelectedFile(new File(MotorMapaFactory.getInstance().getNomeMapa() + ".mpandoo"));

				if (dlgAbrirArquivo.showSaveDialog(tela) != JFileChooser.APPROVE_OPTION) {
					return false;
				}

				enderecoArquivo = dlgAbrirArquivo.getSelectedFile();
				GerenciadorConfiguracao.getCurrentInstance()
						.setUltimoLocalAberto(dlgAbrirArquivo.getSelectedFile().getParentFile().getAbsolutePath());
			} else {
				enderecoArquivo = new File(enderecoMapa);
			}

			// The return value reports whether the file was written. False also covers a declined
			// overwrite or a write error.
			retorno = executarGravacaoMapa(enderecoArquivo, false);
			panelOpcaoAberto.carregarDadosDoMapa();
		} catch (Exception ex) {
			TrataErro.tratar(tela, R.get("telaprincipal.msgerrosalvarmapapc"), ex);
		}

		return retorno;
	}

	private void salvarMapaComo() {
		try {
			arvore.requestFocus();
			JFileChooser dlgAbrirArquivo;

			dlgAbrirArquivo = new JFileChooser(GerenciadorConfiguracao.getCurrentInstance().getUltimoLocalAberto());

			dlgAbrirArquivo.setFileSelectionMode(JFileChooser.FILES_ONLY);
			dlgAbrirArquivo.setDialogTitle(R.get("telaprincipal.dlgsalvarmapacomo.title"));
			dlgAbrirArquivo.setMultiSelectionEnabled(false);
			dlgAbrirArquivo.setFileFilter(
					new FileNameExtensionFilter(R.get("telaprincipal.filtrodlgsalvarmapa") + " (*.mpandoo)", "mpandoo"));
			dlgAbrirArquivo.setSelectedFile(new File(enderecoMapa));

			if (dlgAbrirArquivo.showSaveDialog(tela) != JFileChooser.APPROVE_OPTION) {
				return;
			}

			File enderecoArquivo = dlgAbrirArquivo.getSelectedFile();
			GerenciadorConfiguracao.getCurrentInstance()
					.setUltimoLocalAberto(dlgAbrirArquivo.getSelectedFile().getParentFile().getAbsolutePath());
			executarGravacaoMapa(enderecoArquivo, true);
			panelOpcaoAberto.carregarDadosDoMapa();
		} catch (Exception ex) {
			TrataErro.tratar(tela, R.get("telaprincipal.msgerrosalvarmapapc"), ex);
		}
	}

	private boolean executarGravacaoMapa(File enderecoArquivo, boolean salvarComo) throws IOException {

		// Appends the extension when missing, e.g. "carro" becomes "carro.mpandoo".
		if (!enderecoArquivo.getName().endsWith(".mpandoo")) {
			enderecoArquivo = new File(enderecoArquivo.getAbsolutePath() + ".mpandoo");
		}

		byte[] mapa = MotorMapaFactory.getInstance().getMapa();

		// The overwrite check runs only for a first save or Save As. Plain Save to the known path
		// always overwrites.
		if (enderecoMapa.equals("") || salvarComo) {
			File dirEndereco = GerenciadorConfiguracao.getCurrentInstance().getLocalMapas();

			if (!dirEndereco.exists()) {
				if (!dirEndereco.mkdir()) {
					throw new IOException(String.format(R.get("telaprincipal.msgerrocriarpasta"),
							dirEndereco.getAbsolutePath()));
				}
			}

			boolean sobrescrever = true;

			if (enderecoArquivo.exists()) {
				// A file whose map and learning bytes match the current ones is overwritten
				// without asking.
				sobrescrever = verificarMapasIguais(enderecoArquivo, mapa);

				if (!sobrescrever) {
					int opcao = JOptionPane.showConfirmDialog(tela,
							R.get("telaprincipal.msgarquivoexistente"),
							R.get("msg.atencao"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
					// Only an explicit No declines. Closing the dialog counts as overwrite.
					sobrescrever = (opcao != JOptionPane.NO_OPTION);
				}
			}

			if (!sobrescrever) {
				return false;
			}
		}

		try {
			MapaFormato mapaFormato = new MapaFormato();
			mapaFormato.setNomeMapa(MotorMapaFactory.getInstance().getNomeMapa());
			mapaFormato.setNomeModulo(MotorMapaFactory.getInstance().getNomeModulo());
			mapaFormato.setMapa(mapa);
			mapaFormato.setNumSerieOrigem(MotorMapaFactory.getInstance().getNumSerieOrigem());
			mapaFormato.setModeloECU(MotorMapaFactory.getInstance().getModeloECU());
			mapaFormato.setSondaLearn(MotorSondaLearn.getInstance().getMapa());

			GravadorMapaFormato.gravarMapa(mapaFormato, enderecoArquivo);
		} catch (Exception ex) {
			TrataErro.tratar(tela, R.get("telaprincipal.msgerrosalvarmapapc"), ex);

			return false;
		}

		// In real-time mode the baseline is not moved by saving to disk. The baseline there tracks
		// what was sent to the ECU.
		if (!modoTempoReal) {
			MotorMapaFactory.getBasedMapa().setMapa(mapa, true);
			MotorMapaFactory.getBasedMapa().setModeloECU(MotorMapaFactory.getInstance().getModeloECU());
			MotorMapaFactory.getBasedMapa().setNumSerieOrigem(MotorMapaFactory.getInstance().getNumSerieOrigem());
		}

		// From here on, plain Save reuses this absolute path, and the file is recorded in the
		// recent-files list.
		enderecoMapa = enderecoArquivo.getAbsolutePath();
		GerenciadorConfiguracao.getCurrentInstance().inserirArquivoRecente(new ArquivoRecenteItem(
				MotorMapaFactory.getInstance().getNomeMapa(), new Date(), enderecoMapa));

		exibirNomeMapaTitulo();

		BalloonTip balao = new BalloonTip(lblStatusConectado,
				R.get("telaprincipal.msgmapasalvosucesso"));

		TimingUtils.showTimedBalloon(balao, 1500);

		return true;
	}

	/**
	 * Keeps one backup per ECU serial number. Every file in that folder is deleted first, so only
	 * the latest transfer remains. Any failed delete aborts the backup with an IOException.
	 */
	private void gravarBackupEnvioEcu() throws Exception {
		File dirBackup = GerenciadorConfiguracao.getCurrentInstance().getLocalUltimaTransferencia();
		File dirEndereco = new File(dirBackup, ComunicadorEcu.getCurrentInstance().getNumSerieFormatado());

		if (!dirEndereco.exists()) {
			if (!dirEndereco.mkdirs()) {
				throw new IOException(String.format(R.get("telaprincipal.msgerrocriarpasta"),
						dirEndereco.getAbsolutePath()));
			}
		}

		// Exclui os arquivos da pasta.
		File[] arqExistentes = dirEndereco.listFiles();

		if (arqExistentes != null) {
			for (File arq : arqExistentes) {
				if (!arq.delete()) {
					throw new IOException(String.format(R.get("telaprincipal.msgerroexcluirarquivo"),
							arq.getAbsolutePath()));
				}
			}
		}

		String nomeMapa = MotorMapaFactory.getInstance().getNomeMapa();

		// A blank or whitespace-only map name falls back to "Galnotix.mpandoo".
		if (nomeMapa.trim().equals("")) {
			nomeMapa = "Galnotix";
		}

		File endArq = new File(dirEndereco, nomeMapa + ".mpandoo");

		MapaFormato mapaFormato = new MapaFormato();
		mapaFormato.setNomeMapa(nomeMapa);
		mapaFormato.setNomeModulo(MotorMapaFactory.getInstance().getNomeModulo());
		mapaFormato.setMapa(MotorMapaFactory.getInstance().getMapa());
		mapaFormato.setModeloECU(MotorMapaFactory.getInstance().getModeloECU());
		mapaFormato.setNumSerieOrigem(MotorMapaFactory.getInstance().getNumSerieOrigem());
		mapaFormato.setSondaLearn(MotorSondaLearn.getInstance().getMapa());

		GravadorMapaFormato.gravarMapa(mapaFormato, endArq);
	}

	/**
	 * Compares the 2048 map bytes first, then the 256 learning bytes only if the maps matched.
	 * When reading the file fails, the error is only logged and the comparison runs against the
	 * zero-filled default arrays. Loop lengths come from the file's arrays.
	 */
	private boolean verificarMapasIguais(File arq, byte[] mapa) {
		byte[] mapaArquivo = new byte[2048];
		byte[] aprendizadoArquivo = new byte[256];

		try {
			MapaFormato mapaFormato = GravadorMapaFormato.lerMapa(arq);
			mapaArquivo = mapaFormato.getMapa();
			aprendizadoArquivo = mapaFormato.getSondaLearn();
		} catch (Exception ex) {
			TrataErro.gravarLog(ex);
		}

		boolean mapasIguais = true;

		for (int i = 0; i < mapaArquivo.length; i++) {
			if (mapa[i] != mapaArquivo[i]) {
				// Há diferenças.
				mapasIguais = false;
				break;
			}
		}

		if (mapasIguais) {
			byte[] mapaAprendizado = MotorSondaLearn.getInstance().getMapa();

			for (int i = 0; i < aprendizadoArquivo.length; i++) {
				if (mapaAprendizado[i] != aprendizadoArquivo[i]) {
					// Há diferenças.
					mapasIguais = false;
					break;
				}
			}
		}

		return mapasIguais;
	}

	public void fechar() {
		// The work runs on the Swing thread. The checks go in priority order: leave real-time
		// mode, resolve unsaved edits, close the ECU map, then switch to an open PowerGrip map or
		// datalogger log. Only when nothing is open does it return to the opening screen.
		Thread thFechando = new Thread(() -> SwingUtilities.invokeLater(() -> {
			monitoramentoPanel.gravarConfiguracoes();

			if (modoTempoReal) {
				sairDoTempoReal();
				return;
			}

			if (!verificarMapaEmEdicaoNaoSalvo(true)) {
				return;
			}

			// Selecting the first tree row moves away from the open option panel before its close
			// event fires.
			arvore.setSelectionRow(0);

			if (mapaAberto) {
				if (panelOpcaoAberto != null) {
					try {
						panelOpcaoAberto.eventoFechar();
					} catch (Exception ex) {
						ex.printStackTrace();
						TrataErro.gravarLog(ex);
					}
				}

				mapaAberto = false;
				iniciarMapaEmBranco();
				atualizarAmbiente();
			} else if (powerGripPanel.isMapaAberto()) {
				this.setarTabModulo(ModuloEnum.POWERGRIP);
			} else if (dataloggerPanel.temLogsAbertos()) {
				this.setarTabModulo(ModuloEnum.DATALOGGER);
			} else {
				// Nesting invokeLater lets the disabled button and wait cursor paint before
				// abrirTelaAbertura blocks the event loop. The finally block restores them even if
				// it throws.
				SwingUtilities.invokeLater(() -> {
					botaoFecharMapa.setEnabled(false);
					tela.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

					SwingUtilities.invokeLater(() -> {
						try {
							abrirTelaAbertura();
						} finally {
							tela.setCursor(Cursor.getDefaultCursor());
							botaoFecharMapa.setEnabled(true);
						}
					});
				});
			}
		}));
		thFechando.start();
	}

	/**
	 * Returns true when the caller may continue. A closed map, or one equal to the baseline,
	 * continues without a prompt.
	 */
	private boolean verificarMapaEmEdicaoNaoSalvo(boolean exibirBotaoCancelar) {
		if (!this.mapaAberto) {
			return true;
		}

		byte[] mapaBased = MotorMapaFactory.getBasedMapa().getMapa();
		byte[] mapa = MotorMapaFactory.getInstance().getMapa();
		boolean mapasIguais = true;

		// Any difference in model, origin serial or the first 2048 map bytes counts as unsaved.
		if (MotorMapaFactory.getInstance().getModeloECU() != MotorMapaFactory.getBasedMapa().getModeloECU()) {
			mapasIguais = false;
		} else if (!Arrays.equals(MotorMapaFactory.getInstance().getNumSerieOrigem(),
				MotorMapaFactory.getBasedMapa().getNumSerieOrigem())) {
			mapasIguais = false;
		} else {
			for (int i = 0; i < 2048; i++) {
				if (mapa[i] != mapaBased[i]) {
					// Há diferenças.
					mapasIguais = false;
					break;
				}
			}
		}

		// Without a cancel button, a map never saved to disk is always treated as unsaved, even
		// when it matches the baseline.
		if (!exibirBotaoCancelar && this.enderecoMapa.equals("")) {
			mapasIguais = false;
		}

		if (mapasIguais) {
			return true;
		}

		// The ECU manager tab is shown first so the prompt refers to the visible map.
		setarTabModulo(ModuloEnum.ECUMANAGER);
		boolean abortarProcesso = false;
		int opcao = JOptionPane.showConfirmDialog(tela,
				R.get("telaprincipal.msgsalvaralteracaomapa"),
				R.get("msg.atencao"),
				exibirBotaoCancelar ? JOptionPane.YES_NO_CANCEL_OPTION : JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE);

		switch (opcao) {
			case JOptionPane.YES_OPTION:
				abortarProcesso = !salvarMapa();
				break;

			// With a cancel button, No means discard and continue. Without one, No aborts, because
			// that prompt offers no other way to stop.
			case JOptionPane.NO_OPTION:
				if (!exibirBotaoCancelar) {
					abortarProcesso = true;
				}
				break;

			case JOptionPane.CANCEL_OPTION:
			case JOptionPane.CLOSED_OPTION:
				abortarProcesso = true;
				break;
		}

		return !abortarProcesso;
	}

	private boolean verificarLogsEmEdicaoNaoSalvo() {
		return dataloggerPanel.fecharTodosLogs();
	}

	private boolean verificarPowerGripNaoSalvo() {
		// Sem mapa aberto não há o que salvar.
		return !this.powerGripPanel.isMapaAberto()
				|| this.powerGripPanel.verificarMapaEmEdicaoNaoSalvo(true);
	}

	void lerLogEcu() {
		// Selects the datalogger tab by its enum position. The read is deferred so the tab switch
		// is processed first.
		tabs.setSelectedIndex(ModuloEnum.DATALOGGER.ordinal());

		SwingUtilities.invokeLater(() -> dataloggerPanel.lerLogEcu());
	}

}
