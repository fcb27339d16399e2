/*
 * Builds a Swing panel for configuring and watching twelve physical inputs. Each row has a wire
 * image, a combo that picks the input's function, and a label that shows live readings.
 * criarPanelContenudo fills the allowed option lists, builds the rows and a sensor-settings
 * notice, then starts a background thread that polls the monitor and writes readings into the
 * labels on the event thread. eventoCarregar runs later to re-filter the combos, apply limits for
 * the ECU model, hook up the duplicate-clearing triggers and set the two wheel wires from the map.
 * The label and combo arrays, indexed by row number minus one, are shared by the builder, the
 * poller and the text writers.
 */
package br.com.galnotix.ecumanager.gui.powergrip.opcaopanel.powergrip;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaPowerGripFactory;
import br.com.galnotix.ecumanager.data.enuns.EntradaEnum;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampo;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampoModel;
import br.com.galnotix.ecumanager.gui.monitoramento.MonitoramentoEntrada;
import br.com.galnotix.ecumanager.gui.monitoramento.data.MonitoramentoEnum;
import br.com.galnotix.ecumanager.gui.monitoramento.data.MotorMonitor;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;

/**
 * Rows 1, 2, 11 and 12 are locked to a single function, and rows 3 to 10 are the eight
 * configurable inputs bound to map fields.
 */
public class OpcaoRedeCan_PowerGrip_Entradas extends PanelOpcao {

	/**
	 * Rows 1 and 2 hold the two wheel-speed functions. They are not bound to a map field, and
	 * tratarFioRoda can swap which one each holds.
	 */
	private ComboCampo cboEntrada_VermelhoAmarelo;
	private ComboCampo cboEntrada_AzulLaranja;

	/**
	 * Rows 3 to 10, each bound by setCampoMapa to GERAL_POWER_GRIP_ENTRADA_1 through _8 in that
	 * order.
	 */
	private ComboCampo cboEntrada_CinzaBranco;
	private ComboCampo cboEntrada_CinzaAzul;
	private ComboCampo cboEntrada_LaranjaBranco;
	private ComboCampo cboEntrada_RosaPreto;
	private ComboCampo cboEntrada_BrancoAzul;
	private ComboCampo cboEntrada_BrancoVerde;
	private ComboCampo cboEntrada_CinzaVerde;
	private ComboCampo cboEntrada_CinzaVermelho;

	/**
	 * Rows 11 and 12, each fixed to one function by setarValorUnicoCombo.
	 */
	private ComboCampo cboEntrada_Mangueira4mm;
	private ComboCampo cboEntrada_ChicoteAlavanca;

	private JPanel panelAvisoConfigSensores;
	/**
	 * Starts hidden; the polling thread shows it only while the ECU is in real-time mode and
	 * GERAL_PG_CONFIG is true.
	 */
	private JButton botaoAbrirConfigSensores;

	/**
	 * EntradaEnum ordinals allowed per map input. The suffix counts map inputs, not rows, so _1_2
	 * serves rows 3 and 4, _3_4_5_6 serves rows 5 to 8, and _7_8 serves rows 9 and 10. The 1_2
	 * list offers both pressure and temperature, 3_4_5_6 only pressure, and 7_8 only temperature.
	 */
	private int[] opcoesEntrada_1_2;
	private int[] opcoesEntrada_3_4_5_6;
	private int[] opcoesEntrada_7_8;

	/**
	 * Both arrays have 12 slots, filled by criarLabelEntrada, so index 0 is row 1 and index 11 is
	 * row 12.
	 */
	private JLabel[] lblEntradas;
	private ComboCampo[] cboEntradas;

	public OpcaoRedeCan_PowerGrip_Entradas() {
		super(R.get("powergrip.op.setup.caminho"), R.get("powergrip.op.setup.entrada.title"), ItemOpcaoCor.VERDE);
	}

