/*
 * Builds a settings form for the solenoid: type and mode combos, groups of integer fields each
 * bound to a MapaEnum entry, and an XY chart of a ten-point PWM map indexed by engine temperature.
 * Every sub-panel and the chart start hidden, and tratarCamposVisiveis shows or hides them from
 * the current type and mode. It is queued on the Swing event thread whenever either combo changes
 * and on each load. criarPanelConteudo must run before eventoCarregar, because it allocates txtPwm
 * and creates the chart that loading fills. The minimum and maximum opening fields clamp each
 * other, and each map field redraws and marks its chart point.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.enuns.SolenoideLentaModoEnum;
import br.com.galnotix.ecumanager.data.enuns.SolenoideLentaTipoEnum;
import br.com.galnotix.ecumanager.gui.chart.xy.GraficoXY;
import br.com.galnotix.ecumanager.gui.control.TxtCampo;
import br.com.galnotix.ecumanager.gui.control.TxtFrequenciaLentaPwm;
import br.com.galnotix.ecumanager.gui.control.TxtInt;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampo;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampoModel;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.Sizes;

import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.FocusManager;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Option panel shown under the orange item colour, with its path and title read from resource keys
 * through R.get.
 */
public class OpcaoFuncEsp_SolenoideMarchaLenta extends PanelOpcao {
	
	
	private ComboCampo cboTipo;
	private ComboCampo cboModo;
	private TxtInt txtSolenoideMarcaLenta_ManterAcionadoAbaixoTemp;
	private TxtInt txtSolenoideMarcaLenta_AcionarAbaixoRotacao;
	private TxtInt txtSolenoideMarcaLenta_PermanecerNaPartidaPor;
	private TxtInt txtMinimoPwmAbertura;
	private TxtInt txtMaximoPwmAbertura;
	private TxtFrequenciaLentaPwm txtFrequenciaLentaPwm;
	
	private GraficoXY grafico;
	
	/**
	 * Set on the first eventoCarregar so that the chart-update triggers on the map fields are
	 * attached only once, however many times the panel is loaded.
	 */
	private boolean eventosAdicionadosControles = false;
	
	/**
	 * One field per map point, ten in all; array index i is both map element i and chart point i,
	 * and its row is labelled i*10 ºC.
	 */
	private TxtInt[] txtPwm;
	
	private JPanel panelModo;
	private JPanel panelAberturaAr;
	private JPanel panelAberturaPosPartida;
	private JPanel panelManterAbaixo;
	private JPanel panelTempMotor;
	private JPanel panelFrequencia;
	
	/**
	 * Five columns shared by every sub-panel: right-aligned label, gap, field, gap, unit label.
	 * Appending with span 3 stretches a component over columns 3 to 5, and span 5 covers the whole
	 * row.
	 */
	private final String LAYOUT_POSITION = "right:70dlu, 4dlu, pref, 4dlu, 85dlu";
	
	
	public OpcaoFuncEsp_SolenoideMarchaLenta() {
		super(R.get("op.laranja.solenoidemarchalenta.caminho"), R.get("op.laranja.solenoidemarchalenta.title"), ItemOpcaoCor.LARANJA);
	}

	@Override
	protected JPanel criarPanelConteudo() {
		// Allocated before the sub-panels are built, because criarPanelTempMotor and
		// criarPanelGrafico both size themselves from txtPwm.length.
		txtPwm = new TxtInt[10];
		
		// Two columns 10dlu apart: the form goes in the first and the chart column in the third.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 10dlu, pref", "top:pref"));
		builder.append(criarPanelDados());
		builder.append(criarPanel2Coluna());
		builder.border(Borders.DIALOG);
		
		return builder.getPanel();
	}
	
