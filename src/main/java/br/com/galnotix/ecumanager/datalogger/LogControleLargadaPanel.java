/*
 * Provides a Swing panel for editing an eight-point launch-control table. Each point holds either
 * a time or a speed, plus an rpm. Field edits are written into the ControleLargadaItem list of the
 * current Log, and registered AtualizaGraficoEventListener instances are told to redraw. Point
 * values can also be read from or written to the open MotorMapa or a connected ECU, using
 * background SwingWorkers. Shared state includes the log, a backup list kept while a new table is
 * being created, and two flags that mute the checkbox listener and chart updates. setLog must
 * supply a log before the fields are edited, and fechar detaches the ECU listener.
 */
package br.com.galnotix.ecumanager.datalogger;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.DataloggerEnum;
import br.com.galnotix.ecumanager.data.enuns.LargadaTipoEnum;
import br.com.galnotix.ecumanager.datalogger.data.ControleLargadaItem;
import br.com.galnotix.ecumanager.datalogger.data.DataCanal;
import br.com.galnotix.ecumanager.datalogger.data.Log;
import br.com.galnotix.ecumanager.datalogger.data.TempoFrequencia;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcuListener;
import br.com.galnotix.ecumanager.ecu.TipoConexaoEcu;
import br.com.galnotix.ecumanager.ecu.exception.EcuException;
import br.com.galnotix.ecumanager.ecu.exception.IgnoreException;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.control.TxtCampo;
import br.com.galnotix.ecumanager.gui.control.TxtDouble;
import br.com.galnotix.ecumanager.gui.control.TxtInt;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampo;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampoModel;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.swing.FocusManager;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import net.java.balloontip.BalloonTip;
import net.java.balloontip.utils.TimingUtils;

/**
 * The component tree is built once in the constructor and exposed only through getPanel; the
 * public methods drive it from the surrounding datalogger screen.
 */
public class LogControleLargadaPanel {

	private JPanel panel;
	/**
	 * All per-point arrays hold eight entries, and index = point number minus 1.
	 */
	private JLabel[] lblPosicao = new JLabel[8];
	private JLabel[] lblUnidCampo1 = new JLabel[8];
	private JLabel[] lblRotacao = new JLabel[8];

	private TxtDouble[] txtTempo = new TxtDouble[8];
	private TxtInt[] txtVelocidade = new TxtInt[8];
	private TxtInt[] txtRotacao = new TxtInt[8];

	/**
	 * Holds the list that was in the log before a new table was started. cancelar or setLog put it
	 * back, and setValor discards it when the last point is confirmed.
	 */
	private List<ControleLargadaItem> copiaControleLargada = null;
	private JCheckBox checkVisualizar;
	private ComboCampo cboModoControle;
	private JPanel panelModoControle;
	private JPanel panelCadastro;
	/**
	 * Set only while setLog runs, so the checkbox listener can skip its work for programmatic
	 * selection changes.
	 */
	private boolean carregandoLog = false;

	private Log log = new Log();
	private LogController controller;
	/**
	 * When true, the field triggers and the checkbox listener do not notify the chart listeners;
	 * it brackets programmatic value changes.
	 */
	private boolean desabilitarAtualizacaoGrafico;
	private JPanel panelValores;
	private JLabel lblRpm;
	private JButton botaoCriar;
	private JButton botaoCancelar;
	private JButton botaoLerMapa;
	private JButton botaoLerEcu;
	private JButton botaoGravarMapa;
	private JButton botaoGravarEcu;
	/**
	 * Large read-outs for the chart selection. The title and unit switch between time and speed in
	 * tratarModoControle.
	 */
	private JLabel lblCampo1Display;
	private JLabel lblCampo1DisplayUnit;
	private JLabel lblCampo1DisplayTitle;
	private ComunicadorEcuListener ecuEventListener;
	private List<AtualizaGraficoEventListener> listaAtualizaGraficoEventListener = new ArrayList<>();