	@Override
	protected JPanel criarPanelConteudo() {
		// These arrays must be filled before criarPanelEntradas runs, because each combo creator
		// passes them to filtraComboLista.
		opcoesEntrada_1_2 = new int[] {
				EntradaEnum.E_NAO_CONFIGURADA.ordinal(),

				EntradaEnum.E_BOTAO_CORTE.ordinal(),
				EntradaEnum.E_BOTAO_BURNOUT.ordinal(),
				EntradaEnum.E_BOTAO_NITRO.ordinal(),
				EntradaEnum.E_BOTAO_AR_CONDICIONADO.ordinal(),
				EntradaEnum.E_BOTAO_EMBREAGEM.ordinal(),
				EntradaEnum.E_BOOST_MAIS.ordinal(),
				EntradaEnum.E_BOOST_MENOS.ordinal(),
				EntradaEnum.E_BOTAO_ALS.ordinal(),
				EntradaEnum.E_BOTAO_POWERSHIFT.ordinal(),
				EntradaEnum.E_BOTAO_POWERSHIFT_2STEP.ordinal(),
				EntradaEnum.E_BOTAO_VALET.ordinal(),

				EntradaEnum.E_PRESSAO_OLEO.ordinal(),
				EntradaEnum.E_PRESSAO_COMBUSTIVEL.ordinal(),

				EntradaEnum.E_CONTRAPRESSAO.ordinal(),
				EntradaEnum.E_PRESSAO_AUX_1.ordinal(),

				EntradaEnum.E_TEMP_AGUA.ordinal(),
				EntradaEnum.E_TEMP_COMB.ordinal(),
				EntradaEnum.E_TEMP_COOLER.ordinal(),
				EntradaEnum.E_TEMP_OLEO.ordinal(),

				EntradaEnum.E_NIVEL_COMBUSTIVEL.ordinal()
		};
		opcoesEntrada_3_4_5_6 = new int[] {
				EntradaEnum.E_NAO_CONFIGURADA.ordinal(),

				EntradaEnum.E_BOTAO_CORTE.ordinal(),
				EntradaEnum.E_BOTAO_BURNOUT.ordinal(),
				EntradaEnum.E_BOTAO_NITRO.ordinal(),
				EntradaEnum.E_BOTAO_AR_CONDICIONADO.ordinal(),
				EntradaEnum.E_BOTAO_EMBREAGEM.ordinal(),
				EntradaEnum.E_BOOST_MAIS.ordinal(),
				EntradaEnum.E_BOOST_MENOS.ordinal(),
				EntradaEnum.E_BOTAO_ALS.ordinal(),
				EntradaEnum.E_BOTAO_POWERSHIFT.ordinal(),
				EntradaEnum.E_BOTAO_POWERSHIFT_2STEP.ordinal(),
				EntradaEnum.E_BOTAO_VALET.ordinal(),

				EntradaEnum.E_PRESSAO_OLEO.ordinal(),
				EntradaEnum.E_PRESSAO_COMBUSTIVEL.ordinal(),

				EntradaEnum.E_CONTRAPRESSAO.ordinal(),
				EntradaEnum.E_PRESSAO_AUX_1.ordinal(),

				EntradaEnum.E_NIVEL_COMBUSTIVEL.ordinal()
		};
		opcoesEntrada_7_8 = new int[] {
				EntradaEnum.E_NAO_CONFIGURADA.ordinal(),

				EntradaEnum.E_BOTAO_CORTE.ordinal(),
				EntradaEnum.E_BOTAO_BURNOUT.ordinal(),
				EntradaEnum.E_BOTAO_NITRO.ordinal(),
				EntradaEnum.E_BOTAO_AR_CONDICIONADO.ordinal(),
				EntradaEnum.E_BOTAO_EMBREAGEM.ordinal(),
				EntradaEnum.E_BOOST_MAIS.ordinal(),
				EntradaEnum.E_BOOST_MENOS.ordinal(),
				EntradaEnum.E_BOTAO_ALS.ordinal(),
				EntradaEnum.E_BOTAO_POWERSHIFT.ordinal(),
				EntradaEnum.E_BOTAO_POWERSHIFT_2STEP.ordinal(),
				EntradaEnum.E_BOTAO_VALET.ordinal(),

				EntradaEnum.E_TEMP_AGUA.ordinal(),
				EntradaEnum.E_TEMP_COMB.ordinal(),
				EntradaEnum.E_TEMP_COOLER.ordinal(),
				EntradaEnum.E_TEMP_OLEO.ordinal(),

				EntradaEnum.E_NIVEL_COMBUSTIVEL.ordinal()
		};

		// Must be allocated before criarPanelEntradas, since criarLabelEntrada stores into them
		// while the rows are appended.
		lblEntradas = new JLabel[12];
		cboEntradas = new ComboCampo[12];

		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(
				"fill:pref:grow"
		));
		builder.append(criarPanelEntradas());
		builder.append(criarPanelAvisoConfigSensores());
		builder.border(Borders.DIALOG);

		// The thread below captures this reference and uses isDisplayable to tell whether the
		// panel is still on screen.
		final JPanel panel = builder.getPanel();

		// These instances are looked up once and reused on every pass of the polling loop.
		final ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
		final MotorMonitor motorMonitor = MotorMonitor.getInstance();
		final MonitoramentoEntrada monitoramentoEntrada = MonitoramentoEntrada.getInstance();
		final MotorMapa motorMapa = MotorMapaPowerGripFactory.getInstance();

