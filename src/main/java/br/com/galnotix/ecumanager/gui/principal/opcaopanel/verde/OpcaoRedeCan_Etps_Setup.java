/*
 * Builds a settings panel for electronic throttle modules on a CAN network. On the left is a form
 * of fields, each bound to a map entry through setCampoMapa: module count, default throttle body,
 * pedal smoothing, minimum and cold-engine opening, and comfort level. On the right is a serial
 * panel with one item per module. Loading the panel starts a background thread that polls the ECU
 * once a second while it is in real-time mode, showing pedal and track voltages and passing module
 * identity data to the serial panel. Closing the panel clears the flag that ends that loop, and
 * the module-count field decides how many modules the loop reads.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.verde;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.MonitoramentoComandoEnum;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.gui.control.SerialPanel;
import br.com.galnotix.ecumanager.gui.control.TxtDouble;
import br.com.galnotix.ecumanager.gui.control.TxtInt;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampo;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampoModel;
import br.com.galnotix.ecumanager.gui.monitoramento.data.MonitoramentoEnum;
import br.com.galnotix.ecumanager.gui.monitoramento.data.MotorMonitor;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Font;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class OpcaoRedeCan_Etps_Setup extends PanelOpcao {
	
	/******************************
	 * INICIO PROPRIEDADES
	 *******************************/

	public TxtInt txtQuantidade;
	public TxtInt txtSuavizacaoPedal;
	public TxtInt txtEstrategiaConforto;
	public TxtDouble txtAberturaMinimaBorboleta;
	public TxtDouble txtAberturaBorboletaMotorFrio;
	
	private JLabel lblSuavizacaoPedal;
	private JLabel lblEstrategiaConforto;
	private JLabel lblAberturaMinimaBorboleta;
	private JLabel lblAberturaBorboletaMotorFrio;
	private JLabel lblUnidadeAberturaMinimaBorboleta;
	private JLabel lblUnidadeAberturaBorboletaMotorFrio;
	
	/**
	 * Set when the polling thread starts and cleared by eventoFechar; the thread keeps looping
	 * only while it is true, and it also stops a second thread from being started.
	 */
	private boolean monitorar;
	private SerialPanel serialPanel;
	/**
	 * Holds two slots, filled by the serial panel's criarPanelItem through its position index; the
	 * polling loop sets any slot at or past the current module count to null.
	 */
	private PanelItemTps[] panelDispositivos = new PanelItemTps[2];
	
	/******************************
	 * FIM PROPRIEDADES
	 *******************************/
	
	public OpcaoRedeCan_Etps_Setup() {
		super(R.get("op.verde.etps.caminho"), R.get("op.verde.etps.title"), ItemOpcaoCor.VERDE);
	}

	@Override
	protected JPanel criarPanelConteudo() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 30dlu, pref", "top:pref"));
		builder.append(criarPanelDados());
		builder.append(criarPanelSerial());
		builder.border(Borders.DIALOG);
		return builder.getPanel();
	}
	
	private JPanel criarPanelDados() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("right:100dlu, 4dlu, pref, 4dlu, pref"));
		
		builder.appendSeparator(R.get("op.verde.etps.sep.etpsviaredecan"));
		builder.append(R.get("op.verde.etps.quantidade"), criarCampoQuantidade(), new JLabel());
		builder.append(R.get("op.verde.etps.borboletapadrao"), criarComboBorboletaPadrao(), new JLabel());
		
		builder.appendSeparator(R.get("op.verde.etps.sep.suavizacaopedal"));
		builder.append(lblSuavizacaoPedal = new JLabel(R.get("op.verde.etps.nivel")), criarCampoSuavizacaoPedal(), new JLabel());
		
		builder.appendSeparator(R.get("op.verde.etps.sep.aberturaborboletaeletronica"));
		builder.append(lblAberturaMinimaBorboleta = new JLabel(R.get("op.verde.etps.minima")), criarCampoAberturaMinimaBorboleta(), lblUnidadeAberturaMinimaBorboleta = new JLabel("%"));
		builder.append(lblAberturaBorboletaMotorFrio = new JLabel(R.get("op.verde.etps.motorfrio")), criarCampoAberturaBorboletaMotorFrio(), lblUnidadeAberturaBorboletaMotorFrio = new JLabel("%"));
		
		builder.appendSeparator(R.get("op.verde.etps.sep.estrategiaconforto"));
		builder.append(lblEstrategiaConforto = new JLabel(R.get("op.verde.etps.nivel")), criarCampoEstrategiaConforto(), new JLabel());
		
		return builder.getPanel();
	}
	
	private JPanel criarPanelSerial() {
		// criarPanelItem is overridden so each item panel it creates is kept in panelDispositivos
		// at its position, which lets the polling loop update voltages by index.
		SerialPanel serial = new SerialPanel(R.get("op.verde.etps.moduloetps")) {
			@Override
			protected JPanel criarPanelItem(int pos) {
				PanelItemTps panelDispositivo = new PanelItemTps();
				panelDispositivos[pos] = panelDispositivo;
				return panelDispositivo.getPanel();
			}
		};
		serialPanel = serial;
		return serial.getPanel();
	}
	
	private TxtInt criarCampoQuantidade() {
		// The 0 to 2 range is the starting limit; eventoCarregar narrows it to 0 to 1 for one ECU
		// model.
		TxtInt txt = new TxtInt(1).minMax(0, 2).setIncrDescr(1).setCampoMapa(MapaEnum.B2_MAPA_ETPS_QTDE_MODULOS);
		txtQuantidade = txt;
		return txt;
	}
	
	private ComboCampo criarComboBorboletaPadrao() {
		ComboCampo cbo = new ComboCampo();
		// Index 0 is an empty entry and is disabled, so only A to E can be picked.
		cbo.setModel(new ComboCampoModel(new String[] { "", "A", "B", "C", "D", "E" }));
		cbo.setCampoMapa(MapaEnum.B2_MAPA_ETPS_BORBOLETA);
		cbo.disableItem(0);
		return cbo;
	}
	
	private TxtInt criarCampoSuavizacaoPedal() {
		TxtInt txt = new TxtInt(2).minMax(0, 10).setIncrDescr(1).setCampoMapa(MapaEnum.B2_MAPA_ETPS_CONFORTO);
		txtSuavizacaoPedal = txt;
		return txt;
	}
	
	private TxtInt criarCampoEstrategiaConforto() {
		TxtInt txt = new TxtInt(2).minMax(0, 10).setIncrDescr(1).setCampoMapa(MapaEnum.B2_MAPA_ETPS_DASHPOT_INTENSIDADE);
		txtEstrategiaConforto = txt;
		return txt;
	}
	
	private TxtDouble criarCampoAberturaMinimaBorboleta() {
		// Accepts 0.0 to 20.0 percent in steps of 0.5.
		txtAberturaMinimaBorboleta = new TxtDouble(2, 1).minMax(0.0, 20.0).setIncrDescr(0.5).setCampoMapa(MapaEnum.B2_MAPA_ETPS_LENTA_ABERTURA);
		return txtAberturaMinimaBorboleta;
	}
	
	private TxtDouble criarCampoAberturaBorboletaMotorFrio() {
		// Accepts 0.0 to 10.0 percent in steps of 0.5, shown with one decimal by the "#0.0"
		// pattern.
		TxtDouble txt = new TxtDouble(2, 1).minMax(0.0, 10.0).setIncrDescr(0.5).format("#0.0").fixedSignal().setCampoMapa(MapaEnum.B2_MAPA_ETPS_MOTOR_FRIO);
		txtAberturaBorboletaMotorFrio = txt;
		return txt;
	}
	
	private void iniciarMonitoramento() {
		// Returns early when a loop is already running, so loading the panel again does not start
		// another polling thread.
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
						// C1 is requested here only when the monitor is not already running its
						// own monitoring; N1, which carries the module data read below, is
						// requested on every pass.
						if (!motorMonitor.isProcessaMonitoramento()) {
							motorMonitor.processarComandoEcuIndividual(MonitoramentoComandoEnum.COMANDO_C1);
						}
						motorMonitor.processarComandoEcuIndividual(MonitoramentoComandoEnum.COMANDO_N1);
						
						// The count is read from the form field on this background thread. For
						// example, with a count of 1, slot 0 gets voltages and slot 1 is set to
						// null.
						int qtdDispositivos = txtQuantidade.getValue();
						serialPanel.setQtdDispositivos(qtdDispositivos);
						for (int i = 0; i < panelDispositivos.length; i++) {
							if (i < qtdDispositivos) {
								// Enum names are built from the 1-based module number, so i = 0
								// gives "C2_ETPS_1_AD_PEDAL". valueOf throws if no such constant
								// exists, and the catch below handles it. Each value is cast to
								// Float and unboxed into the float parameter.
								panelDispositivos[i].setTensaoPedal((Float) motorMonitor.get(MonitoramentoEnum.valueOf("C2_ETPS_" + (i + 1) + "_AD_PEDAL")));
								panelDispositivos[i].setTensaoPistaA((Float) motorMonitor.get(MonitoramentoEnum.valueOf("C2_ETPS_" + (i + 1) + "_AD_PISTA_A")));
								panelDispositivos[i].setTensaoPistaB((Float) motorMonitor.get(MonitoramentoEnum.valueOf("C2_ETPS_" + (i + 1) + "_AD_PISTA_B")));
							} else {
								panelDispositivos[i] = null;
							}
						}
						
						// Counts modules from 1 to match the enum names but passes i - 1 as the
						// serial panel position. Each float value is truncated to int before it is
						// passed.
						for (int i = 1; i <= qtdDispositivos; i++) {
							serialPanel.setNumeroSerie(i - 1,
									(int) ((float) motorMonitor.get(MonitoramentoEnum.valueOf("N1_ETPS_" + i + "_CONFIGURADO"))),
									(int) ((float) motorMonitor.get(MonitoramentoEnum.valueOf("N1_ETPS_" + i + "_CONECTADO"))),
									(int) ((float) motorMonitor.get(MonitoramentoEnum.valueOf("N1_ETPS_" + i + "_CODIGO_PRODUTO"))),
									(int) ((float) motorMonitor.get(MonitoramentoEnum.valueOf("N1_ETPS_" + i + "_VERSAO_PLACA"))),
									(int) ((float) motorMonitor.get(MonitoramentoEnum.valueOf("N1_ETPS_" + i + "_SERIAL_HI"))),
									(int) ((float) motorMonitor.get(MonitoramentoEnum.valueOf("N1_ETPS_" + i + "_SERIAL_LO"))),
									(int) ((float) motorMonitor.get(MonitoramentoEnum.valueOf("N1_ETPS_" + i + "_VERSAO_SOFTWARE"))));
						}
					} else {
						// Outside real-time mode no module data is read, and the serial panel is
						// told to show zero devices.
						serialPanel.setQtdDispositivos(0);
					}

					// Sets the polling period of one second per pass.
					Thread.sleep(1000);
					
				} catch (Exception ex) {
					// Any failure in a pass is printed, and the loop then waits two seconds and
					// carries on while monitorar is still true.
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
	public void eventoFechar() {
		// The polling thread checks this flag only at the top of each pass, so it ends after its
		// current sleep.
		monitorar = false;
	}
	
	@Override
	public void eventoCarregar() {
		iniciarMonitoramento();
		
		// Polling starts first, and then the count limit is set by ECU model: FUEL_INJECT allows
		// at most one module and any other model allows two.
		ModeloECU modeloECU = MotorMapaFactory.getInstance().getModeloECU();
		if (modeloECU == ModeloECU.FUEL_INJECT) {
			txtQuantidade.minMax(0, 1);
		} else {
			txtQuantidade.minMax(0, 2);
		}
	}
	
	/**
	 * Builds one module's item with three rows (pedal, track A, track B). Each row has a wire
	 * image, a wire-colour caption, a single-entry combo naming the signal and a bold voltage
	 * label that the polling loop updates.
	 */
	private class PanelItemTps {
		
		private JPanel panel;
		private JLabel lblPedal;
		private JLabel lblPistaA;
		private JLabel lblPistaB;
		
		PanelItemTps() {
			DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, right:pref, 4dlu, pref, 4dlu, pref"));
			builder.append("");
			builder.nextRow();
			builder.append("");
			builder.nextRow();
			builder.append(criarImagemFio("/images/fios/azul-vermelho.png"));
			builder.append(R.get("op.verde.etps.azulvermelho"));
			builder.append(criarComboSaida(R.get("op.verde.etps.pedal")));
			builder.append(lblPedal = criarLabelTensao());
			builder.append(criarImagemFio("/images/fios/lilas-laranja.png"));
			builder.append(R.get("op.verde.etps.lilaslaranja"));
			builder.append(criarComboSaida(R.get("op.verde.etps.pistaa")));
			builder.append(lblPistaA = criarLabelTensao());
			builder.append(criarImagemFio("/images/fios/amarelo-vermelho.png"));
			builder.append(R.get("op.verde.etps.amarelovermelho"));
			builder.append(criarComboSaida(R.get("op.verde.etps.pistab")));
			builder.append(lblPistaB = criarLabelTensao());
			panel = builder.getPanel();
		}
		
		private JLabel criarImagemFio(String path) {
			Icon icon = new ImageIcon(getClass().getResource(path));
			return new JLabel(icon);
		}
		
		private JLabel criarLabelTensao() {
			JLabel lbl = new JLabel();
			lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));
			return lbl;
		}
		
		private JComboBox<String> criarComboSaida(String texto) {
			// The combo holds only the given text and cannot take focus, so it serves as a fixed
			// label for the signal.
			JComboBox<String> cbo = new JComboBox<>(new String[] { texto });
			cbo.setFocusable(false);
			return cbo;
		}

		private void setTensaoPedal(float tensao) {
			// Called from the polling thread, so the text change is queued on the Swing event
			// thread. For example, 2.5f is shown as "2.50 V".
			SwingUtilities.invokeLater(() -> lblPedal.setText(String.format("%.02f V", tensao)));
		}
		
		private void setTensaoPistaA(float tensao) {
			// Same event-thread handoff and two-decimal volt format as the pedal reading.
			SwingUtilities.invokeLater(() -> lblPistaA.setText(String.format("%.02f V", tensao)));
		}
		
		private void setTensaoPistaB(float tensao) {
			// Same event-thread handoff and two-decimal volt format as the pedal reading.
			SwingUtilities.invokeLater(() -> lblPistaB.setText(String.format("%.02f V", tensao)));
		}
		
		public JPanel getPanel() {
			return panel;
		}
	}
}
