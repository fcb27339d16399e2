/*
 * Runs a modal Swing wizard that walks through configuring an ECU map: module name, initial
 * settings, basic map generation, optional TPS calibration, inputs, outputs and map name. The
 * field estagio holds the current screen, and each step alternates between an editing screen (e.g.
 * GERAR_MAPA) and a summary screen shown through opcaoPasso (e.g. GERAR_MAPA_PASSO).
 * eventoBotaoPrimeiro drives the forward path: on an editing screen it saves and moves to that
 * step's summary, and on a summary it opens the next editor. eventoBotaoVoltar rewinds estagio and
 * then replays eventoBotaoPrimeiro. Progress is written into the map fields
 * B0_CHECK_MAPA_CONFIGURADO and B2_STEP_CONFIG_PRODUTO so a later run can resume, and when the ECU
 * is connected in real time a RAM write is scheduled after each step.
 */
package br.com.galnotix.ecumanager.gui.principal.assistente;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.PassosAssistenteProgramacaoEnum;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.monitoramento.data.MonitoramentoEnum;
import br.com.galnotix.ecumanager.gui.monitoramento.data.MotorMonitor;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.gui.principal.calibracao.TelaCalibrarEtps;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.roxo.OpcaoMapas_GerarMapaBasico;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.violeta.OpcaoConfigMod_ConfigIniciais;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.violeta.OpcaoConfigMod_EntradasSensores;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.violeta.OpcaoConfigMod_Saidas;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.Sizes;