		// Atualiza continuamente as leituras das entradas enquanto o painel estiver exibido
		new Thread(() -> {
			// The outer loop has no exit: any exception in the inner loop is printed and polling
			// resumes after 1.5 s, so the thread runs for the life of the process.
			while (true) {
				try {
					while (true) {
						// While the panel is off screen, fast counters are turned off. Monitoring
						// is also ended unless the main screen is processing monitoring itself,
						// then the loop checks again every 1.5 s.
						if (!panel.isDisplayable()) {
							motorMonitor.setAcelerarContadores(false);
							if (!TelaPrincipal.instance.isProcessaMonitoramento()) {
								motorMonitor.finalizarMonitoramento();
							}

							Thread.sleep(1500);
							continue;
						}

						// The map value is cast to Boolean and unboxed; a null or non-Boolean
						// value throws, which the outer catch turns into a 1.5 s retry.
						boolean instalado = (Boolean) motorMapa.get(MapaEnum.GERAL_PG_CONFIG);

						// Without real-time communication or the installed flag there is nothing
						// to read, so the button is hidden, all twelve labels are cleared, and the
						// check repeats every second.
						if (!comunicadorEcu.isModoTempoReal() || !instalado) {
							if (botaoAbrirConfigSensores.isVisible()) {
								botaoAbrirConfigSensores.setVisible(false);
							}

							limparTensaoEntrada();

							Thread.sleep(1000);
							continue;
						}

						if (!botaoAbrirConfigSensores.isVisible()) {
							botaoAbrirConfigSensores.setVisible(true);
						}

						// Runs on every 100 ms pass while readings are shown, together with the
						// fast-counter flag, so monitoring restarts after the hidden branch above
						// ended it.
						motorMonitor.iniciarMonitoramento();


						motorMonitor.setAcelerarContadores(true);

						// Rows 3 to 10 map to analog channels 1 to 8 in order. Each value is cast
						// to Float and unboxed, so a null reading throws into the retry path.
						escreverTensaoEntrada(  3,(Float) motorMonitor.get(MonitoramentoEnum.C2_AD_EXT_ANALOG1));
						escreverTensaoEntrada(  4,(Float) motorMonitor.get(MonitoramentoEnum.C2_AD_EXT_ANALOG2));
						escreverTensaoEntrada(  5,(Float) motorMonitor.get(MonitoramentoEnum.C2_AD_EXT_ANALOG3));
						escreverTensaoEntrada(  6,(Float) motorMonitor.get(MonitoramentoEnum.C2_AD_EXT_ANALOG4));
						escreverTensaoEntrada(  7,(Float) motorMonitor.get(MonitoramentoEnum.C2_AD_EXT_ANALOG5));
						escreverTensaoEntrada(  8,(Float) motorMonitor.get(MonitoramentoEnum.C2_AD_EXT_ANALOG6));
						escreverTensaoEntrada(  9,(Float) motorMonitor.get(MonitoramentoEnum.C2_AD_EXT_ANALOG7));
						escreverTensaoEntrada( 10,(Float) motorMonitor.get(MonitoramentoEnum.C2_AD_EXT_ANALOG8));

						// Rows 11 and 12 show formatted text from MonitoramentoEntrada instead of
						// a voltage.
						escreverValorEntrada(11, monitoramentoEntrada.getValor(EntradaEnum.E_WASTEGATE));
						escreverValorEntrada(12, monitoramentoEntrada.getValor(EntradaEnum.E_ALAVANCA_GEAR));

						// Rows 1 and 2 branch on the combo's current value rather than on the row,
						// so a swap done by tratarFioRoda is followed. A value other than the two
						// wheel functions writes nothing, and the label keeps its old text.
						ComboCampo[] cboEspecial = { cboEntrada_VermelhoAmarelo, cboEntrada_AzulLaranja };
						int[] posEntrada = { 1,2 };
						for (int i = 0; i < cboEspecial.length; i++) {
							EntradaEnum valorEntrada = EntradaEnum.values()[cboEspecial[i].getValue()];

							if (valorEntrada==EntradaEnum.E_RODA_COM_TRACAO) {
								// The tooth counter arrives as a float and is truncated to int for
								// display.
								int velocidadeRodaPulsos = (int) ((float)motorMonitor.get(MonitoramentoEnum.C2_CONTADOR_DENTES_COM_TRACAO));
								float velocidadeRodaKmh = (float)motorMonitor.get(MonitoramentoEnum.F1_KM_H_RODA_TRACAO);
								// Speeds at or above 6553.5 are shown as 0; for example 6553.5
								// becomes 0 while 6553.4 is shown as is.
								if (velocidadeRodaKmh>=6553.5f) {
									velocidadeRodaKmh= 0;
								}

								// The localized pattern receives the pulse count and speed in that
								// order.
								escreverValorEntrada(posEntrada[i], String.format(R.get("powergrip.op.setup.entrada.pulsos.tracao"), velocidadeRodaPulsos, velocidadeRodaKmh));
							} else if (valorEntrada==EntradaEnum.E_RODA_DE_ARRASTO) {
								int velocidadeRodaPulsos = (int) ((float)motorMonitor.get(MonitoramentoEnum.C2_CONTADOR_DENTES_SEM_TRACAO));
								float velocidadeRodaKmh = (float)motorMonitor.get(MonitoramentoEnum.F1_KM_H_RODA_ARRASTO);
								float velocidadeRodaDistanciaPercorrida = (float)motorMonitor.get(MonitoramentoEnum.F1_DISTANCIA_PERCORRIDA);

								if (velocidadeRodaKmh>=6553.5f) {
									velocidadeRodaKmh= 0;
								}

								// The drag-wheel pattern gets a third argument, the distance
								// travelled, after pulses and speed.
								escreverValorEntrada(posEntrada[i], String.format(R.get("powergrip.op.setup.entrada.pulsos.arrasto"), velocidadeRodaPulsos, velocidadeRodaKmh, velocidadeRodaDistanciaPercorrida));
							}
						}

						// Refresh period for readings while the panel is shown and the ECU is
						// online.
						Thread.sleep(100);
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

		}).start();

		return panel;
	}

	/**
	 * Seven columns: wire image, right-aligned caption, combo and reading label, with 4dlu gaps
	 * between them, so each row takes four appends.
	 */
	private JPanel criarPanelEntradas() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(
				"pref, 4dlu, right:pref, 4dlu, pref, 4dlu, pref"
		));

		builder.appendSeparator(R.get("powergrip.op.setup.configentradas"));

		builder.append(criarImagemFio("/images/fios/vermelho-amarelo.png"));
		// Java evaluates arguments left to right, so the combo creator assigns the field before it
		// is read as criarLabelEntrada's second argument; swapping the order would register a null
		// combo.
		builder.append(R.get("powergrip.op.setup.entrada.vermelho_amarelo"), criarComboEntrada_VermelhoAmarelo(), criarLabelEntrada			( 1 , cboEntrada_VermelhoAmarelo));

		builder.append(criarImagemFio("/images/fios/azul-laranja.png"));
		builder.append(R.get("powergrip.op.setup.entrada.azul_laranja"), criarComboEntrada_AzulLaranja(), criarLabelEntrada					( 2 , cboEntrada_AzulLaranja));

		builder.append(criarImagemFio("/images/fios/cinza-branco.png"));
		builder.append(R.get("powergrip.op.setup.entrada.cinza_branco"), criarComboEntrada_CinzaBranco(), criarLabelEntrada					( 3 , cboEntrada_CinzaBranco));

		builder.append(criarImagemFio("/images/fios/cinza-azul.png"));
		builder.append(R.get("powergrip.op.setup.entrada.cinza_azul"), criarComboEntrada_CinzaAzul(), criarLabelEntrada							( 4 , cboEntrada_CinzaAzul));

		builder.append(criarImagemFio("/images/fios/laranja-branco.png"));
		builder.append(R.get("powergrip.op.setup.entrada.laranja_branco"), criarComboEntrada_LaranjaBranco(), criarLabelEntrada					( 5 , cboEntrada_LaranjaBranco));

		builder.append(criarImagemFio("/images/fios/rosa-preto.png"));
		builder.append(R.get("powergrip.op.setup.entrada.rosa_preto"), criarComboEntrada_RosaPreto(), criarLabelEntrada						( 6 , cboEntrada_RosaPreto));

		builder.append(criarImagemFio("/images/fios/branco-azul.png"));
		builder.append(R.get("powergrip.op.setup.entrada.branco_azul"), criarComboEntrada_BrancoAzul(), criarLabelEntrada						( 7 , cboEntrada_BrancoAzul));

		builder.append(criarImagemFio("/images/fios/branco-verde.png"));
		builder.append(R.get("powergrip.op.setup.entrada.branco_verde"), criarComboEntrada_BrancoVerde(), criarLabelEntrada						( 8 , cboEntrada_BrancoVerde));

		builder.append(criarImagemFio("/images/fios/cinza-verde.png"));
		builder.append(R.get("powergrip.op.setup.entrada.cinza_verde"), criarComboEntrada_CinzaVerde(), criarLabelEntrada							( 9 , cboEntrada_CinzaVerde));

		builder.append(criarImagemFio("/images/fios/cinza-vermelho.png"));
		builder.append(R.get("powergrip.op.setup.entrada.cinza_vermelho"), criarComboEntrada_CinzaVermelho(), criarLabelEntrada					( 10, cboEntrada_CinzaVermelho));

		builder.append(criarImagemFio("/images/fios/azul.png"));
		builder.append(R.get("powergrip.op.setup.entrada.mangueira4mm"), criarComboEntrada_Mangueira4mm(), criarLabelEntrada					( 11, cboEntrada_Mangueira4mm));

		builder.append(criarImagemFio("/images/fios/branco.png"));
		builder.append(R.get("powergrip.op.setup.entrada.chicotealavanca"), criarComboEntrada_ChicoteAlavanca(), criarLabelEntrada 			( 12, cboEntrada_ChicoteAlavanca));

		return builder.getPanel();
	}

