/*
 * Provides a Swing panel for editing a traction-control curve of seven time/rpm points for each of
 * four gears, stored in the Log as ControleTracaoMarcha/ControleTracaoItem. It also copies those
 * points to and from the shared PowerGrip MotorMapa and a connected ECU. The gear toggle buttons
 * pick the gear, and the checkbox turns that gear's curve on. The seven TxtDouble/TxtInt rows
 * mirror the gear's items: their value triggers write edits back into the log and notify the
 * AtualizaGraficoEventListener list, and popularControles fills them from the log. setLog must
 * supply a log and controller before editing works, and it creates default curves when the log has
 * none. The flags carregandoLog and desabilitarAtualizacaoGrafico, and the fields' own trigger
 * switch, stop programmatic updates from echoing back.
 */
package br.com.galnotix.ecumanager.datalogger;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaPowerGripFactory;
import br.com.galnotix.ecumanager.data.enuns.PowerTractionControleEnum;
import br.com.galnotix.ecumanager.datalogger.data.ControleTracaoItem;
import br.com.galnotix.ecumanager.datalogger.data.ControleTracaoMarcha;
import br.com.galnotix.ecumanager.datalogger.data.Log;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcuListener;
import br.com.galnotix.ecumanager.ecu.TipoConexaoEcu;
import br.com.galnotix.ecumanager.ecu.exception.EcuException;
import br.com.galnotix.ecumanager.ecu.exception.IgnoreException;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.control.TxtCampo;
import br.com.galnotix.ecumanager.gui.control.TxtDouble;
import br.com.galnotix.ecumanager.gui.control.TxtInt;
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
import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.FocusManager;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import net.java.balloontip.BalloonTip;
import net.java.balloontip.utils.TimingUtils;

public class LogControleTracaoPanel {
	private JPanel panel;
	// 4 marchas
	private JToggleButton[] btnMarcha = new JToggleButton[4];
	// 7 valores de tempo e rotação
	private JLabel[] lblPosicao = new JLabel[7];
	private JLabel[] lblSegundos = new JLabel[7];
	private JLabel[] lblRotacao = new JLabel[7];
	private TxtDouble[] txtTempo = new TxtDouble[7];
	private TxtInt[] txtRotacao = new TxtInt[7];
	/**
	 * Snapshot of all gears taken by criarNovoControle. cancelar or setLog restores it, and
	 * setValor at the seventh point drops it so the new points are kept; it is null whenever no
	 * point-by-point creation is in progress.
	 */
	private List<ControleTracaoMarcha> copiaControleTracao = null;
	private JCheckBox checkVisualizar;
	private JPanel panelCadastro;
	/**
	 * One-based gear number; every lookup into log.getControleTracao() uses marcha - 1.
	 */
	private int marcha;
	/**
	 * True only while setLog is loading a log; the checkbox listener returns early when it sees it
	 * set.
	 */
	private boolean carregandoLog = false;
	/**
	 * Starts as a fresh Log so that setLog can query this.log on its first call.
	 */
	private Log log = new Log();
	private LogController controller;
	/**
	 * While true, rpm edits and checkbox changes do not notify the graph listeners;
	 * criarNovoControle and setValor set it around their own setValue calls.
	 */
	private boolean desabilitarAtualizacaoGrafico;
	private JPanel panelValores;
	private JLabel lblTempo;
	private JLabel lblRpm;
	private JButton botaoCriar;
	private JButton botaoCancelar;
	private JButton botaoPontoIncial;
	private JButton botaoLerMapa;
	private JButton botaoLerEcu;
	private JButton botaoGravarMapa;
	private JButton botaoGravarEcu;
	private ComunicadorEcuListener ecuEventListener;
	/**
	 * Listeners told to redraw (atualizaControleTracao) or to enter or leave point-selection mode
	 * for a gear.
	 */
	private List<AtualizaGraficoEventListener> listaAtualizaGraficoEventListener = new ArrayList<>();