import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.CancellationException;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class TelaAssistenteProgramacao {

	/**
	 * Static re-entry guard: while it is set, a second constructor call returns at once and leaves
	 * that object without a dialog. It is cleared after setVisible(true) returns, and because the
	 * dialog is modal that happens only once the dialog is hidden.
	 */
	private static boolean executando;

	private JDialog tela;
	private Opcao_AssistenteProg_Passo opcaoPasso;
	private Opcao_AssistenteProg_NomeModulo opcaoNomeModulo;
	private OpcaoConfigMod_ConfigIniciais opcaoConfigInicial;
	private OpcaoMapas_GerarMapaBasico opcaoGerarMapa;
	private Opcao_AssistenteProg_CalibrarTps opcaoCalibrarTps;
	private OpcaoConfigMod_EntradasSensores opcaoEntradas;
	private OpcaoConfigMod_Saidas opcaoSaidas;
	private Opcao_AssistenteProg_NomeMapa opcaoNomeMapa;
	private JPanel panelConteudo;
	private JButton botaoFinalizar;
	private JButton botaoVoltar;
	private JButton botaoPrimeiro;
	private JButton botaoSegundo;

	private boolean iniciarDoComeco;
	private boolean iniciarCalibracao;
	private boolean falhaCalibrarEtps;
	private boolean tpsDesconectado;
	/**
	 * The first panel is added unwrapped so that pack() in the constructor measures the window
	 * from it; every later panel is wrapped in a scroll pane.
	 */
	private boolean primeiraVezPanel = true;

	/**
	 * Current wizard screen; read by every navigation handler to decide what the buttons do.
	 */
	private EstagioAssistenteProgramacaoEnum estagio = EstagioAssistenteProgramacaoEnum.BEM_VINDO;

	/**
	 * When iniciarDoComeco is true, tratarPassoJaFeito ignores saved progress and the wizard
	 * starts at the welcome screen.
	 */
	public TelaAssistenteProgramacao(Frame parent, boolean iniciarDoComeco) {

		if (executando) {
			return;
		}
		executando = true;

		this.iniciarDoComeco = iniciarDoComeco;
		ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
		// Captured once at construction, so TPS calibration is offered only if the ECU was
		// connected in real-time mode when the wizard opened.
		this.iniciarCalibracao = (comunicadorEcu.isEcuConectada() && comunicadorEcu.isModoTempoReal());

		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout("fill:min:grow", "fill:min:grow, pref"));
		builder.append(criarPanelConteudo());
		builder.append(criarPanelBotoes());

		// The options must exist before setarPanel, and panelConteudo must already exist (created
		// in criarPanelConteudo above), so this order is required; the initial-settings panel is
		// used only for sizing before iniciarOpcaoBemVindo replaces it.
		criarOpcaos();
		setarPanel(opcaoConfigInicial.getPanel());

		tela = new JDialog(parent);
		tela.add(builder.getPanel());
		tela.setTitle(R.get("telaassistenteprog.title"));
		tela.setModal(true);
		tela.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		tela.setResizable(false);
		tela.pack();
		// Keeps the packed width plus 20 pixels but replaces the packed height with the
		// screen-limited height from calcularAlturaJanela.
		tela.setSize(tela.getWidth() + 20, calcularAlturaJanela());
		tela.setLocationRelativeTo(parent);
		tela.addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosed(WindowEvent e) {
				opcaoEntradas.eventoCarregar();
				opcaoSaidas.eventoCarregar();
				setarPassoConcluidoFecharECancelar();
			}
		});

		tratarEscFechar();
		iniciarOpcaoBemVindo();

		// Deferred so the constructor returns first; the lines after setVisible run only after the
		// modal dialog closes, confirming flash changes when in real time and then refreshing the
		// main screen.
		SwingUtilities.invokeLater(() -> {
			tela.setVisible(true);
			executando = false;

			if (comunicadorEcu.isEcuConectada() && comunicadorEcu.isModoTempoReal()) {
				TelaPrincipal.instance.confirmarAlteracoesMemoriaFlash(true);
			}

			TelaPrincipal.instance.atualizarDadosControles();
		});
	}

	/**
	 * Converts 410 dialog units to pixels and caps the result at the usable screen height. For
	 * example, if 410 dlu is 700 px and the usable height is 680 px, the window gets 675 px.
	 */
	private int calcularAlturaJanela() {
		int size = Sizes.dialogUnitYAsPixel(410, tela);
		Rectangle winSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		if (winSize.height < size) {
			return winSize.height - 5;
		}
		return size;
	}

	private void tratarEscFechar() {
		// Esc calls fechar(), which only hides the dialog, so the windowClosed handler does not
		// run for it.
		tela.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Fechar");
		tela.getRootPane().getActionMap().put("Fechar", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				fechar();
			}
		});
	}

	/**
	 * Decides where a resumed wizard starts. It resumes only if iniciarDoComeco is false and the
	 * configured marker equals 0x33; otherwise it stays at BEM_VINDO.
	 */
	private void tratarPassoJaFeito() {
		// tratar caso já tenha feito alguma coisa
		MotorMapa motorMapa = MotorMapaFactory.getInstance();
		int stepPassos = (int) motorMapa.get(MapaEnum.B2_STEP_CONFIG_PRODUTO);
		int checkMapaConfig = (int) motorMapa.get(MapaEnum.B0_CHECK_MAPA_CONFIGURADO);

		estagio = EstagioAssistenteProgramacaoEnum.BEM_VINDO;

		// se tiver iniciando do começo, não tem passo pra tratar
		if (iniciarDoComeco) {
			return;
		}

		// se o mapa não estiver configurado, não tem passo pra tratar
		if (checkMapaConfig != 0x33) {
			return;
		}

		// Finalizar is shown only when resuming, so the user can end the wizard without redoing
		// the remaining steps.
		botaoFinalizar.setVisible(true);

		// The stored step is used as an ordinal index, so a value outside the enum's range throws
		// here.
		PassosAssistenteProgramacaoEnum passosEnum = PassosAssistenteProgramacaoEnum.values()[stepPassos];
		switch (passosEnum) {

		// se o mapa já estiver configurado e tiver parado no gerar mapa
		// basico... isso significa que o primeiro passo já foi feito, pular para o prox
		case GERAR_MAPA_BASICO:
			// Progress stopped at map generation means the initial settings were saved, so it
			// resumes at their summary, and Próximo then opens map generation.
			opcaoPasso.setEstagio(EstagioAssistenteProgramacaoEnum.CONFIGURACOES_INICIAIS_PASSO);
			estagio = EstagioAssistenteProgramacaoEnum.CONFIGURACOES_INICIAIS_PASSO;
			break;

		case CALIBRAR_TPS:
		case FALHA_TPS:
			// Progress at calibration resumes at the map summary, and Próximo then chooses
			// calibration or inputs.
			opcaoPasso.setEstagio(EstagioAssistenteProgramacaoEnum.CONFIGURACOES_INICIAIS_PASSO);
			opcaoPasso.setEstagio(EstagioAssistenteProgramacaoEnum.GERAR_MAPA_PASSO);
			estagio = EstagioAssistenteProgramacaoEnum.GERAR_MAPA_PASSO;
			break;
		default:
		}
	}

	private JPanel criarPanelConteudo() {
		FormLayout layout = new FormLayout("fill:min:grow", "fill:min:grow");

		JPanel panel = new JPanel(layout);
		panelConteudo = panel;

		return panelConteudo;
	}

	private void criarOpcaos() {
		opcaoPasso = new Opcao_AssistenteProg_Passo();
		opcaoNomeModulo = new Opcao_AssistenteProg_NomeModulo();
		opcaoNomeModulo.carregarDadosDoMapa();
		opcaoConfigInicial = new OpcaoConfigMod_ConfigIniciais();
		opcaoConfigInicial.carregarDadosDoMapa();
		opcaoCalibrarTps = new Opcao_AssistenteProg_CalibrarTps();
		opcaoEntradas = new OpcaoConfigMod_EntradasSensores();
		opcaoSaidas = new OpcaoConfigMod_Saidas();
		opcaoNomeMapa = new Opcao_AssistenteProg_NomeMapa();
		opcaoNomeMapa.carregarDadosDoMapa();
	}

	private JPanel criarPanelBotoes() {

		FormLayout layout = new FormLayout("pref, 0dlu, pref, fill:pref:grow, pref, 4dlu, pref", "fill:pref");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);

		builder.append(criarBotaoVoltar());
		builder.append(criarBotaoFinalizar());
		builder.append(criarBotaoPrimeiro());
		builder.append(criarBotaoSegundo());
		// Gives three of the button columns equal widths so the main buttons line up regardless of
		// their text.
		layout.setColumnGroups(new int[][] { { 3, 5, 7 } });

		builder.border(Borders.DLU4);
		return builder.getPanel();
	}

	private JButton criarBotaoFinalizar() {
		JButton botao = new JButton();
		Font font = botao.getFont();
		botao.setFont(font.deriveFont(font.getSize() + 2f));
		botao.setText(R.get("telaassistenteprog.botaofinalizar"));
		botao.setMnemonic(R.getChar("telaassistenteprog.botaofinalizar_key"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/sair.png")));
		botao.setVisible(false);

		// Each button handler is queued with invokeLater so it runs after the current click event
		// has finished.
		botao.addActionListener(e -> SwingUtilities.invokeLater(this::eventoFinalizarAssistente));

		botaoFinalizar = botao;
		return botao;
	}

	private JButton criarBotaoVoltar() {
		JButton botao = new JButton();
		botao.setVisible(false);

		botao.addActionListener(e -> SwingUtilities.invokeLater(this::eventoBotaoVoltar));

		botao.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
				// Enter on a focused button runs the same handler as a mouse click.
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					SwingUtilities.invokeLater(() -> eventoBotaoVoltar());
				}
			}
		});

		botaoVoltar = botao;
		return botao;
	}

	private JButton criarBotaoPrimeiro() {
		JButton botao = new JButton();
		botao.addActionListener(e -> SwingUtilities.invokeLater(this::eventoBotaoPrimeiro));

		botao.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					SwingUtilities.invokeLater(() -> eventoBotaoPrimeiro());
				}
			}
		});

		botaoPrimeiro = botao;
		return botao;
	}

	private JButton criarBotaoSegundo() {
		JButton botao = new JButton();
		botao.addActionListener(e -> SwingUtilities.invokeLater(this::eventoBotaoSegundo));

		botao.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					SwingUtilities.invokeLater(() -> eventoBotaoSegundo());
				}
			}
		});

		botaoSegundo = botao;
		return botao;
	}

	private void eventoFinalizarAssistente() {
		fechar();
		setarPassoConcluidoFecharECancelar();
	}

	/**
	 * Both an editing screen and the summary after it go back to the summary before the previous
	 * step, and eventoBotaoPrimeiro then opens that step's editor. For example, from ENTRADAS the
	 * stage becomes CONFIGURACOES_INICIAIS_PASSO, which reopens basic map generation. From
	 * NOME_MODULO_PASSO it becomes BEM_VINDO, which reopens the module name editor.
	 */
	private void eventoBotaoVoltar() {
		switch (estagio) {
		case NOME_MODULO_PASSO:
		case CONFIGURACOES_INICIAIS:
			estagio = EstagioAssistenteProgramacaoEnum.BEM_VINDO;
			eventoBotaoPrimeiro();
			break;
		case CONFIGURACOES_INICIAIS_PASSO:
		case GERAR_MAPA:
			estagio = EstagioAssistenteProgramacaoEnum.NOME_MODULO_PASSO;
			eventoBotaoPrimeiro();
			break;
		case GERAR_MAPA_PASSO:
		case CALIBRAR_TPS_PASSO:
		case ENTRADAS:
			estagio = EstagioAssistenteProgramacaoEnum.CONFIGURACOES_INICIAIS_PASSO;
			eventoBotaoPrimeiro();
			break;
		case ENTRADAS_PASSO:
		case SAIDAS:
			estagio = EstagioAssistenteProgramacaoEnum.CALIBRAR_TPS_PASSO;
			eventoBotaoPrimeiro();
			break;
		case SAIDAS_PASSO:
		case NOME_MAPA:
			estagio = EstagioAssistenteProgramacaoEnum.ENTRADAS_PASSO;
			eventoBotaoPrimeiro();
			break;
		case NOME_MAPA_PASSO:
			estagio = EstagioAssistenteProgramacaoEnum.SAIDAS_PASSO;
			eventoBotaoPrimeiro();
			break;
		default:
		}
	}

	private void eventoBotaoPrimeiro() {

		switch (estagio) {
		// configurações iniciais
		case NOME_MODULO_PASSO:
			iniciarOpcaoConfiguracoesIniciais();
			break;
		case CONFIGURACOES_INICIAIS_PASSO:
			iniciarOpcaoGerarMapaBasico();
			break;
		case GERAR_MAPA_PASSO:

			// Calibration is skipped when real-time mode was absent at startup or the TPS read as
			// disconnected after map generation.
			if (iniciarCalibracao && !tpsDesconectado) {
				iniciarOpcaoCalibrarTPS();
			} else {
				iniciarOpcaoEntradas();
			}

			break;
		case CALIBRAR_TPS_PASSO:
			iniciarOpcaoEntradas();
			break;
		case ENTRADAS_PASSO:
			iniciarOpcaoSaidas();
			break;
		case SAIDAS_PASSO:
			iniciarOpcaoNomeMapa();
			break;
		case NOME_MAPA_PASSO:
			// Last step: opens the inputs/outputs diagram on the main screen and hides the wizard.
			TelaPrincipal.instance.abrirDiagramaEntradasSaidas();
			fechar();
			break;
		case BEM_VINDO:
			iniciarOpcaoNomeModulo();
			break;
		case NOME_MODULO:
			// After the name is saved and iniciarOpcaoPasso runs, estagio is NOME_MODULO_PASSO.
			// The next case then also saves the initial settings loaded in criarOpcaos and stamps
			// the map, and its own iniciarOpcaoPasso leaves the stage unchanged.
			opcaoNomeModulo.executarProcesso();

			iniciarOpcaoPasso();
			// continua no caso seguinte
		case CONFIGURACOES_INICIAIS:

			try {
				opcaoConfigInicial.salvarDadosDoMapa();
			} catch (CancellationException e) {
				// A cancelled save returns early, so the stage and the stored progress stay as
				// they were.
				return;
			}

			// Marks the map as configured and sets progress to basic map generation. This is what
			// tratarPassoJaFeito checks on the next run.
			MotorMapaFactory.getInstance().set(MapaEnum.B0_CHECK_MAPA_CONFIGURADO, 0x33);
			MotorMapaFactory.getInstance().set(MapaEnum.B2_STEP_CONFIG_PRODUTO, PassosAssistenteProgramacaoEnum.GERAR_MAPA_BASICO.ordinal());
			MotorMapa motorMapa = MotorMapaFactory.getInstance();
			// Resubmits the current map bytes to the map engine after the two fields above were
			// changed.
			motorMapa.setMapa(motorMapa.getMapa(), false);

			iniciarOpcaoPasso();
			break;
		case GERAR_MAPA:
			opcaoGerarMapa.executarProcesso();
			// After generation, progress moves to calibration, and tratarTpsDesconectado may
			// redirect it to FALHA_TPS and skip the calibration screen.
			MotorMapaFactory.getInstance().set(MapaEnum.B2_STEP_CONFIG_PRODUTO, PassosAssistenteProgramacaoEnum.CALIBRAR_TPS.ordinal());
			tratarTpsDesconectado();
			iniciarOpcaoPasso();
		case ENTRADAS:
			iniciarOpcaoPasso();
			break;
		case SAIDAS:
			iniciarOpcaoPasso();
			break;
		case NOME_MAPA:
			opcaoNomeMapa.executarProcesso();
			// Refreshes the map name shown on the main screen after it is saved.
			TelaPrincipal.instance.atualizarExibicaoNomeMapa();
			iniciarOpcaoPasso();
			break;

		default:
		}
	}

	private void eventoBotaoSegundo() {
		fechar();
		setarPassoConcluidoFecharECancelar();
	}

	/**
	 * The configurar* helpers restyle the same three buttons for each screen. The Grande variants
	 * use a font 2 points larger than the look-and-feel button font.
	 */
	private void configurarBotaoIniciar(JButton botao) {
		botao.setVisible(true);
		Font font = UIManager.getFont("Button.font");
		botao.setFont(font.deriveFont(font.getSize() + 2f));
		botao.setText(R.get("telaassistenteprog.botaoiniciar"));
		botao.setMnemonic(R.getChar("telaassistenteprog.botaoiniciar_key"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/avancar.png")));
	}

	private void configurarBotaoVoltarGrande(JButton botao) {
		botao.setVisible(true);
		Font font = UIManager.getFont("Button.font");
		botao.setFont(font.deriveFont(font.getSize() + 2f));
		botao.setText(R.get("telaassistenteprog.botaovoltar"));
		botao.setMnemonic(R.getChar("telaassistenteprog.botaovoltar_key"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/voltar.png")));
	}

	private void configurarBotaoVoltar(JButton botao) {
		botao.setVisible(true);
		botao.setFont(UIManager.getFont("Button.font"));
		botao.setText(R.get("telaassistenteprog.botaovoltar"));
		botao.setMnemonic(R.getChar("telaassistenteprog.botaovoltar_key"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/voltar.png")));
	}

	private void configurarBotaoProximo(JButton botao) {
		botao.setVisible(true);
		Font font = UIManager.getFont("Button.font");
		botao.setFont(font.deriveFont(font.getSize() + 2f));
		botao.setText(R.get("telaassistenteprog.botaoproximo"));
		botao.setMnemonic(R.getChar("telaassistenteprog.botaoproximo_key"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/avancar.png")));
	}

	private void configurarBotaoCancelarGrande(JButton botao) {
		botao.setVisible(true);
		botao.setFont(UIManager.getFont("Button.font"));
		Font font = UIManager.getFont("Button.font");
		botao.setFont(font.deriveFont(font.getSize() + 2f));
		botao.setText(R.get("telaassistenteprog.botaocancelar"));
		// VK_UNDEFINED clears any mnemonic left from a previous screen's text on this button.
		botao.setMnemonic(KeyEvent.VK_UNDEFINED);
		botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/cancelar.png")));
	}

	private void configurarBotaoConfirmar(JButton botao) {
		botao.setVisible(true);
		botao.setFont(UIManager.getFont("Button.font"));
		botao.setText(R.get("telaassistenteprog.botaoconfirmar"));
		botao.setMnemonic(R.getChar("telaassistenteprog.botaoconfirmar_key"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/confirmar.png")));
	}

	private void configurarBotaoCancelar(JButton botao) {
		botao.setVisible(true);
		botao.setFont(UIManager.getFont("Button.font"));
		botao.setText(R.get("telaassistenteprog.botaocancelar"));
		botao.setMnemonic(KeyEvent.VK_UNDEFINED);
		botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/cancelar.png")));
	}

	private void setarPanel(JPanel panel) {
		// Only one content panel is shown at a time, so the previous one is removed before the new
		// one is added to the single grid cell.
		panelConteudo.removeAll();
		CellConstraints cc = new CellConstraints();

		if (primeiraVezPanel) {
			panelConteudo.add(panel, cc.xy(1, 1));
			primeiraVezPanel = false;
		} else {
			JScrollPane scrollPane = new JScrollPane(panel);
			scrollPane.setBorder(new EmptyBorder(0,0,0,0));
			// Each scroll-arrow step moves 10 pixels.
			scrollPane.getVerticalScrollBar().setUnitIncrement(10);
			scrollPane.getHorizontalScrollBar().setUnitIncrement(10);
			panelConteudo.add(scrollPane, cc.xy(1, 1));
		}

		panelConteudo.updateUI();
	}

	private void iniciarOpcaoBemVindo() {
		// Must run before the stage is passed to opcaoPasso, because it may move estagio to a
		// resumed summary.
		tratarPassoJaFeito();

		opcaoPasso.setEstagio(estagio);
		setarPanel(opcaoPasso.getPanel());
		botaoVoltar.setVisible(false);
		configurarBotaoIniciar(botaoPrimeiro);
		configurarBotaoCancelarGrande(botaoSegundo);
	}

	private void iniciarOpcaoNomeModulo() {
		estagio = EstagioAssistenteProgramacaoEnum.NOME_MODULO;
		opcaoNomeModulo.carregarDadosDoMapa();
		setarPanel(opcaoNomeModulo.getPanel());
		botaoFinalizar.setVisible(false);
		botaoVoltar.setVisible(false);
		configurarBotaoConfirmar(botaoPrimeiro);
		configurarBotaoCancelar(botaoSegundo);
	}

	private void iniciarOpcaoConfiguracoesIniciais() {
		// Entering initial settings clears the configured marker and resets progress. An
		// interrupted run therefore cannot resume past this point, since resuming requires 0x33.
		MotorMapaFactory.getInstance().set(MapaEnum.B0_CHECK_MAPA_CONFIGURADO, 0);
		MotorMapaFactory.getInstance().set(MapaEnum.B2_STEP_CONFIG_PRODUTO, PassosAssistenteProgramacaoEnum.CONFIG_INICIAL.ordinal());
		estagio = EstagioAssistenteProgramacaoEnum.CONFIGURACOES_INICIAIS;
		opcaoConfigInicial.carregarDadosDoMapa();
		setarPanel(opcaoConfigInicial.getPanel());
		botaoFinalizar.setVisible(false);
		configurarBotaoVoltar(botaoVoltar);
		configurarBotaoConfirmar(botaoPrimeiro);
		configurarBotaoCancelar(botaoSegundo);
	}

	private void iniciarOpcaoGerarMapaBasico() {
		// A new generator option is built each time this screen opens, so it starts from a fresh
		// panel.
		opcaoGerarMapa = new OpcaoMapas_GerarMapaBasico();
		estagio = EstagioAssistenteProgramacaoEnum.GERAR_MAPA;
		setarPanel(opcaoGerarMapa.getPanel());
		botaoFinalizar.setVisible(false);
		botaoPrimeiro.setVisible(true);
		configurarBotaoVoltar(botaoVoltar);
		configurarBotaoConfirmar(botaoPrimeiro);
		configurarBotaoCancelar(botaoSegundo);
	}

	private void iniciarOpcaoCalibrarTPS() {
		estagio = EstagioAssistenteProgramacaoEnum.CALIBRAR_TPS;
		setarPanel(opcaoCalibrarTps.getPanel());
		botaoFinalizar.setVisible(false);
		// All buttons are hidden while calibrating; iniciarOpcaoPasso restores them when
		// calibration ends.
		botaoVoltar.setVisible(false);
		botaoPrimeiro.setVisible(false);
		botaoSegundo.setVisible(false);

		ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();

		if (comunicadorEcu.isEcuConectada() && comunicadorEcu.isModoTempoReal()) {
			new Thread(() -> {
				TelaCalibrarEtps telaCalibrarEtps = new TelaCalibrarEtps(tela);

				// calibrou certinho?
				falhaCalibrarEtps = !telaCalibrarEtps.abrir();

				// recarrega o mapa da ecu
				if (comunicadorEcu.isEcuConectada() && comunicadorEcu.isModoTempoReal()) {
					try {
						// Replaces the local map with the one read back from the ECU, then records
						// CONCLUIDO or FALHA_TPS. A read error goes to TrataErro, but the summary
						// is still shown.
						byte[] mapa = comunicadorEcu.lerMapa();
						MotorMapaFactory.getInstance().setMapa(mapa, true);

						// coloca o mapa configurado
						if (!falhaCalibrarEtps) {
							MotorMapaFactory.getInstance().set(MapaEnum.B2_STEP_CONFIG_PRODUTO, PassosAssistenteProgramacaoEnum.CONCLUIDO.ordinal());
						} else {
							MotorMapaFactory.getInstance().set(MapaEnum.B2_STEP_CONFIG_PRODUTO, PassosAssistenteProgramacaoEnum.FALHA_TPS.ordinal());
						}
					} catch (Exception ex) {
						TrataErro.tratar(ex);
					}
				}

				iniciarOpcaoPasso();
			}).start();
		} else {
			// Without a real-time link, calibration is recorded as failed without opening the
			// calibration window.
			falhaCalibrarEtps = true;
			iniciarOpcaoPasso();
		}
	}

	private void iniciarOpcaoEntradas() {
		estagio = EstagioAssistenteProgramacaoEnum.ENTRADAS;
		opcaoEntradas.carregarDadosDoMapa();
		opcaoEntradas.eventoCarregar();
		setarPanel(opcaoEntradas.getPanel());
		botaoFinalizar.setVisible(false);
		botaoPrimeiro.setVisible(true);
		configurarBotaoVoltar(botaoVoltar);
		configurarBotaoConfirmar(botaoPrimeiro);
		configurarBotaoCancelar(botaoSegundo);

	}

	private void iniciarOpcaoSaidas() {
		estagio = EstagioAssistenteProgramacaoEnum.SAIDAS;
		opcaoSaidas.carregarDadosDoMapa();
		opcaoSaidas.eventoCarregar();
		setarPanel(opcaoSaidas.getPanel());
		botaoFinalizar.setVisible(false);
		botaoPrimeiro.setVisible(true);
		configurarBotaoVoltar(botaoVoltar);
		configurarBotaoConfirmar(botaoPrimeiro);
		configurarBotaoCancelar(botaoSegundo);
	}

	private void iniciarOpcaoNomeMapa() {
		estagio = EstagioAssistenteProgramacaoEnum.NOME_MAPA;
		opcaoNomeMapa.carregarDadosDoMapa();
		setarPanel(opcaoNomeMapa.getPanel());
		botaoFinalizar.setVisible(false);
		configurarBotaoVoltar(botaoVoltar);
		configurarBotaoConfirmar(botaoPrimeiro);
		configurarBotaoCancelar(botaoSegundo);
	}

	/**
	 * Converts an editing stage into its summary stage; summary stages and BEM_VINDO pass through
	 * unchanged. It then schedules a RAM write and passes the calibration and TPS flags to
	 * opcaoPasso before showing it.
	 */
	private void iniciarOpcaoPasso() {

		// muda para o PASSO correspondente
		switch (estagio) {
		case CONFIGURACOES_INICIAIS:
			estagio = EstagioAssistenteProgramacaoEnum.CONFIGURACOES_INICIAIS_PASSO;
			break;
		case GERAR_MAPA:
			estagio = EstagioAssistenteProgramacaoEnum.GERAR_MAPA_PASSO;
			break;
		case ENTRADAS:
			estagio = EstagioAssistenteProgramacaoEnum.ENTRADAS_PASSO;
			break;
		case SAIDAS:
			estagio = EstagioAssistenteProgramacaoEnum.SAIDAS_PASSO;
			break;
		case NOME_MAPA:
			estagio = EstagioAssistenteProgramacaoEnum.NOME_MAPA_PASSO;
			break;
		case NOME_MODULO:
			estagio = EstagioAssistenteProgramacaoEnum.NOME_MODULO_PASSO;
			break;
		case CALIBRAR_TPS:
			estagio = EstagioAssistenteProgramacaoEnum.CALIBRAR_TPS_PASSO;
			break;
		default:
		}

		gravarRamSeEmTempoReal();

		opcaoPasso.setCalibrarTpsFalha(falhaCalibrarEtps);
		opcaoPasso.setTpsDesconectado(tpsDesconectado);
		opcaoPasso.setEstagio(estagio);
		setarPanel(opcaoPasso.getPanel());
		configurarBotaoVoltarGrande(botaoVoltar);
		configurarBotaoProximo(botaoPrimeiro);
		configurarBotaoCancelarGrande(botaoSegundo);
	}

	private void tratarTpsDesconectado() {
		ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();

		if (comunicadorEcu.isEcuConectada() && comunicadorEcu.isModoTempoReal()) {

			MotorMonitor motorMonitor = MotorMonitor.getInstance();
			// The raw reading is cast to float and then truncated to int before it is compared.
			int valorTps = (int) (float) motorMonitor.getRaw(MonitoramentoEnum.F1_TPS);

			// A raw reading of 0xFFFF marks the TPS as disconnected. Setting estagio to
			// CALIBRAR_TPS lets the following iniciarOpcaoPasso produce CALIBRAR_TPS_PASSO, whose
			// Próximo opens the inputs screen and bypasses calibration.
			if (valorTps == 0xFFFF) {
				tpsDesconectado = true;
				opcaoPasso.setEstagio(EstagioAssistenteProgramacaoEnum.GERAR_MAPA_PASSO);
				estagio = EstagioAssistenteProgramacaoEnum.CALIBRAR_TPS;
				MotorMapaFactory.getInstance().set(MapaEnum.B2_STEP_CONFIG_PRODUTO, PassosAssistenteProgramacaoEnum.FALHA_TPS.ordinal());
			}
		}
	}

	/**
	 * Used by every exit path except Esc and the last step: it marks progress as concluded and
	 * schedules a RAM write.
	 */
	private void setarPassoConcluidoFecharECancelar() {
		MotorMapaFactory.getInstance().set(MapaEnum.B2_STEP_CONFIG_PRODUTO, PassosAssistenteProgramacaoEnum.CONCLUIDO.ordinal());
		gravarRamSeEmTempoReal();
	}

	private void gravarRamSeEmTempoReal() {
		ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();

		if (comunicadorEcu.isEcuConectada() && comunicadorEcu.isModoTempoReal()) {
			try {
				// Only schedules the RAM write on the communicator. A failure is printed and does
				// not stop the wizard.
				comunicadorEcu.setAgendarGravacaoNaRam(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void fechar() {
		// Hides the dialog without disposing it. For the modal dialog this lets the deferred block
		// in the constructor continue past setVisible(true).
		tela.setVisible(false);
	}
}