	private JLabel criarImagemFio(String path) {
		// getResource resolves the path against the classpath root because it starts with a slash.
		Icon icon = new ImageIcon(getClass().getResource(path));
		return new JLabel(icon);
	}

	/**
	 * Registers the row's label and combo at index entrada-1, so entrada must be 1 to 12. The
	 * label starts empty until the poller writes into it.
	 */
	private JLabel criarLabelEntrada(int entrada, ComboCampo cbo) {
		JLabel lbl = new JLabel("");
		lblEntradas[entrada-1] = lbl;
		cboEntradas[entrada-1] = cbo;
		return lbl;
	}

	/**
	 * Queued on the event thread; getValorMonitoramento is also evaluated there, when the lambda
	 * runs. The voltage uses two decimals in the default locale, so 3.456 is shown as 3.46 in
	 * bold, followed by four non-breaking spaces and the bracketed reading.
	 */
	private void escreverTensaoEntrada(int numEntrada, float valor) {
		SwingUtilities.invokeLater(() -> lblEntradas[numEntrada - 1].setText(String.format("<html><b>%.02f Volts</b>&nbsp&nbsp&nbsp&nbsp%s</html>", valor, getValorMonitoramento(numEntrada))));
	}

	/**
	 * Same layout as escreverTensaoEntrada, but the bold part is the given text as is.
	 */
	private void escreverValorEntrada(int numEntrada, String texto) {
		SwingUtilities.invokeLater(() -> lblEntradas[numEntrada - 1].setText(String.format("<html><b>%s</b>&nbsp&nbsp&nbsp&nbsp%s</html>", texto, getValorMonitoramento(numEntrada))));
	}

