/*
 * Builds the setup panel for one gear: seven time/RPM points and seven cut-level/delay pairs, each
 * field bound to map entries whose enum names end with the gear number, drawn in two XY charts.
 * criarPanelConteudo creates the fields first and the charts second, because the chart builders
 * size themselves from the field arrays. On the first eventoCarregar, value-change triggers are
 * attached that keep the charts, the time labels and the time ordering in step. The seventh RPM
 * field has no map entry: it is shown as the stored RPM limit plus a band, and edits write the
 * limit back. A background thread keeps that field disabled while the ECU is in real-time mode,
 * until eventoFechar stops it.
 */
package br.com.galnotix.ecumanager.gui.powergrip.opcaopanel.powergrip.powertraction;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaPowerGripFactory;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.gui.chart.xy.GraficoXY;
import br.com.galnotix.ecumanager.gui.chart.xy.correcao_sonda.GraficoXYCorrecaoSonda;
import br.com.galnotix.ecumanager.gui.control.TxtCampo;
import br.com.galnotix.ecumanager.gui.control.TxtDouble;
import br.com.galnotix.ecumanager.gui.control.TxtInt;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import javax.swing.FocusManager;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class OpcaoRedeCan_PowerGrip_PowerTraction_SetupPorMarcha extends PanelOpcao {
	
	/**
	 * Gear number, copied from the inherited index in criarPanelConteudo. Its text is appended to
	 * enum names, so Enum.valueOf throws IllegalArgumentException if no constant exists for this
	 * gear.
	 */
	private int marcha;
	
	/**
	 * All five arrays hold seven entries indexed by position minus one, and entry i of each
	 * describes the same chart point.
	 */
	private TxtDouble[] txtTempo;
	private TxtInt[] txtRotacao;
	private JLabel[] lblTempo;
	private TxtInt[] txtCorte;
	private TxtDouble[] txtAtraso;
	
	private GraficoXY graficoTempoRotacao;
	private GraficoXYCorrecaoSonda graficoCorteAtraso;
	
	private DecimalFormat decimalFormat = new DecimalFormat("#0.00");
	
	/**
	 * eventoCarregar can run many times, and this flag makes sure the value-change triggers are
	 * attached only once.
	 */
	private boolean eventosAdicionadosControles = false;
	
	/**
	 * Loop condition of the polling thread, set when the thread starts and cleared by
	 * eventoFechar.
	 */
	private boolean execucaoRpmLimite;
	
	private int rpmLimite;
	
	/**
	 * Scales cut level 0..9 for the chart: 9 * 90/81 = 10, so the top level plots at 10 inside the
	 * -11..11 range.
	 */
	private static final double FATOR_CORTE  = 90.0/81;
	/**
	 * Scales delay -40..0 to -10..0, so the delay line sits below zero, mirroring the cut line.
	 */
	private static final double FATOR_ATRASO = 0.25;
	
	public OpcaoRedeCan_PowerGrip_PowerTraction_SetupPorMarcha(int marcha) {
		super(R.get("powergrip.op.powertraction.setup.caminho"),
				R.get("powergrip.op.powertraction.setup.title.pormarcha") +" "+ marcha, ItemOpcaoCor.VERDE, marcha);
	}

	@Override
	protected JPanel criarPanelConteudo() {
		// The arrays must exist before the builders run, because each criarCampo method stores its
		// field in them. The focus listeners read the chart fields only when they fire, so it is
		// fine that the charts are built after the fields.
		marcha = index;
		txtTempo     = new TxtDouble[7];
		txtRotacao   = new TxtInt[7];
		lblTempo     = new JLabel[7];
		txtCorte     = new TxtInt[7];
		txtAtraso    = new TxtDouble[7];
		
		// Data column on the left and chart column on the right, top-aligned in a single row.
		FormLayout layout = new FormLayout("pref, 10dlu, pref", 
				"top:pref");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		builder.append(criarPanelDados());
		builder.append(criarPanelGraficos());
		
		builder.border(Borders.DIALOG);
		return builder.getPanel();
	}
	
	private JPanel criarPanelDados() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref"));
		builder.appendSeparator(R.get("powergrip.op.powertraction.setup.sep.temporotacao"));
		builder.append(criarPanelTempoRotacao());
		
		builder.appendSeparator(R.get("powergrip.op.powertraction.setup.sep.parametroscontrole"));
		builder.append(criarPanelCorteAtraso());
		
		return builder.getPanel();
	}
	
	private JPanel criarPanelGraficos() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref", "5dlu, pref, 5dlu, pref"));
		builder.nextRow();
		builder.append(criarPanelGraficoTempoRotacao());
		
		builder.nextRow();
		builder.append(criarPanelGraficoCorteAtraso());
		return builder.getPanel();
	}
	
	private JPanel criarPanelGraficoTempoRotacao() {
		// Seven points; the placeholder X values 1000, 2000… and Y of 0 are replaced with the
		// field values in eventoCarregar.
		graficoTempoRotacao = new GraficoXY(txtTempo.length, 
				R.get("powergrip.op.powertraction.setup.tempo") +" (s)", 
				R.get("powergrip.op.powertraction.setup.rotacao") +" (rmp)", 
				"#0.00", "#,##0", false);
		JPanel panel = graficoTempoRotacao.getPanel();
		panel.setPreferredSize(new Dimension(500, 230));
		
		graficoTempoRotacao.setColorLine(new Color(49, 92, 139));
		graficoTempoRotacao.setIntervaloMakeXY(0.09, 90);
		for (int i = 0; i < txtTempo.length; i++) {
			graficoTempoRotacao.atualizarValorX(i, (i+1) * 1000);
			graficoTempoRotacao.atualizarValorY(i, 0 );
		}
		
		return panel;
	}
	
	private JPanel criarPanelGraficoCorteAtraso() {
		// Series 1 is the scaled cut level and series 2 the scaled delay, starting at +1 and -1
		// until the real values are loaded.
		graficoCorteAtraso = new GraficoXYCorrecaoSonda(txtTempo.length, 
				R.get("powergrip.op.powertraction.setup.tempo") +" (s)", 
				"", "#0.00", "#0.00", false);
		JPanel panel = graficoCorteAtraso.getPanel();
		panel.setPreferredSize(new Dimension(500, 230));
			
		graficoCorteAtraso.setColorLine(new Color(42, 121, 80), 1);
		graficoCorteAtraso.setColorLine(new Color(202, 100, 47), 2);
			
		graficoCorteAtraso.setIntervaloMakeXY(0.09);
		// -11..11 leaves a margin around the scaled ranges 0..10 (cut) and -10..0 (delay).
		graficoCorteAtraso.setIntevaloRange(-11, 11);
		
		for (int i = 0; i < txtCorte.length; i++) {
			graficoCorteAtraso.atualizarValorX(i, (i+1) * 1000);
			graficoCorteAtraso.atualizarValorY(i, 1, 1);
			graficoCorteAtraso.atualizarValorY(i, -1, 2);
		}
			
		return panel;
	}
	
	private JPanel criarPanelTempoRotacao() {
		DefaultFormBuilder builderVelocidade = new DefaultFormBuilder(new FormLayout("fill:pref:grow"));
		builderVelocidade.appendTitle(R.get("powergrip.op.powertraction.setup.tempo")).setHorizontalAlignment(SwingConstants.CENTER);
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("right:60dlu, 4dlu, pref, 4dlu, pref, 4dlu, pref, 4dlu, pref"));
		
		builder.nextColumn(); //left
		builder.append(builderVelocidade.getPanel(), 3); //left, 2
		
		builder.nextColumn(); //right + top
		builder.appendTitle(R.get("powergrip.op.powertraction.setup.rotacao")).setHorizontalAlignment(SwingConstants.CENTER);
		builder.append(""); //right
		
		// Each row holds a "#n" label, a time field with its unit and an RPM field with its unit.
		for (int pos = 1; pos <= 7; pos++) {
			builder.append("#"+ pos);
			builder.append(criarCampoTempo(pos), new JLabel("s"));
			builder.append(criarCampoRotacao(pos), new JLabel("rpm"));
		}
		
		return builder.getPanel();
	}
	
	/**
	 * Bounds leave 0.1 s for each neighbour so seven strictly rising times fit in 0..20: pos 1
	 * gives 0..19.4, pos 4 gives 0.3..19.7, pos 7 gives 0.6..20.
	 */
	private TxtDouble criarCampoTempo(int pos) {
		double limiteInferior = 0.1 * (pos-1);
		double limiteSuperior = 0.1 * (7-pos);
		
		TxtDouble txt = new TxtDouble(2, 2)
				.minMax(0+limiteInferior, 20-limiteSuperior)
				.setIncrDescr(0.1)
				.format("0.00");
		
		// Point 1 is fixed at time 0 and disabled, so the map stores only points 2..7, at indices
		// pos-2 = 0..5.
		if (pos > 1) {
			txt.setCampoMapa(MapaEnum.valueOf("GERAL_POWER_TRACTION_TEMPO"+ marcha), pos-2);
		} else {
			txt.setValue(0);
			txt.setValorInicial(0);
			txt.setEnabled(false);
		}
		
		txtTempo[pos-1] = txt;
		
		adicionarEventoSetasFoco(txt);
		
		txt.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				graficoTempoRotacao.marcarValorX(pos-1);
			}
			
			@Override
			public void focusLost(FocusEvent e) {
				graficoTempoRotacao.removerMarcacao();
			}
		});
		
		return txt;
	}
	
	/**
	 * Keeps times strictly rising by at least 0.1 around the edited position. The backward pass
	 * lowers any earlier value that is not below its successor; the forward pass raises any later
	 * value that is not above its predecessor. Example: times 1.0, 1.1, 1.2 at positions 2..4, and
	 * position 2 is set to 1.15: position 3 becomes 1.25 and position 4 becomes 1.35.
	 */
	private void tratarAlteracaoValoresTempo(int pos) {
		double valorAtual = txtTempo[pos-1].getValue();
		double valorAnterior = valorAtual;
		for (int i = pos-2; i >= 0; i--) {//voltar
			double valor = txtTempo[i].getValue();
			if (valor >= valorAnterior) {
				valor = round(valorAnterior - 0.1);
				try {
					// Turning the neighbour's trigger off stops its setValue from re-entering this
					// method. The finally block turns it back on even if setValue throws.
					txtTempo[i].setExecutarGatilhoAlteracaoValores(false);
					txtTempo[i].setValue(valor);
				} finally {
					txtTempo[i].setExecutarGatilhoAlteracaoValores(true);
				}
			}
			valorAnterior = valor;
		}
		
		valorAnterior = valorAtual;
		for (int i = pos; i < txtTempo.length; i++) {//avançar
			double valor = txtTempo[i].getValue();
			if (valor <= valorAnterior) {
				valor = round(valorAnterior + 0.1);
				try {
					txtTempo[i].setExecutarGatilhoAlteracaoValores(false);
					txtTempo[i].setValue(valor);
				} finally {
					txtTempo[i].setExecutarGatilhoAlteracaoValores(true);
				}
			}
			valorAnterior = valor;
		}
		
		//atualizar valores dos labels dos tempos
		for (int i = txtTempo.length-1; i >= pos; i--) { //depois da posição atual
			if( txtTempo[i].isVisible() ){
				graficoTempoRotacao.atualizarValorX(i, txtTempo[i].getValue());
				graficoCorteAtraso.atualizarValorX(i, txtTempo[i].getValue());
				lblTempo[i].setText( decimalFormat.format(txtTempo[i].getValue()) + " s" );
			}
		}
		for (int i = 0; i < pos-1; i++) { //antes da posição atual
			if( txtTempo[i].isVisible() ){
				graficoTempoRotacao.atualizarValorX(i, txtTempo[i].getValue());
				graficoCorteAtraso.atualizarValorX(i, txtTempo[i].getValue());
				lblTempo[i].setText( decimalFormat.format(txtTempo[i].getValue())+ " s" );
			}
		}
	}
	
	private TxtInt criarCampoRotacao(int pos) {
		TxtInt txt = new TxtInt(5)
				.minMax(1000, 16000)
				.setIncrDescr(100);
		// Only positions 1..6 are bound to the RPM map. The seventh value comes from the RPM limit
		// (see tratarValorRpmLimite).
		if (pos < txtRotacao.length) {
			txt.setCampoMapa(MapaEnum.valueOf("GERAL_POWER_TRACTION_RPM"+ marcha), pos-1);
		}
		
		adicionarEventoSetasFoco(txt);
		txt.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				graficoTempoRotacao.marcarValorY(pos-1);
			}
			
			@Override
			public void focusLost(FocusEvent e) {
				graficoTempoRotacao.removerMarcacao();
			}
		});
		
		txtRotacao[pos-1] = txt;
		return txt;
	}
	
	private JPanel criarPanelCorteAtraso() {
		DefaultFormBuilder builderVelocidade = new DefaultFormBuilder(new FormLayout("fill:pref:grow"));
		builderVelocidade.appendTitle(R.get("powergrip.op.powertraction.setup.corte")).setHorizontalAlignment(SwingConstants.CENTER);
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("right:60dlu, 4dlu, pref, 4dlu, pref, 4dlu, pref, 4dlu, pref"));
		
		builder.nextColumn(); //left
		builder.append(builderVelocidade.getPanel(), 3); //left, 2
		
		builder.nextColumn(); //right + top
		builder.appendTitle(R.get("powergrip.op.powertraction.setup.atraso")).setHorizontalAlignment(SwingConstants.CENTER);
		builder.append(""); //right
		
		for (int pos = 1; pos <= 7; pos++) {
			// In this section the row label is the point's time text, which the triggers and
			// eventoCarregar fill in.
			builder.append(lblTempo[pos-1] = new JLabel());
			builder.append(criarCampoCorte(pos), new JLabel("nível"));
			builder.append(criarCampoAtraso(pos), new JLabel("ºAPMS"));
		}
		
		return builder.getPanel();
	}
	
	private TxtInt criarCampoCorte(int pos) {
		TxtInt txt = new TxtInt(1)
				.minMax(0, 9)
				.setIncrDescr(1)
				.setCampoMapa(MapaEnum.valueOf("GERAL_POWER_TRACTION_CORTE"+ marcha), pos-1);
		
		adicionarEventoSetasFoco(txt);
		
		txt.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				graficoCorteAtraso.marcarValorX(pos-1);
			}
			
			@Override
			public void focusLost(FocusEvent e) {
				graficoCorteAtraso.removerMarcacao();
			}
		});
		
		
		txtCorte[pos-1] = txt;
		return txt;
	}
	
	private TxtDouble criarCampoAtraso(int pos) {
		TxtDouble txt = new TxtDouble(2, 2)
				.minMax(-40, 0)
				.format("#0.00")
				.setIncrDescr(0.25)
				.setCampoMapa(MapaEnum.valueOf("GERAL_POWER_TRACTION_ATRASO"+ marcha), pos-1);
		
		adicionarEventoSetasFoco(txt);
		
		txt.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				graficoCorteAtraso.marcarValorX(pos-1);
			}
			
			@Override
			public void focusLost(FocusEvent e) {
				graficoCorteAtraso.removerMarcacao();
			}
		});
		
		
		txtAtraso[pos-1] = txt;
		return txt;
	}
	
	/**
	 * Left arrow with the caret at 0 moves focus to the previous component, and right arrow with
	 * the caret at the end moves it to the next one. In every other case the key moves the caret
	 * normally.
	 */
	private void adicionarEventoSetasFoco(TxtCampo txt) {
		txt.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				int caret = txt.getCaretPosition();
				final FocusManager focusManager = FocusManager.getCurrentManager();
				if (e.getKeyCode() == KeyEvent.VK_LEFT && caret == 0) {
					focusManager.focusPreviousComponent();
				} else if (e.getKeyCode() == KeyEvent.VK_RIGHT && caret == txt.getText().length()) {
					focusManager.focusNextComponent();
				}
			}
		});
	}
	
	private void adicionarEventoAtualizacaoValores() {
		for (int i = 0; i < txtTempo.length; i++) {
			final int pos = i + 1;
			
			txtTempo[i].setGatilhoAteracaoValor(() -> {
				double valor = txtTempo[pos-1].getValue();
				// Only an edit by the user (the field owns focus) pushes the neighbours into
				// order. Programmatic setValue calls, such as map loading, update just this point
				// and its label.
				boolean temFoco = FocusManager.getCurrentManager().getFocusOwner() == txtTempo[pos-1];
				if (temFoco) {
					tratarAlteracaoValoresTempo(pos);
				}
				
				graficoTempoRotacao.atualizarValorX(pos-1, valor);
				graficoCorteAtraso.atualizarValorX(pos-1, valor);
				lblTempo[pos-1].setText( decimalFormat.format(valor) + " s" );
				
				// Marks the edited point again once its X has moved, so the highlight stays on the
				// point being edited.
				if (temFoco) {
					graficoTempoRotacao.marcarValorX(pos-1);
				}
			});
		}
		
		for (int i = 0; i < txtRotacao.length; i++) {
			final int pos = i + 1;
			txtRotacao[i].setGatilhoAteracaoValor(() -> {
				int valor = txtRotacao[pos-1].getValue();
				graficoTempoRotacao.atualizarValorY(pos-1, valor);
				
				if (FocusManager.getCurrentManager().getFocusOwner() == txtRotacao[pos-1]) {
					graficoTempoRotacao.marcarValorY(pos-1);
				}
				
				// Editing the last RPM field recomputes and stores the RPM limit.
				if (pos == txtRotacao.length) {
					setarValorRpmLimite();
				}
			});
		}
		
		for (int i = 0; i < txtCorte.length; i++) {
			final int pos = i + 1;
			
			txtCorte[i].setGatilhoAteracaoValor(() -> {
				int valor = txtCorte[pos-1].getValue();
				graficoCorteAtraso.atualizarValorY(pos-1, (valor * FATOR_CORTE) , 1);
				
			});
		}
		
		for (int i = 0; i < txtAtraso.length; i++) {
			final int pos = i + 1;
			
			txtAtraso[i].setGatilhoAteracaoValor(() -> {
				double valor = txtAtraso[pos-1].getValue();
				graficoCorteAtraso.atualizarValorY(pos-1, (valor * FATOR_ATRASO) , 2);
			});
		}
	}
	
	/**
	 * Limit = last RPM minus the band. Example: 9000 rpm with a 500 band stores 8500.
	 */
	private void setarValorRpmLimite () {
		MotorMapa motorMapa = MotorMapaPowerGripFactory.getInstance();
		
		TxtInt txt    = txtRotacao[txtRotacao.length - 1];
		int rpm       = txt.getValue();
		int rpmFaixa  = calcularFaixaAtrasoCorte();
		rpmLimite     = (rpm - rpmFaixa);
		motorMapa.set(MapaEnum.GERAL_POWER_TRACTION_RPM_LIMITE, rpmLimite);
	}
	
	/**
	 * Inverse of setarValorRpmLimite: the stored limit plus the band sets the value, and the base
	 * map's limit plus the band sets the initial value. Once triggers are attached, setValue fires
	 * the trigger, which writes rpm - band back; that is the same limit as long as the band has
	 * not changed.
	 */
	private void tratarValorRpmLimite() {
		MotorMapa motorMapa = MotorMapaPowerGripFactory.getInstance();
		MotorMapa motorBased = MotorMapaPowerGripFactory.getBasedMapa();
		
		int rpmFaixa  = calcularFaixaAtrasoCorte();
		rpmLimite     = (int) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_RPM_LIMITE);
		int rpmLimiteBased   = (int) motorBased.get(MapaEnum.GERAL_POWER_TRACTION_RPM_LIMITE);
		int rpm       = rpmLimite + rpmFaixa;
		int rpmBased  = rpmLimiteBased + rpmFaixa;
		
		TxtInt txt = txtRotacao[txtRotacao.length - 1];
		txt.setValorInicial(rpmBased);
		txt.setValue(rpm);
		
	}
	
	/**
	 * Rounds each band up to a multiple of 100 and returns the larger one. Example: delay band 250
	 * gives 350/100*100 = 300, cut band 400 stays 400, so the result is 400.
	 */
	private int calcularFaixaAtrasoCorte() {
		MotorMapa motorMapa = MotorMapaPowerGripFactory.getInstance();
		
		int rpmAtraso = (int) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_FAIXA_ATRASO);
		int rpmCorte  = (int) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_FAIXA_CORTE);
		
		
		if (rpmAtraso % 100 != 0) {
			rpmAtraso = rpmAtraso + 100;
		}
		if (rpmCorte  % 100 != 0) {
			rpmCorte  = rpmCorte  + 100;
		}
		rpmAtraso = rpmAtraso / 100;
		rpmCorte  = rpmCorte  / 100;
		rpmAtraso = rpmAtraso * 100;
		rpmCorte  = rpmCorte  * 100;
		
		if (rpmAtraso > rpmCorte) {
			return rpmAtraso;
		}
		
		return rpmCorte;
	}
	
	
	/**
	 * Starts at most one thread. Once a second it disables the last RPM field while the ECU is in
	 * real-time mode. Exceptions are printed and the loop keeps running until the flag is cleared,
	 * which it notices within about a second.
	 */
	private void iniciarTratamentoRotacaoLimite() {
		if (execucaoRpmLimite) {
			return;
		}
		
		execucaoRpmLimite = true;
		new Thread(() -> {
			while (execucaoRpmLimite) {
				try {
					boolean isTempoReal = ComunicadorEcu.getCurrentInstance().isModoTempoReal();
					txtRotacao[txtRotacao.length - 1].setEnabled(!isTempoReal);
					
					Thread.sleep(1000);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}).start();
		
	}

	@Override
	public void eventoFechar() {
		execucaoRpmLimite = false;
	}
	
	/**
	 * The superclass reloads the map-bound fields, then the unbound last RPM field is rebuilt from
	 * the stored limit.
	 */
	@Override
	public void carregarDadosDoMapa() {
		super.carregarDadosDoMapa();
		
		tratarValorRpmLimite();
	}
	
	@Override
	public void eventoCarregar() {
		if (!eventosAdicionadosControles) {
			adicionarEventoAtualizacaoValores();
			eventosAdicionadosControles = true;
		}
		
		// Only the time/RPM chart is cleared; the cut/delay chart has all seven X and Y values
		// overwritten below.
		graficoTempoRotacao.limparValoresGrafico();
		for (int i = 0; i < txtTempo.length; i++) {
			graficoTempoRotacao.atualizarValorX(i, txtTempo[i].getValue());
			graficoTempoRotacao.atualizarValorY(i, txtRotacao[i].getValue());
			
			graficoCorteAtraso.atualizarValorX(i, txtTempo[i].getValue());
			graficoCorteAtraso.atualizarValorY(i, (txtCorte[i].getValue() * FATOR_CORTE), 1);
			graficoCorteAtraso.atualizarValorY(i, (txtAtraso[i].getValue() * FATOR_ATRASO), 2);
			
			lblTempo[i].setText( decimalFormat.format(txtTempo[i].getValue()) + " s" );
		}
		
		tratarValorRpmLimite();
		
		iniciarTratamentoRotacaoLimite();
	}
	
	/**
	 * BigDecimal of the exact double, rounded half-up to 2 decimals, so a sum such as 0.7 + 0.1,
	 * which is 0.7999999999999999 in double arithmetic, becomes 0.8.
	 */
	private double round(double valor) {
		return new BigDecimal(valor).setScale(2, RoundingMode.HALF_UP).doubleValue();
	}

}
