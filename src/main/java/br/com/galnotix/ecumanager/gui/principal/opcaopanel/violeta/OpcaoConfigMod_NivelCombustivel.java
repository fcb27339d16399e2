/*
 * Builds the fuel-level calibration option panel. It has a form of five level/voltage pairs plus
 * unit, smoothing and pull-up controls. Beside the form are a chart of the calibration curve and
 * an indicator showing which wire is assigned to the fuel-level input. criarPanelConteudo
 * assembles the layout and starts a polling thread that reads input assignments from the engine
 * maps and refreshes the indicator with the live voltage. On each load, eventoCarregar registers
 * value-change triggers (first time only) and redraws the chart from the fields; those triggers
 * keep the litre column rising and mirror every edit into the chart.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.violeta;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.MotorMapaPowerGripFactory;
import br.com.galnotix.ecumanager.data.enuns.EntradaEnum;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.gui.chart.xy.GraficoXY;
import br.com.galnotix.ecumanager.gui.control.CheckCampo;
import br.com.galnotix.ecumanager.gui.control.TxtCampo;
import br.com.galnotix.ecumanager.gui.control.TxtDouble;
import br.com.galnotix.ecumanager.gui.control.TxtInt;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampo;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampoModel;
import br.com.galnotix.ecumanager.gui.monitoramento.data.MonitoramentoEnum;
import br.com.galnotix.ecumanager.gui.monitoramento.data.MotorMonitor;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.swing.FocusManager;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class OpcaoConfigMod_NivelCombustivel extends PanelOpcao {
	
	private CheckCampo chkPullUp;
	/**
	 * Litre fields for the five tank rows, indexed by row number minus one; index 0 is the fixed
	 * empty-tank row.
	 */
	private TxtDouble[] txtLitro;
	/**
	 * Voltage fields for the same five rows, indexed like txtLitro so row i of both arrays forms
	 * one chart point.
	 */
	private TxtDouble[] txtTensao;
	private ComboCampo cboUnidade;
	private TxtInt txtSuavizacao;

	private JPanel panelAvisoInstrucao;
	
	private JPanel panelEntradaSensor;
	private JLabel lblIndicSensor;
	private JLabel lblIndicSensorEntrada; 
	private JLabel lblIndicSensorVolts;
	/**
	 * Loop condition of the polling thread started in criarPanelConteudo; it is set true when that
	 * thread begins.
	 */
	private boolean monitorar;
	private GraficoXY grafico;
	/**
	 * Guards adicionarEventoAtualizacaoValores so repeated calls to eventoCarregar do not register
	 * the value triggers twice.
	 */
	private boolean eventosAdicionadosControles = false;
	
	
	
	public OpcaoConfigMod_NivelCombustivel() {
		super(R.get("op.violeta.nivelcomb.caminho"), R.get("op.violeta.nivelcomb.title"), ItemOpcaoCor.VIOLETA);
	}

	@Override
	protected JPanel criarPanelConteudo() {
		// The arrays must exist before criarPanelCadastro runs, because the field factories store
		// each field into them by row.
		txtLitro = new TxtDouble[5];
		txtTensao = new TxtDouble[5];
		
		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout("pref, 10dlu, pref", "top:pref"));
		builder.append(criarPanelCadastro());
		builder.append(criarPanel2Div());
		builder.border(Borders.DIALOG);
		JPanel panel = builder.getPanel();

		
		// Polling thread: each pass reads which input slot is configured as the fuel-level sensor,
		// then updates the picture, wire name and voltage labels. A failure in a pass is printed
		// and followed by a 1.5 s pause, so the loop keeps running.
		new Thread(
			() -> {
				monitorar = true;
				String figura = "";
				String nomeEntrada = "";
				MonitoramentoEnum campoMonitoramento = MonitoramentoEnum.VAZIO;
				// Starts as "-" so the first pass always differs from any figura, including "",
				// and the label gets its initial icon or placeholder text.
				String figuraAnterior = "-";
				String nomeEntradaAnterior = "";
				ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
				MotorMapa motorMapa = MotorMapaFactory.getInstance();
				MotorMapa motorMapaPowerGrip = MotorMapaPowerGripFactory.getInstance();
				while (monitorar) {
					try {
						MotorMonitor motorMonitor = MotorMonitor.getInstance();
						int entrada1 = (int)motorMapa.get(MapaEnum.B0_CONFIG_ENTRADA_1);
						int entrada2 = (int)motorMapa.get(MapaEnum.B0_CONFIG_ENTRADA_2);
						int entrada3 = (int)motorMapa.get(MapaEnum.B0_CONFIG_ENTRADA_3);
						int entrada4 = (int)motorMapa.get(MapaEnum.B2_ENTRADAS_4);
						int entrada5 = (int)motorMapa.get(MapaEnum.B2_ENTRADAS_5);
						int entrada6 = (int)motorMapa.get(MapaEnum.B2_ENTRADAS_6);
						int entrada7 = (int)motorMapa.get(MapaEnum.B2_ENTRADAS_7);
						
						// PowerGrip
						int pgEntrada1 = -1;
						int pgEntrada2 = -1;
						int pgEntrada3 = -1;
						int pgEntrada4 = -1;
						int pgEntrada5 = -1;
						int pgEntrada6 = -1;
						int pgEntrada7 = -1;
						int pgEntrada8 = -1;
						if (comunicadorEcu.isModoTempoReal()) {
							pgEntrada1 = (int)motorMapaPowerGrip.get(MapaEnum.GERAL_POWER_GRIP_ENTRADA_1);
							pgEntrada2 = (int)motorMapaPowerGrip.get(MapaEnum.GERAL_POWER_GRIP_ENTRADA_2);
							pgEntrada3 = (int)motorMapaPowerGrip.get(MapaEnum.GERAL_POWER_GRIP_ENTRADA_3);
							pgEntrada4 = (int)motorMapaPowerGrip.get(MapaEnum.GERAL_POWER_GRIP_ENTRADA_4);
							pgEntrada5 = (int)motorMapaPowerGrip.get(MapaEnum.GERAL_POWER_GRIP_ENTRADA_5);
							pgEntrada6 = (int)motorMapaPowerGrip.get(MapaEnum.GERAL_POWER_GRIP_ENTRADA_6);
							pgEntrada7 = (int)motorMapaPowerGrip.get(MapaEnum.GERAL_POWER_GRIP_ENTRADA_7);
							pgEntrada8 = (int)motorMapaPowerGrip.get(MapaEnum.GERAL_POWER_GRIP_ENTRADA_8);
						}
						
						// The slots are tested in a fixed order and the first match wins, so main
						// inputs 1–7 take precedence over PowerGrip inputs 1–8. For example, if
						// both entrada2 and pgEntrada1 hold this ordinal, the blue-white wire and
						// C1_AD_ANALOG2 are shown.
						int valor = EntradaEnum.E_NIVEL_COMBUSTIVEL.ordinal();
						if (entrada1 == valor) {
							figura = "/images/fios/verde-branco.png";
							nomeEntrada = R.get("op.violeta.entrdassaidas.entrada.verdebranco");
							campoMonitoramento = MonitoramentoEnum.C1_AD_ANALOG1;
						} else if (entrada2 == valor) {
							figura = "/images/fios/azul-branco.png";
							nomeEntrada = R.get("op.violeta.entrdassaidas.entrada.azulbranco");
							campoMonitoramento = MonitoramentoEnum.C1_AD_ANALOG2;
						} else if (entrada3 == valor) {
							figura = "/images/fios/verde-vermelho.png";
							nomeEntrada = R.get("op.violeta.entrdassaidas.entrada.verdevermelho");
							campoMonitoramento = MonitoramentoEnum.C1_AD_ANALOG3;
						} else if (entrada4 == valor) {
							figura = "/images/fios/amarelo-preto.png";
							nomeEntrada = R.get("op.violeta.entrdassaidas.entrada.amarelopreto");
							campoMonitoramento = MonitoramentoEnum.C1_AD_ANALOG4;
						} else if (entrada5 == valor) {
							figura = "/images/fios/lilas-branco.png";
							nomeEntrada = R.get("op.violeta.entrdassaidas.entrada.lilasbranco");
							campoMonitoramento = MonitoramentoEnum.C1_AD_ANALOG5;
						} else if (entrada6 == valor) {
							figura = "/images/fios/cinza-amarelo.png";
							nomeEntrada = R.get("op.violeta.entrdassaidas.entrada.cinzaamarelo");
							campoMonitoramento = MonitoramentoEnum.C1_AD_ANALOG6;
						} else if (entrada7 == valor) {
							figura = "/images/fios/amarelo-verde.png";
							nomeEntrada = R.get("op.violeta.entrdassaidas.entrada.amareloverde");
							campoMonitoramento = MonitoramentoEnum.C1_AD_ANALOG7;
							
						} else if (pgEntrada1 == valor) {
							figura = "/images/fios/cinza-branco.png";
							nomeEntrada = R.get("powergrip.op.setup.entrada.cinza_branco");
							campoMonitoramento = MonitoramentoEnum.C2_AD_EXT_ANALOG1;
						} else if (pgEntrada2 == valor) {
							figura = "/images/fios/cinza-azul.png";
							nomeEntrada = R.get("powergrip.op.setup.entrada.cinza_azul");
							campoMonitoramento = MonitoramentoEnum.C2_AD_EXT_ANALOG2;
						} else if (pgEntrada3 == valor) {
							figura = "/images/fios/laranja-branco.png";
							nomeEntrada = R.get("powergrip.op.setup.entrada.laranja_branco");
							campoMonitoramento = MonitoramentoEnum.C2_AD_EXT_ANALOG3;
						} else if (pgEntrada4 == valor) {
							figura = "/images/fios/rosa-preto.png";
							nomeEntrada = R.get("powergrip.op.setup.entrada.rosa_preto");
							campoMonitoramento = MonitoramentoEnum.C2_AD_EXT_ANALOG4;
						} else if (pgEntrada5 == valor) {
							figura = "/images/fios/branco-azul.png";
							nomeEntrada = R.get("powergrip.op.setup.entrada.branco_azul");
							campoMonitoramento = MonitoramentoEnum.C2_AD_EXT_ANALOG5;
						} else if (pgEntrada6 == valor) {
							figura = "/images/fios/branco-verde.png";
							nomeEntrada = R.get("powergrip.op.setup.entrada.branco_verde");
							campoMonitoramento = MonitoramentoEnum.C2_AD_EXT_ANALOG6;
						} else if (pgEntrada7 == valor) {
							figura = "/images/fios/cinza-verde.png";
							nomeEntrada = R.get("powergrip.op.setup.entrada.cinza_verde");
							campoMonitoramento = MonitoramentoEnum.C2_AD_EXT_ANALOG7;
						} else if (pgEntrada8 == valor) {
							figura = "/images/fios/cinza-vermelho.png";
							nomeEntrada = R.get("powergrip.op.setup.entrada.cinza_vermelho");
							campoMonitoramento = MonitoramentoEnum.C2_AD_EXT_ANALOG8;
						} else {
							figura = "";
							nomeEntrada = "";
							campoMonitoramento = MonitoramentoEnum.VAZIO;
						}
						
						// Labels are only touched while the panel is displayable; the
						// previous-value checks avoid reloading the icon and resetting the text on
						// every pass.
						if (panel.isDisplayable()) {
							if (!figuraAnterior.equals(figura)) {
								this.mudarFiguraSensor(lblIndicSensor, figura);
								figuraAnterior = figura;
							}
							if (!nomeEntradaAnterior.equals(nomeEntrada)) {
								lblIndicSensorEntrada.setText(nomeEntrada);
								nomeEntradaAnterior = nomeEntrada;
							}
							// The live voltage is read from the monitor field matching the chosen
							// input and shown with two decimals. Polling is every 100 ms in
							// real-time mode and every 1 s otherwise.
							if (comunicadorEcu.isModoTempoReal()) {
								if (campoMonitoramento != MonitoramentoEnum.VAZIO) {
									lblIndicSensorVolts.setText(String.format("%.2f V", (Float) motorMonitor.get(campoMonitoramento)));
								} else {
									lblIndicSensorVolts.setText("");
								}
								Thread.sleep(100);
							} else {
								lblIndicSensorVolts.setText("");
								Thread.sleep(1000);
							}
						} else {
							// While the panel is not displayable, counter acceleration is turned
							// off, and monitoring is finished unless the main screen is still
							// processing monitoring.
							motorMonitor.setAcelerarContadores(false);
							if (!TelaPrincipal.instance.isProcessaMonitoramento()) {
								motorMonitor.finalizarMonitoramento();
							}
							Thread.sleep(1500);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						try {
							Thread.sleep(1500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}			
				}
			}
		).start();	
		
		return panel;
		
	}

	/**
	 * Right-hand column: the sensor indicator in a 68dlu row, a 10dlu gap, then the calibration
	 * chart.
	 */
	private JPanel criarPanel2Div() {
		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout("pref", "center:68dlu, 10dlu, top:pref"));
		builder.append(this.criarPanelEntradaSensor());
		builder.nextRow();
		builder.append(this.criarPanelGrafico());
		return builder.getPanel();
	}

	
	/**
	 * Nine columns give each calibration row label, litre field, "litros" unit, voltage field and
	 * "V" unit. The pull-up checkbox spans seven columns and the instruction notice spans all
	 * nine.
	 */
	private JPanel criarPanelCadastro() {
		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout("right:pref, 4dlu, pref, 4dlu, pref, 10dlu, pref, 4dlu, 45dlu"));
	
		builder.append("", this.criarCampoPullUp(), 7);
		// The notice panel is read from the panelAvisoInstrucao field, which
		// criarPanelAvisoInstrucao assigns, so this call must come before the append.
		this.criarPanelAvisoInstrucao();
		builder.append(panelAvisoInstrucao ,9);
		 
		builder.appendSeparator(R.get("op.violeta.nivelcomb.sep.nivelcombustivel"));
		
		// Empty cells push the two column titles over the litre and voltage fields.
		builder.append("");
		builder.appendTitle(R.get("op.violeta.nivelcomb.nivel")).setHorizontalAlignment(SwingConstants.CENTER);
		builder.append("");
		builder.appendTitle(R.get("op.violeta.nivelcomb.tensao")).setHorizontalAlignment(SwingConstants.CENTER);
		builder.nextRow();
		
		String[] tanque = { 	
			R.get("op.violeta.nivelcomb.tanquevazio"), 
			"~ 1/4", 
			"~ 1/2", 
			"~ 3/4", 
			R.get("op.violeta.nivelcomb.tanquecheio") 
		};

		// Rows run from empty (pos 1) to full (pos 5); pos selects both the caption and the map
		// index used by the field factories.
		for (int pos = 1; pos <= 5; pos++) {
			builder.append(
				tanque[pos-1], 
				this.criarCampoLitro(pos),
				new JLabel("litros"), 
				this.criarCampoTensao(pos),
				new JLabel("V"));
		}
		
		builder.appendSeparator(R.get("op.violeta.nivelcomb.sep.ajustes"));
		builder.append(R.get("op.violeta.nivelcomb.unidade"), this.criarComboUnidade(), 4);
		builder.nextRow();
		builder.append(R.get("op.violeta.nivelcomb.suavizacao"), this.criarCampoSuavizacao(), new JLabel("nível"));
		builder.nextRow();
		
		return builder.getPanel();
	}

	private JPanel criarPanelGrafico() {
		// Five-point chart; the initial points below are only placeholders that eventoCarregar
		// replaces with the field values.
		grafico = new GraficoXY(5, R.get("op.violeta.nivelcomb.grafico.nivel"), R.get("op.violeta.nivelcomb.grafico.tensao"), "0.0", "0.00", false);
		JPanel panel = grafico.getPanel();
		panel.setPreferredSize(new Dimension(350, 200));
		grafico.setColorLine(new Color(30, 144, 255));
		grafico.setIntervaloMakeXY(0.4, 0.09);
		
		for (int i=0; i<5; i++) {
			grafico.atualizarValorX(i, i * 100000);
			grafico.atualizarValorY(i, 1000);
		}
		return panel;
	}
	
	/**
	 * Info icon followed by the instruction text, with a 6dlu spacer row above; the panel is also
	 * kept in panelAvisoInstrucao.
	 */
	private JPanel criarPanelAvisoInstrucao() {
		ImageIcon img = new ImageIcon(this.getClass().getResource("/images/info.png"));

		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout("pref, 4dlu, left:pref", "6dlu, pref"));
		builder.nextRow();

		builder.append(new JLabel(img));
		builder.appendTitle(R.get("op.violeta.nivelcomb.msginstrucao"));
		JPanel panel = builder.getPanel();
		panelAvisoInstrucao = panel; 
		return panel;
	}	
	
	/**
	 * Creates the three labels the polling thread updates: picture, wire name and voltage, stacked
	 * and centred.
	 */
	private JPanel criarPanelEntradaSensor() {
		lblIndicSensor = this.criarLabelIndicativoSensor();
		lblIndicSensorEntrada = new JLabel();  
		lblIndicSensorVolts = new JLabel();

		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(
						"center:pref:grow"));
		builder.appendTitle("Entrada:");
		builder.append(lblIndicSensor, lblIndicSensorEntrada, lblIndicSensorVolts);
		JPanel panel = builder.getPanel();
		panelEntradaSensor = panel;
		return panel;
	}
	
	/**
	 * Smaller (two points below the default), dark-grey, centred label for the wire picture and
	 * its placeholder text.
	 */
	private JLabel criarLabelIndicativoSensor() {
		JLabel label = new JLabel();
		Font f = label.getFont();
		label.setFont(new Font(f.getName(), f.getStyle(), f.getSize()-2));
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setForeground(Color.DARK_GRAY);
		label.setIconTextGap(2);
		return label;
	}

	/**
	 * An empty figura shows the "configure an input" text with the no-input icon. Any other value
	 * is a resource path whose image replaces the text.
	 */
	private void mudarFiguraSensor(JLabel label, String figura) {
		if (figura.equals("")) {
			label.setText("Configure uma entrada");
			label.setForeground(Color.DARK_GRAY);
			label.setIcon(new ImageIcon(this.getClass().getResource("/images/sem_entrada.png")));
		} else {
			label.setText("");
			label.setIcon(new ImageIcon(this.getClass().getResource(figura)));
		}
	}
	
	// Campos
	
	private CheckCampo criarCampoPullUp() {
		// Pull-up checkbox linked to the map field B3_CALIB_NIVEL_COMB_PULL_UP.
		chkPullUp = new CheckCampo(R.get("op.violeta.nivelcomb.pullup"));
		chkPullUp.setNaoGravaNoMapa();
		chkPullUp.setCampoMapa(MapaEnum.B3_CALIB_NIVEL_COMB_PULL_UP);
		return chkPullUp;
	}

	
	/**
	 * Limits leave 0.5 L per row below and above, so five strictly rising values in 0.5 steps
	 * always fit in 0–127.5. For example, pos 1 gives 0.0–125.5, pos 3 gives 1.0–126.5 and pos 5
	 * gives 2.0–127.5.
	 */
	private TxtDouble criarCampoLitro(int pos) {
		double limiteInferior = 0.5 * (pos-1);
		double limiteSuperior = 0.5 * (5-pos);
		TxtDouble txt = new TxtDouble(3, 1)
				.minMax(0 + limiteInferior, 127.5 - limiteSuperior)
				.setIncrDescr(0.5)
				.format("#0.0")
				.setNaoGravaNoMapa();
		// Only rows 2–5 are linked to the litres map field, at indices 0–3. Row 1 is disabled and
		// fixed at 0.0, so an empty tank is always zero litres.
		if (pos > 1) {
			txt.setCampoMapa(MapaEnum.B3_CALIB_NIVEL_COMBUSTIVEL_LITROS, pos-2);
		} else {
			txt.setEnabled(false);
			txt.setValorInicial(0.0);
			txt.setValue(0.0);
		}
		txtLitro[pos-1] = txt;
		adicionarEventoSetasFoco(txt);

		// While a litre field has focus, its point is highlighted on the chart's X axis; losing
		// focus clears the highlight.
		txt.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				grafico.marcarValorX(pos-1);
			}

			@Override
			public void focusLost(FocusEvent e) {
				grafico.removerMarcacao();
			}
		});		
		
		return txt;
	}

	
	/**
	 * Voltage fields accept 0–5 V in 0.01 steps, and all five rows map to the voltage map field at
	 * indices 0–4.
	 */
	private TxtDouble criarCampoTensao(int pos) {
		TxtDouble txt = new TxtDouble(1, 2)
				.minMax(0, 5)
				.setIncrDescr(0.01)
				.format("0.00")
				.setNaoGravaNoMapa()
				.setCampoMapa(MapaEnum.B3_CALIB_NIVEL_COMBUSTIVEL_TENSAO, pos-1);

		txtTensao[pos-1] = txt;
		adicionarEventoSetasFoco(txt);
		txt.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				grafico.marcarValorY(pos-1);
			}

			@Override
			public void focusLost(FocusEvent e) {
				grafico.removerMarcacao();
			}
		});		
		
		return txt;
	}

	private ComboCampo criarComboUnidade() {
		ComboCampo combo = new ComboCampo();
		combo.setNaoGravaNoMapa();
		combo.setCampoMapa(MapaEnum.B3_CALIB_NIVEL_COMB_LITROS_PORCENTAGEM);
		combo.setModel(new ComboCampoModel(new String[] { R.get("op.violeta.nivelcomb.unidade.porcentagem"), R.get("op.violeta.nivelcomb.unidade.litros")} ));
		cboUnidade = combo;
		return combo;
	}	

	
	/**
	 * Smoothing value 0–250 in steps of 1, linked to B3_CALIB_NIVEL_COMB_VELOCIDADE.
	 */
	private TxtInt criarCampoSuavizacao() {
		TxtInt txt = new TxtInt(3)
				.minMax(0, 250)
				.setIncrDescr(1)
				.setNaoGravaNoMapa()
				.setCampoMapa(MapaEnum.B3_CALIB_NIVEL_COMB_VELOCIDADE);
		
		txtSuavizacao = txt;
		return txt;
	}
	
	
	/**
	 * Arrow keys leave the field at its edges: Left with the caret at position 0 focuses the
	 * previous component, and Right with the caret after the last character focuses the next one.
	 * Otherwise the keys move the caret as usual.
	 */
	private void adicionarEventoSetasFoco(TxtCampo txt) {
		txt.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				int caret = txt.getCaretPosition();
				FocusManager focusManager = FocusManager.getCurrentManager();
				if (e.getKeyCode() == KeyEvent.VK_LEFT && caret == 0) {
					focusManager.focusPreviousComponent();
				} else if (e.getKeyCode() == KeyEvent.VK_RIGHT && caret == txt.getText().length()) {
					focusManager.focusNextComponent();
				} 
			}
		});
	}
	
	/**
	 * Each litre and voltage field gets a trigger that copies its new value into the matching
	 * chart point; pos is captured per iteration so each lambda refers to its own row.
	 */
	private void adicionarEventoAtualizacaoValores() {
		for (int i=0; i<5; i++) {
			int pos = i+1;
			txtLitro[i].setGatilhoAteracaoValor(() -> {
				TxtDouble txt = txtLitro[pos-1]; 
				double valor = txt.getValue();
				
				boolean temFoco = (FocusManager.getCurrentManager().getFocusOwner() == txt);
				// Neighbouring rows are corrected only when the focused field changed, that is, on
				// a user edit; changes made programmatically skip the correction.
				if (temFoco) {
					tratarAlteracaoValoresTempo(pos);
				}
			
				grafico.atualizarValorX(pos-1, valor);
				
				if (temFoco) {
					// The mark is reapplied after the update so the highlight stays on the row
					// being edited.
					grafico.marcarValorX(pos-1);
				}
			});
			txtTensao[i].setGatilhoAteracaoValor(() -> {
				TxtDouble txt = txtTensao[pos-1]; 
				double valor = txt.getValue();
				grafico.atualizarValorY(pos-1, valor);
				
				if (FocusManager.getCurrentManager().getFocusOwner() == txt) {
					grafico.marcarValorY(pos-1);
				}
			});
		}
	}
	
	/**
	 * Keeps litres strictly increasing around the edited row pos (1-based). Lower rows are clamped
	 * to at most 0.5 below the row above them, and higher rows to at least 0.5 above the row
	 * below. For example, [0,10,20,30,40] with row 3 set to 35 becomes [0,10,35,35.5,40]; setting
	 * row 3 to 5 instead makes row 2 4.5.
	 */
	private void tratarAlteracaoValoresTempo(int pos) {
		double valorAtual = txtLitro[pos-1].getValue();
		double valorAnterior = valorAtual;
		// Stops at i > 0, so the fixed empty-tank row at index 0 is never changed.
		for (int i = pos-2; i > 0; i--) {
			double valor = txtLitro[i].getValue();
			if (valor >= valorAnterior) {
				valor = round(valorAnterior - 0.5);
				// The field's trigger is switched off while writing the corrected value, so this
				// method is not re-entered. The finally block restores the trigger even if
				// setValue throws.
				try {
					txtLitro[i].setExecutarGatilhoAlteracaoValores(false);
					txtLitro[i].setValue(valor);
				} finally {
					txtLitro[i].setExecutarGatilhoAlteracaoValores(true);
				}
			}
			// Comparison continues from the possibly corrected value, so a clamp cascades down
			// through every lower row that would otherwise be out of order.
			valorAnterior = valor;
		}
		valorAnterior = valorAtual;
		for (int i = pos; i <= 4; i++) {
			double valor = txtLitro[i].getValue();
			if (valor <= valorAnterior) {
				valor = round(valorAnterior + 0.5);
				try {
					txtLitro[i].setExecutarGatilhoAlteracaoValores(false);
					txtLitro[i].setValue(valor);
				} finally {
					txtLitro[i].setExecutarGatilhoAlteracaoValores(true);
				}
			}
			valorAnterior = valor;
		}
		
		// The suppressed triggers did not update the chart, so every point except the edited row
		// (index pos-1) is refreshed here. The caller's trigger updates that row right after this
		// method returns.
		for (int i=4; i>=pos; i--) {
			grafico.atualizarValorX(i, txtLitro[i].getValue());
		}
		for (int i=0; i<pos-1; i++) {
			grafico.atualizarValorX(i, txtLitro[i].getValue());
		}
	}
	
	
	@Override 
	public void eventoCarregar() {
		if (!eventosAdicionadosControles) {
			adicionarEventoAtualizacaoValores();
			eventosAdicionadosControles = true;
		}
		
		// Clears the chart and rebuilds all five points from the current field contents, replacing
		// the placeholders set in criarPanelGrafico.
		grafico.limparValoresGrafico();
		for (int i=4; i>=0; i--) {
			grafico.atualizarValorX(i, txtLitro[i].getValue());
		}
		for (int i=4; i>=0; i--) {
			grafico.atualizarValorY(i, txtTensao[i].getValue());
		}
	}

	/**
	 * Rounds to one decimal, half up, so the ±0.5 steps stay on clean tenths; for example, 35.0 +
	 * 0.5 gives exactly 35.5.
	 */
	private double round(double valor) {
		return new BigDecimal(valor).setScale(1, RoundingMode.HALF_UP).doubleValue();
	}
	
}