	/**
	 * Builds the bracketed suffix after a row's main reading. Rows 1, 2 and 11 get none, and row
	 * 12 gets a calibration tag. Every other row gets the value of whatever function its combo
	 * selects, with the disconnected text colored red.
	 */
	private String getValorMonitoramento(int numEntrada) {
		switch (numEntrada) {
		case 1:
		case 2:
		case 11:
			return "";
		case 12: {
			MotorMonitor motorMonitor = MotorMonitor.getInstance();
			// The monitor value is truncated to int; only exactly 1 counts as calibrated, so 0.9
			// becomes 0 and is reported as not calibrated.
			int calibrado = (int) ((float)motorMonitor.get(MonitoramentoEnum.F2_GEAR_CALIBRADO));
			if (calibrado == 1) {
				return "["+R.get("monitoramento.calibrado")+"]";
			}
			return "["+R.get("monitoramento.naocalibrado")+"]"; }
		default: {
			// The combo value is used as an EntradaEnum ordinal, so the combo must hold an index
			// inside values().
			ComboCampo cbo = cboEntradas[numEntrada-1];
			EntradaEnum entrada = EntradaEnum.values()[cbo.getValue()];

			MonitoramentoEntrada monitoramentoEntrada = MonitoramentoEntrada.getInstance();
			String retorno = monitoramentoEntrada.getValor(entrada);

			String desconectado = R.get("op.violeta.entrdassaidas.desconectado");
			retorno = StringUtils.replace(retorno, desconectado, String.format("<font color='red'>%s</font>", desconectado));

			// A blank or whitespace-only value yields no brackets at all, so "  " gives "" rather
			// than "[  ]".
			if (retorno.trim().isEmpty()) {
				return "";
			}
			return "["+retorno+"]"; }
		}
	}

	/**
	 * Posts one event-thread task per label, clearing all twelve rows, including the wheel and
	 * fixed rows.
	 */
	private void limparTensaoEntrada() {
		for (int i = 0; i < lblEntradas.length; i++) {
			int finalI = i;
			SwingUtilities.invokeLater(() -> {
				lblEntradas[finalI].setText("");
			});
		}
	}

	/**
	 * Default wiring gives this row the traction-wheel function; tratarFioRoda may later replace
	 * it with the drag wheel.
	 */
	private ComboCampo criarComboEntrada_VermelhoAmarelo() {
		cboEntrada_VermelhoAmarelo = new ComboCampo();
		cboEntrada_VermelhoAmarelo.setModel(new ComboCampoModel(EntradaEnum.opcaoEntrada));

		setarValorUnicoCombo(cboEntrada_VermelhoAmarelo, EntradaEnum.E_RODA_COM_TRACAO.ordinal());
		return cboEntrada_VermelhoAmarelo;
	}

