/*
 * Builds a PowerGrip setup panel with an "installed" checkbox bound to a map field, a
 * serial-number panel, and an ECU-model label next to a convert button. eventoCarregar starts a
 * single background polling thread, guarded by the monitorar flag, and refreshes the model label.
 * eventoFechar clears that flag so the loop stops. While the ECU link is in real-time mode, the
 * loop sends an N3 command each second, copies the PowerGrip readings into the serial panel and
 * hides the convert button. Otherwise it shows zero devices and shows the button.
 */
package br.com.galnotix.ecumanager.gui.powergrip.opcaopanel.powergrip;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaPowerGripFactory;
import br.com.galnotix.ecumanager.data.enuns.MonitoramentoComandoEnum;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.gui.control.CheckCampo;
import br.com.galnotix.ecumanager.gui.control.SerialPanel;
import br.com.galnotix.ecumanager.gui.monitoramento.data.MonitoramentoEnum;
import br.com.galnotix.ecumanager.gui.monitoramento.data.MotorMonitor;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.gui.principal.modulo.TelaModeloEcu;
import br.com.galnotix.ecumanager.gui.principal.modulo.TelaModeloMapaConversao;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Frame;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.FocusManager;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class OpcaoRedeCan_PowerGrip_Setup extends PanelOpcao {
	private CheckCampo chkInstalado;

	private SerialPanel serialPanel;

	private JLabel lblModeloEcu;
	private JButton botaoConverterModelo;
	/**
	 * Shared between the UI code and the polling thread: set to true when the thread starts and to
	 * false by eventoFechar, which is the only way the loop ends.
	 */
	private boolean monitorar;

	public OpcaoRedeCan_PowerGrip_Setup() {
		super(R.get("powergrip.op.setup.caminho"), R.get("powergrip.op.setup.title"), ItemOpcaoCor.VERDE);
	}

	@Override
	protected JPanel criarPanelConteudo() {
		// DefaultFormBuilder skips the 30dlu gap column on each append, so the data panel lands in
		// the first column and the serial panel in the third. The separator and the model panel
		// then go on later rows.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 30dlu, pref", "top:pref"));

		builder.append(criarPanelDados());
		builder.append(criarPanelSerial());
		builder.appendSeparator(R.get("op.roxo.dadosmapa.sep.modeloecu"));
		builder.append(criarPanelModeloECU());

		builder.border(Borders.DIALOG);
		return builder.getPanel();
	}

	private JPanel criarPanelDados() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow"));
		builder.append(criarCheckInstalado());
		return builder.getPanel();
	}

	private JPanel criarPanelSerial() {
		SerialPanel serial = new SerialPanel(R.get("powergrip.op.setup.modulopowergrip"));
		serialPanel = serial;
		return serial.getPanel();
	}

	private CheckCampo criarCheckInstalado() {
		CheckCampo chk = new CheckCampo(R.get("powergrip.op.setup.instalado"));
		chk.setCampoMapa(MapaEnum.GERAL_PG_CONFIG);
		chkInstalado = chk;
		return chk;
	}

	private void iniciarMonitoramento() {
		// eventoCarregar runs again after each model change (see selecionarModeloEcu), so this
		// guard keeps it to one polling thread.
		if (monitorar) {
			return;
		}
		monitorar = true;
		new Thread(() -> {
			ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
			MotorMonitor motorMonitor = MotorMonitor.getInstance();
			while (monitorar) {
				try {

					boolean tempoReal = comunicadorEcu.isModoTempoReal();
					if (tempoReal) {
						if (botaoConverterModelo.isVisible()) {
							botaoConverterModelo.setVisible(false);
						}
						motorMonitor.processarComandoEcuIndividual(MonitoramentoComandoEnum.COMANDO_N3);

						// The device count is taken from the checkbox, not from the ECU: 1 when
						// checked, else 0. The serial panel shows that many rows.
						int dispositivoInstalado = 0;
						if (chkInstalado.isSelected()) {
							dispositivoInstalado = 1;
						}

						serialPanel.setQtdDispositivos(dispositivoInstalado);
						
						if (dispositivoInstalado == 1) {
							// Fills device slot 0. Each reading is narrowed to float and then
							// truncated to int, so a reading of 12.9 shows as 12.
							serialPanel.setNumeroSerie(0,
									(int) (float) motorMonitor.get(MonitoramentoEnum.N3_POWERGRIP_CONFIGURADO),
									(int) (float) motorMonitor.get(MonitoramentoEnum.N3_POWERGRIP_CONECTADO),
									(int) (float) motorMonitor.get(MonitoramentoEnum.N3_POWERGRIP_CODIGO_PRODUTO),
									(int) (float) motorMonitor.get(MonitoramentoEnum.N3_POWERGRIP_VERSAO_PLACA),
									(int) (float) motorMonitor.get(MonitoramentoEnum.N3_POWERGRIP_SERIAL_HI),
									(int) (float) motorMonitor.get(MonitoramentoEnum.N3_POWERGRIP_SERIAL_LO),
									(int) (float) motorMonitor.get(MonitoramentoEnum.N3_POWERGRIP_VERSAO_SOFTWARE));
						}
					} else {
						serialPanel.setQtdDispositivos(0);
						if (!botaoConverterModelo.isVisible()) {
							botaoConverterModelo.setVisible(true);
						}
					}
					// Poll interval of one second. The modo-tempo-real check is repeated on every
					// pass, so the button visibility follows the link state.
					Thread.sleep(1000);
				} catch (Exception ex) {
					// Any failure in a pass is printed and followed by a longer two-second pause,
					// then the loop retries rather than ending the thread.
					ex.printStackTrace();
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	private JPanel criarPanelModeloECU() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref"));
		builder.append(criarLabelModeloEcu(), criarBotaoConverterMapaModeloEcu());
		return builder.getPanel();
	}

	private JLabel criarLabelModeloEcu() {
		lblModeloEcu = new JLabel();
		lblModeloEcu.setVerticalTextPosition(SwingConstants.BOTTOM);
		lblModeloEcu.setHorizontalTextPosition(SwingConstants.CENTER);
		lblModeloEcu.setIconTextGap(0);
		return lblModeloEcu;
	}

	private JButton criarBotaoConverterMapaModeloEcu() {
		JButton botao = new JButton(R.get("op.roxo.dadosmapa.botaoselecionarmodel"));
		botao.setMnemonic(R.getChar("op.roxo.dadosmapa.botaoselecionarmodel_key"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/converter.png")));
		botao.addActionListener((e) -> {
			// The model selection is queued with invokeLater, so it runs after the current click
			// event has finished.
			SwingUtilities.invokeLater(this::selecionarModeloEcu);
		});
		botao.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Enter moves focus to the next component instead of activating the button; only a
				// click or the mnemonic opens the model dialog.
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					SwingUtilities.invokeLater(() -> {
						FocusManager.getCurrentManager().focusNextComponent();
					});
				}
			}
		});
		botaoConverterModelo = botao;
		return botao;
	}

	/**
	 * Opens the model dialog, starting from the current model; closing it without confirming
	 * returns with nothing changed.
	 */
	private void selecionarModeloEcu() {
		MotorMapa motorMapa = MotorMapaPowerGripFactory.getInstance();
		ModeloECU modeloEcuAtual = motorMapa.getModeloECU();
		Frame telaParent = TelaPrincipal.instance.getTela();
		TelaModeloEcu telaModeloEcu = new TelaModeloEcu(telaParent, false);
		telaModeloEcu.setInicialModeloECU(modeloEcuAtual);
		if (!telaModeloEcu.abrir()) {
			return;
		}
		ModeloECU modeloECUSelecionado = telaModeloEcu.getModeloECU();
		// Verifica se há conversão de mapa
		if (modeloECUSelecionado != modeloEcuAtual
				&& !(((modeloEcuAtual == ModeloECU.POWER_INJECT
						|| modeloEcuAtual == ModeloECU.POWER_INJECT_LCD)
						&& (modeloECUSelecionado == ModeloECU.POWER_INJECT
								|| modeloECUSelecionado == ModeloECU.POWER_INJECT_LCD)))) {
			// A conversion dialog is needed only when the model actually changes. A move between
			// POWER_INJECT and POWER_INJECT_LCD, in either direction, skips it; for example,
			// POWER_INJECT to POWER_INJECT_LCD goes straight to setModeloECU. Cancelling the
			// conversion leaves the model unchanged.
			TelaModeloMapaConversao telaConversao = new TelaModeloMapaConversao(telaParent, modeloEcuAtual,
					modeloECUSelecionado, true);
			if (!telaConversao.abrir()) {
				return;
			}
		}
		// The model is set before the current map bytes are read back and passed to setMapa, so
		// they are reapplied under the new model.
		motorMapa.setModeloECU(modeloECUSelecionado);
		byte[] mapa = motorMapa.getMapa();
		motorMapa.setMapa(mapa, false);
		// Refreshes the label for the new model; the running monitor is kept because of the guard
		// in iniciarMonitoramento.
		eventoCarregar();
		TelaPrincipal.instance.atualizarArvorePowerGrip();
	}

	@Override
	public void eventoFechar() {
		// The loop sees this only at its next check, so it may finish one more pass and its sleep
		// first.
		monitorar = false;
	}

	@Override
	public void eventoCarregar() {
		iniciarMonitoramento();
		MotorMapa motorMapa = MotorMapaPowerGripFactory.getInstance();
		ModeloECU modeloECU = motorMapa.getModeloECU();
		// The icon path and the caption both come from the model currently held by the PowerGrip
		// map.
		lblModeloEcu.setIcon(new ImageIcon(getClass().getResource(modeloECU.getImagem())));
		lblModeloEcu.setText(modeloECU.getNome());
	}
}