	private JPanel criarPanelDados() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(LAYOUT_POSITION));
		
		builder.append(R.get("op.laranja.solenoidemarchalenta.tipo"), criarComboTipo(), 3);
		builder.append(criarPanelModo(), 5);
		
		// Zero line gap between sub-panels, so hidden ones leave no empty space; each sub-panel
		// supplies its own trailing 6dlu row instead.
		builder.lineGapSize(Sizes.ZERO);

		builder.append(criarPanelAberturaAr(), 5);
		builder.append(criarPanelAberturaPosPartida(), 5);
		builder.append(criarPanelManterAbaixo(), 5);
		builder.append(criarPanelTempMotor(), 5);
		builder.append(criarPanelFrequencia(), 5);
		
		builder.lineGapSize(Sizes.DLUX3);
		
		return builder.getPanel();
	}
	
	private JPanel criarPanel2Coluna() {
		// The first row is an empty 180dlu spacer that nextRow skips, so the chart sits 180dlu
		// below the top of its column.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref", "180dlu, pref"));
		builder.nextRow();
		builder.append(criarPanelGrafico());
		
		return builder.getPanel();
	}
	
	private JPanel criarPanelGrafico() {
		// Sized for txtPwm.length points, ten, with whole-number formats on both axes.
		grafico = new GraficoXY(txtPwm.length, R.get("op.laranja.solenoidemarchalenta.grafico.tempmotor"), R.get("op.laranja.solenoidemarchalenta.grafico.pwm"), "#0", "#0", false);
		grafico.iniciarDesdeZeroX(true);
		JPanel panel = grafico.getPanel();
		panel.setPreferredSize(new Dimension(450, 300));
		grafico.setIntervaloMakeXY(9, 0.9);
		
		// Fills only points 0 to 8, with X = (i+1)*10000 (i=0 gives 10000) and Y = 0.
		// eventoCarregar clears these and rewrites all ten points with X = 0, 10, …, 90.
		for(int i = 0; i < 9; i++) {
			grafico.atualizarValorX(i, (i+1)*10000);
			grafico.atualizarValorY(i, 0);
		}
		
		return panel;
	}
	
	private JPanel criarPanelModo() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(LAYOUT_POSITION, "pref, 6dlu"));
		builder.append(R.get("op.laranja.solenoidemarchalenta.modo"), criarComboModo(), 3);
		
		JPanel panel = builder.getPanel();
		panel.setVisible(false);
		panelModo = panel;
		
		return panel;
	}
	
	private JPanel criarPanelAberturaAr() {
		// Builds six field rows; rows 2 and 5 take a 6dlu gap and the rest 3dlu. The result is
		// "pref, 3dlu, pref, 3dlu, pref, 6dlu, pref, 3dlu, pref, 3dlu, pref, 6dlu", which widens
		// the gap before the second separator and at the end.
		StringBuilder rowPos = new StringBuilder();
		for(int i = 0; i < 6; i++) {
			if(i > 0) rowPos.append(", ");
			if(i != 2 && i != 5) rowPos.append("pref, 3dlu");
			else rowPos.append("pref, 6dlu");
		}
		
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(LAYOUT_POSITION, rowPos.toString()));
		
		builder.appendSeparator(R.get("op.laranja.solenoidemarchalenta.sep.pwmabertura"));
		builder.nextRow();
		builder.append(R.get("op.laranja.solenoidemarchalenta.minimo"), criarCampoMinimoPwmAbertura(), new JLabel("%"));
		builder.nextRow();
		builder.append(R.get("op.laranja.solenoidemarchalenta.maximo"), criarCampoMaximoPwmAbertura(), new JLabel("%"));
		builder.nextRow();
		builder.appendSeparator(R.get("op.laranja.solenoidemarchalenta.sep.aberturaapospartida"));
		builder.nextRow();
		builder.append(R.get("op.laranja.solenoidemarchalenta.motorfrio"), criarCampoAberturaArAposPartidaMotorFrio(), new JLabel("%"));
		builder.nextRow();
		builder.append(R.get("op.laranja.solenoidemarchalenta.motorquente"), criarCampoAberturaArAposPartidaMotorQuente(), new JLabel("%"));
		
		JPanel panel = builder.getPanel();
		panel.setVisible(false);
		panelAberturaAr = panel;
		
		return panel;
	}
	
	private JPanel criarPanelAberturaPosPartida() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(LAYOUT_POSITION, "pref, 3dlu, pref, 6dlu"));
		
		builder.appendSeparator(R.get("op.laranja.solenoidemarchalenta.sep.aberturapospartida"));
		builder.nextRow();
		builder.append(R.get("op.laranja.solenoidemarchalenta.manterpor"), criarCampoSolenoideMarcaLenta_PermanecerNaPartidaPor(), new JLabel("s"));
		
		JPanel panel = builder.getPanel();
		panel.setVisible(false);
		panelAberturaPosPartida = panel;
		
		return panel;
	}
	
	private JPanel criarPanelManterAbaixo() {
		// Three rows; only the last takes the 6dlu trailing gap.
		StringBuilder rowPos = new StringBuilder();
		for(int i = 0; i < 3; i++) {
			if(i > 0) rowPos.append(", ");
			if(i == 2) rowPos.append("pref, 6dlu");
			else rowPos.append("pref, 3dlu");
		}
		
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(LAYOUT_POSITION, rowPos.toString()));
		
		builder.appendSeparator(R.get("op.laranja.solenoidemarchalenta.sep.marteracionadoabaixode"));
		builder.nextRow();
		builder.append(R.get("op.laranja.solenoidemarchalenta.tempmotor"), criarCampoSolenoideMarcaLenta_ManterAcionadoAbaixoTemp(), new JLabel("ºC"));
		builder.nextRow();
		builder.append(R.get("op.laranja.solenoidemarchalenta.rotacao"), criarCampoSolenoideMarcaLenta_AcionarAbaixoRotacao(), new JLabel("rpm"));
		
		JPanel panel = builder.getPanel();
		panel.setVisible(false);
		panelManterAbaixo = panel;
		
		return panel;
	}
	
	private JPanel criarPanelFrequencia() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(LAYOUT_POSITION, "pref, 3dlu, pref, 6dlu"));
		
		builder.appendSeparator(R.get("op.laranja.solenoidemarchalenta.sep.frequenciapwm"));
		builder.nextRow();
		builder.append(R.get("op.laranja.solenoidemarchalenta.frequencia"), criarCampoFrequenciaLentaPwm(), new JLabel("Hz"));
		
		JPanel panel = builder.getPanel();
		panel.setVisible(false);
		panelFrequencia = panel;
		
		return panel;
	}
	
	private ComboCampo criarComboTipo() {
		ComboCampo cbo = new ComboCampo();
		// Item order must match SolenoideLentaTipoEnum ordinals, because tratarCamposVisiveis
		// indexes values() by the combo's selected value. Each value change queues
		// tratarCamposVisiveis with invokeLater.
		cbo.setModel(new ComboCampoModel(new String[] { R.get("op.laranja.solenoidemarchalenta.tipo.pwm"), R.get("op.laranja.solenoidemarchalenta.tipo.abrefecha") }));
		// 0 - PWM | 1 - Abre Fecha
		cbo.setCampoMapa(MapaEnum.B2_SOLENOIDE_LENTA_TIPO).setGatilhoAteracaoValor(() -> { SwingUtilities.invokeLater(this::tratarCamposVisiveis); });
		cboTipo = cbo;
		return cbo;
	}
	
	private ComboCampo criarComboModo() {
		ComboCampo cbo = new ComboCampo();
		// Item order must match SolenoideLentaModoEnum ordinals, for the same reason as the type
		// combo.
		cbo.setModel(new ComboCampoModel(new String[] { R.get("op.laranja.solenoidemarchalenta.modo.porrpm"), R.get("op.laranja.solenoidemarchalenta.modo.portempmotor") }));
		// 0 - Por RPM | 1 - Por Temperatura Motor
		cbo.setCampoMapa(MapaEnum.B2_SOLENOIDE_LENTA_MODO).setGatilhoAteracaoValor(() -> { SwingUtilities.invokeLater(this::tratarCamposVisiveis); });
		cboModo = cbo;
		return cbo;
	}
	
	private TxtInt criarCampoSolenoideMarcaLenta_ManterAcionadoAbaixoTemp() {
		txtSolenoideMarcaLenta_ManterAcionadoAbaixoTemp = new TxtInt(3);
		// Accepts −10 to 180 in steps of 1; the unit label beside it is ºC.
		txtSolenoideMarcaLenta_ManterAcionadoAbaixoTemp.minMax(-10, 180);
		txtSolenoideMarcaLenta_ManterAcionadoAbaixoTemp.setIncrDescr(1);
		txtSolenoideMarcaLenta_ManterAcionadoAbaixoTemp.setCampoMapa(MapaEnum.B1_SOLENOIDE_LENTA_TEMP);
		return txtSolenoideMarcaLenta_ManterAcionadoAbaixoTemp;
	}
	
	private TxtInt criarCampoSolenoideMarcaLenta_AcionarAbaixoRotacao() {
		txtSolenoideMarcaLenta_AcionarAbaixoRotacao = new TxtInt(4);
		// Accepts 10 to 2500 in steps of 10, shown with a thousands separator; the unit label
		// beside it is rpm.
		txtSolenoideMarcaLenta_AcionarAbaixoRotacao.minMax(10, 2500);
		txtSolenoideMarcaLenta_AcionarAbaixoRotacao.setIncrDescr(10);
		txtSolenoideMarcaLenta_AcionarAbaixoRotacao.format("#,##0");
		txtSolenoideMarcaLenta_AcionarAbaixoRotacao.setCampoMapa(MapaEnum.B1_SOLENOIDE_LENTA_RMP);
		return txtSolenoideMarcaLenta_AcionarAbaixoRotacao;
	}
	
	private TxtInt criarCampoSolenoideMarcaLenta_PermanecerNaPartidaPor() {
		txtSolenoideMarcaLenta_PermanecerNaPartidaPor = new TxtInt(2);
		txtSolenoideMarcaLenta_PermanecerNaPartidaPor.minMax(2, 60);
		txtSolenoideMarcaLenta_PermanecerNaPartidaPor.setIncrDescr(1);
		txtSolenoideMarcaLenta_PermanecerNaPartidaPor.setCampoMapa(MapaEnum.B1_SOLENOIDE_LENTA_PARTIDA);
		return txtSolenoideMarcaLenta_PermanecerNaPartidaPor;
	}
	
	private TxtInt criarCampoMinimoPwmAbertura() {
		// The minimum ranges from 0 to 99 and the maximum from 1 to 100. Every change to the
		// minimum runs trataroMaximoPwmAbertura, which raises the maximum to meet it.
		TxtInt txt = new TxtInt(3).minMax(0, 99).setIncrDescr(1).format("#0").setCampoMapa(MapaEnum.B2_LENTA_PWM_MIN);
		txt.setGatilhoAteracaoValor(this::trataroMaximoPwmAbertura);
		txtMinimoPwmAbertura = txt;
		return txt;
	}
	
	private TxtInt criarCampoMaximoPwmAbertura() {
		TxtInt txt = new TxtInt(3).minMax(1, 100).setIncrDescr(1).format("#0").setCampoMapa(MapaEnum.B2_IGN_LENTA4_PWM_MAX);
		// Every change to the maximum runs tratarMinimoPwmAbertura, which lowers the minimum to
		// meet it.
		txt.setGatilhoAteracaoValor(this::tratarMinimoPwmAbertura);
		txtMaximoPwmAbertura = txt;
		return txt;
	}
	
	private TxtInt criarCampoAberturaArAposPartidaMotorFrio() {
		TxtInt txt = new TxtInt(3).minMax(10, 100).setIncrDescr(1).format("#0").fixedSignal().setCampoMapa(MapaEnum.B2_LENTA_PWM_PARTIDA_FRIO);
		return txt;
	}
	
	private TxtInt criarCampoAberturaArAposPartidaMotorQuente() {
		TxtInt txt = new TxtInt(3).minMax(10, 100).setIncrDescr(1).format("#0").fixedSignal().setCampoMapa(MapaEnum.B2_LENTA_PWM_PARTIDA_QUENTE);
		return txt;
	}
	
	private TxtFrequenciaLentaPwm criarCampoFrequenciaLentaPwm() {
		txtFrequenciaLentaPwm = new TxtFrequenciaLentaPwm();
		// Limits this field to 10 to 100; the unit label beside it is Hz.
		txtFrequenciaLentaPwm.minMax(10, 100);
		txtFrequenciaLentaPwm.setCampoMapa(MapaEnum.B2_LENTA_PWM_FREQUENCIA);
		return txtFrequenciaLentaPwm;
	}
	
	private JPanel criarPanelTempMotor() {
		StringBuilder rowPos = new StringBuilder();
		// One separator row plus ten field rows gives 11 rows. The loop runs i = 0 to 10
		// inclusive, and only the last row takes the 6dlu gap.
		final int qtdRows = txtPwm.length+1;
		for(int i = 0; i <= txtPwm.length; i++) {
			if(i > 0) rowPos.append(", ");
			if(i == qtdRows-1) rowPos.append("pref, 6dlu");
			else rowPos.append("pref, 3dlu");
		}
		
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(LAYOUT_POSITION, rowPos.toString()));
		
		builder.appendSeparator(R.get("op.laranja.solenoidemarchalenta.mapapwmtempmotor"));
		builder.nextRow();
		
		for(int i = 0; i < txtPwm.length; i++) {
			final int pos = i+1;
			// Rows are labelled 0ºC, 10ºC, …, 90ºC; pos is 1-based and is converted back to the
			// 0-based map index in criarCampoPwm.
			final int temp = i*10;
			builder.append(temp+"ºC", criarCampoPwm(pos), new JLabel("%"));
			builder.nextRow();
		}
		
		JPanel panel = builder.getPanel();
		panel.setVisible(false);
		panelTempMotor = panel;
		
		return panel;
	}
	
	private TxtInt criarCampoPwm(int pos) {
		// Bound to element pos-1 of the PWM map and limited to 0 to 100, so the field for pos 4
		// edits element 3, labelled 30ºC.
		TxtInt txt = new TxtInt(3).minMax(0, 100).setIncrDescr(1).setCampoMapa(MapaEnum.B3_MAPA_PWM_TEMP_MOTOR, pos-1);
		txtPwm[pos-1] = txt;
		adicionarEventoSetasFoco(txt);
		// Focus marks this field's chart point, and losing focus clears the mark. grafico is read
		// only when an event fires, so it can still be null while criarPanelDados builds the
		// fields.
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
	
	private void adicionarEventoSetasFoco(final TxtCampo txt) {
		// Arrow keys move across fields: left (KeyEvent.VK_LEFT, 37) with the caret at 0 focuses
		// the previous component. Right (VK_RIGHT, 39) with the caret after the last character
		// focuses the next one. In any other case the key edits text as usual.
		txt.addKeyListener(new KeyAdapter() {
			@Override public void keyPressed(KeyEvent e) {
				int caret = txt.getCaretPosition();
				FocusManager focusManager = FocusManager.getCurrentManager();
				
				/* Seta esquerda */
				if(e.getKeyCode() == 37 && caret == 0) focusManager.focusPreviousComponent();
				/* Seta direita */
				else if(e.getKeyCode() == 39 && caret == txt.getText().length()) focusManager.focusNextComponent();
			}
		});
	}
	
	/**
	 * Each map field's change trigger copies its value to the chart point of the same index. The
	 * point is marked again only if that field holds focus, so edits made elsewhere do not move
	 * the highlight.
	 */
	private void adicionarEventoAtualizacaoValores() {
		for(int i = 0; i < txtPwm.length; i++) {
			final int pos = i+1;
			txtPwm[i].setGatilhoAteracaoValor(() -> {
				double valor = txtPwm[pos-1].getValue();
				grafico.atualizarValorY(pos-1, valor);
				if(FocusManager.getCurrentManager().getFocusOwner() == txtPwm[pos-1]) grafico.marcarValorY(pos-1);
			});
		}
	}
	
	/**
	 * Clamps the maximum up to the minimum: min 60 with max 40 sets max to 60. When min ≤ max it
	 * writes max back unchanged.
	 */
	private void trataroMaximoPwmAbertura() {
		int min = txtMinimoPwmAbertura.getValue();
		int max = txtMaximoPwmAbertura.getValue();
		if(min > max) max = min;
		txtMaximoPwmAbertura.setValue(max);
	}
	
	/**
	 * Clamps the minimum down to the maximum: max 30 with min 50 sets min to 30.
	 */
	private void tratarMinimoPwmAbertura() {
		int min = txtMinimoPwmAbertura.getValue();
		int max = txtMaximoPwmAbertura.getValue();
		if(min > max) min = max;
		txtMinimoPwmAbertura.setValue(min);
	}
	
	private void tratarCamposVisiveis() {
		 // Combo values are used as enum ordinals; a value outside the enum's range makes
		 // values()[…] throw ArrayIndexOutOfBoundsException.
		 SolenoideLentaTipoEnum tipo = SolenoideLentaTipoEnum.values()[cboTipo.getValue()];
		 SolenoideLentaModoEnum modo = SolenoideLentaModoEnum.values()[cboModo.getValue()];
		 // PWM shows the mode, opening limits and frequency panels and hides the hold-below panel;
		 // the mode then decides the post-start, temperature-map and chart visibility. Open/close
		 // shows only the post-start and hold-below panels. A default case leaves every panel as
		 // it was.
		 switch (tipo) {
		 	case LENTA_TIPO_PWM:
		 		panelModo.setVisible(true);
				panelAberturaAr.setVisible(true);
				panelManterAbaixo.setVisible(false);
				panelFrequencia.setVisible(true);
				
				switch (modo) {
					case LENTA_MODO_RPM:
						panelAberturaPosPartida.setVisible(false);
						panelTempMotor.setVisible(false);
						grafico.setVisible(false);
						
						break;
						
					case LENTA_MODO_TEMP_MOTOR:
						panelAberturaPosPartida.setVisible(true);
						panelTempMotor.setVisible(true);
						grafico.setVisible(true);
						
						break;
						
					default:
						break;
				}
				
				break;

		 	case LENTA_TIPO_ABRE_FECHA:
				panelModo.setVisible(false);
				panelAberturaAr.setVisible(false);
				panelAberturaPosPartida.setVisible(true);
				panelManterAbaixo.setVisible(true);
				panelTempMotor.setVisible(false);
				panelFrequencia.setVisible(false);
				grafico.setVisible(false);
				break;
				
			default:
				break;
		}
	}
	
	@Override
	public void eventoCarregar() {
		// Triggers are attached on the first load only, after criarPanelConteudo has filled
		// txtPwm.
		if(!eventosAdicionadosControles) {
			adicionarEventoAtualizacaoValores();
			eventosAdicionadosControles = true;
		}
		// Rebuilds all ten chart points from scratch: X = i*10 and Y = field value, so i=3 plots
		// the 30ºC field at X 30.
		grafico.limparValoresGrafico();
		for(int i = 0; i < txtPwm.length; i++) {
			final int temp = i*10;
			grafico.atualizarValorX(i, temp);
			grafico.atualizarValorY(i, txtPwm[i].getValue());
		}
		// Queued on the event thread like the combo triggers, so visibility is applied after the
		// events already waiting there.
		SwingUtilities.invokeLater(this::tratarCamposVisiveis);
	}
	
}