	private ComboCampo criarComboEntrada_AzulLaranja() {
		cboEntrada_AzulLaranja = new ComboCampo();
		cboEntrada_AzulLaranja.setModel(new ComboCampoModel(EntradaEnum.opcaoEntrada));
		setarValorUnicoCombo(cboEntrada_AzulLaranja, EntradaEnum.E_RODA_DE_ARRASTO.ordinal());
		return cboEntrada_AzulLaranja;
	}

	/**
	 * Bound to map input 1 first, then the option list is narrowed to opcoesEntrada_1_2; the other
	 * seven creators follow the same order.
	 */
	private ComboCampo criarComboEntrada_CinzaBranco() {
		cboEntrada_CinzaBranco = new ComboCampo();
		cboEntrada_CinzaBranco.setModel(new ComboCampoModel(EntradaEnum.opcaoEntrada));
		cboEntrada_CinzaBranco.setCampoMapa(MapaEnum.GERAL_POWER_GRIP_ENTRADA_1);

		filtraComboLista(cboEntrada_CinzaBranco, opcoesEntrada_1_2);
		return cboEntrada_CinzaBranco;
	}

	private ComboCampo criarComboEntrada_CinzaAzul() {
		cboEntrada_CinzaAzul = new ComboCampo();
		cboEntrada_CinzaAzul.setModel(new ComboCampoModel(EntradaEnum.opcaoEntrada));
		cboEntrada_CinzaAzul.setCampoMapa(MapaEnum.GERAL_POWER_GRIP_ENTRADA_2);

		filtraComboLista(cboEntrada_CinzaAzul, opcoesEntrada_1_2);
		return cboEntrada_CinzaAzul;
	}

	private ComboCampo criarComboEntrada_LaranjaBranco() {
		cboEntrada_LaranjaBranco = new ComboCampo();
		cboEntrada_LaranjaBranco.setModel(new ComboCampoModel(EntradaEnum.opcaoEntrada));
		cboEntrada_LaranjaBranco.setCampoMapa(MapaEnum.GERAL_POWER_GRIP_ENTRADA_3);

		filtraComboLista(cboEntrada_LaranjaBranco, opcoesEntrada_3_4_5_6);
		return cboEntrada_LaranjaBranco;
	}

	private ComboCampo criarComboEntrada_RosaPreto() {
		cboEntrada_RosaPreto = new ComboCampo();
		cboEntrada_RosaPreto.setModel(new ComboCampoModel(EntradaEnum.opcaoEntrada));
		cboEntrada_RosaPreto.setCampoMapa(MapaEnum.GERAL_POWER_GRIP_ENTRADA_4);

		filtraComboLista(cboEntrada_RosaPreto, opcoesEntrada_3_4_5_6);
		return cboEntrada_RosaPreto;
	}

	private ComboCampo criarComboEntrada_BrancoAzul() {
		cboEntrada_BrancoAzul = new ComboCampo();
		cboEntrada_BrancoAzul.setModel(new ComboCampoModel(EntradaEnum.opcaoEntrada));
		cboEntrada_BrancoAzul.setCampoMapa(MapaEnum.GERAL_POWER_GRIP_ENTRADA_5);

		filtraComboLista(cboEntrada_BrancoAzul, opcoesEntrada_3_4_5_6);
		return cboEntrada_BrancoAzul;
	}

	private ComboCampo criarComboEntrada_BrancoVerde() {
		cboEntrada_BrancoVerde = new ComboCampo();
		cboEntrada_BrancoVerde.setModel(new ComboCampoModel(EntradaEnum.opcaoEntrada));
		cboEntrada_BrancoVerde.setCampoMapa(MapaEnum.GERAL_POWER_GRIP_ENTRADA_6);

		filtraComboLista(cboEntrada_BrancoVerde, opcoesEntrada_3_4_5_6);
		return cboEntrada_BrancoVerde;
	}

	private ComboCampo criarComboEntrada_CinzaVerde() {
		cboEntrada_CinzaVerde = new ComboCampo();
		cboEntrada_CinzaVerde.setModel(new ComboCampoModel(EntradaEnum.opcaoEntrada));
		cboEntrada_CinzaVerde.setCampoMapa(MapaEnum.GERAL_POWER_GRIP_ENTRADA_7);

		filtraComboLista(cboEntrada_CinzaVerde, opcoesEntrada_7_8);
		return cboEntrada_CinzaVerde;
	}

	private ComboCampo criarComboEntrada_CinzaVermelho() {
		cboEntrada_CinzaVermelho = new ComboCampo();
		cboEntrada_CinzaVermelho.setModel(new ComboCampoModel(EntradaEnum.opcaoEntrada));
		cboEntrada_CinzaVermelho.setCampoMapa(MapaEnum.GERAL_POWER_GRIP_ENTRADA_8);

		filtraComboLista(cboEntrada_CinzaVermelho, opcoesEntrada_7_8);
		return cboEntrada_CinzaVermelho;
	}