	public LogControleTracaoPanel() {
		// Single column with 15dlu margins on both sides, wrapping the content panel built below.
		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout("15dlu, 0dlu, fill:pref:grow, 15dlu"));
		builder.append("", criarPanelConteudo());
		// Must run after criarPanelConteudo, because it dereferences the txtTempo/txtRotacao
		// elements that criarPanelCadastro fills in.
		adicionarEventoAtualizacaoValores();
		// Everything except the gear buttons stays hidden until setLog shows it for a log that has
		// data.
		checkVisualizar.setVisible(false);
		botaoCriar.setVisible(false);
		botaoPontoIncial.setVisible(false);
		panelCadastro.setVisible(false);
		panelValores.setVisible(false);
		builder.border(Borders.DLU4);
		// EVENTOS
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
		ComunicadorEcu.getCurrentInstance().getListeners().add(ecuEventListener);
		// GAMBIARRA
		setMarcha(1);		
		panel = builder.getPanel();
	}

	private JPanel criarPanelConteudo() {
		// Rows alternate spacer and content; each nextRow/append pair fills one content row, so
		// reordering the appends reorders the panel vertically.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow",
				"10dlu, pref, 10dlu, pref, 5dlu, pref, 15dlu, pref, 4dlu, pref, 10dlu, pref, 10dlu, pref, 15dlu, pref, 4dlu, pref, 4dlu, pref, 4dlu,pref"));
		builder.nextRow();
		builder.append(criarPanelMarcha());
		builder.nextRow();
		builder.append(criarCheckVisualizar());
		builder.nextRow();
		builder.append(criarPanelValores());
		builder.nextRow();
		builder.append(criarBotaoLerMapa());
		builder.nextRow();
		builder.append(criarBotaoLerEcu());
		builder.nextRow();
		builder.append(criarBotaoCriar());
		builder.nextRow();
		builder.append(criarBotaoPontoInicial());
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

	private JPanel criarPanelMarcha() {
		// Four growing columns with 4dlu gaps, one per gear button.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(
				"fill:pref:grow, 4dlu, fill:pref:grow, 4dlu, fill:pref:grow, 4dlu, fill:pref:grow"));
		// TÍTULO
		builder.appendSeparator(R.get("teladatalogger.ctrlargada.marcha"));
		// RADIO BUTTONS/BOTOES DAS MARCHAS
		ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < 4; i++) {
			// Captured per iteration so each lambda keeps its own gear number (1 to 4).
			int marchaAtual = i + 1;
			JToggleButton botao = new JToggleButton();
			botao.setText(String.valueOf(marchaAtual) + "\u00aa");
			botao.addItemListener(e -> {
				// A ButtonGroup switch also fires DESELECTED on the old button; only the newly
				// selected one acts.
				if (e.getItem() == botao && e.getStateChange() == ItemEvent.SELECTED) {
					marcha = marchaAtual;
					if (log.getControleTracao() != null && log.getControleTracao().size() > 0) {
						boolean habilitado = log.getControleTracao().get(marcha - 1).isHabilitado();
						// If the gear's enabled flag differs from the checkbox, flipping the
						// checkbox lets its listener repopulate the fields. Otherwise the fields
						// are refreshed here, so either way they show the new gear once.
						if (habilitado != checkVisualizar.isSelected()) {
							checkVisualizar.setSelected(habilitado);
						} else {
							for (int j = 0; j < 7; j++) {
								popularControles(j);
							}
						}
					}
				}
			});
			// Only the first gear button gets a focus hook, which refreshes the map/ECU button
			// visibility when focus lands on the gear row.
			if (i == 0) {
				botao.addFocusListener(new FocusAdapter() {
					@Override
					public void focusGained(FocusEvent e) {
						habilitarIntegracaoMapaAbertoEcu();
					}
				});
			}
			btnMarcha[i] = botao;
			group.add(botao);
			builder.append(botao);
		}
		return builder.getPanel();
	}
	
	private JCheckBox criarCheckVisualizar() {
		JCheckBox check = new JCheckBox();
		check.setText(R.get("teladatalogger.ctrlargada.exibir"));
		check.setOpaque(false);
		// A ChangeListener fires on every button-model change, such as arming or rollover, not
		// only on selection, so the deferred body may run several times per click; it derives
		// everything from isSelected each time.
		check.addChangeListener(e -> {
			SwingUtilities.invokeLater(() -> {
				if (carregandoLog) {
					return;
				}
				boolean habilitado = check.isSelected();
				// Stores the flag on the current gear; this needs the log's gear list to be
				// populated, which setLog ensures before showing the checkbox.
				log.getControleTracao().get(marcha - 1).setHabilitado(habilitado);
				panelCadastro.setVisible(habilitado);
				botaoCriar.setVisible(habilitado);
				botaoPontoIncial.setVisible(habilitado);	
				if (habilitado) {
					habilitarIntegracaoMapaAbertoEcu();
				} else {
					desabilitarIntegracaoMapaAbertoEcu();
				}
				// Popular os controles com o valor em log
				for (int i = 0; i < 7; i++) {
					popularControles(i);
				}
				if (!desabilitarAtualizacaoGrafico) {
					listaAtualizaGraficoEventListener.forEach(l -> l.atualizaControleTracao());
				}
			});
		});
		checkVisualizar = check;
		return check;
	}
	
	private JPanel criarPanelValores() {
		// These locals are the column headings; the fields lblTempo/lblRpm are the value labels
		// created in criarLabelTempo and criarLabelRpm.
		JLabel lblTempo = new JLabel(R.get("teladatalogger.ctrlargada.tempo"));
		JLabel lblRotacao = new JLabel(R.get("teladatalogger.ctrlargada.rotacao"));
		lblTempo.setHorizontalAlignment(SwingConstants.CENTER);
		lblRotacao.setHorizontalAlignment(SwingConstants.CENTER);
		DefaultFormBuilder builderTitle = new DefaultFormBuilder(new FormLayout("center:pref:grow")); 
		builderTitle.appendTitle(R.get("teladatalogger.ctrlargada.selecaografico"));
		// Columns are value, gap, unit, gap, value, gap, unit; the title spans all 7 and each
		// heading spans 3.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("30dlu, 4dlu, pref, 4dlu, 40dlu, 4dlu, pref"));
		builder.append(builderTitle.getPanel(), 7);	
		builder.append(lblTempo, 3);
		builder.append(lblRotacao, 3);			
		builder.append(criarLabelTempo(), new JLabel("s"));
		builder.append(criarLabelRpm(), new JLabel("rpm"));
		panelValores = builder.getPanel();
		return panelValores;
	}
	
	private JLabel criarLabelTempo() {
		JLabel lbl = new JLabel();
		lbl.setFont(lbl.getFont().deriveFont(14f).deriveFont(Font.BOLD));
		lbl.setForeground(Color.DARK_GRAY);
		lbl.setHorizontalAlignment(SwingConstants.RIGHT);
		// Placeholder until setSelecaoValores writes the time under the graph cursor.
		lbl.setText("0,00");
		this.lblTempo = lbl;
		return lbl;
	}
	
	private JLabel criarLabelRpm() {
		JLabel lbl = new JLabel();
		lbl.setFont(lbl.getFont().deriveFont(14f).deriveFont(Font.BOLD));
		lbl.setForeground(Color.DARK_GRAY);
		lbl.setHorizontalAlignment(SwingConstants.RIGHT);
		// Placeholder until setSelecaoValores writes the rpm under the graph cursor.
		lbl.setText("0.000");
		this.lblRpm = lbl;
		return lbl;
	}

	private JButton criarBotaoCriar() {	
		JButton botao = new JButton();
		botao.setText(R.get("teladatalogger.ctrlargada.botaocriar"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/adicionar.png")));
		botao.setToolTipText(R.get("teladatalogger.ctrlargada.botaocriar_tip"));
		aplicarEstilosVisuaisBotoes(botao);		
		// The action is deferred to a later EDT turn, after the button's own event handling has
		// finished.
		botao.addActionListener(e -> SwingUtilities.invokeLater(this::criarNovoControle));
		this.botaoCriar = botao;
		return botao;
	}
	
	private JButton criarBotaoPontoInicial() {	
		JButton botao = new JButton();
		botao.setText(R.get("teladatalogger.ctrlargada.botaopontoinicial"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/avancar.png")));
		botao.setToolTipText(R.get("teladatalogger.ctrlargada.botaopontoinicial_tip"));
		aplicarEstilosVisuaisBotoes(botao);		
		botao.addActionListener(e -> SwingUtilities.invokeLater(this::definirPontoInicial));
		this.botaoPontoIncial = botao;
		return botao;
	}
	
	private JButton criarBotaoCancelar() {
		JButton botao = new JButton();
		botao.setText(R.get("teladatalogger.ctrlargada.botaocancelar"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/cancelar.png")));
		botao.setToolTipText(R.get("teladatalogger.ctrlargada.botaocancelar_tip"));
		botao.setVisible(false);		
		// Runs immediately, unlike the other buttons, which defer their action with invokeLater.
		botao.addActionListener(e -> cancelar());
		this.botaoCancelar = botao;
		return botao;
	}

	private JButton criarBotaoLerMapa() {	
		JButton botao = new JButton();
		botao.setText(R.get("teladatalogger.ctrlargada.botaolermapapg"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/ler_mapa_controle_largada.png")));
		botao.setToolTipText(R.get("teladatalogger.ctrlargada.botaolermapapg_tip"));
		botao.setVisible(false);
		aplicarEstilosVisuaisBotoes(botao);		
		botao.addActionListener(e -> SwingUtilities.invokeLater(this::lerValoresMapa));
		this.botaoLerMapa = botao;
		return botao;
	}
	
	private JButton criarBotaoLerEcu() {	
		JButton botao = new JButton();
		botao.setText(R.get("teladatalogger.ctrlargada.botaolerecupg"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/ler_ecu_controle_tracao.png")));
		botao.setToolTipText(R.get("teladatalogger.ctrlargada.botaolerecupg_tip"));
		botao.setVisible(false);
		aplicarEstilosVisuaisBotoes(botao);		
		botao.addActionListener(e -> SwingUtilities.invokeLater(this::lerValoresEcu));
		this.botaoLerEcu = botao;
		return botao;
	}

	private JButton criarBotaoGravarMapa() {		
		JButton botao = new JButton();
		botao.setText(R.get("teladatalogger.ctrlargada.botaogravarmapapg"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/gravar_mapa_controle_tracao.png")));
		botao.setToolTipText(R.get("teladatalogger.ctrlargada.botaogravarmapapg_tip"));
		botao.setVisible(false);
		aplicarEstilosVisuaisBotoes(botao);	
		botao.addActionListener(e -> SwingUtilities.invokeLater(this::gravarValoresMapa));
		this.botaoGravarMapa = botao;
		return botao;
	}
	
	private JButton criarBotaoGravarEcu() {		
		JButton botao = new JButton();
		botao.setText(R.get("teladatalogger.ctrlargada.botaogravarecupg"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/gravar_ecu_controle_largada.png")));
		botao.setToolTipText(R.get("teladatalogger.ctrlargada.botaogravarecupg_tip"));
		botao.setVisible(false);
		aplicarEstilosVisuaisBotoes(botao);	
		botao.addActionListener(e -> SwingUtilities.invokeLater(this::gravarValoresEcu));
		this.botaoGravarEcu = botao;
		return botao;		
	}
	
	private void aplicarEstilosVisuaisBotoes(JButton botao) {
		Insets m = botao.getMargin();
		// Adds 20 pixels of left padding and left-aligns icon and text so the stacked buttons line
		// up.
		botao.setMargin(new Insets(m.top, m.left + 20, m.bottom, m.right));
		botao.setIconTextGap(15);
		botao.setHorizontalAlignment(SwingConstants.LEFT);	
	}
	
	private JPanel criarPanelCadastro() {
		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout("right:20dlu, 4dlu, pref, 4dlu, pref, 10dlu, pref, 4dlu, pref"));
		builder.append("");
		builder.appendTitle(R.get("teladatalogger.ctrlargada.tempo")).setHorizontalAlignment(SwingConstants.CENTER);
		builder.append("");
		builder.appendTitle(R.get("teladatalogger.ctrlargada.rotacao")).setHorizontalAlignment(SwingConstants.CENTER);
		builder.nextRow();
		// pos is 1-based for display and for the field limits; every array index uses pos - 1.
		for (int pos = 1; pos <= 7; pos++) {
			lblPosicao[pos-1] = new JLabel(String.format("#%d", pos));
			lblSegundos[pos-1] = new JLabel("s");
			lblRotacao[pos-1] = new JLabel("rpm");
			builder.append(lblPosicao[pos-1]);
			builder.append(criarCampoTempo(pos));
			builder.append(lblSegundos[pos-1]);
			builder.append(criarCampoRotacao(pos));
			builder.append(lblRotacao[pos-1]);
		}
		panelCadastro = builder.getPanel();
		return panelCadastro;
	}

	private TxtDouble criarCampoTempo(int pos) {
		// Bounds leave room for strictly increasing times 0.1 s apart: row k gets min 0.1*(k-1)
		// and max 20 - 0.1*(7-k). For example, row 1 spans 0 to 19.4 and row 7 spans 0.6 to 20.
		double limiteInferior = 0.1 * (pos - 1);
		double limiteSuperior = 0.1 * (7 - pos);
		TxtDouble txt = new TxtDouble(2, 2)
				.minMax(0 + limiteInferior, 20 - limiteSuperior)
				.setIncrDescr(0.1)
				.format("0.00");
		txtTempo[pos - 1] = txt;
		// Lets the arrow keys move between the fields when the caret is at an edge.
		adicionarEventoSetasFoco(txt);
		txt.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
			}

			@Override
			public void focusLost(FocusEvent e) {
			}
		});
		if (pos == 1) {
			// O início deverá ser sempre 0.
			txt.setEnabled(false);
		}
		return txt;
	}

	private TxtInt criarCampoRotacao(int pos) {
		// Rpm is limited to 1000 to 16000 and steps by 100.
		TxtInt txt = new TxtInt(5)
				.minMax(1000, 16000)
				.setIncrDescr(100)
				.format("#,##0");
		txtRotacao[pos - 1] = txt;
		adicionarEventoSetasFoco(txt);
		txt.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
			}

			@Override
			public void focusLost(FocusEvent e) {
			}
		});
		return txt;
	}
	
	private void adicionarEventoSetasFoco(TxtCampo txt) {
		// MUDAR DE FOCO COM AS SETAS
		txt.addKeyListener(new KeyAdapter() {
			// Left arrow at caret 0 moves focus back, and right arrow at the end of the text moves
			// it forward; in between the keys move the caret as usual.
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
	
	private void adicionarEventoAtualizacaoValores() {
		for (int i = 0; i < 7; i++) {
			// pos is captured per iteration so each trigger knows which row (1 to 7) it belongs
			// to.
			int pos = i + 1;
			// A time edit stores the new value, then reorders the neighbouring times so the
			// sequence stays strictly increasing.
			txtTempo[i].setGatilhoAteracaoValor(() -> {
				TxtDouble txt = txtTempo[pos - 1];
				double valor = txt.getValue();
				ControleTracaoItem item = log.getControleTracao().get(marcha - 1).getItens().get(pos - 1);
				item.setTempo((float) valor);
				tratarAlteracaoValoresTempo(pos);
			});
			txtRotacao[i].setGatilhoAteracaoValor(() -> {
				TxtInt txt = txtRotacao[pos - 1];
				// The rpm trigger writes to the log only when gear data exists. It notifies the
				// graph only when this field owns focus and updates are not suppressed, which
				// limits redraws to user typing.
				if (log.getControleTracao() != null && log.getControleTracao().size() > 0) {
					int valor = txt.getValue();
					ControleTracaoItem item = log.getControleTracao().get(marcha - 1).getItens().get(pos - 1);
					item.setRpm(valor);
				}
				if (FocusManager.getCurrentManager().getFocusOwner() == txt && !desabilitarAtualizacaoGrafico) {
					listaAtualizaGraficoEventListener.forEach(l -> l.atualizaControleTracao());
				}
			});
		}
	}
	
	private void tratarAlteracaoValoresTempo(int pos) {
		// Atualiza os valores anteriores à posição alterada
		double valorAtual = txtTempo[pos - 1].getValue();
		double valorAnterior = valorAtual;
		// Walks back to index 1 only; index 0 is the fixed 0 s start and is never pushed.
		for (int i = pos - 2; i > 0; i--) {
			double valor = txtTempo[i].getValue();
			if (valor >= valorAnterior) {
				valor = round(valorAnterior - 0.1);
				// The trigger is switched off so this corrective setValue does not recurse back
				// into tratarAlteracaoValoresTempo; finally switches it back on even if setValue
				// throws.
				try {
					txtTempo[i].setExecutarGatilhoAlteracaoValores(false);
					txtTempo[i].setValue(valor);
				} finally {
					txtTempo[i].setExecutarGatilhoAlteracaoValores(true);
				}
			}
			valorAnterior = valor;
		}
		// Atualiza os valores posteriores à posição alterada
		valorAnterior = valorAtual;
		// Walks forward to the last row (index 6), pushing each later time to at least 0.1 s above
		// its predecessor.
		for (int i = pos; i <= 6; i++) {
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
		// Copies all seven rows back into the log, because the neighbour corrections above ran
		// with triggers off and did not update it.
		for (int i = 0; i < 7; i++) {
			ControleTracaoItem item = log.getControleTracao().get(marcha - 1).getItens().get(i);
			item.setTempo((float) txtTempo[i].getValue());
			item.setRpm(txtRotacao[i].getValue());
		}
		// Redraw is deferred and checks the suppression flag at the time it runs.
		SwingUtilities.invokeLater(()-> {
			if (!desabilitarAtualizacaoGrafico) {
				listaAtualizaGraficoEventListener.forEach(l -> l.atualizaControleTracao());
			}
		});
	}

	/**
	 * Keeps a copy of the current values as the undo point for cancelar, so later edits to the
	 * items can be undone. Only slot 1 is shown at first.
	 */
	private void criarNovoControle() {
		copiaControleTracao = copiarControleTracao(log.getControleTracao());
		// Shows only row 1; setValor reveals further rows as the graph supplies each point.
		habilitarControles(0);
		botaoCancelar.setVisible(true);
		botaoCriar.setVisible(false);
		botaoPontoIncial.setVisible(false);
		panelValores.setVisible(true);
		checkVisualizar.setVisible(false);
		botaoLerMapa.setVisible(false);
		botaoGravarMapa.setVisible(false);		
		try {
			// The first point's rpm is reset to 1000 with graph notifications suppressed, so no
			// redraw happens before selection mode starts.
			desabilitarAtualizacaoGrafico = true;
			txtRotacao[0].setValue(1000);
		} finally {
			desabilitarAtualizacaoGrafico = false;
		}
		// Puts the graph into point-selection mode for the current gear; it then calls setValor
		// with each chosen point.
		listaAtualizaGraficoEventListener.forEach(l -> l.habilitarEstadoControleTracao(marcha));
	}

	private void definirPontoInicial() {
		// Gear 1 marks the start point through the controller; every other gear stores the graph's
		// selected time as its gap.
		if (marcha == 1) {
			// Marca ponto 0
			controller.marcarPontoInicial();
		} else {
			// Marca intervalo de acordo com gráfico
			float pontoSelecionado = controller.getGrafico().getPontoSelecionado();
			// Clamped to the 0 to 20 s time range; for example, -0.3 becomes 0 and 21.5 becomes
			// 20.
			if (pontoSelecionado < 0f) {
				pontoSelecionado = 0f;
			} else if (pontoSelecionado > 20f) {
				pontoSelecionado = 20f;
			}
			log.getControleTracao().get(marcha - 1).setTempoGap(pontoSelecionado);
			SwingUtilities.invokeLater(() -> {
				listaAtualizaGraficoEventListener.forEach(l -> l.atualizaControleTracao());
			});
		}
	}

	private void cancelar() {	
		botaoCancelar.setVisible(false);
		botaoCriar.setVisible(true);
		botaoPontoIncial.setVisible(true);
		panelValores.setVisible(false);
		checkVisualizar.setVisible(true);	
		// TENTAR DEIXAR O BOTÃO APARECER
		habilitarIntegracaoMapaAbertoEcu();
		// REESTABELECENDO A VERSÃO ORIGINAL ANTES DA ALTERAÇÃO OU TROCA.
		restaurarControleTracao(copiaControleTracao);
		copiaControleTracao = null;
		for (int i = 0; i < 7; i++) {
			popularControles(i);
		}
		// Passing 7 makes every row visible again, since i <= 7 holds for all seven rows.
		habilitarControles(7);
		listaAtualizaGraficoEventListener.forEach(l -> l.desabilitarEstadoControleTracao());
		listaAtualizaGraficoEventListener.forEach(l -> l.atualizaControleTracao());
	}
	
	private void lerValoresEcu() {
		// DESATIVA O BOTÃO DURANTE A LEITURA.
		botaoLerEcu.setEnabled(false);
		// CURSOR DE ESPERA.
		panel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// Reads the map from the ECU on a worker thread; done() runs on the EDT.
		SwingWorker<byte[], Void> worker = new SwingWorker<byte[], Void>() {
			@Override
			protected byte[] doInBackground() throws Exception {
				ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
				return comunicadorEcu.lerMapaPowergrip();
			}
			@Override
			protected void done() {
				panel.setCursor(Cursor.getDefaultCursor());
				botaoLerEcu.setEnabled(true);
				try {
					MotorMapa motorMapaPowerGrip=MotorMapaPowerGripFactory.getInstance();
					// get() rethrows a failure of doInBackground wrapped in an ExecutionException,
					// which the catch below unwraps with getCause.
					byte[] mapa=get();
					// Mantendo backup para não ser perdido
					byte[] copiaMapa=motorMapaPowerGrip.getMapa();
					try{
						// Inserindo o mapa para preencher os valores diretamente no gráfico.
						motorMapaPowerGrip.setMapa(mapa, false);
						lerValoresMapa();
					}finally{
						// Restaurando o mapa como estava anteriormente, para não substituir e perder o mapa modificado que não foi salvo.
						motorMapaPowerGrip.setMapa(copiaMapa, false);
					}
					SwingUtilities.invokeLater(() -> {
						BalloonTip balao = new BalloonTip(botaoLerEcu, R.get("teladatalogger.ctrlargada.msgconcluido"));
						TimingUtils.showTimedBalloon(balao, 2500);
					});
				} catch (Exception ex) {
					Exception cause = (Exception) ex.getCause();
					if (cause instanceof RuntimeException) {
						cause.printStackTrace();
					} else if (cause instanceof EcuException) {
						TrataErro.tratar(cause);
					} else {
						cause.printStackTrace();
						TrataErro.gravarLog(cause);
						JOptionPane.showMessageDialog(TelaPrincipal.instance.getTela(),
								R.get("teladatalogger.ctrlargada.msgerrolerecu"),
								R.get("msg.atencao"), JOptionPane.INFORMATION_MESSAGE);
					}
				}
			}
		};
		worker.execute();
	}

	private void lerValoresMapa() {
		// Reads from the shared PowerGrip map; a map set to control by speed shows a message and
		// leaves the fields unchanged.
		MotorMapa motorMapaPowerGrip = MotorMapaPowerGripFactory.getInstance();		
		if (!verificaTipoControle(motorMapaPowerGrip)) {
			return;
		}
		// 7 valores de tempo e rotação
		for (int pos = 1; pos <= 7; pos++) {
			int i = pos - 1;
			double tempo;
			// Row mapping for gear g: row 1's time is always 0, and row k's time comes from
			// GERAL_POWER_TRACTION_TEMPOg[k-2]. Row k's rpm comes from
			// GERAL_POWER_TRACTION_RPMg[k-1] for rows 1 to 6. For example, gear 2, row 3 reads
			// TEMPO2[1] and RPM2[2].
			if (pos == 1) {
				tempo = 0;
			} else {
				// valueOf builds the constant name from marcha and throws IllegalArgumentException
				// if no such constant exists.
				tempo = (double) motorMapaPowerGrip.get(MapaEnum.valueOf("GERAL_POWER_TRACTION_TEMPO"+marcha), pos-2);
			}
			int rpm;
			if (pos < 7) {
				rpm = (int) motorMapaPowerGrip.get(MapaEnum.valueOf("GERAL_POWER_TRACTION_RPM"+marcha), pos-1);
			} else {
				// The map has no seventh rpm; row 7 shows the rpm limit plus the larger delay/cut
				// band. For example, a limit of 9000 with a band of 400 gives 9400.
				rpm = (int) motorMapaPowerGrip.get(MapaEnum.GERAL_POWER_TRACTION_RPM_LIMITE);
				int rpmFaixaAtrasoCorte = calcularFaixaAtrasoCorte();
				// Soma a faixa de atraso/corte ao limite de rotação.
				rpm = rpm + rpmFaixaAtrasoCorte;
			}
			// Triggers are off so these writes neither reorder times nor notify the graph; the log
			// is then filled from what the fields hold after setValue.
			try {
				txtTempo[i].setExecutarGatilhoAlteracaoValores(false);
				txtRotacao[i].setExecutarGatilhoAlteracaoValores(false);
				txtRotacao[i].setValue(rpm);
				txtTempo[i].setValue(tempo);
				ControleTracaoItem item = log.getControleTracao().get(marcha - 1).getItens().get(i);
				item.setTempo((float) txtTempo[i].getValue());
				item.setRpm(txtRotacao[i].getValue());
			} finally {
				txtTempo[i].setExecutarGatilhoAlteracaoValores(true);
				txtRotacao[i].setExecutarGatilhoAlteracaoValores(true);
			}
		}
		// Leaves point-selection mode and redraws from the freshly loaded values.
		listaAtualizaGraficoEventListener.forEach(l -> l.desabilitarEstadoControleTracao());
		listaAtualizaGraficoEventListener.forEach(l -> l.atualizaControleTracao());
	}

	private boolean verificaTipoControle(MotorMapa motorMapaPowerGrip) {
		// The stored number is used as an ordinal into PowerTractionControleEnum; only
		// POR_VELOCIDADE is refused.
		PowerTractionControleEnum controle = PowerTractionControleEnum.values()[(int) motorMapaPowerGrip
				.get(MapaEnum.GERAL_POWER_TRACTION_MARCHA_VELOCIDADE)];
		if (controle == PowerTractionControleEnum.POR_VELOCIDADE) {
			JOptionPane.showMessageDialog(TelaPrincipal.instance.getTela(),
					R.get("teladatalogger.ctrlargada.msgcontrolevelocidade"),
					R.get("msg.atencao"), JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		return true;
	}

	private void gravarValoresEcu() {
		TelaPrincipal telaPrincipal = TelaPrincipal.instance;
		ComunicadorEcu comunicadorEcu=ComunicadorEcu.getCurrentInstance();
		MotorMapa motorMapaPowerGrip = MotorMapaPowerGripFactory.getInstance();	
		// Does nothing when no ECU is connected; the button is disabled until the worker's done()
		// re-enables it.
		if (!comunicadorEcu.isEcuConectada()) {
			return;
		}
		botaoGravarEcu.setEnabled(false);
		SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>() {
			@Override
			protected Boolean doInBackground() throws Exception {
				// Snapshot of the shared map's bytes, ECU model and origin serial, so finally can
				// put them back.
				byte[] mapaCopia = motorMapaPowerGrip.getMapa();
				ModeloECU modeloECUCopia = motorMapaPowerGrip.getModeloECU();
				byte[] numSerieOrigemCopia = motorMapaPowerGrip.getNumSerieOrigem();
				try {
					// PEGAR O MAPA ATUAL DA ECU
					byte[] mapa = comunicadorEcu.lerMapaPowergrip();
					// INFORMANDO Á CLASSE MOTOR MAPA - MODELO DA ECU, MAPA DA ECU E FORÇANDO A VALIDAÇÃO DO NUMERO DE SERIE PARA MANTER
					motorMapaPowerGrip.setModeloECU(comunicadorEcu.getModeloECU());
					// The ECU's current map, model and serial are installed so the writes below
					// modify the ECU's own map rather than the file that is open.
					motorMapaPowerGrip.setMapa(mapa, false);
					motorMapaPowerGrip.setNumSerieOrigem(comunicadorEcu.getNumSerie());
					if (!verificaTipoControle(motorMapaPowerGrip)) {
						// Returning false makes done() skip the success message.
						return false;
					}
					// SALVAR VALORES DO MAPA
					for (int i=0; i<7; i++) {
						int pos = i + 1;
						// The inverse of lerValoresMapa's mapping: row k's time goes to
						// TEMPOg[k-2] for k > 1, and rpm to RPMg[k-1] for k < 7. Row 7's rpm is
						// never written.
						if (pos > 1) {
							motorMapaPowerGrip.set(MapaEnum.valueOf("GERAL_POWER_TRACTION_TEMPO"+marcha),
									txtTempo[i].getValue(), pos - 2);
						}
						if (pos < 7) {
							motorMapaPowerGrip.set(MapaEnum.valueOf("GERAL_POWER_TRACTION_RPM"+marcha),
									txtRotacao[i].getValue(), pos - 1);
						}
					}	
					// PEGAR ATUALIZAÇÃO DO MAPA E GRAVAR NA ECU
					mapa = motorMapaPowerGrip.getMapa();
					// Sends the edited map bytes, then calls gravarMapaRamPowerGrip on the ECU.
					comunicadorEcu.enviarMapaPowergripEcu(mapa, comunicadorEcu.getNumSerie());
					comunicadorEcu.gravarMapaRamPowerGrip();
					// ATUALIZA O ÚLTIMO LIMITE.
					int maxRpm = (int) motorMapaPowerGrip.get(MapaEnum.GERAL_POWER_TRACTION_RPM_LIMITE);
					// Soma a faixa de atraso/corte ao limite de rotação.
					int rpmFaixaAtrasoCorte = calcularFaixaAtrasoCorte();
					// Row 7 is reset to the map's limit plus the band, since the map cannot hold
					// its rpm; the log is updated here and the field on the EDT.
					log.getControleTracao().get(marcha - 1).getItens().get(6).setRpm(maxRpm + rpmFaixaAtrasoCorte);
					SwingUtilities.invokeLater(() -> {
						txtRotacao[6].setValue(maxRpm + rpmFaixaAtrasoCorte);
						listaAtualizaGraficoEventListener.forEach(l -> l.atualizaControleTracao());	
					});
				} finally {
					// SE FOR MODO DE TEMPO REAL, NAO REVERTE
					if (!comunicadorEcu.isModoTempoReal()) {
						motorMapaPowerGrip.setModeloECU(modeloECUCopia);
						motorMapaPowerGrip.setMapa(mapaCopia, false);
						motorMapaPowerGrip.setNumSerieOrigem(numSerieOrigemCopia);
					}
				}
				return true;
			}

			@Override
			protected void done() {
				botaoGravarEcu.setEnabled(true);
				try {
					// Unwraps the boolean from doInBackground; false means the map was set to
					// control by speed and nothing was written.
					boolean sucesso = get();
					if(sucesso){
						SwingUtilities.invokeLater(telaPrincipal::atualizarPanelOpcoesAberto);
						TelaPrincipal.instance.escreverMensagemBalao(R.get("teladatalogger.ctrlargada.msggravadoecu"));
					}
				} catch (Exception ex) {
					Exception cause = (Exception) ex.getCause();
					if (cause instanceof RuntimeException) {
						cause.printStackTrace();
					} else if (cause instanceof EcuException) {
						TrataErro.tratar(cause);
					} else {
						cause.printStackTrace();
						TrataErro.gravarLog(cause);
						JOptionPane.showMessageDialog(telaPrincipal.getTela(),
								R.get("teladatalogger.ctrlargada.msgerrogravarmapa"), R.get("msg.atencao"),
								JOptionPane.INFORMATION_MESSAGE);
					}
				}
			}
		};
		worker.execute();
	}

	private void gravarValoresMapa() {
		TelaPrincipal telaPrincipal = TelaPrincipal.instance;
		ComunicadorEcu comunicadorEcu=ComunicadorEcu.getCurrentInstance();
		MotorMapa motorMapaPowerGrip = MotorMapaPowerGripFactory.getInstance();	
		if (!verificaTipoControle(motorMapaPowerGrip)) {
			return;
		}
		// Writing into the open map is refused in real-time mode, with no message.
		if (telaPrincipal.isModoTempoReal()) {
			// Não permite salvar o mapa no modo de tempo real.
			return;
		}
		botaoGravarMapa.setEnabled(false);
		SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				// Só salva se a ECU não estiver conectada ou se o número de série da origem for válido.
				if (!(comunicadorEcu.isEcuConectada() && !comunicadorEcu.validarNumSerieOrigem(motorMapaPowerGrip))) {
					// Same row-to-map mapping as gravarValoresEcu, but applied to the open map
					// with no ECU round trip.
					for (int i=0; i<7; i++) {
						int pos=i+1;
						if (pos > 1) {
							motorMapaPowerGrip.set(MapaEnum.valueOf("GERAL_POWER_TRACTION_TEMPO"+marcha),
									txtTempo[i].getValue(), pos - 2);
						}
						if (pos < 7) {
							motorMapaPowerGrip.set(MapaEnum.valueOf("GERAL_POWER_TRACTION_RPM"+marcha),
									txtRotacao[i].getValue(), pos - 1);
						}
					}
					// ATUALIZA O ÚLTIMO LIMITE.
					int maxRpm = (int) motorMapaPowerGrip.get(MapaEnum.GERAL_POWER_TRACTION_RPM_LIMITE);
					// Soma a faixa de atraso/corte ao limite de rotação.
					int rpmFaixaAtrasoCorte = calcularFaixaAtrasoCorte();
					// Row 7 again takes the limit plus the band, in the log now and in the field
					// on the EDT.
					log.getControleTracao().get(marcha - 1).getItens().get(6).setRpm(maxRpm + rpmFaixaAtrasoCorte);
					SwingUtilities.invokeLater(() -> {
						txtRotacao[6].setValue(maxRpm + rpmFaixaAtrasoCorte);
						listaAtualizaGraficoEventListener.forEach(l -> l.atualizaControleTracao());	
					});
				} else {
					throw new IgnoreException();
				}
				return null;
			}

			@Override
			protected void done() {
				botaoGravarMapa.setEnabled(true);
				try {
					get();
					SwingUtilities.invokeLater(telaPrincipal::atualizarPanelOpcoesAberto);
					TelaPrincipal.instance.escreverMensagemBalao(R.get("teladatalogger.ctrlargada.msggravadomapa"));
				} catch (Exception ex) {
					Exception cause = (Exception) ex.getCause();
					if (cause instanceof IgnoreException) {
						// Não é necessário tratar já que os erros foram tratados antes de acontecer as alterações.
					} else if (cause instanceof EcuException) {
						TrataErro.tratar(cause);
					} else {
						cause.printStackTrace();
						TrataErro.gravarLog(cause);
						JOptionPane.showMessageDialog(telaPrincipal.getTela(),
								R.get("teladatalogger.ctrlargada.msgerrogravarmapa"), R.get("msg.atencao"),
								JOptionPane.INFORMATION_MESSAGE);
					}
				}
			}
		};
		worker.execute();
	}
	
	private int calcularFaixaAtrasoCorte() {
		MotorMapa motorMapa = MotorMapaPowerGripFactory.getInstance();
		// Rounds both bands up to a multiple of 100 and returns the larger. Example: delay 250
		// becomes 350, then 3, then 300; cut 400 stays 400; the result is 400.
		int rpmAtraso = (int) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_FAIXA_ATRASO);
		int rpmCorte = (int) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_FAIXA_CORTE);
		// Verifica se não é multiplo de 100 e arredondar acima.
		if ((rpmAtraso % 100)!=0) {
			rpmAtraso+=100;
		}
		if ((rpmCorte % 100)!=0) {
			rpmCorte+=100;
		}
		// Divide por 100
		rpmAtraso /= 100;
		rpmCorte /= 100;
		// Multiplica por 100
		rpmAtraso *= 100;
		rpmCorte *= 100;
		// Retorna a maior faixa
		if (rpmAtraso>rpmCorte) {
			return rpmAtraso;
		} else {
			return rpmCorte;
		}
	}

	public void setLog(Log log, LogController controller) {
		// If the outgoing log was in the middle of creating points, its snapshot is restored
		// before switching logs, so the unfinished points are discarded.
		if (this.log.getListaDados().size() > 0 && copiaControleTracao != null) {
			restaurarControleTracao(copiaControleTracao);
			copiaControleTracao = null;
		}
		habilitarControles(7);
		this.log = log;
		// The controller must be set before criarValoresPadrao, which reads its time fraction.
		this.controller = controller;
		try {
			carregandoLog = true;
			// A log without data rows leaves the whole editor hidden and returns before defaults
			// are created.
			boolean comCanais = log.getListaDados().size() > 0;
			checkVisualizar.setVisible(comCanais);
			botaoCriar.setVisible(comCanais);
			botaoPontoIncial.setVisible(comCanais);
			panelCadastro.setVisible(comCanais);
			panelValores.setVisible(false);
			botaoCancelar.setVisible(false);
			// OCULTAR BOTÃO DE LEITURA
			desabilitarIntegracaoMapaAbertoEcu();
			if (!comCanais) {
				return;
			}
			criarValoresPadrao();
			// marcha carries over from the previous log, so the same gear stays selected.
			boolean habilitado = log.getControleTracao().get(marcha-1).isHabilitado();
			checkVisualizar.setSelected(habilitado);
			botaoCriar.setVisible(habilitado);
			botaoPontoIncial.setVisible(habilitado);
			panelCadastro.setVisible(habilitado);
			// VALIDAR SE O BOTÃO VAI APARECER
			if (habilitado) {
				habilitarIntegracaoMapaAbertoEcu();
			}
			for (int i=0; i<7; i++) {
				popularControles(i);
			}
		} finally {
			carregandoLog = false;
		}
	}

	// Criar os valores padrão do controle de largada.
	private boolean criarValoresPadrao() {
		// Rpm in hundreds for rows 1 to 6 of gears 1 to 4; row 7 uses rpmLimite, so 80 becomes
		// 8000 rpm. For example, gear 1, row 1 becomes 4000 rpm.
		int[][] rpm = { { 40, 37, 39, 45, 55, 67 }, { 54, 61, 68, 74, 77, 79 },
				{ 54, 61, 68, 74, 77, 79 }, { 62, 64, 68, 74, 77, 79 } };
		int rpmLimite = 80;
		boolean executouProcesso = false;
		// Defaults are created only when the log has no gear list or an empty one; existing curves
		// are kept. Returns true when it created them.
		if (log.getControleTracao() == null || log.getControleTracao().size() == 0) {
			List<ControleTracaoMarcha> marchas = new ArrayList<>();
			float gap = 0;
			// This loop variable shadows the marcha field; the field is not changed here.
			for (int marcha = 1; marcha <= 4; marcha++) {
				ControleTracaoMarcha controleMarcha = new ControleTracaoMarcha();
				controleMarcha.setMarcha(marcha);
				controleMarcha.setHabilitado(false);
				controleMarcha.setTempoGap(gap);
				for (int i = 0; i < 7; i++) {
					// Times are 0, 0.5, 1.0, …, 3.0 s, 0.5 s apart.
					int t = i * 5;
					float tempo;
					if (i == 0) {
						tempo = 0;
					} else {
						tempo = (float) round(t / 10.0);
					}
					int rotacao;
					if (i == 6) {
						rotacao = rpmLimite;
					} else {
						rotacao = rpm[marcha - 1][i];
					}
					rotacao = rotacao * 100;
					controleMarcha.getItens().add(new ControleTracaoItem(tempo, rotacao));
					// Each gear's gap is set before this sum, so gear n gets (n-1) times (3.0 +
					// the controller's time fraction), and gear 1 gets 0.
					if (i == 6) {
						gap += tempo + controller.getTempoFrequencia().getFracaoTempo();
					}
				}
				marchas.add(controleMarcha);
			}
			log.setControleTracao(marchas);
			executouProcesso = true;
		}
		return executouProcesso;
	}
	
	private void popularControles(int index) {
		// Loads one row of the current gear into its fields with triggers off, so the log is not
		// rewritten and the graph is not notified.
		ControleTracaoItem item = log.getControleTracao().get(marcha - 1).getItens().get(index);
		try {
			txtTempo[index].setExecutarGatilhoAlteracaoValores(false);
			txtRotacao[index].setExecutarGatilhoAlteracaoValores(false);
			// The initial value is set alongside the value for each field, before the visible
			// value.
			txtTempo[index].setValorInicial(item.getTempo());
			txtTempo[index].setValue(item.getTempo());
			txtRotacao[index].setValorInicial(item.getRpm());
			txtRotacao[index].setValue(item.getRpm());
		} finally {
			txtTempo[index].setExecutarGatilhoAlteracaoValores(true);
			txtRotacao[index].setExecutarGatilhoAlteracaoValores(true);
		}
	}
	
	private void habilitarControles(int pos) {
		for (int i=0; i<7; i++) {
			// Rows 0 to pos are shown and the rest hidden: 0 shows only #1, 2 shows #1 to #3, and
			// 6 or 7 shows all seven.
			boolean visivel = i <= pos;
			lblPosicao[i].setVisible(visivel);
			txtTempo[i].setVisible(visivel);
			lblSegundos[i].setVisible(visivel);
			txtRotacao[i].setVisible(visivel);
			lblRotacao[i].setVisible(visivel);
		}
	}
	
	public void habilitarIntegracaoMapaAbertoEcu() {
		// With the checkbox unchecked, all four map/ECU buttons are hidden regardless of map or
		// connection state.
		if (!checkVisualizar.isSelected()) {
			desabilitarIntegracaoMapaAbertoEcu();
			return;
		}
		TelaPrincipal telaPrincipal = TelaPrincipal.instance;
		// State is read now and applied on a later EDT turn.
		boolean mapaAberto = telaPrincipal.isMapaPowerGripAberto();
		boolean ecuConectada = telaPrincipal.isEcuConectada;
		boolean tempoReal = telaPrincipal.isModoTempoReal();
		SwingUtilities.invokeLater(() -> {
			// The map buttons need an open PowerGrip map and no real-time mode; the ECU buttons
			// depend only on the connection flag.
			botaoLerMapa.setVisible(mapaAberto && !tempoReal);
			botaoGravarMapa.setVisible(mapaAberto && !tempoReal);
			botaoLerEcu.setVisible(ecuConectada);
			botaoGravarEcu.setVisible(ecuConectada);			
		});
	}

	private void desabilitarIntegracaoMapaAbertoEcu() {
		// Queued on the EDT; if habilitarIntegracaoMapaAbertoEcu runs later, its queued update
		// runs after this one and wins.
		SwingUtilities.invokeLater(() -> {
			botaoLerMapa.setVisible(false);
			botaoGravarMapa.setVisible(false);
			botaoLerEcu.setVisible(false);
			botaoGravarEcu.setVisible(false);
		});
	}
	
	private void setMarcha(int marcha) {
		this.marcha = marcha;
		// Selecting through the ButtonGroup fires the button's item listener, which does the
		// gear-change work.
		btnMarcha[marcha - 1].setSelected(true);
	}
	
	public void addAtualizaGraficoEventListener(AtualizaGraficoEventListener eventListener) {
		this.listaAtualizaGraficoEventListener.add(eventListener);
	}
	
	public void setSelecaoValores(final float tempo, final int rpm) {
		SwingUtilities.invokeLater(() -> {			
			// Formats with the default locale, so the separators follow it; for example, 4500 rpm
			// shows as "4,500" or "4.500".
			lblTempo.setText(String.format("%.2f", tempo));
			lblRpm.setText(String.format("%,d", rpm));
		});
	}
	
	public void setValor(final int pos, final float tempo, final int rpm) {
		// Receives one graph-selected point, with a 0-based pos, during point-by-point creation
		// and stores it in the fields and the log.
		SwingUtilities.invokeLater(() -> {
			try {
				desabilitarAtualizacaoGrafico = true;
				// The time setValue still runs its trigger and the neighbour reordering; the rpm
				// trigger's redraw is suppressed by the flag.
				txtTempo[pos].setValue(tempo);
				txtRotacao[pos].setValue(rpm);
				// Copies all seven rows into the log, because a time change may have moved
				// neighbouring rows.
				for (int i=0; i<txtRotacao.length; i++) {
					ControleTracaoItem item = log.getControleTracao().get(marcha - 1).getItens().get(i);
					item.setTempo((float) txtTempo[i].getValue());
					item.setRpm(txtRotacao[i].getValue());
				}
				// Reveals the rows up to the one just set, so the next point's row appears as
				// creation advances.
				habilitarControles(pos);
				// The seventh point (index 6) completes creation; dropping the snapshot makes
				// cancelar unavailable and keeps the new curve.
				if (pos == 6) {
					copiaControleTracao = null;
					panelValores.setVisible(false);
					botaoCancelar.setVisible(false);
					botaoCriar.setVisible(true);
					botaoPontoIncial.setVisible(true);
					checkVisualizar.setVisible(true);
					// Ativação do botão de acordo com a ECU
					habilitarIntegracaoMapaAbertoEcu();
					SwingUtilities.invokeLater(() -> {
						BalloonTip balao = new BalloonTip(botaoCriar, R.get("teladatalogger.ctrlargada.msgconcluido"));
						TimingUtils.showTimedBalloon(balao, 2500);
					});
				}
				// The redraw is queued on a later EDT turn.
				SwingUtilities.invokeLater(() -> {
					listaAtualizaGraficoEventListener.forEach(l -> l.atualizaControleTracao());
				});
			} finally {
				desabilitarAtualizacaoGrafico = false;
			}
		});
	}
	
	public void atualizarGrafico() {
		listaAtualizaGraficoEventListener.forEach(l -> l.atualizaControleTracao());
	}
	
	public void fechar() {
		// Detaches from the shared ComunicadorEcu; without this, connection events would keep
		// reaching a closed panel.
		ComunicadorEcu.getCurrentInstance().getListeners().remove(ecuEventListener);
	}
	
	private double round(double valor) {
		// Goes through BigDecimal at 2 decimals, HALF_UP, to remove binary drift: 0.8 - 0.1
		// computes to 0.7000000000000001 and comes back as 0.7.
		return new BigDecimal(valor).setScale(2, RoundingMode.HALF_UP).doubleValue();		
	}
	
	public JPanel getPanel() {
		return panel;
	}

	private List<ControleTracaoMarcha> copiarControleTracao(List<ControleTracaoMarcha> origem) {
		// Deep copy of each gear's flag, gap and item values; the gear number is not copied
		// because restaurarControleTracao matches gears by index.
		List<ControleTracaoMarcha> copia = new ArrayList<>();
		for (ControleTracaoMarcha m : origem) {
			ControleTracaoMarcha c = new ControleTracaoMarcha();
			c.setHabilitado(m.isHabilitado());
			c.setTempoGap(m.getTempoGap());
			for (ControleTracaoItem item : m.getItens()) {
				c.getItens().add(new ControleTracaoItem(item.getTempo(), item.getRpm()));
			}
			copia.add(c);
		}
		return copia;
	}

	private void restaurarControleTracao(List<ControleTracaoMarcha> copia) {
		// Writes the snapshot into the log's existing gear and item objects by index instead of
		// replacing the list, so those objects stay in place. It assumes the current list is at
		// least as long as the snapshot.
		List<ControleTracaoMarcha> atual = log.getControleTracao();
		for (int i = 0; i < copia.size(); i++) {
			List<ControleTracaoItem> itens = atual.get(i).getItens();
			List<ControleTracaoItem> itensCopia = copia.get(i).getItens();
			for (int j = 0; j < itensCopia.size(); j++) {
				itens.get(j).setTempo(itensCopia.get(j).getTempo());
				itens.get(j).setRpm(itensCopia.get(j).getRpm());
			}
			atual.get(i).setHabilitado(copia.get(i).isHabilitado());
			atual.get(i).setTempoGap(copia.get(i).getTempoGap());
		}
	}
}
