/*
 * Builds a settings panel for up to eight digital wideband/EGT probes on the CAN network. It
 * combines a quantity field, a grid of per-probe option combos, a hidden reconfigure button and a
 * serial panel of per-device status. Edits go into the shared engine map: the quantity is bound to
 * B2_WIDEBAND_EGT_QTDE_INSTALADA and may rewrite the individual-correction flag, and each probe's
 * two combos are packed into one B3_CONFIG_WIDE_EGT byte. eventoCarregar reads the map, sets the
 * quantity range by ECU model and starts a background polling thread that refreshes device status
 * and serial data each second in real-time mode. eventoFechar stops that thread.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.verde;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.MonitoramentoComandoEnum;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.ecu.exception.EcuException;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.control.SerialPanel;
import br.com.galnotix.ecumanager.gui.control.TxtInt;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampo;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampoModel;
import br.com.galnotix.ecumanager.gui.monitoramento.data.MonitoramentoEnum;
import br.com.galnotix.ecumanager.gui.monitoramento.data.MotorMonitor;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.gui.principal.calibracao.TelaReconfigureWideband;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.Sizes;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class OpcaoRedeCan_WidebandEgt_Setup extends PanelOpcao {
	/**
	 * Bit positions inside each probe's config byte: the analog output choice lives in bit 2 and
	 * the display choice in bit 3.
	 */
	private static final int CAMPO_OPCAO_SAIDA_ANALOG = 2;
	private static final int CAMPO_OPCAO_DISPLAY = 3;
	
	private TxtInt txtQuantidade;
	private JButton botaoReconfigurar;
	private JPanel panelReconfigurar;
	/**
	 * Read from the map in eventoCarregar; changing the quantity recomputes the
	 * individual-correction flag only when this is true.
	 */
	private boolean sondaCorrecaoIndividual;
	/**
	 * Loop flag for the polling thread: iniciarMonitoramento sets it and eventoFechar clears it,
	 * so the loop ends at its next check.
	 */
	private boolean monitorar;
	private SerialPanel serialPanel;
	/**
	 * Filled by the serial panel's criarPanelItem, indexed by the 0-based slot, and read by the
	 * polling loop to show each probe's status.
	 */
	private PanelItemWideband[] panelDispositivos;
	private JPanel panelOpcao;
	private ComboCampo[] cboSaidaAnalog;
	private ComboCampo[] cboDisplay;
	private JLabel[] lblRotulo;
	private JLabel[] lblEspaco;
	
	public OpcaoRedeCan_WidebandEgt_Setup() {
		super(
			R.get("op.verde.wideband.caminho"),
			R.get("op.verde.wideband.title"),
			ItemOpcaoCor.VERDE
		);
	}

	@Override
	protected JPanel criarPanelConteudo() {
		// Every per-probe array takes this length of eight, matching the quantity field's widest
		// range. They must exist before criarPanelDados and criarPanelSerial run, because those
		// builders store their components into them.
		panelDispositivos = new PanelItemWideband[8];
		lblRotulo = new JLabel[panelDispositivos.length];
		lblEspaco = new JLabel[panelDispositivos.length];
		cboSaidaAnalog = new ComboCampo[panelDispositivos.length];
		cboDisplay = new ComboCampo[panelDispositivos.length];

		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 30dlu, pref", "top:pref"));
		
		builder.append(criarPanelDados());
		builder.append(criarPanelSerial());
		
		builder.border(Borders.DIALOG);
		return builder.getPanel();
	}
	
	private JPanel criarPanelDados() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("right:pref, 4dlu, pref, 50dlu"));
		
		builder.append(R.get("op.verde.wideband.quantidade"), criarCampoQuantidade());
		// Starts hidden; the polling loop shows it only when at least one device is installed and
		// the ECU is in real-time mode.
		builder.append(criarPanelReconfigurar(), 3);
		builder.append(criarPanelOpcao(), 4);
		
		builder.border(Borders.DIALOG);
		return builder.getPanel();
	}
	
	private JPanel criarPanelReconfigurar() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow"));
		
		builder.append("");
		builder.appendSeparator();
		builder.append("");
		builder.append("");
		builder.append(criarBotaoReconfigurar());
		
		JPanel panel = builder.getPanel();
		
		panel.setVisible(false);
		panelReconfigurar = panel;
		
		return panel;
	}
	
	private JButton criarBotaoReconfigurar() {
		JButton botao = new JButton();
		
		// Configura o botão
		botao.setText(R.get("op.verde.wideband.reconfigurar"));
		botao.setMnemonic(R.getChar("op.verde.wideband.reconfigurar_key"));
		botao.setToolTipText(R.get("op.verde.wideband.reconfigurar_tip"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/velocidaderoda.png")));
		botao.addActionListener(e -> reconfigurar());
		
		botaoReconfigurar = botao;
		
		return botao;
	}
	
	private void reconfigurar() {
		SwingUtilities.invokeLater(() -> {
			JFrame telaPrincipal = TelaPrincipal.instance.getTela();
			TelaReconfigureWideband telaReconfig = new TelaReconfigureWideband(telaPrincipal);
			telaReconfig.abrir();
		});
	}
	
	private JPanel criarPanelOpcao() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref, 4dlu, pref"));
		
		// Blank cells and row steps pad the header so the two centred titles sit above the combo
		// columns.
		builder.append("");
		builder.nextRow();
		builder.append("");
		builder.nextRow();
		builder.append("");
		builder.nextRow();
		builder.append("");
		builder.appendTitle(R.get("op.verde.wideband.saidaanalog")).setHorizontalAlignment(SwingConstants.CENTER);
		builder.appendTitle(R.get("op.verde.wideband.display")).setHorizontalAlignment(SwingConstants.CENTER);
		
		for (int i = 0; i < lblRotulo.length; i++) {
			// pos is 1-based: it labels the row as "#1" to "#8", and the combo handlers turn it
			// back into an index with pos - 1.
			final int pos = i + 1;
			
			lblRotulo[i] = new JLabel("#" + pos);
			lblEspaco[i] = getLabelMargin(builder);
			
			builder.append(lblRotulo[i], criarComboSaidaAnalog(pos), criarComboDisplay(pos));
			// The line gap is set to zero after the first row only, so the later rows are spaced
			// by the small margin labels instead.
			if (i == 0) {
				builder.lineGapSize(Sizes.ZERO);
			}
			builder.append(lblEspaco[i]);
			builder.nextRow();
		}
		
		// Columns 3 and 5 share a group, giving both combo columns the same width.
		builder.getLayout().setColumnGroups(new int[][] { { 3, 5 } });
		
		JPanel panel = builder.getPanel();
		panelOpcao = panel;
		return panel;
	}
	
	private ComboCampo criarComboSaidaAnalog(int pos) {
		ComboCampo cbo = new ComboCampo();
		cbo.setModel(new ComboCampoModel(new String[] {
			R.get("op.verde.wideband.opcao.wide"),
			R.get("op.verde.wideband.opcao.egt")
		}));
		// Both combos of a row call the same handler, which rebuilds the whole byte from their two
		// current values.
		cbo.setGatilhoAteracaoValor(() -> tratarAlteracaoValorOpcao(pos));
		cboSaidaAnalog[pos - 1] = cbo;
		return cbo;
	}
	
	private ComboCampo criarComboDisplay(int pos) {
		ComboCampo cbo = new ComboCampo();
		cbo.setModel(new ComboCampoModel(new String[] {
			R.get("op.verde.wideband.opcao.wide"),
			R.get("op.verde.wideband.opcao.egt")
		}));
		cbo.setGatilhoAteracaoValor(() -> tratarAlteracaoValorOpcao(pos));
		cboDisplay[pos - 1] = cbo;
		return cbo;
	}
	
	private JLabel getLabelMargin(DefaultFormBuilder builder) {
		// Three horizontal dialog units turned into pixels for this panel, used as a square spacer
		// under each row.
		int tamanhoEspacos = DefaultUnitConverter.getInstance().dialogUnitXAsPixel(3, builder.getPanel());
		
		JLabel lbl = new JLabel();
		
		lbl.setPreferredSize(new Dimension(tamanhoEspacos, tamanhoEspacos));
		
		return lbl;
	}
	
	private JPanel criarPanelSerial() {
		SerialPanel serial = new SerialPanel(R.get("op.verde.wideband.sonda")) {

			@Override
			protected JPanel criarPanelItem(int pos) {
				PanelItemWideband panelDispositivo = new PanelItemWideband(pos);
				// pos arrives 0-based and is used directly as the array index; PanelItemWideband
				// adds 1 when it talks to the ECU.
				OpcaoRedeCan_WidebandEgt_Setup.this.panelDispositivos[pos] = panelDispositivo;
				return panelDispositivo.getPanel();
			}
			
		};
		serialPanel = serial;
		return serial.getPanel();
	}

	private TxtInt criarCampoQuantidade() {
		// Bound to the map field. The range 0 to 8 is narrowed to 0 to 1 for FUEL_INJECT in
		// eventoCarregar. Each change reruns the correction check and the row visibility.
		TxtInt txt = new TxtInt(1)
			.minMax(0, 8)
			.setIncrDescr(1)
			.setCampoMapa(MapaEnum.B2_WIDEBAND_EGT_QTDE_INSTALADA);
		txt.setGatilhoAteracaoValor(() -> {
			tratarCorrecaoIndividualPorCilindro();
			tratarPanelOpcoes();
		});
		txtQuantidade = txt;
		return txt;
	}
	
	/**
	 * Example: with 4 cylinders and 3 probes installed the flag is written as 0; with 4 or more
	 * probes it is written as 1. Nothing is written if the flag was off at load.
	 */
	private void tratarCorrecaoIndividualPorCilindro() {
		if (sondaCorrecaoIndividual) {
			MotorMapa motorMapa = MotorMapaFactory.getInstance();

			int numCilindros = (Integer)motorMapa.get(MapaEnum.B0_CONFIG_CILINDROS);
			int qtdSondaInstalada = txtQuantidade.getValue();
			int habilitar = 1;

			if (qtdSondaInstalada < numCilindros) {
				habilitar = 0;
			}
			
			motorMapa.set(MapaEnum.B2_INJ_CORR_SONDA_INDIVIDUAL_LIG_DESLIG, habilitar);
		}
	}
	
	private void tratarPanelOpcoes() {		
		int qtdSondaInstalada = txtQuantidade.getValue();

		// The whole grid hides at zero probes; otherwise only the first N rows show, so a quantity
		// of 3 shows rows #1 to #3.
		panelOpcao.setVisible(qtdSondaInstalada > 0);
		for (int i = 0; i < lblRotulo.length; i++) {
			boolean visivel = (i < qtdSondaInstalada);
			lblRotulo[i].setVisible(visivel);
			cboSaidaAnalog[i].setVisible(visivel);
			cboDisplay[i].setVisible(visivel);
			lblEspaco[i].setVisible(visivel);
		}
	}
	
	private void tratarAlteracaoValorOpcao(int pos) {
		int i = pos - 1;
		
		int saidaAnalogica = cboSaidaAnalog[i].getValue();
		int display = cboDisplay[i].getValue();
		
		// Each combo value is 0 for wideband or 1 for EGT, shifted into its bit. Example: analog
		// EGT and display wideband give (1 << 2) + (0 << 3) = 4; both EGT give 4 + 8 = 12. The
		// stored byte holds only these two bits.
		int valorByte = (saidaAnalogica << CAMPO_OPCAO_SAIDA_ANALOG) + (display << CAMPO_OPCAO_DISPLAY);
		
		MotorMapa motorMapa = MotorMapaFactory.getInstance();
		motorMapa.set(MapaEnum.B3_CONFIG_WIDE_EGT, valorByte, i);
	}
	
	private void iniciarMonitoramento() {
		// Keeps a repeated eventoCarregar from starting a second thread while one still runs.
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
						// F2 is requested here only when the monitor is not already processing
						// monitoring; N2 is requested on every pass.
						if (!motorMonitor.isProcessaMonitoramento()) {
							motorMonitor.processarComandoEcuIndividual(MonitoramentoComandoEnum.COMANDO_F2);
						}
						
						motorMonitor.processarComandoEcuIndividual(MonitoramentoComandoEnum.COMANDO_N2);
						
						int qtdDispositivos = txtQuantidade.getValue();
						serialPanel.setQtdDispositivos(qtdDispositivos);

						panelReconfigurar.setVisible(qtdDispositivos > 0);
						
						for (int i = 0; i < panelDispositivos.length; i++) {
							if (i < qtdDispositivos) {
								// Monitor constants are looked up by a composed name, so slot 0
								// reads F2_WIDE_DIGITAL_1. A missing name makes valueOf throw,
								// which the catch below handles.
								panelDispositivos[i].setValor((Float) motorMonitor.get(MonitoramentoEnum.valueOf("F2_WIDE_DIGITAL_" + (i + 1))));
							} else {
								panelDispositivos[i] = null;
							}
						}
						
						// i is 1-based: device i reads the N2_WIDEBAND_i_* fields and fills serial
						// row i - 1, each Float cut to an int.
						for (int i = 1; i <= qtdDispositivos; i++) {
							serialPanel.setNumeroSerie(
								i - 1,
								(int)((Float)motorMonitor.get(MonitoramentoEnum.valueOf("N2_WIDEBAND_" + (i) + "_CONFIGURADO"))).floatValue(),
								(int)((Float)motorMonitor.get(MonitoramentoEnum.valueOf("N2_WIDEBAND_" + (i) + "_CONECTADO"))).floatValue(),
								(int)((Float)motorMonitor.get(MonitoramentoEnum.valueOf("N2_WIDEBAND_" + (i) + "_CODIGO_PRODUTO"))).floatValue(),
								(int)((Float)motorMonitor.get(MonitoramentoEnum.valueOf("N2_WIDEBAND_" + (i) + "_VERSAO_PLACA"))).floatValue(),
								(int)((Float)motorMonitor.get(MonitoramentoEnum.valueOf("N2_WIDEBAND_" + (i) + "_SERIAL_HI"))).floatValue(),
								(int)((Float)motorMonitor.get(MonitoramentoEnum.valueOf("N2_WIDEBAND_" + (i) + "_SERIAL_LO"))).floatValue(),
								(int)((Float)motorMonitor.get(MonitoramentoEnum.valueOf("N2_WIDEBAND_" + (i) + "_VERSAO_SOFTWARE"))).floatValue()
							);
						}
					} else {
						// Outside real-time mode the serial list is emptied and the reconfigure
						// button hidden.
						serialPanel.setQtdDispositivos(0);
						panelReconfigurar.setVisible(false);
					}
					
					// One-second polling period; after any exception the loop waits two seconds
					// before trying again.
					Thread.sleep(1000);
				} catch (Exception ex) {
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
	
	@Override
	public void carregarDadosDoMapa() {
		super.carregarDadosDoMapa();
		carregarDadosOpcoes();
	}
	
	@Override
	public void eventoFechar() {
		// Only clears the flag; the polling thread finishes its current pass or sleep before it
		// stops.
		monitorar = false;
	}
	
	@Override
	public void eventoCarregar() {
		MotorMapa motorMapa = MotorMapaFactory.getInstance();
		// Read before monitoring starts and before any quantity change, since the correction check
		// depends on it.
		sondaCorrecaoIndividual = (Integer)motorMapa.get(MapaEnum.B2_INJ_CORR_SONDA_INDIVIDUAL_LIG_DESLIG) == 1;
		iniciarMonitoramento();
		
		ModeloECU modeloECU = motorMapa.getModeloECU();
		
		// FUEL_INJECT allows at most one probe; every other model allows up to eight.
		if (modeloECU == ModeloECU.FUEL_INJECT) {
			txtQuantidade.minMax(0, 1);
		} else {
			txtQuantidade.minMax(0, 8);
		}
		
		carregarDadosOpcoes();
	}
	
	private void carregarDadosOpcoes() {
		MotorMapa motorMapa = MotorMapaFactory.getInstance();
		MotorMapa baseMapa = MotorMapaFactory.getBasedMapa();
		
		for (int i = 0; i < cboSaidaAnalog.length; i++) {
			int valorByte, saidaAnalogica, display;
			
			// The base map's byte sets each combo's initial value and the current map's byte sets
			// its shown value. Both decode bits 2 and 3 to 0 or 1; for example, byte 8 gives
			// analog 0 and display 1.
			valorByte = (int)baseMapa.get(MapaEnum.B3_CONFIG_WIDE_EGT, i);
			saidaAnalogica = ((valorByte & (1 << CAMPO_OPCAO_SAIDA_ANALOG)) != 0) ? 1 : 0;
			display = ((valorByte & (1 << CAMPO_OPCAO_DISPLAY)) != 0) ? 1 : 0;
			cboSaidaAnalog[i].setValorInicial(saidaAnalogica);
			cboDisplay[i].setValorInicial(display);
			
			valorByte = (int)motorMapa.get(MapaEnum.B3_CONFIG_WIDE_EGT, i);
			saidaAnalogica = ((valorByte & (1 << CAMPO_OPCAO_SAIDA_ANALOG)) != 0) ? 1 : 0;
			display = ((valorByte & (1 << CAMPO_OPCAO_DISPLAY)) != 0) ? 1 : 0;
			cboSaidaAnalog[i].setValue(saidaAnalogica);
			cboDisplay[i].setValue(display);
			cboSaidaAnalog[i].repaint();
			cboDisplay[i].repaint();
		}
	}

	/**
	 * One status label and one identify button for a serial slot; pos is that 0-based slot.
	 */
	private static class PanelItemWideband {
		private JPanel panel;
		private JLabel lblStatus;
		private JButton botaoIdentificar;
		private int pos;

		PanelItemWideband(int pos) {
			DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("center:pref:grow"));
			
			builder.append(criarLabelStatus());
			builder.append(criarBotaoIdentificar());
			
			this.pos = pos;
			
			panel = builder.getPanel();
		}
		
		private JLabel criarLabelStatus() {
			JLabel lbl = new JLabel();
			lbl.setHorizontalAlignment(SwingConstants.CENTER);
			lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));
			lblStatus = lbl;
			return lbl;
		}
		
		private JButton criarBotaoIdentificar() {
			JButton botao = new JButton();
			
			// Configura o botão
			botao.setText(R.get("op.verde.wideband.identificar"));
			botao.setToolTipText(R.get("op.verde.wideband.identificar_tip"));
			botao.setFocusable(false);
			botao.addActionListener(e -> identificarWideband());
			
			botaoIdentificar = botao;
			
			return botao;
		}
		
		private void identificarWideband() {
			// Disabled while the request runs; done re-enables it on the event thread whatever the
			// outcome.
			botaoIdentificar.setEnabled(false);
			
			SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {

				@Override
				protected Void doInBackground() throws Exception {
					// The ECU numbers devices from 1, so slot 0 identifies device 1.
					ComunicadorEcu.getCurrentInstance().identificarWidebandDigital(pos + 1);
					return null;
				}

				@Override
				protected void done() {
					botaoIdentificar.setEnabled(true);
					
					try {
						get();
					} catch (Exception ex) {
						// get wraps the background failure in an ExecutionException. Its cause is
						// shown to the user when it is an EcuException and is logged otherwise.
						Exception cause = (Exception) ex.getCause();

						if (cause instanceof EcuException) {
							TrataErro.tratar(TelaPrincipal.instance.getTela(), cause);
						} else {
							ex.printStackTrace();
							TrataErro.gravarLog(cause);
						}
					}
				}
				
			};
			
			worker.execute();
		}
		
		public void setValor(float valor) {
			String retorno;
			
			// Values from 0.58 to 1.31 are lambda readings. Values below 0.2 carry an error code
			// times 100, and anything else shows "....". Example: 0.05 rounds to code 5, shown as
			// "Erro 5:" with its message; codes 7 to 10 share one message, and codes outside 0 to
			// 12 leave it empty.
			if ((valor < 0.58f) || (valor > 1.31f)) {
				if (valor >= 0.2f) {
					retorno = "....";
				} else {
					String msg = "";
					int erro = Math.round(valor * 100);
					
					switch (erro) {
					case 0:
						msg = R.get("monitoramento.sonda.semcomunicacao");
						break;
	
					case 1:
						msg = R.get("monitoramento.sonda.desconectada");
						break;
	
					case 2:
						msg = R.get("monitoramento.sonda.heatercurtobat");
						break;
	
					case 3:
						msg = R.get("monitoramento.sonda.heatercurtognd");
						break;
	
					case 4:
						msg = R.get("monitoramento.sonda.baixatensaobat");
						break;
	
					case 5:
						msg = R.get("monitoramento.sonda.sinalcurtognd");
						break;
	
					case 6:
						msg = R.get("monitoramento.sonda.sinalcurtobat");
						break;
	
					case 7:
					case 8:
					case 9:
					case 10:
						msg = R.get("monitoramento.sonda.comunicacaospi");
						break;
	
					case 11:
						msg = R.get("monitoramento.sonda.naoaquece");
						break;
	
					case 12:
						msg = R.get("monitoramento.sonda.terrapotencia");
						break;
					}
					
					retorno = String.format("Erro %d: %s", erro, msg);
				}
			} else {
				// Exactly 0.58 shows "Lo" and 1.31 shows "Hi"; a reading such as 0.95 is shown
				// with two decimals and the lambda sign.
				if (valor == 0.58f) {
					retorno = "Lo";
				} else if (valor >= 1.31f) {
					retorno = "Hi";
				} else {
					retorno = String.format("%.02f \u03bb", valor);
				}
			}
			
			// setValor is called from the polling thread, so the label change is posted to the
			// event thread.
			SwingUtilities.invokeLater(() -> lblStatus.setText(retorno));
		}
		
		public JPanel getPanel() {
			return panel;
		}
	}
}