	/**
	 * Fixed to the wastegate function, matching the E_WASTEGATE value the poller reads for row 11.
	 */
	private ComboCampo criarComboEntrada_Mangueira4mm() {
		cboEntrada_Mangueira4mm = new ComboCampo();
		cboEntrada_Mangueira4mm.setModel(new ComboCampoModel(EntradaEnum.opcaoEntrada));
		setarValorUnicoCombo(cboEntrada_Mangueira4mm, EntradaEnum.E_WASTEGATE.ordinal());
		return cboEntrada_Mangueira4mm;
	}

	/**
	 * Fixed to the gear-lever function, matching the E_ALAVANCA_GEAR value the poller reads for
	 * row 12, whose suffix shows calibration.
	 */
	private ComboCampo criarComboEntrada_ChicoteAlavanca() {
		cboEntrada_ChicoteAlavanca = new ComboCampo();
		cboEntrada_ChicoteAlavanca.setModel(new ComboCampoModel(EntradaEnum.opcaoEntrada));
		setarValorUnicoCombo(cboEntrada_ChicoteAlavanca, EntradaEnum.E_ALAVANCA_GEAR.ordinal());
		return cboEntrada_ChicoteAlavanca;
	}

	private JPanel criarPanelAvisoConfigSensores() {
		ImageIcon img = new ImageIcon(getClass().getResource("/images/info.png"));

		// Rows are a 6dlu gap, the icon and message, a 3dlu gap and the button. The first nextRow
		// skips the leading gap row, and the second moves past the message row.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(
				"pref, 4dlu, left:pref",
				"6dlu, pref, 3dlu, pref")
		);
		builder.nextRow();
		builder.append(new JLabel(img));
		builder.appendTitle(R.get("powergrip.op.setup.entrada.msgavisosensores"));
		builder.nextRow();
		// The empty caption fills the first column so the button lands under the message.
		builder.append("", criarBotaoAbrirConfigSensores());

		JPanel panel = builder.getPanel();
		panelAvisoConfigSensores = panel;
		return panel;
	}

	/**
	 * Created hidden; only the polling thread toggles its visibility, and the click handler goes
	 * through abrirConfigSensores.
	 */
	private JButton criarBotaoAbrirConfigSensores() {
		JButton botao = new JButton(R.get("powergrip.op.setup.entrada.botaoirconfig"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/avancar.png")));
		botao.addActionListener(e -> abrirConfigSensores());
		botao.setVisible(false);

		botaoAbrirConfigSensores = botao;
		return botao;
	}

	/**
	 * Checks real-time mode again at click time, because visibility lags up to a second behind the
	 * real state. It then opens the sensor configuration from the event thread.
	 */
	private void abrirConfigSensores() {
		if (!ComunicadorEcu.getCurrentInstance().isModoTempoReal()) {
			return;
		}

		SwingUtilities.invokeLater(() -> {
			TelaPrincipal.instance.abrirConfigEntradasESensores();
		});
	}

	/**
	 * Narrows the list to the one ordinal, selects it, and records it as the initial value as
	 * well.
	 */
	private void setarValorUnicoCombo(ComboCampo comboCampo, int valor) {
		filtraComboLista(comboCampo, new int[] { valor });
		comboCampo.setValue(valor);
		comboCampo.setValorInicial(valor);
	}

	/**
	 * Attaches tratarEscolherItemEntradas as the value-change trigger, so each of the eight inputs
	 * enforces unique functions.
	 */
	private void vincularEventoEntrada(ComboCampo combo) {
		combo.setGatilhoAteracaoValor(() -> {
			tratarEscolherItemEntradas(combo);
		});
	}

	/**
	 * Keeps the eight configurable inputs from sharing a function. When one picks a function, any
	 * other input holding the same ordinal is reset to not configured; for example, if row 7 picks
	 * nitro while row 3 already had it, row 3 becomes E_NAO_CONFIGURADA.
	 */
	private void tratarEscolherItemEntradas(ComboCampo combo) {
		ComboCampo[] combosEntradas = new ComboCampo[] {
				cboEntrada_CinzaBranco,
				cboEntrada_CinzaAzul,
				cboEntrada_LaranjaBranco,
				cboEntrada_RosaPreto,
				cboEntrada_BrancoAzul,
				cboEntrada_BrancoVerde,
				cboEntrada_CinzaVerde,
				cboEntrada_CinzaVermelho };

		int valorComboAtual = combo.getValue();

		// Picking "not configured" never clears others, so many inputs can stay unconfigured. This
		// also stops a cascade if the resets below fire the trigger again.
		if (valorComboAtual == EntradaEnum.E_NAO_CONFIGURADA.ordinal()) {
			return;
		}

		for (ComboCampo cboEntrada : combosEntradas) {
			if (combo == cboEntrada) {
				continue;
			}

			int valorComboEntrada = cboEntrada.getValue();
			if (valorComboAtual == valorComboEntrada) {
				cboEntrada.setValue(EntradaEnum.E_NAO_CONFIGURADA.ordinal());
			}
		}
	}

	/**
	 * Sets the two wheel rows from GERAL_POWER_TRACTION_PNEU_INVERTIDO. A value of 0 puts traction
	 * on red-yellow and drag on blue-orange, and any other value swaps them. The map value is cast
	 * and unboxed as an Integer.
	 */
	private void tratarFioRoda() {
		MotorMapa motorMapa = MotorMapaPowerGripFactory.getInstance();
		int rodaArrastoConectadaAo = (int) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_PNEU_INVERTIDO);
		if (rodaArrastoConectadaAo==0) {
			setarValorUnicoCombo(cboEntrada_AzulLaranja, EntradaEnum.E_RODA_DE_ARRASTO.ordinal());
			setarValorUnicoCombo(cboEntrada_VermelhoAmarelo, EntradaEnum.E_RODA_COM_TRACAO.ordinal());
		} else {
			setarValorUnicoCombo(cboEntrada_AzulLaranja, EntradaEnum.E_RODA_COM_TRACAO.ordinal());
			setarValorUnicoCombo(cboEntrada_VermelhoAmarelo, EntradaEnum.E_RODA_DE_ARRASTO.ordinal());
		}

	}

	/**
	 * Assumes the model is the ComboCampoModel set by the creators; any other model type throws
	 * ClassCastException.
	 */
	private void filtraComboLista(ComboCampo comboCampo, int[] criterio) {
		ComboCampoModel model = (ComboCampoModel) comboCampo.getModel();
		model.filtrarEOrdenar(criterio);
	}

	/**
	 * Disables the fuel-level option on all eight inputs unless the ECU model is PRO_INJECT or
	 * BOX_INJECT; on those two models every option stays enabled.
	 */
	private void tratarLimitacaoModeloEcu() {
		boolean ecuProInject = MotorMapaPowerGripFactory.getInstance().getModeloECU()==ModeloECU.PRO_INJECT;
		boolean ecuBoxInject = MotorMapaPowerGripFactory.getInstance().getModeloECU()==ModeloECU.BOX_INJECT;

		ComboCampo[] combosEntradas = new ComboCampo[] {
				cboEntrada_CinzaBranco,
				cboEntrada_CinzaAzul,
				cboEntrada_LaranjaBranco,
				cboEntrada_RosaPreto,
				cboEntrada_BrancoAzul,
				cboEntrada_BrancoVerde,
				cboEntrada_CinzaVerde,
				cboEntrada_CinzaVermelho };
		for (ComboCampo cboEntrada : combosEntradas) {
			if (!(ecuProInject||ecuBoxInject)) {
				cboEntrada.disableItem(EntradaEnum.E_NIVEL_COMBUSTIVEL.ordinal());
			}
		}
	}

	/**
	 * Runs after the content panel exists, since it uses the combos and option arrays built there.
	 * Filtering comes first, so the model limit is applied to the narrowed lists. Triggers are
	 * attached before tratarFioRoda, whose changes touch only rows 1 and 2 and so do not reach the
	 * duplicate check.
	 */
	@Override
	public void eventoCarregar() {
		filtraComboLista(cboEntrada_CinzaBranco, opcoesEntrada_1_2);
		filtraComboLista(cboEntrada_CinzaAzul, opcoesEntrada_1_2);
		filtraComboLista(cboEntrada_LaranjaBranco, opcoesEntrada_3_4_5_6);
		filtraComboLista(cboEntrada_RosaPreto, opcoesEntrada_3_4_5_6);
		filtraComboLista(cboEntrada_BrancoAzul, opcoesEntrada_3_4_5_6);
		filtraComboLista(cboEntrada_BrancoVerde, opcoesEntrada_3_4_5_6);
		filtraComboLista(cboEntrada_CinzaVerde, opcoesEntrada_7_8);
		filtraComboLista(cboEntrada_CinzaVermelho, opcoesEntrada_7_8);

		tratarLimitacaoModeloEcu();

		vincularEventoEntrada(cboEntrada_CinzaBranco);
		vincularEventoEntrada(cboEntrada_CinzaAzul);
		vincularEventoEntrada(cboEntrada_LaranjaBranco);
		vincularEventoEntrada(cboEntrada_RosaPreto);
		vincularEventoEntrada(cboEntrada_BrancoAzul);
		vincularEventoEntrada(cboEntrada_BrancoVerde);
		vincularEventoEntrada(cboEntrada_CinzaVerde);
		vincularEventoEntrada(cboEntrada_CinzaVermelho);

		tratarFioRoda();
	}
}