	/**
	 * Builds the whole component tree, wires the value triggers, starts with every section hidden
	 * until setLog decides what to show, and registers for ECU connect/disconnect events.
	 */
	public LogControleLargadaPanel() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("20dlu, 5dlu, left:pref:grow")); //$NON-NLS-1$

		builder.append("", criarPanelConteudo()); //$NON-NLS-1$

		// Must run after criarPanelConteudo, because that call is what fills the txtTempo,
		// txtVelocidade and txtRotacao arrays this method iterates.
		adicionarEventoAtualizacaoValores();
		checkVisualizar.setVisible(false);
		botaoCriar.setVisible(false);
		panelModoControle.setVisible(false);
		panelCadastro.setVisible(false);
		panelValores.setVisible(false);

		builder.border(Borders.DLU4);
		
		//Ecu Listener - reagir a conexao com a Ecu.
		ecuEventListener = new ComunicadorEcuListener() {
			@Override
			public void dispositivoConectado(TipoConexaoEcu tipoConexaoEcu) {
				habilitarIntegracaoMapaAbertoEcu();
			}
			
			@Override
			public void dispositivoDesconectado(TipoConexaoEcu tipoConexaoEcu) {
				habilitarIntegracaoMapaAbertoEcu();
			}
		};
		// Stays registered with the shared communicator until fechar removes it, so each panel
		// instance must be closed to stop receiving events.
		ComunicadorEcu.getCurrentInstance().getListeners().add(ecuEventListener);

		panel = builder.getPanel();
	}

	private JPanel criarPanelConteudo() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow", //$NON-NLS-1$
				"10dlu, pref, 10dlu, pref, 10dlu, pref, 15dlu, pref, 4dlu," //$NON-NLS-1$
						+ " pref, 10dlu, pref, 15dlu, pref, 4dlu, pref, 4dlu, pref, 4dlu,pref")); //$NON-NLS-1$

		builder.nextRow();

		builder.append(criarCheckVisualizar());
		builder.nextRow();
		builder.append(criarPanelModoControle());
		builder.nextRow();
		builder.append(criarPanelValores());
		builder.nextRow();
		builder.append(criarBotaoLerMapa());
		builder.nextRow();
		builder.append(criarBotaoLerEcu());
		builder.nextRow();
		builder.append(criarBotaoCriar());
		builder.nextRow();
		builder.append(criarPanelCadastro());
		builder.nextRow();
		builder.append(criarBotaoCancelar());
		builder.nextRow();
		builder.append(criarBotaoGravarMapa());
		builder.nextRow();
		builder.append(criarBotaoGravarEcu());

		return builder.getPanel();
	}

	private JCheckBox criarCheckVisualizar() {
		JCheckBox check = new JCheckBox();
		check.setText(R.get("teladatalogger.ctrlargada.exibir")); //$NON-NLS-1$
		check.setOpaque(false);
		// A ChangeListener on a check box also fires for pressed and rollover changes, so this
		// body can run several times per click. criarValoresPadrao only acts when the list is
		// empty, which keeps repeated runs from overwriting data.
		check.addChangeListener(e -> SwingUtilities.invokeLater(() -> {
			if (carregandoLog) {
				return;
			}
			boolean habilitado = check.isSelected();
			// Persists the visibility choice in the log, which setLog reads back through
			// isControleLargadaHabilitado.
			log.setControleLargadaHabilitado(habilitado);
			panelModoControle.setVisible(habilitado);
			panelCadastro.setVisible(habilitado);
			botaoCriar.setVisible(habilitado);
			if (habilitado) {
				habilitarIntegracaoMapaAbertoEcu();

			} else {
				desabilitarIntegracaoMapaAbertoEcu();
			}

			// Only when defaults were just created are the eight field groups refilled, so
			// existing edited values are not reloaded on every toggle.
			if (criarValoresPadrao()) {
				for (int i = 0; i < 8; i++) {
					popularControles(i);
				}
			}
			if (!desabilitarAtualizacaoGrafico) {
				listaAtualizaGraficoEventListener.forEach(AtualizaGraficoEventListener::atualizaControleLargada);
			}
		}));
		// Re-evaluates which map/ECU buttons should show whenever the checkbox gains focus, since
		// map and connection state can change without an event here.
		check.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				habilitarIntegracaoMapaAbertoEcu();
			}
		});

		checkVisualizar = check;
		return check;
	}

	private JPanel criarPanelModoControle() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref")); //$NON-NLS-1$

		builder.append(R.get("op.laranja.controlelargada.modocontrole"), criarComboModoControle()); //$NON-NLS-1$

		JPanel panel = builder.getPanel();
		panelModoControle = panel;
		return panel;
	}

	private ComboCampo criarComboModoControle() {
		ComboCampo cbo = new ComboCampo();
		// The item order matters: tratarModoControle and the other callers index
		// LargadaTipoEnum.values() with the combo position, so item 0 and item 1 must line up with
		// the enum ordinals.
		cbo.setModel(new ComboCampoModel(new String[] { R.get("op.laranja.controlelargada.modocontrole.portempo"), //$NON-NLS-1$
				R.get("op.laranja.controlelargada.modocontrole.porvelocidade") })); //$NON-NLS-1$
		cbo.setGatilhoAteracaoValor(this::tratarModoControle);
		cboModoControle = cbo;
		return cbo;
	}

	private JPanel criarPanelValores() {
		JLabel lblTempo = new JLabel(R.get("teladatalogger.ctrlargada.tempo")); //$NON-NLS-1$
		JLabel lblRotacao = new JLabel(R.get("teladatalogger.ctrlargada.rotacao")); //$NON-NLS-1$
		lblTempo.setHorizontalAlignment(SwingConstants.CENTER);
		lblRotacao.setHorizontalAlignment(SwingConstants.CENTER);

		DefaultFormBuilder builderTitle = new DefaultFormBuilder(new FormLayout("center:pref:grow")); //$NON-NLS-1$
		builderTitle.appendTitle(R.get("teladatalogger.ctrlargada.selecaografico")); //$NON-NLS-1$

		// Seven columns: value, gap, unit, gap, rpm value, gap, rpm unit. The title spans all
		// seven, and each header spans one value/unit pair.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("30dlu, 4dlu, pref, 4dlu, 40dlu, 4dlu, pref")); //$NON-NLS-1$

		builder.append(builderTitle.getPanel(), 7);
		builder.append(lblTempo, 3);
		builder.append(lblRotacao, 3);
		builder.append(criarLabelCampo1Display(), lblCampo1DisplayUnit = new JLabel("s")); //$NON-NLS-1$
		builder.append(criarLabelRpm(), new JLabel("rpm")); //$NON-NLS-1$
		// Keeps a handle on the first header so tratarModoControle can retitle it between time and
		// speed.
		lblCampo1DisplayTitle = lblTempo;

		panelValores = builder.getPanel();
		return panelValores;
	}

	private JLabel criarLabelCampo1Display() {
		JLabel lbl = new JLabel();
		lbl.setFont(lbl.getFont().deriveFont(14.0f).deriveFont(Font.BOLD));
		lbl.setForeground(Color.DARK_GRAY);
		lbl.setHorizontalAlignment(SwingConstants.RIGHT);
		lbl.setText("0,00"); //$NON-NLS-1$
		lblCampo1Display = lbl;

		return lbl;
	}

	private JLabel criarLabelRpm() {
		JLabel lbl = new JLabel();
		lbl.setFont(lbl.getFont().deriveFont(14.0f).deriveFont(Font.BOLD));
		lbl.setForeground(Color.DARK_GRAY);
		lbl.setHorizontalAlignment(SwingConstants.RIGHT);
		lbl.setText("0.000"); //$NON-NLS-1$
		lblRpm = lbl;

		return lbl;
	}

	private JButton criarBotaoCriar() {
		JButton botao = new JButton();
		botao.setText(R.get("teladatalogger.ctrlargada.botaocriar")); //$NON-NLS-1$
		botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/adicionar.png"))); //$NON-NLS-1$
		botao.setToolTipText(R.get("teladatalogger.ctrlargada.botaocriar_tip")); //$NON-NLS-1$
		aplicarEstilosVisuaisBotoes(botao);
		botao.addActionListener(e -> SwingUtilities.invokeLater(this::criarNovoControle));

		botaoCriar = botao;
		return botao;
	}

	private JButton criarBotaoCancelar() {
		JButton botao = new JButton();
		botao.setText(R.get("teladatalogger.ctrlargada.botaocancelar")); //$NON-NLS-1$
		botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/cancelar.png"))); //$NON-NLS-1$
		botao.setToolTipText(R.get("teladatalogger.ctrlargada.botaocancelar_tip")); //$NON-NLS-1$
		botao.setVisible(false);
		botao.addActionListener(e -> cancelar());
		botaoCancelar = botao;
		return botao;
	}

	private JButton criarBotaoLerMapa() {
		JButton botao = new JButton();
		botao.setText(R.get("teladatalogger.ctrlargada.botaolermapa")); //$NON-NLS-1$
		botao.setIcon(new ImageIcon(getClass().getResource("/images/ler_mapa_controle_largada.png"))); //$NON-NLS-1$
		botao.setToolTipText(R.get("teladatalogger.ctrlargada.botaolermapa_tip")); //$NON-NLS-1$
		botao.setVisible(false);
		aplicarEstilosVisuaisBotoes(botao);
		botao.addActionListener(e -> SwingUtilities.invokeLater(this::lerValoresMapa));
		
		botaoLerMapa = botao;
		return botao;
	}

	private JButton criarBotaoLerEcu() {
		JButton botao = new JButton();
		botao.setText(R.get("teladatalogger.ctrlargada.botaolerecu")); //$NON-NLS-1$
		botao.setIcon(new ImageIcon(getClass().getResource("/images/ler_ecu_controle_largada.png"))); //$NON-NLS-1$
		botao.setToolTipText(R.get("teladatalogger.ctrlargada.botaolerecu_tip")); //$NON-NLS-1$
		botao.setVisible(false);
		aplicarEstilosVisuaisBotoes(botao);
		botao.addActionListener(e -> SwingUtilities.invokeLater(this::lerValoresEcu));
		
		botaoLerEcu = botao;
		return botao;
	}

	private JButton criarBotaoGravarMapa() {
		JButton botao = new JButton();
		botao.setText(R.get("teladatalogger.ctrlargada.botaogravarmapa")); //$NON-NLS-1$
		botao.setIcon(new ImageIcon(getClass().getResource("/images/gravar_mapa_controle_largada.png"))); //$NON-NLS-1$
		botao.setToolTipText(R.get("teladatalogger.ctrlargada.botaogravarmapa_tip")); //$NON-NLS-1$
		botao.setVisible(false);
		aplicarEstilosVisuaisBotoes(botao);
		botao.addActionListener(e -> SwingUtilities.invokeLater(this::gravarValoresMapa));

		botaoGravarMapa = botao;
		return botao;
	}

	private JButton criarBotaoGravarEcu() {
		JButton botao = new JButton();
		botao.setText(R.get("teladatalogger.ctrlargada.botaogravarecu")); //$NON-NLS-1$
		botao.setIcon(new ImageIcon(getClass().getResource("/images/gravar_ecu_controle_largada.png"))); //$NON-NLS-1$
		botao.setToolTipText(R.get("teladatalogger.ctrlargada.botaogravarecu_tip")); //$NON-NLS-1$
		botao.setVisible(false);
		aplicarEstilosVisuaisBotoes(botao);
		botao.addActionListener(e -> SwingUtilities.invokeLater(this::gravarValoresEcu));

		botaoGravarEcu = botao;
		return botao;
	}

	private void aplicarEstilosVisuaisBotoes(JButton botao) {
		Insets m = botao.getMargin();
		// Widens the left margin by 30 and the icon gap to 15 so the left-aligned icons and labels
		// of the stacked buttons line up.
		botao.setMargin(new Insets(m.top, m.left + 30 , m.bottom, m.right));
		botao.setIconTextGap(15);
		botao.setHorizontalAlignment(SwingConstants.LEFT);
	}

	private JPanel criarPanelCadastro() {
		// Columns are point label, time/speed cell, unit, a wider gap, rpm field and rpm unit. The
		// rows are filled by the loop below, one row per point.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("right:pref, 4dlu, pref, 4dlu, pref, 10dlu, pref, 4dlu, pref")); //$NON-NLS-1$
		builder.append(""); //$NON-NLS-1$
		builder.appendTitle(R.get("teladatalogger.ctrlargada.ponto")) //$NON-NLS-1$
				.setHorizontalAlignment(SwingConstants.CENTER);
		builder.append(""); //$NON-NLS-1$
		builder.appendTitle(R.get("teladatalogger.ctrlargada.rotacao")) //$NON-NLS-1$
				.setHorizontalAlignment(SwingConstants.CENTER);
		builder.nextRow();
		for (int pos = 1; pos <= 8; pos++) {
			lblPosicao[pos - 1] = new JLabel(String.format("#%d", pos)); //$NON-NLS-1$
			lblUnidCampo1[pos -1] = new JLabel("s"); //$NON-NLS-1$
			lblRotacao[pos - 1] = new JLabel("rpm"); //$NON-NLS-1$
			builder.append(lblPosicao[pos - 1]);
			builder.append(criarPanelTempoVelocidade(pos));
			builder.append(lblUnidCampo1[pos -1]);
			builder.append(criarCampoRotacao(pos));
			builder.append(lblRotacao[pos - 1]);
		}
		panelCadastro = builder.getPanel();
		return panelCadastro;
	}

	private JPanel criarPanelTempoVelocidade(int pos) {
		// Holds the time field and the speed field in one cell. Only the one matching the current
		// mode is visible, so they share the same column.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 0dlu, pref")); //$NON-NLS-1$
		builder.append(criarCampoTempo(pos));
		builder.append(criarCampoVelocidade(pos));
		return builder.getPanel();
	}
	
	private TxtDouble criarCampoTempo(int pos) {
		// Reserves 0.1 s for each neighbouring point so a strictly rising sequence always fits in
		// 0 to 20. Point 1 gets 0 to 19.3 and point 8 gets 0.7 to 20.
		double limiteInferior = 0.1 * (pos - 1);
		double limiteSuperior = 0.1 * (8 - pos);
		TxtDouble txt = new TxtDouble(2, 2).minMax(0d + limiteInferior, 20d - limiteSuperior)
				.setIncrDescr(0.1d).format("0.00"); //$NON-NLS-1$
		txtTempo[pos - 1] = txt;
		adicionarEventoSetasFoco(txt);
		txt.addFocusListener(new FocusListener() {			
			@Override
			public void focusLost(FocusEvent e) {}
			
			@Override
			public void focusGained(FocusEvent e) {
			}
		});
		// The first point is not editable; it is the start of the sequence, and the value-repair
		// loops never move it.
		if (pos == 1) {
			txt.setEnabled(false);
		}
		return txt;
	}
	
	private TxtInt criarCampoVelocidade(int pos) {
		// Same scheme as the time limits with a step of 1 km/h. Point 1 ranges 0 to 193 and point
		// 8 ranges 7 to 200.
		int limiteInferior = pos - 1;
		int limiteSuperior = 8 - pos;
		TxtInt txt = new TxtInt(3).minMax(limiteInferior, 200 - limiteSuperior)
				.setIncrDescr(1).format("#0"); //$NON-NLS-1$
		txt.setVisible(false);
		txtVelocidade[pos - 1] = txt;
		adicionarEventoSetasFoco(txt);
		txt.addFocusListener(new FocusListener() {			
			@Override
			public void focusLost(FocusEvent e) {}
			
			@Override
			public void focusGained(FocusEvent e) {
			}
		});
		if (pos == 1) {
			txt.setEnabled(false);
		}
		return txt;
	}

	private TxtInt criarCampoRotacao(int pos) {
		// Rpm fields accept 1000 to 16000 in steps of 100 and display with a thousands separator.
		TxtInt txt = new TxtInt(5).minMax(1000, 16000).setIncrDescr(100).format("#,##0"); //$NON-NLS-1$
		txtRotacao[pos - 1] = txt;
		adicionarEventoSetasFoco(txt);
		txt.addFocusListener(new FocusListener() {			
			@Override
			public void focusLost(FocusEvent e) {}
			
			@Override
			public void focusGained(FocusEvent e) {
			}
		});
		return txt;
	}
	
	/**
	 * Lets the arrow keys leave a field. Left at caret 0 moves focus back, and right at the end of
	 * the text moves it forward, so the grid can be walked by keyboard.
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
	 * Connects each field's value-change trigger to the matching ControleLargadaItem. The lambdas
	 * use log.getControleLargada().get(pos - 1), so the log must already hold eight items.
	 */
	private void adicionarEventoAtualizacaoValores() {
		for (int i = 0; i < 8; i++) {
			final int pos = (i + 1);
			txtTempo[i].setGatilhoAteracaoValor(() -> {
				TxtDouble txt = txtTempo[pos - 1];
				double valor = txt.getValue();
				log.getControleLargada().get(pos -1).setTempo((float) valor);
				// After storing the new time, the neighbouring points are pushed apart so the
				// times stay strictly increasing.
				tratarAlteracaoValoresTempo(pos);
			});

			txtVelocidade[i].setGatilhoAteracaoValor(() -> {
				TxtInt txt = txtVelocidade[pos - 1];
				int valor = txt.getValue();
				log.getControleLargada().get(pos -1).setVelocidade(valor);
				boolean temFoco = FocusManager.getCurrentManager().getFocusOwner() == txt;
				tratarAlteracaoValoresVelocidade(pos);
				// In speed mode a changed speed also moves that point's time. The time is
				// estimated from the logged traction speed channel, starting from the previous
				// point's speed and time; point 1 has no predecessor and is skipped.
				if (pos > 1 && LargadaTipoEnum.values()[cboModoControle.getValue()] == LargadaTipoEnum.POR_VELOCIDADE) {
					txtTempo[pos - 1].setValue(localizarTempoVelocidade(valor ,
							txtVelocidade[pos - 2].getValue(),
							txtTempo[pos - 2].getValue()));
				}
			});

			txtRotacao[i].setGatilhoAteracaoValor(() -> {
				TxtInt txt = txtRotacao[pos - 1];
				int valor = txt.getValue();
				log.getControleLargada().get(pos - 1).setRpm(valor);
				// Only a user edit in the focused field redraws the chart here. Programmatic
				// setValue calls from popularControles or setValor do not trigger a redraw through
				// this path.
				if (FocusManager.getCurrentManager().getFocusOwner() == txt && !desabilitarAtualizacaoGrafico) {
					listaAtualizaGraficoEventListener.forEach(AtualizaGraficoEventListener::atualizaControleLargada);
				}
			});
		}
	}

	/**
	 * Keeps the eight times strictly increasing by at least 0.1 around the edited point. Example:
	 * times 0,1,2,3,4,5,6,7 with point 3 set to 4.0 makes point 4 4.1 and point 5 4.2; point 6
	 * stays at 5.0, and the earlier points are untouched.
	 */
	private void tratarAlteracaoValoresTempo(int pos) {
		double valorAtual = txtTempo[pos - 1].getValue();
		double valorAnterior = valorAtual;

		// Walks backwards from the point just before the edited one down to index 1. The disabled
		// first point at index 0 is never changed.
		for (int i = (pos - 2); i > 0; i--) {
			double valor = txtTempo[i].getValue();
			if (valor >= valorAnterior) {
				// round strips binary residue from the 0.1 step, so the fields receive clean
				// two-decimal values.
				valor = round(valorAnterior - 0.1d);
				try {
					// Mutes the neighbour's trigger so correcting it does not recurse back into
					// this method; the finally block re-enables it even if setValue throws.
					txtTempo[i].setExecutarGatilhoAlteracaoValores(false);
					txtTempo[i].setValue(valor);
				} finally {
					txtTempo[i].setExecutarGatilhoAlteracaoValores(true);
				}
			}
			valorAnterior = valor;
		}

		valorAnterior = valorAtual;
		for (int i = pos; i <= 7; i++) {
			double valor = txtTempo[i].getValue();
			if (valor <= valorAnterior) {
				valor = round(valorAnterior + 0.1d);
				try {
					txtTempo[i].setExecutarGatilhoAlteracaoValores(false);
					txtTempo[i].setValue(valor);
				} finally {
					txtTempo[i].setExecutarGatilhoAlteracaoValores(true);
				}
			}
			valorAnterior = valor;
		}
		
		// The corrections above bypassed the triggers, so every point's time and rpm is copied
		// back into the log items here to keep the log consistent with the fields.
		for (int i = 0 ; i < 8; i++) {
			if (log.getControleLargada().size() > i) {
				ControleLargadaItem item = log.getControleLargada().get(i);
				item.setTempo((float) txtTempo[i].getValue());
				item.setRpm(txtRotacao[i].getValue());
			}
		}

		// Deferred so the redraw happens after the current event finishes and any further field
		// updates have landed.
		SwingUtilities.invokeLater(() -> {
			if (!desabilitarAtualizacaoGrafico) {
				listaAtualizaGraficoEventListener.forEach(AtualizaGraficoEventListener::atualizaControleLargada);
			}
		});
	}

	/**
	 * Same two-pass ordering repair as for time, using a 1 km/h step instead of 0.1 s. The loop at
	 * the end copies time and rpm into the log items.
	 */
	private void tratarAlteracaoValoresVelocidade(int pos) {
		int valorAtual = txtVelocidade[pos - 1].getValue();
		int valorAnterior = valorAtual;

		for (int i = (pos - 2); i > 0; i--) {
			int valor = txtVelocidade[i].getValue();
			if (valor >= valorAnterior) {
				valor = valorAnterior - 1;
				try {
					txtVelocidade[i].setExecutarGatilhoAlteracaoValores(false);
					txtVelocidade[i].setValue(valor);
				} finally {
					txtVelocidade[i].setExecutarGatilhoAlteracaoValores(true);
				}
			}
			valorAnterior = valor;
		}

		valorAnterior = valorAtual;
		for (int i = pos; i <= 7; i++) {
			int valor = txtVelocidade[i].getValue();
			if (valor <= valorAnterior) {
				valor = valorAnterior + 1;
				try {
					txtVelocidade[i].setExecutarGatilhoAlteracaoValores(false);
					txtVelocidade[i].setValue(valor);
				} finally {
					txtVelocidade[i].setExecutarGatilhoAlteracaoValores(true);
				}
			}
			valorAnterior = valor;
		}
		
		for (int i = 0 ; i < 8; i++) {
			if (log.getControleLargada().size() > i) {
				ControleLargadaItem item = log.getControleLargada().get(i);
				item.setTempo((float) txtTempo[i].getValue());
				item.setRpm(txtRotacao[i].getValue());
			}
		}

		SwingUtilities.invokeLater(() -> {
			if (!desabilitarAtualizacaoGrafico) {
				listaAtualizaGraficoEventListener.forEach(AtualizaGraficoEventListener::atualizaControleLargada);
			}
		});
	}

	/**
	 * Switches the edited quantity between time and speed. The mode code written to the log ("T"
	 * or "V") is the one setLog later reads to restore the combo.
	 */
	private void tratarModoControle() {
		LargadaTipoEnum tipo = LargadaTipoEnum.values()[cboModoControle.getValue()];
		String unidModo;
		String title;
		String modoControle;
		switch (tipo) {
		case POR_TEMPO:
			unidModo = "s"; //$NON-NLS-1$
			title = R.get("teladatalogger.ctrlargada.tempo"); //$NON-NLS-1$
			modoControle = "T"; //$NON-NLS-1$
			break;
		case POR_VELOCIDADE:
			unidModo = "km/h"; //$NON-NLS-1$
			title = R.get("teladatalogger.ctrlargada.velocidade"); //$NON-NLS-1$
			modoControle = "V"; //$NON-NLS-1$
			break;
		default:
			unidModo = ""; //$NON-NLS-1$
			title = ""; //$NON-NLS-1$
			modoControle = "T"; //$NON-NLS-1$
			break;
		}
		
		log.setControleLargadaModo(modoControle);
		// Label and visibility changes are posted to the event thread; only the field matching the
		// mode is shown in each row.
		SwingUtilities.invokeLater(() -> {
			lblCampo1DisplayUnit.setText(unidModo);
			lblCampo1DisplayTitle.setText(title);
			Arrays.stream(lblUnidCampo1).forEach(l -> l.setText(unidModo));
			Arrays.stream(txtTempo).forEach(t -> t.setVisible(tipo == LargadaTipoEnum.POR_TEMPO));
			Arrays.stream(txtVelocidade).forEach(t -> t.setVisible(tipo == LargadaTipoEnum.POR_VELOCIDADE));
		});
	}

	/**
	 * Starts building a new table. The current list object is parked in copiaControleLargada and a
	 * fresh empty list is installed, so criarValoresPadrao fills defaults and edits never touch
	 * the parked list.
	 */
	private void criarNovoControle() {
		copiaControleLargada = log.getControleLargada();
		log.setControleLargada(new ArrayList<>());
		criarValoresPadrao();
		// Shows only the first point; setValor reveals later points one at a time as they are
		// confirmed.
		habilitarControles(0);
		botaoCancelar.setVisible(true);
		botaoCriar.setVisible(false);
		panelValores.setVisible(true);
		checkVisualizar.setVisible(false);
		botaoLerMapa.setVisible(false);
		botaoGravarMapa.setVisible(false);
		
		// Sets point 1 to 1000 rpm with chart notifications muted; the listeners are then switched
		// into creation state explicitly.
		try {
			desabilitarAtualizacaoGrafico = true;
			txtRotacao[0].setValue(1000);
		} finally {
			desabilitarAtualizacaoGrafico = false;
		}
		listaAtualizaGraficoEventListener.forEach(AtualizaGraficoEventListener::habilitarEstadoControleLargada);
	}
	
	/**
	 * Leaves creation mode by restoring the parked list, reloading all eight field groups from it
	 * and showing every point again.
	 */
	private void cancelar() {
		botaoCancelar.setVisible(false);
		botaoCriar.setVisible(true);
		panelValores.setVisible(false);
		checkVisualizar.setVisible(true);
		habilitarIntegracaoMapaAbertoEcu();
		log.setControleLargada(copiaControleLargada);
		copiaControleLargada = null;
		for (int i = 0; i < 8; i++) {
			popularControles(i);
		}
		// Any pos of 7 or more makes the i <= pos test true for all eight rows.
		habilitarControles(8);

		listaAtualizaGraficoEventListener.forEach(AtualizaGraficoEventListener::desabilitarEstadoControleLargada);
		listaAtualizaGraficoEventListener.forEach(AtualizaGraficoEventListener::atualizaControleLargada);
	}

	/**
	 * Reads the full map image from the ECU off the event thread. Back on the event thread, the
	 * image is decoded with the same code used for an open map.
	 */
	private void lerValoresEcu() {
		botaoLerEcu.setEnabled(false);
		panel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		// Roda o processo em segundo plano
		SwingWorker<byte[], Void> worker = new SwingWorker<byte[], Void>() {
			@Override
			protected byte[] doInBackground() throws Exception {
				ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
				return comunicadorEcu.lerMapa();
			}

			@Override
			protected void done() {
				panel.setCursor(Cursor.getDefaultCursor());
				botaoLerEcu.setEnabled(true);
				try {
					MotorMapa motorMapa = MotorMapaFactory.getInstance();
					byte[] mapa = get();
					// Keeps the reference currently installed in the shared MotorMapa so it can be
					// reinstalled after the ECU bytes are decoded.
					byte[] copiaMapa = motorMapa.getMapa();
					try {
						// Temporarily installs the ECU image so lerValoresMapa reads the ECU's
						// values; the finally block puts the previous map back even if decoding
						// fails.
						motorMapa.setMapa(mapa, false);
						lerValoresMapa();
					} finally {
						motorMapa.setMapa(copiaMapa, false);
					}
					
					SwingUtilities.invokeLater(() -> {
						BalloonTip balao = new BalloonTip(botaoLerEcu,
								R.get("teladatalogger.ctrlargada.msgconcluido")); //$NON-NLS-1$
						TimingUtils.showTimedBalloon(balao, 2500);
					});
				} catch (Exception ex) {
					// get() wraps failures from doInBackground in an ExecutionException, so the
					// original exception is taken from its cause to decide how to report it.
					Exception cause = (Exception) ex.getCause();
					if (cause instanceof RuntimeException) {
						// ERRO GERAL
						cause.printStackTrace();
					} else if (cause instanceof EcuException) {
						// ERRO DE COMUNICACAO
						TrataErro.tratar(cause);
					} else {
						// OUTRAS OCORRENCIAS
						cause.printStackTrace();
						TrataErro.gravarLog(cause);
						JOptionPane.showMessageDialog(TelaPrincipal.instance.getTela(),
								R.get("teladatalogger.ctrlargada.msgerrolerecu"), //$NON-NLS-1$
								R.get("msg.atencao"), //$NON-NLS-1$
								JOptionPane.INFORMATION_MESSAGE);
					}
				}
			}
		};

		worker.execute(); // Inicia o processo de fundo
	}

	/**
	 * Loads mode, per-point rpm and per-point time or speed from whatever image the shared
	 * MotorMapa currently holds. It then tells listeners to leave creation state and redraw.
	 */
	private void lerValoresMapa() {
		MotorMapa motorMapa = MotorMapaFactory.getInstance();
		// The map stores the mode as the LargadaTipoEnum ordinal, matching what the write methods
		// store.
		LargadaTipoEnum modoControle = LargadaTipoEnum.values()[(int) motorMapa.get(MapaEnum.B2_LARGADA_TIPO)];
		cboModoControle.setValue(modoControle.ordinal());

		for (int i = 0; i < 8; i++) {
			int pos = i + 1;
			int rpm = (int) motorMapa.get(MapaEnum.valueOf("B1_LARGADA_CORTE_RPM" + pos)); //$NON-NLS-1$
			double tempo = (double) motorMapa.get(MapaEnum.valueOf("B1_LARGADA_CORTE_T" + pos)); //$NON-NLS-1$
			// The T entries hold speed divided by 10 in speed mode, so the speed is rebuilt by
			// multiplying by 10; a stored 4.5 becomes 45 km/h.
			int velocidade = (int) Math.round(tempo * 10d);

			try {
				// Only the time and rpm triggers are muted while these fields are loaded; the
				// speed field's trigger stays enabled.
				txtTempo[i].setExecutarGatilhoAlteracaoValores(false);
				txtRotacao[i].setExecutarGatilhoAlteracaoValores(false);

				if (modoControle == LargadaTipoEnum.POR_VELOCIDADE) {
					if (pos == 1) {
						tempo = 0;
					} else {
						// Uses the previous point's speed and time fields, which were set on the
						// previous iteration, so the points must be loaded in ascending order.
						tempo = localizarTempoVelocidade(velocidade,
								txtVelocidade[i - 1].getValue(),
								txtTempo[i - 1].getValue());
						System.out.println(tempo);
					}
				}

				txtRotacao[i].setValue(rpm);
				txtTempo[i].setValue(tempo);
				txtVelocidade[i].setValue(velocidade);
				
				// Copies the stored field values rather than the raw map values, so range clamping
				// done by the fields is what ends up in the log.
				ControleLargadaItem item = log.getControleLargada().get(i);
				item.setTempo((float) txtTempo[i].getValue());
				item.setRpm(txtRotacao[i].getValue());
			} finally {
				txtTempo[i].setExecutarGatilhoAlteracaoValores(true);
				txtRotacao[i].setExecutarGatilhoAlteracaoValores(true);
			}
		}
		
		listaAtualizaGraficoEventListener.forEach(AtualizaGraficoEventListener::desabilitarEstadoControleLargada);
		listaAtualizaGraficoEventListener.forEach(AtualizaGraficoEventListener::atualizaControleLargada);
	}	

	/**
	 * Writes the launch table into the ECU without touching other settings. It fetches the ECU's
	 * current image, patches only the launch entries, then sends the whole image back.
	 */
	private void gravarValoresEcu() {
		TelaPrincipal telaPrincipal = TelaPrincipal.instance;
		ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
		MotorMapa motorMapa = MotorMapaFactory.getInstance();
		if (!comunicadorEcu.isEcuConectada()) {
			return;
		}
		botaoGravarEcu.setEnabled(false);

		// Roda o processo em segundo plano
		SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				// Backs up the open map's bytes, model and origin serial, because the shared
				// MotorMapa is reused as a scratch buffer for the ECU image.
				byte[] mapaCopia = motorMapa.getMapa();
				ModeloECU modeloECUCopia = motorMapa.getModeloECU();
				byte[] numSerieOrigemCopia = motorMapa.getNumSerieOrigem();
				try {
					byte[] mapa = comunicadorEcu.lerMapa();
					// The ECU's model and serial go in with its image so the patched map is sent
					// as belonging to that ECU.
					motorMapa.setModeloECU(comunicadorEcu.getModeloECU());
					motorMapa.setMapa(mapa, false);
					motorMapa.setNumSerieOrigem(comunicadorEcu.getNumSerie());

					LargadaTipoEnum modoControle = LargadaTipoEnum.values()[cboModoControle.getValue()];
					motorMapa.set(MapaEnum.B2_LARGADA_TIPO, modoControle.ordinal());
					
					for (int i = 0; i < 8; i++) {
						int pos = i + 1;
						if (modoControle == LargadaTipoEnum.POR_VELOCIDADE ) {
							// In speed mode each T entry receives the speed divided by 10, rounded
							// to two decimals: 45 km/h is stored as 4.5, which lerValoresMapa
							// turns back into 45.
							motorMapa.set(MapaEnum.valueOf("B1_LARGADA_CORTE_T" + pos), //$NON-NLS-1$
									round(txtVelocidade[i].getValue() / 10f));
						} else {
							motorMapa.set(MapaEnum.valueOf("B1_LARGADA_CORTE_T" + pos), //$NON-NLS-1$
									txtTempo[i].getValue());
						}
						// Rpm is written only for points 1 to 7. The eighth point's rpm is taken
						// from B2_LIMITADOR_RPM_CORTE below instead.
						if (i < 7) {
							motorMapa.set(MapaEnum.valueOf("B1_LARGADA_CORTE_RPM" + pos), //$NON-NLS-1$
									txtRotacao[i].getValue());
						}
					}

					mapa = motorMapa.getMapa(); // getMapa completo
					// The complete patched image is sent and then committed with gravarMapaRam.
					comunicadorEcu.enviarMapaEcu(0, mapa, motorMapa.getNomeMapa(), motorMapa.getNomeModulo(),
							comunicadorEcu.getNumSerie());
					comunicadorEcu.gravarMapaRam();

					// The last point mirrors the map's rpm cut limiter; the log and the field are
					// updated so the chart shows that value.
					int maxRpm = (int) motorMapa.get(MapaEnum.B2_LIMITADOR_RPM_CORTE);
					log.getControleLargada().get(7).setRpm(maxRpm);

					SwingUtilities.invokeLater(() -> {
						txtRotacao[7].setValue(maxRpm);
						listaAtualizaGraficoEventListener.forEach(AtualizaGraficoEventListener::atualizaControleLargada);
					});

				} finally {
					// In real-time mode the ECU's image is left installed in the shared MotorMapa;
					// otherwise the open map is restored.
					if (!comunicadorEcu.isModoTempoReal()) {
						motorMapa.setModeloECU(modeloECUCopia);
						motorMapa.setMapa(mapaCopia, false);
						motorMapa.setNumSerieOrigem(numSerieOrigemCopia);
					}
				}
				return null;
			}

			@Override
			protected void done() {
				botaoGravarEcu.setEnabled(true);
				try {
					get();
					SwingUtilities.invokeLater(telaPrincipal::atualizarPanelOpcoesAberto);
					TelaPrincipal.instance
							.escreverMensagemBalao(R.get("teladatalogger.ctrlargada.msggravadoecu")); //$NON-NLS-1$
				} catch (Exception ex) {
					Exception cause = (Exception) ex.getCause();
					if (cause instanceof RuntimeException) {
						// ERRO GERAL
						cause.printStackTrace();
					} else if (cause instanceof EcuException) {
						// ERRO DE COMUNICACAO
						TrataErro.tratar(cause);
					} else {
						// OUTRAS OCORRENCIAS
						cause.printStackTrace();
						TrataErro.gravarLog(cause);
						JOptionPane.showMessageDialog(telaPrincipal.getTela(),
								R.get("teladatalogger.ctrlargada.msgerrogravarmapa"), //$NON-NLS-1$
								R.get("msg.atencao"), //$NON-NLS-1$
								JOptionPane.INFORMATION_MESSAGE);
					}
				}
			}
		};

		worker.execute(); // Inicia o processo de fundo
	}

	/**
	 * Writes the launch table into the open map only. It does nothing while the main screen is in
	 * real-time mode.
	 */
	private void gravarValoresMapa() {
		TelaPrincipal telaPrincipal = TelaPrincipal.instance;
		ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
		MotorMapa motorMapa = MotorMapaFactory.getInstance();
		if (telaPrincipal.isModoTempoReal()) {
			return;
		}
		botaoGravarMapa.setEnabled(false);

		// Roda o processo em segundo plano
		SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				// When an ECU is connected and validarNumSerieOrigem rejects the open map, the
				// work aborts with IgnoreException, which done() swallows without a message.
				if (comunicadorEcu.isEcuConectada()
						&& !comunicadorEcu.validarNumSerieOrigem(motorMapa)) {
					throw new IgnoreException();
				}

				LargadaTipoEnum modoControle = LargadaTipoEnum.values()[cboModoControle.getValue()];
				motorMapa.set(MapaEnum.B2_LARGADA_TIPO, modoControle.ordinal());

				for (int i = 0; i < 8; i++) {
					int pos = i + 1;
					if (modoControle == LargadaTipoEnum.POR_VELOCIDADE ) {
						motorMapa.set(MapaEnum.valueOf("B1_LARGADA_CORTE_T" + pos), //$NON-NLS-1$
								round(txtVelocidade[i].getValue() / 10f));
					} else {
						motorMapa.set(MapaEnum.valueOf("B1_LARGADA_CORTE_T" + pos), //$NON-NLS-1$
								txtTempo[i].getValue());
					}
					if (i < 7) {
						motorMapa.set(MapaEnum.valueOf("B1_LARGADA_CORTE_RPM" + pos), //$NON-NLS-1$
								txtRotacao[i].getValue());
					}
				}

				// As with the ECU write, point 8's rpm is taken from the map's limiter rather than
				// written from the field.
				int maxRpm = (int) motorMapa.get(MapaEnum.B2_LIMITADOR_RPM_CORTE);
				log.getControleLargada().get(7).setRpm(maxRpm);

				SwingUtilities.invokeLater(() -> {
					txtRotacao[7].setValue(maxRpm);
					listaAtualizaGraficoEventListener.forEach(AtualizaGraficoEventListener::atualizaControleLargada);
				});
				return null;
			}

			@Override
			protected void done() {
				botaoGravarMapa.setEnabled(true);
				try {
					get();
					SwingUtilities.invokeLater(telaPrincipal::atualizarPanelOpcoesAberto);
					TelaPrincipal.instance
							.escreverMensagemBalao(R.get("teladatalogger.ctrlargada.msggravadomapa")); //$NON-NLS-1$
				} catch (Exception ex) {
					Exception cause = (Exception) ex.getCause();
					// This path has no separate RuntimeException branch; any cause that is neither
					// IgnoreException nor EcuException is logged and a dialog is shown.
					if (cause instanceof IgnoreException) {
						// IGNORAR O ERRO. ACONTECEU EM FUNCAO DA VALIDACAO o
						// NUM SERIE ORIGEM
					} else if (cause instanceof EcuException) {
						// ERRO DE COMUNICACAO
						TrataErro.tratar(cause);
					} else {
						// OUTRAS OCORRENCIAS
						cause.printStackTrace();
						TrataErro.gravarLog(cause);
						JOptionPane.showMessageDialog(telaPrincipal.getTela(),
								R.get("teladatalogger.ctrlargada.msgerrogravarmapa"), //$NON-NLS-1$
								R.get("msg.atencao"), //$NON-NLS-1$
								JOptionPane.INFORMATION_MESSAGE);
					}
				}
			}
		};

		worker.execute(); // Inicia o processo de fundo
	}

	/**
	 * Switches the panel to another log. If a table was being created on the old log, its parked
	 * list is restored there first so the old log is left as it was.
	 */
	public void setLog(LogController logControler) {
		if (log.getListaDados().size() > 0 && copiaControleLargada != null) {
			log.setControleLargada(copiaControleLargada);
			copiaControleLargada = null;
		}

		// Shows all eight rows before the mode is applied, so no row stays hidden from an
		// interrupted creation.
		habilitarControles(8);
		controller = logControler;
		log = logControler.getLog();
		try {
			// The flag is reset in finally, which also runs on the early return for logs without
			// data.
			carregandoLog = true;
			// The launch controls are only offered for logs that contain channel data.
			boolean comCanais = log.getListaDados().size() > 0;
			checkVisualizar.setVisible(comCanais);
			panelModoControle.setVisible(comCanais);
			botaoCriar.setVisible(comCanais);
			panelCadastro.setVisible(comCanais);
			panelValores.setVisible(false);
			botaoCancelar.setVisible(false);
			desabilitarIntegracaoMapaAbertoEcu();

			if (!comCanais) {
				return;
			}
			boolean habilitado = log.isControleLargadaHabilitado();

			checkVisualizar.setSelected(habilitado);
			botaoCriar.setVisible(habilitado);
			panelModoControle.setVisible(habilitado);
			panelCadastro.setVisible(habilitado);

			// Only the code "V" selects speed mode; any other value, including null, falls back to
			// time mode.
			if (Objects.equals(log.getControleLargadaModo(), "V")) { //$NON-NLS-1$
				cboModoControle.setValue(LargadaTipoEnum.POR_VELOCIDADE.ordinal());
			} else {
				cboModoControle.setValue(LargadaTipoEnum.POR_TEMPO.ordinal());
			}
			
			if (habilitado) {
				habilitarIntegracaoMapaAbertoEcu();
			}
			criarValoresPadrao();
			// Fields are filled only when the list has exactly eight items, since popularControles
			// indexes 0 to 7 directly.
			if (log.getControleLargada().size() == 8) {
				for (int i = 0; i < 8; i++) {
					popularControles(i);
				}
			}
		} finally {
			carregandoLog = false;
		}
	}

	/**
	 * Installs a default eight-point table when the log has none, and returns true only in that
	 * case so callers know to repopulate the fields.
	 */
	private boolean criarValoresPadrao() {
		boolean executouProcesso = false;
		if (log.getControleLargada() == null || log.getControleLargada().size() == 0) {
			List<ControleLargadaItem> lista = new ArrayList<>();
			// The defaults rise by 1.0 and 10 per point in the first two arguments and by 500 in
			// the third, with the last point jumping to 8000.
			lista.add(new ControleLargadaItem(0.0f, 0, 3000));
			lista.add(new ControleLargadaItem(1.0f, 10, 3500));
			lista.add(new ControleLargadaItem(2.0f, 20, 4000));
			lista.add(new ControleLargadaItem(3.0f, 30, 4500));
			lista.add(new ControleLargadaItem(4.0f, 40, 5000));
			lista.add(new ControleLargadaItem(5.0f, 50, 5500));
			lista.add(new ControleLargadaItem(6.0f, 60, 6000));
			lista.add(new ControleLargadaItem(7.0f, 70, 8000));
			log.setControleLargada(lista);

			executouProcesso = true;
		}
		return executouProcesso;
	}

	/**
	 * Loads one point from the log into its three fields with triggers muted, so loading does not
	 * rewrite the log or reorder neighbours. Both the initial and the current value are set.
	 */
	private void popularControles(int index) {
		ControleLargadaItem item = log.getControleLargada().get(index);
		try {
			txtTempo[index].setExecutarGatilhoAlteracaoValores(false);
			txtVelocidade[index].setExecutarGatilhoAlteracaoValores(false);
			txtRotacao[index].setExecutarGatilhoAlteracaoValores(false);
			txtTempo[index].setValorInicial(item.getTempo());
			txtTempo[index].setValue(item.getTempo());
			txtVelocidade[index].setValorInicial(item.getVelocidade());
			txtVelocidade[index].setValue(item.getVelocidade());
			txtRotacao[index].setValorInicial(item.getRpm());
			txtRotacao[index].setValue(item.getRpm());
		} finally {
			txtTempo[index].setExecutarGatilhoAlteracaoValores(true);
			txtVelocidade[index].setExecutarGatilhoAlteracaoValores(true);
			txtRotacao[index].setExecutarGatilhoAlteracaoValores(true);
		}
	}

	/**
	 * Shows rows 0 through pos and hides the rest. In each visible row only the time or the speed
	 * field appears, depending on the combo's mode.
	 */
	private void habilitarControles(int pos) {
		for (int i = 0; i < 8; i++) {
			boolean visivel = i <= pos;
			LargadaTipoEnum modoControle = LargadaTipoEnum.values()[cboModoControle.getValue()];
			lblPosicao[i].setVisible(visivel);
			txtTempo[i].setVisible(visivel && modoControle == LargadaTipoEnum.POR_TEMPO);
			txtVelocidade[i].setVisible(visivel &&  modoControle == LargadaTipoEnum.POR_VELOCIDADE);
			lblUnidCampo1[i].setVisible(visivel);
			txtRotacao[i].setVisible(visivel);
			lblRotacao[i].setVisible(visivel);
		}
	}
	
	/**
	 * Shows the map buttons when a map is open outside real-time mode, and the ECU buttons when an
	 * ECU is connected. Everything is hidden while the checkbox is cleared.
	 */
	public void habilitarIntegracaoMapaAbertoEcu() {
		if (!checkVisualizar.isSelected()) {
			desabilitarIntegracaoMapaAbertoEcu();
			return;
		}
		TelaPrincipal telaPrincipal = TelaPrincipal.instance;
		// The main screen's state is read now, but visibility is applied later on the event thread
		// using these snapshots.
		boolean mapaAberto = telaPrincipal.isMapaAberto();
		boolean ecuConectada = telaPrincipal.isEcuConectada;
		boolean tempoReal = telaPrincipal.isModoTempoReal();

		SwingUtilities.invokeLater(() -> {
			botaoLerMapa.setVisible(mapaAberto && !tempoReal);
			botaoGravarMapa.setVisible(mapaAberto && !tempoReal);
			
			botaoLerEcu.setVisible(ecuConectada);
			botaoGravarEcu.setVisible(ecuConectada);
		});
	}
	
	private void desabilitarIntegracaoMapaAbertoEcu() {
		SwingUtilities.invokeLater(() -> {
			botaoLerMapa.setVisible(false);
			botaoGravarMapa.setVisible(false);
			
			botaoLerEcu.setVisible(false);
			botaoGravarEcu.setVisible(false);
		});
	}

	public void addAtualizaGraficoEventListener(AtualizaGraficoEventListener eventListener) {
		listaAtualizaGraficoEventListener.add(eventListener);
	}

	/**
	 * Formats with the default locale, so 1234 rpm may show as 1,234 or 1.234 depending on the
	 * locale's grouping separator.
	 */
	public void setSelecaoValores(float tempo, int rpm) {
		SwingUtilities.invokeLater(() -> {
			lblCampo1Display.setText(String.format("%.2f", tempo)); //$NON-NLS-1$
			lblRpm.setText(String.format("%,d", rpm)); //$NON-NLS-1$
		});
	}

	/**
	 * Confirms point index pos (0 to 7) during creation. It sets the three fields, copies all
	 * eight rows into the log and reveals rows up to pos; confirming index 7 ends creation mode.
	 */
	public void setValor(int pos, float tempo, int velocidade, int rpm) {
		SwingUtilities.invokeLater(() -> {
			try {
				desabilitarAtualizacaoGrafico = true;
				txtTempo[pos].setValue(tempo);
				txtVelocidade[pos].setValue(velocidade);
				txtRotacao[pos].setValue(rpm);
				// Copies every row because setting this point's time or speed may have shifted its
				// neighbours through the ordering repair.
				for (int i = 0; i < txtRotacao.length; i++) {
					log.getControleLargada().get(i).setTempo((float) txtTempo[i].getValue());
					log.getControleLargada().get(i).setVelocidade(txtVelocidade[i].getValue());
					log.getControleLargada().get(i).setRpm(txtRotacao[i].getValue());
				}
				habilitarControles(pos);
				if (pos == 7) {
					// The new table is now final, so the parked original is dropped and cancelar
					// can no longer restore it.
					copiaControleLargada = null;
					panelValores.setVisible(false);
					botaoCancelar.setVisible(false);
					botaoCriar.setVisible(true);
					checkVisualizar.setVisible(true);
					habilitarIntegracaoMapaAbertoEcu();
					SwingUtilities.invokeLater(() -> {
						BalloonTip balao = new BalloonTip(botaoCriar,
								R.get("teladatalogger.ctrlargada.msgconcluido")); //$NON-NLS-1$
						TimingUtils.showTimedBalloon(balao, 2500);
					});
				}
				// Posted again so the redraw happens after the flag is cleared and after the field
				// updates above have settled.
				SwingUtilities.invokeLater(() -> listaAtualizaGraficoEventListener.forEach(AtualizaGraficoEventListener::atualizaControleLargada));
			} finally {
				desabilitarAtualizacaoGrafico = false;
			}
		});
	}

	/**
	 * Estimates the time at which the logged traction speed channel reached the given speed. It
	 * interpolates between the last sample above the previous point's speed and the first sample
	 * at or above the target. It returns 0 when the log has no such channel.
	 */
	private double localizarTempoVelocidade(int velocidade,
			int velocidadeAnterior, double tempoAnterior) {
		Optional<DataCanal> result = log.getListaDados().stream()
				.filter(c -> c.getCanal().getId() == DataloggerEnum.H_TRACTION_SEM_TRACAO.getValue())
				.findFirst();
		if (result.isPresent()) {
			TempoFrequencia tempoFrequencia = controller.getTempoFrequencia();
			DataCanal dataCanal = result.get();
			int posicao = 0;
			
			float[] valores = dataCanal.getValores();
			float[] tempos = tempoFrequencia.getTempos();
			
			int posicaoZero = 0;
			// Finds the first sample whose time is exactly 0 and starts scanning just after it; if
			// none is found, the scan starts at index 1.
			for (int i = 0; i < tempos.length; i++) {
				if (tempos[i] == 0) {
					posicaoZero = i;
					break;
				}
			}
			posicaoZero++;
			
			// procurar posicao
			for (int i = posicaoZero; i < valores.length; i++) {
				if (valores[i] >= velocidade) {
					posicao = i;
					break;
				}
				if (valores[i] > velocidadeAnterior) {
					velocidadeAnterior = Math.round(valores[i]);
					tempoAnterior = tempos[i];
				}
			}
			
			// If no sample reaches the target, posicao stays 0 and sample 0 is used as the upper
			// end.
			float velocidadeLocalizada = valores[posicao];
			double tempoLocalizado = tempos[posicao];
			return round(interporlacao(
					velocidadeAnterior, velocidadeLocalizada,
					tempoAnterior, tempoLocalizado, velocidade)
			);
		}

		return 0;
	}

	/**
	 * Linear interpolation worked in thousandths. It maps posicao inside the faixa range onto the
	 * valor range, clamping posicao to the range and widening a zero-width range by 1 to avoid
	 * dividing by zero.
	 */
	private double interporlacao(double faixa_inicial, double faixa_final, double valor_inicial, double valor_final,
			double posicao) {
		double precisao = 1000;
		if (faixa_inicial > faixa_final) {
			double aux = faixa_inicial;
			faixa_inicial = faixa_final;
			faixa_final = aux;
		}

		if (faixa_inicial == faixa_final) {
			faixa_final += 1;
		}

		if (posicao < faixa_inicial) {
			posicao = faixa_inicial;
		} else if (posicao > faixa_final) {
			posicao = faixa_final;
		}

		// Distance from the upper end of the range in thousandths. For range 0 to 10 at position
		// 4, this is 6 * 1000 / 10 = 600.
		double aux = faixa_final;
		aux -= posicao;
		aux *= precisao;
		double aux2 = faixa_final;
		aux2 -= faixa_inicial;
		aux /= aux2;

		if (aux > precisao) {
			aux = precisao;
		}
		double porcentagem = aux;

		// With values 0 to 5 and 600 thousandths, this returns 5 - 5 * 600 / 1000 = 2.
		if (valor_final > valor_inicial) {
			double valor_interpolacao = valor_final - valor_inicial;
			aux = valor_final;
			aux2 = valor_interpolacao;
			aux2 *= porcentagem;
			aux2 /= precisao;
			aux -= aux2;
			return aux;
		} else {
			// With values 5 to 0 at the same position, this returns 5 - 5 * (1000 - 400) / 1000 =
			// 3.
			double valor_interpolacao = valor_inicial - valor_final;
			aux = valor_inicial;
			aux2 = valor_interpolacao;
			double aux3 = precisao;
			aux3 -= porcentagem;
			aux2 *= aux3;
			aux2 /= precisao;
			aux -= aux2;
			return aux;
		}
	}
	
	/**
	 * Lets callers force a redraw regardless of the mute flag.
	 */
	public void atualizarGrafico() {
		listaAtualizaGraficoEventListener.forEach(AtualizaGraficoEventListener::atualizaControleLargada);
	}
	
	/**
	 * Must be called when the panel is discarded, or the communicator keeps the listener and this
	 * panel reachable.
	 */
	public void fechar() {
		ComunicadorEcu.getCurrentInstance().getListeners().remove(ecuEventListener);
	}
	
	/**
	 * Rounds half-up to two decimals from the exact binary value of the double. An input such as
	 * 2.675, stored slightly below that, therefore becomes 2.67.
	 */
	private double round(double valor) {
		return new BigDecimal(valor)
				.setScale(2, RoundingMode.HALF_UP)
				.doubleValue();
	}

	public JPanel getPanel() {
		return panel;
	}
}
