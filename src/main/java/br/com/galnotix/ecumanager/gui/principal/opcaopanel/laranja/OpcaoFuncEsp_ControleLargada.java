/*
 * Builds the launch-control options panel: a launch RPM cut, an enable check, a retard band, a
 * maximum retard, a control-mode combo, and an eight-point table of time or speed against RPM that
 * is mirrored on an XY chart. Most fields are bound to map entries through setCampoMapa; the speed
 * fields are not, and are derived from the times at a rate of ten per second. On eventoCarregar
 * the value-change triggers are attached once, the combo is limited by ECU model, speeds are
 * synced from times, the mode is applied and the last RPM point is pinned to the rev limiter.
 * Editing a focused point pushes its neighbours so the X values stay strictly increasing, and the
 * chart is redrawn from the fields.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.LargadaTipoEnum;
import br.com.galnotix.ecumanager.gui.chart.xy.GraficoXY;
import br.com.galnotix.ecumanager.gui.control.CheckCampo;
import br.com.galnotix.ecumanager.gui.control.TxtCampo;
import br.com.galnotix.ecumanager.gui.control.TxtDouble;
import br.com.galnotix.ecumanager.gui.control.TxtInt;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampo;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampoModel;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Label;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;

import javax.swing.FocusManager;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class OpcaoFuncEsp_ControleLargada extends PanelOpcao {
	
	private CheckCampo chkHabilidado;
	private TxtInt txtCorteArrancada;
	private TxtInt txtFaixaAtraso;
	private TxtDouble txtAtrazoMaximo;
	private ComboCampo cboModoControle;
	private GraficoXY grafico;
	/**
	 * Holds the eight point arrays, where the index is the point number minus 1. They are filled
	 * by the criarCampo* methods while criarPanelCampos runs. These speed fields have no map
	 * binding, because their values are always derived from the matching time field.
	 */
	private TxtInt[] txtVelocidade;
	private TxtDouble[] txtTempo;
	private TxtInt[] txtRotacao;
	/**
	 * Makes sure adicionarEventoAtualizacaoValores runs only on the first eventoCarregar. The
	 * triggers it attaches use grafico and cboModoControle, which exist only once the content
	 * panel has been built.
	 */
	private boolean eventosAdicionadosControles = false;
	/**
	 * Holds the unit label of each point row. tratarModoControle switches its text between "s" and
	 * "km/h".
	 */
	private JLabel[] lblUnidCampo1;

	
	public OpcaoFuncEsp_ControleLargada() {
		super(R.get("op.laranja.controlelargada.caminho"),//$NON-NLS-1$
				R.get("op.laranja.controlelargada.title"), //$NON-NLS-1$
				ItemOpcaoCor.LARANJA);
	}


	@Override
	protected JPanel criarPanelConteudo() {
		
		// The arrays must be allocated before criarPanelCadastro runs, because the per-point
		// factory methods store their fields into them by index.
		lblUnidCampo1 = new JLabel[8];
		txtVelocidade = new TxtInt[8];
		txtTempo = new TxtDouble[8];
		txtRotacao = new TxtInt[8];
		
		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout("pref, 10dlu, pref",
						"top:pref")); //$NON-NLS-1$
		
		// The point fields are created here, before criarPanel2Div creates grafico. Their focus
		// listeners reach grafico only when an event fires, so this order is fine.
		builder.append(criarPanelCadastro());
		builder.append(criarPanel2Div());

		builder.border(Borders.DIALOG);
		return builder.getPanel();
	}

	/**
	 * Criar painel de cadastro
	 */
	private JPanel criarPanelCadastro() {
		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout("right:74dlu, 4dlu, pref, 4dlu, 32dlu"));  //$NON-NLS-1$
		
		builder.append(R.get("op.laranja.controlelargada.cortearrancada"), criarCampoCorteArrancada(), new JLabel("rpm")); //$NON-NLS-1$
		builder.appendSeparator();
		
		builder.append("", criarCampoHabilitado(), 3); //$NON-NLS-1$
		builder.append(R.get("op.laranja.controlelargada.faixaatraso"), criarCampoFaixaAtraso(),new Label("rpm")); //$NON-NLS-1$
		builder.append(R.get("op.laranja.controlelargada.atrasomaximo"), criarCampoAtrasoMaximo(),new Label("ºAPMS")); //$NON-NLS-1$ //$NON-NLS-2$
		builder.append(R.get("op.laranja.controlelargada.modocontrole"), criarComboModoControle(), 3); //$NON-NLS-1$

		// These two empty rows act as vertical spacing before the point table.
		builder.append("");
		builder.nextRow();
		builder.append("");
		builder.nextRow();
		
		builder.append(criarPanelCampos(), 5);
		
		return builder.getPanel();
	}
	
	/**
	 * Criar painel de conteudo em 2 divisões
	 */
	private JPanel criarPanel2Div() {
		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout("pref", //$NON-NLS-1$
						"90dlu, top:pref")); //$NON-NLS-1$
		
		builder.nextRow();
		builder.append(criarPanelGrafico());

		return builder.getPanel();
	}


	/**
	 * Criar painel de campos (tempo x velocidade x rotacao)
	 */
	private JPanel criarPanelCampos() {
		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout("right:pref:grow, 4dlu, pref, 4dlu, pref, 6dlu, pref, 4dlu, 32dlu")); //$NON-NLS-1$

		builder.append("");
		builder.appendTitle(R.get("op.laranja.controlelargada.ponto")).setHorizontalAlignment(SwingConstants.CENTER);
		builder.append("");
		builder.appendTitle(R.get("op.laranja.controlelargada.rotacao")).setHorizontalAlignment(SwingConstants.CENTER);
		builder.nextRow();
		
		// Each of the eight rows puts the time and speed fields into one cell. Only one of the two
		// is made visible, depending on the mode.
		for (int pos = 1; pos <= 8; pos++) {
			// This local label shadows the field array. Each one is stored so the unit text can be
			// changed later.
			JLabel lblUnidCampo1 = new JLabel("s");
			this.lblUnidCampo1[pos -1 ] = lblUnidCampo1;
			builder.append(String.format("#%d", pos), 
					criarPanelTempoVelocidade(pos), 
					lblUnidCampo1,
					criarCampoRotacao(pos), new JLabel("rpm"));
		}
		
		return builder.getPanel();
	}


	private JPanel criarPanelTempoVelocidade(int pos) {
		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout("pref, 0dlu, pref")); //$NON-NLS-1$

		builder.append(criarCampoTempo(pos));
		builder.append(criarCampoVelocidade(pos));
		
		return builder.getPanel();
	} 
	
	/**
	 * Criar grafico de eixo X e Y
	 */
	private JPanel criarPanelGrafico() {
		
		// The chart has eight points, with X formatted as "0.00" and Y as "#,##0".
		grafico = new GraficoXY(8, R.get("op.laranja.controlelargada.grafico.tempo"),//$NON-NLS-1$
				R.get("op.laranja.controlelargada.grafico.rotacao"),
				"0.00", "#,##0", false); //$NON-NLS-1$
		
		JPanel panel = grafico.getPanel();
		panel.setPreferredSize(new Dimension(650, 300));
		grafico.setColorLine(new Color(30,144,255));
		grafico.setIntervaloMakeXY(0.09d, 99.0d);

		// These are placeholder points (X = 0, 100000, …, 700000 and Y = 1000).
		// carregarValoresGrafico replaces them with the field values.
		for (int i = 0; i < 8; i++) {
			grafico.atualizarValorX(i, i * 100000);
			grafico.atualizarValorY(i, 1000d);
		}
		
		return panel;
	}

	/**
	 * Criar check (Habilitar controle)
	 */
	private CheckCampo criarCampoHabilitado() {
		
		chkHabilidado = new CheckCampo(R.get("op.laranja.controlelargada.ativado"));
		chkHabilidado.setCampoMapa(MapaEnum.B1_FLAG_LARGARDA_CORTE_LIG_DESLIG);
		
		return chkHabilidado;
	}


	/**
	 * Criar campo "Faixa de atraso">
	 * "op.laranja.controlelargada.faixaatraso"
	 */
	private TxtInt criarCampoFaixaAtraso() {
		
		// The band runs from 50 to 800 rpm in steps of 50.
		TxtInt txt = new TxtInt(3).minMax(50,800)
				.setIncrDescr(50).format("#0")
				.setCampoMapa(MapaEnum.B2_LARGADA_FAIXA_ATRASO);
		
		txtFaixaAtraso = txt;
		
		return txt;
	}

	/**
	 * Criar campo "Atraso Máximo"
	 * "op.laranja.controlelargada.atrasomaximo"
	 */
	private TxtDouble criarCampoAtrasoMaximo() {
		
		// The maximum retard runs from 0 to 40 in steps of 0.25.
		TxtDouble txt = new TxtDouble(2, 2).minMax(0d, 40d)
				.setIncrDescr(0.25).format("#0.00")
				.setCampoMapa(MapaEnum.B2_LARGADA_ATRASO_IGN);
		
		txtAtrazoMaximo = txt;
		
		return txt;
	}
	
	/**
	 * Criar combo "Modo de controle"
	 * op.laranja.controlelargada.modocontrole
	 */
	private ComboCampo criarComboModoControle() {
		
		ComboCampo cbo = new ComboCampo();
		cbo.setModel(new ComboCampoModel(new String[] {
				R.get("op.laranja.controlelargada.modocontrole.portempo"), //$NON-NLS-1$
				R.get("op.laranja.controlelargada.modocontrole.porvelocidade") //$NON-NLS-1$
		}));
		cbo.setCampoMapa(MapaEnum.B2_LARGADA_TIPO);
		cbo.setGatilhoAteracaoValor(this::tratarModoControle);
		
		cboModoControle = cbo;
		return cbo;
	}
	
	/**
	 * Criar campo "Corte arrancada">
	 * "op.laranja.controlelargada.cortearrancada"
	 */
	private TxtInt criarCampoCorteArrancada() {
		
		// The launch cut runs from 1500 to 16000 rpm in steps of 100.
		txtCorteArrancada = new TxtInt(5).minMax(1500, 16000)
				.setIncrDescr(100).format("#,##0")
				.setCampoMapa(MapaEnum.B1_3STEP_ARRANCADA_RPM);
	
		return txtCorteArrancada;
	}
	
	/**
	 * Criar campo de tempo de cada ponto
	 */
	private TxtDouble criarCampoTempo(int pos) {
		
		// The limits reserve 0.1 s for each neighbouring point, so eight strictly increasing times
		// fit within 0..20. For example, pos 1 gets 0..19.3, pos 3 gets 0.2..19.5 and pos 8 gets
		// 0.7..20.
		double limiteInferior = 0.1d * (pos -1d);
		double limiteSuperior = 0.1d * (8d - pos);
		
		// The map key is found by name (B1_LARGADA_CORTE_T1..T8). Enum valueOf throws
		// IllegalArgumentException if a name does not exist.
		TxtDouble txt = new TxtDouble(2, 2)
				.minMax(0d + limiteInferior, 20d - limiteSuperior)
				.setIncrDescr(0.1).format("#0.00")
				.setCampoMapa(MapaEnum.valueOf(String.format("B1_LARGADA_CORTE_T%d", pos)));
		
		txtTempo[pos - 1] = txt;
		adicionarEventoSetasFoco(txt);

		txt.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				grafico.marcarValorX(pos - 1);
			}
			@Override
			public void focusLost(FocusEvent e) {
				grafico.removerMarcacao();
			}
		});
		
		// The first point is not editable, and eventoCarregar forces its value to 0.
		if (pos == 1) {
			txt.setEnabled(false);
		}
		
		return txt;
	}
	

	/**
	 * Criar campo de velocidade de cada ponto
	 */
	private TxtInt criarCampoVelocidade(int pos) {
		
		// This uses the same spacing rule as the times, but with steps of 1 in 0..200: pos 1 gets
		// 0..193 and pos 8 gets 7..200.
		int limiteInferior = pos - 1;
		int limiteSuperior = 8 - pos;

		TxtInt txt = new TxtInt(3).minMax(
				limiteInferior, 200 - limiteSuperior)
				.setIncrDescr(1).format("#0");
		
		// The field starts hidden. tratarModoControle shows it only in POR_VELOCIDADE mode.
		txt.setVisible(false);
		txtVelocidade[pos - 1] = txt;
		adicionarEventoSetasFoco(txt);
		
		txt.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				grafico.marcarValorX(pos - 1);
			}
			@Override
			public void focusLost(FocusEvent e) {
				grafico.removerMarcacao();
			}
		});
		
		if (pos == 1) {
			txt.setEnabled(false);
		}
		
		return txt;
	}


	/**
	 * Criar campo de rotacao de cada ponto
	 */
	private TxtInt criarCampoRotacao(int pos) {
		// The key is built from the point number, giving B1_LARGADA_CORTE_RPM1..RPM8.
		TxtInt txt = new TxtInt(5).minMax(1000, 16000)
				.setIncrDescr(100).format("#,##0")
				.setCampoMapa(MapaEnum.valueOf(String.format("B1_LARGADA_CORTE_RPM%d", pos)));
		txtRotacao[pos - 1] = txt;
		
		adicionarEventoSetasFoco(txt);
		
		txt.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				grafico.marcarValorY(pos - 1);
			}
			@Override
			public void focusLost(FocusEvent e) {
				grafico.removerMarcacao();
			}
		});
		
		// The last RPM point is not editable, because eventoCarregar sets it to the rev limiter
		// value and also caps its maximum there.
		if (pos == 8) {
			txt.setEnabled(false);
		}
		
		return txt;
	}


	/**
	 * Adicionar eventos de atualizacao de valores
	 * 
	 */
	private void adicionarEventoAtualizacaoValores() {
		
		for (int i = 0; i < 8; i++) {
			// pos is an effectively final copy of the point number, captured by the three lambdas
			// below.
			int pos = i + 1;
			
			
			/// Configurar eventos dos campos de tempo - Depende do combo
			txtTempo[i].setGatilhoAteracaoValor(() -> {
				// The mode is read on every fire. Setting the speed mirror on the last line fires
				// the speed trigger, which returns here because the mode is POR_TEMPO, so the two
				// fields do not ping-pong.
				LargadaTipoEnum tipo = LargadaTipoEnum.values()[cboModoControle.getValue()];
				if (tipo != LargadaTipoEnum.POR_TEMPO) {
					return; //Sair do metodo
				}
				
				TxtDouble txt = txtTempo[pos - 1];
				double valor = txt.getValue();
				
				// Only an edit in the focused field pushes neighbours. Values set by code while
				// loading or adjusting therefore update just their own point.
				boolean temFoco = FocusManager.getCurrentManager().getFocusOwner() == txt;
				if (temFoco) {
					tratarAlteracaoValoresTempo(pos);
				}
				
				// tratarAlteracaoValoresTempo skips the edited index when it refreshes the chart,
				// so that point is updated here.
				grafico.atualizarValorX(pos - 1, valor);
				if (temFoco) {
					grafico.marcarValorX(pos -1);
				}
				// The speed mirror is the time times 10, rounded. For example, 1.25 s gives 12.5,
				// which rounds to 13.
				txtVelocidade[pos - 1].setValue((int) Math.round(valor * 10d));
				
			});

			/// Configurar eventos dos campos de velocidade - Depende do combo
			txtVelocidade[i].setGatilhoAteracaoValor(() -> {
				LargadaTipoEnum tipo = LargadaTipoEnum.values()[cboModoControle.getValue()];
				if (tipo != LargadaTipoEnum.POR_VELOCIDADE) {
					return; //Sair do metodo
				}
				
				TxtInt txt = txtVelocidade[pos - 1];
				int valor = txt.getValue();
				
				boolean temFoco = FocusManager.getCurrentManager().getFocusOwner() == txt;
				
				if (temFoco) {
					tratarAlteracaoValoresVelocidade(pos);
				}
				grafico.atualizarValorX(pos - 1, valor);
				if (temFoco) {
					grafico.marcarValorX(pos -1);
				}
				
				// This is the reverse mirror: for example, 13 gives 1.30 s after rounding to two
				// decimals.
				txtTempo[pos - 1].setValue(round((double) valor / 10d));
				
			});

			/// Configurar eventos dos campos de rotacao - Fixo
			txtRotacao[i].setGatilhoAteracaoValor(() -> {
				// The RPM trigger does not depend on the mode and never touches other points.
				TxtInt txt = txtRotacao[pos - 1];
				double valor = txt.getValue();

				grafico.atualizarValorY(pos -1, valor);
				
				boolean temFoco = FocusManager.getCurrentManager().getFocusOwner() == txt;
				if (temFoco) {
					grafico.marcarValorY(pos -1);
				}
			});
		}
		
	}


	/**
	 * Adicionar evento movimentação de foco
	 * 
	 * Clicando na esquerda o foco vai para o campo anterior
	 * Clicando na direita o foco vai para o campo seguinte
	 */
	private void adicionarEventoSetasFoco(TxtCampo txt) {
		txt.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Left at caret 0 or right at the end of the text moves focus, so the arrow keys
				// walk across the table like cells.
				int caret = txt.getCaretPosition();
				
				FocusManager focusManager = FocusManager.getCurrentManager();
				if (e.getKeyCode() == KeyEvent.VK_LEFT && caret == 0) {
					focusManager.focusPreviousComponent();
				} else if (e.getKeyCode() == KeyEvent.VK_RIGHT 
						&& caret == txt.getText().length()) {
					focusManager.focusNextComponent();
				}
			}
		});
	}


	/**
	 * Tratar lógica de alteração de valores
	 * @param pos
	 */
	private void tratarAlteracaoValoresTempo(int pos) {
		// Walks backward and then forward from the edited point, moving each neighbour so it stays
		// at least 0.1 below (or above) the next point toward the edit.
		double valorAtual = txtTempo[pos - 1].getValue();
		double valorAnterior = valorAtual;
		//Tratar anteriores
		for (int i = pos - 2; i > 0; i--) {
			double valor = txtTempo[i].getValue();
			if (valor >= valorAnterior) {
				// round removes binary error: 0.4 - 0.1 is 0.30000000000000004, which becomes
				// 0.30.
				valor = round(valorAnterior - 0.1);
				try {
					// The neighbour's trigger is switched off while writing, and finally turns it
					// back on even if setValue throws. Because of this, its speed mirror is set
					// explicitly just below.
					txtTempo[i].setExecutarGatilhoAlteracaoValores(false);
					txtTempo[i].setValue(valor);
				} finally {
					txtTempo[i].setExecutarGatilhoAlteracaoValores(true);
				}
				txtVelocidade[i].setValue((int) Math.round(valor * 10d));
			}
			valorAnterior = valor;
		}
		//Tratar seguintes
		valorAnterior = valorAtual;
		// This goes up to index 7, the last point.
		for (int i = pos; i <= 7; i++) {
			double valor = txtTempo[i].getValue();
			if (valor <= valorAnterior) {
				valor = round(valorAnterior + 0.1);
				try {
					txtTempo[i].setExecutarGatilhoAlteracaoValores(false);
					txtTempo[i].setValue(valor);
				} finally {
					txtTempo[i].setExecutarGatilhoAlteracaoValores(true);
				}
				txtVelocidade[i].setValue((int) Math.round(valor * 10d));
			}
			valorAnterior = valor;
		}
		

		// The chart is refreshed only after all neighbour values are settled. The edited index pos
		// - 1 is skipped here because the caller updates it.
		for (int i = 7; i >= pos; i--) {
			grafico.atualizarValorX(i, txtTempo[i].getValue());
		}
		for (int i = 0; i < pos - 1; i++) {
			grafico.atualizarValorX(i, txtTempo[i].getValue());
		}
		
	}
	
	

	/**
	 * Tratar lógica de alteração de valores
	 * @param pos
	 */
	private void tratarAlteracaoValoresVelocidade(int pos) {
		int valorAtual = txtVelocidade[pos - 1].getValue();
		int valorAnterior = valorAtual;
		//Tratar anteriores
		for (int i = pos - 2; i > 0; i--) {
			int valor = txtVelocidade[i].getValue();
			
			if (valor >= valorAnterior) {
				valor = valorAnterior - 1;
				try {
					txtVelocidade[i].setExecutarGatilhoAlteracaoValores(false);
					txtVelocidade[i].setValue(valor);
				} finally {
					txtVelocidade[i].setExecutarGatilhoAlteracaoValores(true);
				}
				txtTempo[i].setValue(round((double) valor / 10d));
			}
			valorAnterior = valor;
		}
		//Tratar seguintes
		valorAnterior = valorAtual;
		for (int i = pos; i <= 7; i++) {
			int valor = txtVelocidade[i].getValue();
			if (valor <= valorAnterior) {
				// No rounding is needed here, because speeds are integers.
				valor = valorAnterior + 1;
				try {
					txtVelocidade[i].setExecutarGatilhoAlteracaoValores(false);
					txtVelocidade[i].setValue(valor);
				} finally {
					txtVelocidade[i].setExecutarGatilhoAlteracaoValores(true);
				}
				txtTempo[i].setValue(round((double) valor / 10d));
			}
			valorAnterior = valor;
		}

		
		for (int i = 7; i >= pos; i--) {
			grafico.atualizarValorX(i, txtVelocidade[i].getValue());
		}
		for (int i = 0; i < pos - 1; i++) {
			grafico.atualizarValorX(i, txtVelocidade[i].getValue());
		}
	}

	/**
	 * Tratar alteração do modo de controle da arrancada
	 */
	private void tratarModoControle() {
		// The combo index is used as the enum ordinal, so the combo item order must match the
		// order of LargadaTipoEnum.
		LargadaTipoEnum tipo = LargadaTipoEnum.values()[cboModoControle.getValue()];

		String unidModo;
		switch (tipo) {
		case POR_TEMPO:
			unidModo= "s"; break;
		case POR_VELOCIDADE:
			unidModo= "km/h"; break;
		default:
			unidModo= ""; break;
		}

		// The chart is reloaded at once, while label and visibility changes are queued on the
		// event thread with invokeLater.
		carregarValoresGrafico();
		
		SwingUtilities.invokeLater(() -> {
			
			Arrays.stream(lblUnidCampo1).forEach(l -> l.setText(unidModo));
			Arrays.stream(txtTempo).forEach(t -> t.setVisible(tipo == LargadaTipoEnum.POR_TEMPO));
			Arrays.stream(txtVelocidade).forEach(t -> t.setVisible(tipo == LargadaTipoEnum.POR_VELOCIDADE));
		});
	}
	
	/**
	 * Carregar valores no gráfico
	 */
	private void carregarValoresGrafico() {
		// The chart is cleared first, then X is filled from whichever field set matches the mode
		// and Y from the RPM fields. Any other mode leaves X empty.
		grafico.limparValoresGrafico();
		
		LargadaTipoEnum tipo = LargadaTipoEnum.values()[cboModoControle.getValue()];
		
		switch (tipo) {
		case POR_TEMPO:
			grafico.setLabelAndFormatDomain(R.get("op.laranja.controlelargada.grafico.tempo"), "#0.00"); //$NON-NLS-1$
			for (int i = 7; i >= 0; i--) {
				grafico.atualizarValorX(i, txtTempo[i].getValue());
			}
			break;
		case POR_VELOCIDADE:
			grafico.setLabelAndFormatDomain(R.get("op.laranja.controlelargada.grafico.velocidade"), "#0"); //$NON-NLS-1$
			for (int i = 7; i >= 0; i--) {
				grafico.atualizarValorX(i, txtVelocidade[i].getValue());
			}
			break;
		default:
			break;
		}
		
		for (int i = 7; i >= 0; i--) {
			grafico.atualizarValorY(i, txtRotacao[i].getValue());
		}
	}
	
	/**
	 * Sincronizar campos de velocidade em relacao ao tempo
	 *  
	 */
	private void sincronizarComVelocidade() {
		for (int i = 0; i < txtTempo.length; i++) {
			// Times are converted to speeds at 10 per second. For example, 2.35 becomes 23.5,
			// which rounds to 24.
			int valor = (int) Math.round(txtTempo[i].getValue() * 10d);
			// The initial value is converted too, so the speed field shares the time field's
			// baseline as well as its current value.
			int valorInicial = (int) Math.round(txtTempo[i].getValorInicial() * 10d);
			
			txtVelocidade[i].setValorInicial(valorInicial); //Atualizando o valor inicial
			txtVelocidade[i].setValue(valor);
		}
	}
	
	/**
	 * Tratar limitacao do módulo
	 */
	private void tratarLimitacaoModulo() {
		// FUEL_INJECT models have the speed mode item disabled, while every other model has it
		// enabled.
		ModeloECU modeloECU = MotorMapaFactory.getInstance().getModeloECU();
		
		SwingUtilities.invokeLater(() -> {
			if (modeloECU == ModeloECU.FUEL_INJECT) {
				cboModoControle.disableItem(LargadaTipoEnum.POR_VELOCIDADE.ordinal());
			} else {
				cboModoControle.enableItem(LargadaTipoEnum.POR_VELOCIDADE.ordinal());
			}
			cboModoControle.updateUI();
		});
	}

	@Override
	public void eventoCarregar() {
		
		if (!eventosAdicionadosControles) {
			adicionarEventoAtualizacaoValores();
			eventosAdicionadosControles = true;
		}
		
		MotorMapa motorMapa = MotorMapaFactory.getInstance();
		
		// Order matters here: first limit the combo, then derive the speeds from the stored times,
		// then apply the mode (visibility and chart) using those speeds.
		tratarLimitacaoModulo();
		sincronizarComVelocidade();
		tratarModoControle();
		
		//Setar ultimo campo de rotacao com o mesmo valor do limitado
		int limiteRpm = (Integer) motorMapa.get(MapaEnum.B2_LIMITADOR_RPM_CORTE);
		txtRotacao[7].minMax(1000, limiteRpm);
		txtRotacao[7].setValue(limiteRpm);
		
		// The chart is reloaded again so it shows the pinned last RPM point.
		carregarValoresGrafico();
		
		// Point 1 is always forced back to 0 s and 0 km/h.
		txtTempo[0].setValue(0d);
		txtVelocidade[0].setValue(0);
	}

	@Override
	public void carregarDadosDoMapa() {
		// The speed fields are not bound to the map, so after the base class reloads the bound
		// fields they are rebuilt from the times.
		super.carregarDadosDoMapa();
		
		sincronizarComVelocidade();
	}
	
	/**
	 * Fazer round de valor
	 */
	private double round(double valor) {
		// new BigDecimal(double) takes the exact binary value. It is then rounded HALF_UP to two
		// decimals, which strips tails such as the one in 0.30000000000000004.
		return new BigDecimal(valor)
				.setScale(2, RoundingMode.HALF_UP)
				.doubleValue();
	}
}
