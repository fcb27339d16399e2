/*
 * Builds and drives the application's main window: a tabbed frame whose first tab holds a
 * width-responsive toolbar, an option tree that selects the panel shown beside it, and a
 * monitoring side panel, above a status bar that reports the ECU connection. The map being edited
 * lives in MotorMapaFactory.getInstance() and the saved baseline in
 * MotorMapaFactory.getBasedMapa(); unsaved-change checks, the Cancel button and the flash
 * auto-save all compare the two byte by byte. Real-time mode is entered by reading the ECU map on
 * a worker thread (lerEcu), then the powerGripPanel map, and then starting background loops that
 * notify the ECU, count down to an automatic flash write and enable Cancel. Many boolean fields
 * are shared between the event thread and plain threads that poll them in 100 ms sleep loops, so
 * the order in which they are set matters. The constructor publishes itself in the static instance
 * field and must build the option tree and map before the tabs, and the tabs before the status
 * bar.
 */
package br.com.galnotix.ecumanager.gui.principal;

import br.com.galnotix.ecumanager.App;
import br.com.galnotix.ecumanager.config.ArquivoRecenteItem;
import br.com.galnotix.ecumanager.config.GerenciadorConfiguracao;
import br.com.galnotix.ecumanager.config.versao.VerificaVersao;
import br.com.galnotix.ecumanager.config.versao.VersaoControl;
import br.com.galnotix.ecumanager.config.versao.firmware.VersaoFirmware;
import br.com.galnotix.ecumanager.data.ChangeEventMotorMapa;
import br.com.galnotix.ecumanager.data.DispositivoConectadoEnum;
import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.checkvaloresoperacionais.ValoresOperacionais;
import br.com.galnotix.ecumanager.data.checkvaloresoperacionais.alteracao.EventoAlteracaoItem;
import br.com.galnotix.ecumanager.data.enuns.ModoBancadaBEnum;
import br.com.galnotix.ecumanager.data.enuns.ModoMapaInjecaoIgnicao;
import br.com.galnotix.ecumanager.data.enuns.ModoOperacaoEnum;
import br.com.galnotix.ecumanager.data.enuns.PartidaMotorEnum;
import br.com.galnotix.ecumanager.data.enuns.PassosAssistenteProgramacaoEnum;
import br.com.galnotix.ecumanager.data.mapa3d.MotorSondaLearn;
import br.com.galnotix.ecumanager.data.mapa3d.rastro.MotorRastroMapa3d;
import br.com.galnotix.ecumanager.datalogger.TelaDataloggerPanel;
import br.com.galnotix.ecumanager.datalogger.util.DataloggerEventoSetas;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcuListener;
import br.com.galnotix.ecumanager.ecu.EcuBootloaderIdentificacao;
import br.com.galnotix.ecumanager.ecu.EcuDataloggerComandoRapido;
import br.com.galnotix.ecumanager.ecu.EcuIdentificacao;
import br.com.galnotix.ecumanager.ecu.TipoConexaoEcu;
import br.com.galnotix.ecumanager.ecu.exception.EcuErrorResultException;
import br.com.galnotix.ecumanager.ecu.exception.EcuException;
import br.com.galnotix.ecumanager.ecu.exception.EcuSemComunicacaoException;
import br.com.galnotix.ecumanager.ecu.exception.EcuVersionNotSuportedException;
import br.com.galnotix.ecumanager.ecu.exception.EcuVersionOlderException;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.alertas.MotorAlerta;
import br.com.galnotix.ecumanager.gui.control.TreeArvore;
import br.com.galnotix.ecumanager.gui.imagens.TelaImagemPanel;
import br.com.galnotix.ecumanager.gui.manuais.TelaManuaisPanel;
import br.com.galnotix.ecumanager.gui.monitoramento.MonitoramentoPanel;
import br.com.galnotix.ecumanager.gui.powergrip.TelaPowerGripPanel;
import br.com.galnotix.ecumanager.gui.principal.assistente.TelaAssistenteProgramacao;
import br.com.galnotix.ecumanager.gui.principal.calibracao.TelaCalibracao;
import br.com.galnotix.ecumanager.gui.principal.email.TelaEnvioConteudo;
import br.com.galnotix.ecumanager.gui.principal.email.TelaEnvioErro;
import br.com.galnotix.ecumanager.gui.principal.mapaconvertido.TelaMapaConvertido;
import br.com.galnotix.ecumanager.gui.principal.modulo.TelaModeloEcu;
import br.com.galnotix.ecumanager.gui.principal.modulo.TelaModeloMapaConversao;
import br.com.galnotix.ecumanager.gui.principal.odometro.TelaOdometro;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.OpcaoBarra;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.OpcaoInicio;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.amarelo.OpcaoDatalogger_Canais;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.amarelo.OpcaoDatalogger_Config;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul.OpcaoMapInjecao_AprendizadoSonda;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul.OpcaoMapInjecao_AvancoInjecao;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul.OpcaoMapInjecao_Bancada;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul.OpcaoMapInjecao_BancadaAxRpm;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul.OpcaoMapInjecao_BancadaBxRpm;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul.OpcaoMapInjecao_CorrecaMapTps;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul.OpcaoMapInjecao_CorrecaoIndividualCilindro;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul.OpcaoMapInjecao_CorrecaoRotacao;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul.OpcaoMapInjecao_CorrecaoSondaLambda;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul.OpcaoMapInjecao_CorrecaoTempAr;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul.OpcaoMapInjecao_CorrecaoTempMotor;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul.OpcaoMapInjecao_CorrecaoTensaoBateria;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul.OpcaoMapInjecao_Mapa3D;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul.auxiliares.OpcaoMapInjecao_Auxiliares_AceleracaoRapida;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul.auxiliares.OpcaoMapInjecao_Auxiliares_AuxiliarPartida;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul.auxiliares.OpcaoMapInjecao_Auxiliares_CorteDesaceleracao;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul.auxiliares.OpcaoMapInjecao_Auxiliares_MarchaLentaTps;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja.OpcaoFuncEsp_AntiLagRally;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja.OpcaoFuncEsp_AntiLagTurbo;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja.OpcaoFuncEsp_ArCondicionado;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja.OpcaoFuncEsp_BoostPorPwm;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja.OpcaoFuncEsp_ComandoVariavel;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja.OpcaoFuncEsp_ControleLargada;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja.OpcaoFuncEsp_ControleNitro;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja.OpcaoFuncEsp_CorteArrancada;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja.OpcaoFuncEsp_CorteBurnout;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja.OpcaoFuncEsp_Odometro;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja.OpcaoFuncEsp_PowerShiftGear;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja.OpcaoFuncEsp_PressureState;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja.OpcaoFuncEsp_ShiftStage;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja.OpcaoFuncEsp_Shiftlight;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja.OpcaoFuncEsp_SolenoideMarchaLenta;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja.OpcaoFuncEsp_SolenoidesBooster;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja.OpcaoFuncEsp_VentoinhaMotor;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.roxo.OpcaoMapas_DadosMapaEcu;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.verde.OpcaoRedeCan_Etps_Setup;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.verde.OpcaoRedeCan_WidebandEgt_Setup;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.verde_claro.OpcaoAlertas;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.verde_claro.OpcaoConfiguraLimites;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.verde_claro.OpcaoMemoriaLimites;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.verde_claro.OpcaoPreLimitador;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.verde_claro.OpcaoValetLimiter;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.vermelho.OpcaoMapIgnicao_AvancoRotacao;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.vermelho.OpcaoMapIgnicao_CargasBobina;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.vermelho.OpcaoMapIgnicao_CorrecaoMap;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.vermelho.OpcaoMapIgnicao_CorrecaoMarchaLenta;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.vermelho.OpcaoMapIgnicao_CorrecaoTempAr;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.vermelho.OpcaoMapIgnicao_CorrecaoTempMotor;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.vermelho.OpcaoMapIgnicao_CorrecaoTps;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.vermelho.OpcaoMapIgnicao_MapPrincIgnicao;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.vermelho.OpcaoMapIgnicao_Mapa3D;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.violeta.OpcaoConfigMod_DiagramaEntradasSaidas;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.violeta.OpcaoConfigMod_EntradasSensores;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.violeta.OpcaoConfigMod_Saidas;
import br.com.galnotix.ecumanager.gui.principal.senha.TelaOpcaoSenha;
import br.com.galnotix.ecumanager.gui.principal.suporte.TelaSuportePanel;
import br.com.galnotix.ecumanager.internacionalizacao.R;
import br.com.galnotix.ecumanager.mapa.GravadorMapaFormato;
import br.com.galnotix.ecumanager.mapa.MapaFormato;
import br.com.galnotix.ecumanager.util.WebBrowserUtil;
import br.com.galnotix.ecumanager.util.appinstance.ApplicationInstanceManager;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jogamp.opengl.GLProfile;
import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.FocusManager;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.MenuSelectionManager;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeSelectionModel;

import net.java.balloontip.BalloonTip;
import net.java.balloontip.utils.TimingUtils;

/**
 * Main application window. Builds the window, its tabs, the responsive option
 * bar and the status bar.
 */
public class TelaPrincipal {

    /**
     * Main frame. It is created only after the tabs and status bar are built, so code reached
     * during that construction (processarStatusEcu, the datalogger threads) sees it as null and
     * has to guard against that.
     */
    private JFrame tela;
    /**
     * Holds at most one child, a scroll pane wrapping the panel of the selected tree option;
     * tratarMudancaItemArvore replaces component 0 on each selection.
     */
    private JPanel panelConteudo;

    private JToggleButton botaoTempoReal;
    private JButton botaoTrocarMapa;
    private JButton botaoNovoMapa;
    private JButton botaoSalvarCopiaMapa;
    private JButton botaoResetarMapa;
    private JButton botaoAbrir;
    private JButton botaoSalvar;
    private JButton botaoSalvarComo;
    private JButton botaoCancelar;
    private JButton botaoLerEcu;
    private JButton botaoEnviarEcu;
    private JButton botaoConfigModulo;
    private JButton botaoMapaBasico;
    private JButton botaoPartidaMotor;
    private JButton botaoCalibrar;
    private JButton botaoSenha;
    private JButton botaoOdometro;
    private JButton botaoEnviarPorEmail;
    private JButton botaoFecharMapa;
    private JToggleButton botaoMonitoramento;
    private JButton botaoZerarMinMax;
    private JButton botaoPinheirinho;
    private JButton botaoDatalogger;
    private JPanel containerMonitoramento;

    private JToolBar barra;
    /**
     * Tab indexes are compared directly with ModuloEnum ordinals, and exibirNomeMapaTitulo looks
     * up ModuloEnum.values() by the selected index, so the order of addTab calls in criarPanelTabs
     * must follow the order of ModuloEnum.
     */
    public JTabbedPane tabs;

    private TelaDataloggerPanel dataloggerPanel;
    private TelaPowerGripPanel powerGripPanel;
    private MonitoramentoPanel monitoramentoPanel;
    private TelaManuaisPanel manuaisPanel;
    private TelaSuportePanel suportePanel;

    private JTree arvore;
    /**
     * Master option tree built once by criarModulosOpcoes. Every tree model is made from
     * galhoRoot.clonar(), and all pruning, renaming and text filtering is applied to that clone.
     */
    private ItemOpcao galhoRoot;
    /**
     * Overflow menu ("more options") that receives toolbar buttons moved out of the bar when the
     * frame is too narrow.
     */
    private JMenu menuOpcaoBarra;

    private JSplitPane splitCentral;
    /**
     * True while the tree side of the split pane is collapsed; it is flipped only by
     * expandirRecolherArvore, which also clicks the matching divider arrow.
     */
    private boolean arvoreRecolhida;
    private JLabel lblLogoBarra;

    private JPanel panelOpcaoBarra;
    private JPanel panelMonitoramento;
    /**
     * Option panel currently shown in panelConteudo. It receives eventoFechar when replaced or
     * when another tab is selected, and many methods call it without a null check, so it must be
     * set by the first tree selection.
     */
    private PanelOpcao panelOpcaoAberto;

    private JLabel lblStatusConectado;
    private JLabel lblStatusDesatualizado;
    private JLabel lblStatusModoDtc;
    private JLabel lblStatusDadosEcu;
    
    /**
     * ultimos valores lidos do mapa, usados para saber se a arvore precisa ser atualizada
     */
    private ModoBancadaBEnum ultimoModoBancadaB;
    private ModoOperacaoEnum ultimoModoOperacao;
    private ModeloECU ultimoModeloEcu;
    private ModoMapaInjecaoIgnicao ultimoModoMapaInj;
    private ModoMapaInjecaoIgnicao ultimoModoMapaIgn;
    /**
     * True while lerEcu's worker is reading a map. It is set before the read starts and cleared in
     * that worker's finally; several threads poll it every 100 ms to wait for the read to end, and
     * the real-time button ignores clicks while it is set.
     */
    private boolean lendoMapaEcu = false;
    /**
     * Set by lerEcu to the opposite of mapaAberto before reading; verificarAssistenteProgramacao
     * uses it to enter real time automatically instead of opening the assistant when the map came
     * from the ECU with nothing open before.
     */
    private boolean leuEcuSemMapaAberto = false;
    
    /**
     * While true, tree selection events do not swap the content panel. Code that rebuilds the tree
     * model sets it around the rebuild, because executarFiltragemOpcoes calls setSelectionRow(0)
     * and would otherwise load the first panel as a side effect.
     */
    private boolean bloquearSelecaoPanelArvore = false;
    /**
     * True while atualizarAmbiente's background thread loads every option panel;
     * atualizarPanelOpcoesAberto's delayed thread then leaves
     * PanelOpcao.BLOQUEAR_GRAVACAO_SET_VALUE alone, because that thread clears it itself.
     */
    private boolean emProcessoAtualizarAmbiente = false;
    /**
     * Window-side real-time flag. ComunicadorEcu keeps its own isModoTempoReal, and the two are
     * set at different moments (this one before the ECU read, the communicator's only in
     * entrarModuloTempoReal), so code checks whichever it needs.
     */
    private boolean modoTempoReal = false;
    /**
     * Set when confirmarAlteracoesMemoriaFlash(false) scheduled a flash write without moving the
     * baseline; cancelarAlteracoes then schedules another flash write after restoring the baseline
     * and clears it.
     */
    private boolean ocorreuAutoSaveTemporizado = false;
    /**
     * Set by gerarNovoMapa. verificarAssistenteProgramacao then skips the converted-map dialog and
     * the automatic real-time click, opens the assistant, and clears it.
     */
    private boolean novoMapaAssistenteProg = false;
    /**
     * Set by executarBotaoTempoReal so that entrarEmTempoReal skips the powerGripPanel unsaved-map
     * prompt once; entrarEmTempoReal clears it after passing the ECU map check.
     */
    private boolean mapaPowerGripVerificadoTempoReal = false;
    /**
     * Suppresses the "map read" balloon for the next completed lerEcu; lerEcu resets it to false
     * after each read.
     */
    private boolean naoNotificarTempoReal = false;
    /**
     * Makes lerEcu run verificarAssistenteProgramacao even in real-time mode (after a map switch
     * or reset); it is cleared in lerEcu's finally.
     */
    private boolean operacaoTrocaMapa = false;
    /**
     * Set to true when a read starts and cleared only after a read completes without exception.
     * Code that waits for a read checks it afterwards: still true means the read failed, and
     * entering real time is abandoned.
     */
    private boolean finalizarTempoRealLerMapa = false;
    /**
     * Flag para indicar o estado atual da luz do botão de Datalogger
     */
    private boolean flagLuzDatalogger = false;
    private boolean appIniciado = false;

    /**
     * Maps each toolbar component currently moved into the overflow menu to its wrapper panel and
     * its former index in the bar. Presence in this map is what "hidden" means for
     * isOpcaoBarraOculta, and the size of the map decides whether the overflow panel is shown.
     */
    private Map<JComponent, OpcaoBarra> opcoesOcultas = new HashMap<>();
    
    /**
     * Set by the constructor to the window being built, before any component exists.
     */
    public static TelaPrincipal instance;

    /**
     * Path of the file backing the open map; the empty string means the map has no file (new,
     * blank or read from the ECU). salvarMapa asks for a path in that case, and
     * verificarMapaEmEdicaoNaoSalvo(false) treats a map without a path as unsaved.
     */
    private String enderecoMapa = "";
    /**
     * Set true by the connection listener only after the ECU identification was read; it gates the
     * send, read, real-time and datalogger controls.
     */
    public boolean isEcuConectada = false;
    /**
     * False until a map is created, read or opened. getArvoreModelFilter uses it to show only the
     * first top-level options, and sairAmbienteTempoReal and fechar clear it.
     */
    private boolean mapaAberto = false;
    private boolean firmwareDesatualizado;
    private boolean ecuSoftwareOlder;

    /**
     * Default progress-bar colour. It is put into UIManager for every progress bar and restored by
     * the engine-start button after it paints green or red.
     */
    private static final Color COR_BARRA_PROGRESSO = new Color(126, 192, 238);
    /**
     * Base window title, formatted once when the class loads with the program version;
     * exibirNomeMapaTitulo appends the open map or log to it.
     */
    private static final String TITULO = String.format(R.get("telaprincipal.titulo"), VersaoControl.getVersion());

    /**
     * Construction order matters: the option tree and blank map must exist before the tabs, the
     * tabs (and with them the toolbar buttons) before the status bar, and the status bar before
     * the ECU listener and the frame listeners that use its labels.
     */
    public TelaPrincipal() {
        instance = this;
        // UIManager defaults are read when each component installs its UI, so they are set before
        // any component below is created.
        UIManager.put("ProgressBar.foreground", COR_BARRA_PROGRESSO);
        UIManager.put("Table.alternateRowColor", new Color(255, 255, 200));
        UIManager.put("Table.selectionBackground", new Color(195, 212, 232));
        UIManager.put("Table.selectionForeground", Color.BLACK);

        // Builds galhoRoot, which criarArvore (reached through criarPanelTabs) clones for its
        // model.
        criarModulosOpcoes();
        // Loads the blank map into both map instances so every option panel has valid bytes to
        // read before any map is opened.
        iniciarMapaEmBranco();

        try {
            System.out.println("Iniciando biblioteca gráfica 3D...");
            // Loads the OpenGL GL2 profile up front. A failure is only printed and logged, so the
            // window still opens without the 3D views.
            GLProfile.get(GLProfile.GL2);
            System.out.println("Bibliotecla gráfica 3D carregada");
        } catch (Exception ex) {
            ex.printStackTrace();
            TrataErro.gravarLog(ex);
        }

        // One column; the first row (tabs) grows and the second row (status bar) keeps its
        // preferred height.
        FormLayout layout = new FormLayout("fill:pref:grow", "fill:pref:grow, pref");
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        builder.append(criarPanelTabs());
        builder.append(criarBarraStatus());

        tela = new JFrame();

        tela.add(builder.getPanel());
        tela.setTitle(TITULO);

        // The window does not close by itself; the windowClosing listener below decides and ends
        // the program with System.exit only when every check allows it.
        tela.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        // Maximized state is applied first; the explicit size set next (screen minus a margin) is
        // what the frame uses when restored from maximized.
        tela.setExtendedState(JFrame.MAXIMIZED_BOTH);
        alterarTamanhoDaTela();
        tela.setMinimumSize(new Dimension(1020, 520));
        tela.setLocationRelativeTo(null);

        tela.setIconImage(new ImageIcon(getClass().getResource("/images/icon.png")).getImage());

        tratarF3Filtro();
        DataloggerEventoSetas.tratar(tela.getRootPane());

        tela.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Monitoring settings are saved on every close attempt, even one that a later
                // prompt cancels.
                monitoramentoPanel.gravarConfiguracoes();
                boolean sair = true;
                // In real time no unsaved-change prompts run; leaving real time writes pending
                // changes and the program exits.
                if (modoTempoReal) {
                    //Durante o modo tempo real não verifica se mapa/Power Grip estão em edição
                    TelaPrincipal.this.sairModuloTempoReal();
                } else {
                    // The && chain stops at the first check that aborts: ECU map first, then
                    // powerGripPanel map, then open logs.
                    sair = verificarMapaEmEdicaoNaoSalvo(true) && verificarPowerGripNaoSalvo() && verificarLogsEmEdicaoNaoSalvo();
                }
                if (sair) {
                    System.exit(0);
                }
            }
        });

        // Recomputes the toolbar layout on resize in two ways: once immediately (emExecucao
        // prevents re-entry), and again after the resizing stops, because components not yet laid
        // out report wrong sizes during the drag.
        tela.addComponentListener(new ComponentAdapter() {
            private boolean emExecucao = false;
            private boolean agendar = false;
            private long tempo;

            @Override
            public void componentResized(ComponentEvent e) {
                tempo = System.currentTimeMillis();
                if (!emExecucao) {
                    emExecucao = true;
                    tratarExibicaoOpcoesBarra();
                    emExecucao = false;
                }
                // Only one waiting thread at a time. Each event refreshes tempo; the thread sleeps
                // in 100 ms steps until 800 ms have passed since the last event. Example: a
                // 2-second drag keeps it waiting, and it fires 800 ms after the final resize
                // event.
                if (!agendar) {
                    agendar = true;
                    new Thread(() -> {
                        final int qtdTentativas = 4;
                        do {
                            long atual = System.currentTimeMillis();
                            long diferenca = atual - tempo;
                            if (diferenca < 800) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e1) {
                                    e1.printStackTrace();
                                }
                            } else {
                                //Repete o cálculo algumas vezes para considerar componentes ainda não renderizados
                                SwingUtilities.invokeLater(() -> {
                                    // Runs four passes because each pass sees the bar as earlier
                                    // passes left it; hiding or restoring one button changes the
                                    // widths tested for the next ones.
                                    for (int i = 0; i < qtdTentativas; i++) {
                                        tratarExibicaoOpcoesBarra();
                                    }
                                });
                                agendar = false;
                                break;
                            }
                        } while (agendar);
                    }).start();
                }
            }

        });

        // Registers the ECU connection listener after the status labels exist, since connection
        // events update them.
        criarEventosEcu();

        // The opening screen is queued on the event thread; abrirTelaAbertura hides this frame, so
        // the main window is not what appears at start-up.
        SwingUtilities.invokeLater(() -> abrirTelaAbertura());
        appIniciado = true;
        // When another launch of the program is detected, brings the visible window forward: the
        // main frame is maximized if shown, otherwise the opening screen is restored to normal
        // size.
        ApplicationInstanceManager.setApplicationInstanceListener(() -> {
            boolean telaPrincipalAberta = tela.isVisible();
            JFrame frame;

            if (telaPrincipalAberta) {
                frame = tela;
            } else {
                frame = TelaAbertura.instance.getTela();
            }

            try {
                if (telaPrincipalAberta) {
                    frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
                } else {
                    frame.setExtendedState(JFrame.NORMAL);
                }
                EventQueue.invokeLater(() -> {
                    frame.toFront();
                    frame.repaint();
                });
            } catch (Exception ex) {
                TrataErro.tratar(ex);
            }
        });
        // First layout pass now that the frame exists and has a size.
        tratarExibicaoOpcoesBarra();

        // Restores the saved monitoring-panel choice by clicking the toggle, so the same listener
        // path that the user triggers runs.
        if (monitoramentoPanel.isConfiguradoExibir()) {
            //Exibe o panel da barra lateral
            botaoMonitoramento.doClick();
        }
        
        if(App.MODO_DEBUG_CONSOLE) {
            exibirDebugConsole();
        }
        System.out.printf("Tempo de inicialização: %.2f segundos\n", ((System.currentTimeMillis() - App.inicio) / 1000f));
    }

    /**
     * Moves toolbar buttons between the bar and the overflow menu so the bar fits the frame width.
     * Each button stays in the bar only if the width suffices and the next button in the chain is
     * not hidden, so restoration cascades: odometer, calibrate, save-as, module config, basic map,
     * password, then reset/email. Example: visible controls summing to 1000 px give a threshold of
     * 1015 px; at 950 px the reset and email buttons leave first, and the next pass tests the
     * password button against the smaller total.
     */
    private void tratarExibicaoOpcoesBarra() {
        try {
            // Called from processarStatusEcu while the constructor is still building the status
            // bar, before the frame exists.
            if (tela == null) {
                return;
            }
            double larguraTela = tela.getSize().getWidth();
            if (larguraTela == 0) {
                return;
            }

            // The logo appears only when everything, logo included, fits and nothing is in the
            // overflow menu.
            if (larguraTela >= getSizeControlesBarra(lblLogoBarra) && !panelOpcaoBarra.isVisible()) {
                lblLogoBarra.setVisible(true);
            } else {
                lblLogoBarra.setVisible(false);
            }

            // Reset is visible only in real time; then it pairs with email. The overflow panel's
            // own width is subtracted because once these last buttons return, the panel disappears
            // and its space is freed.
            if (botaoResetarMapa.isVisible()) {
                if (larguraTela >= getSizeControlesBarra(botaoResetarMapa, botaoEnviarPorEmail) - panelOpcaoBarra.getWidth() && !isOpcaoBarraOculta(botaoSenha)) {
                    removerOpcaoOculta(botaoResetarMapa);
                    removerOpcaoOculta(botaoEnviarPorEmail);
                    panelOpcaoBarra.setVisible(opcoesOcultas.size() > 0);
                } else {
                    adicionarOpcaoOculta(botaoEnviarPorEmail);
                    adicionarOpcaoOculta(botaoResetarMapa);
                }

                if (larguraTela >= getSizeControlesBarra(botaoSenha) && !isOpcaoBarraOculta(botaoMapaBasico)) {
                    removerOpcaoOculta(botaoSenha);
                } else {
                    adicionarOpcaoOculta(botaoSenha);
                }
            } else {
                // Outside real time the reset button is invisible, so it is taken out of the
                // overflow menu and the password button pairs with email instead.
                removerOpcaoOculta(botaoResetarMapa);
                if (larguraTela >= getSizeControlesBarra(botaoSenha, botaoEnviarPorEmail) - panelOpcaoBarra.getWidth() && !isOpcaoBarraOculta(botaoMapaBasico)) {
                    removerOpcaoOculta(botaoSenha);
                    removerOpcaoOculta(botaoEnviarPorEmail);
                    panelOpcaoBarra.setVisible(opcoesOcultas.size() > 0);
                } else {
                    adicionarOpcaoOculta(botaoEnviarPorEmail);
                    adicionarOpcaoOculta(botaoSenha);
                }
            }

            // Same rule for each button down the chain: it returns only after the button tested
            // after it is already back in the bar.
            if (larguraTela >= getSizeControlesBarra(botaoMapaBasico) && !isOpcaoBarraOculta(botaoConfigModulo)) {
                removerOpcaoOculta(botaoMapaBasico);
            } else {
                adicionarOpcaoOculta(botaoMapaBasico);
            }

            if (larguraTela >= getSizeControlesBarra(botaoConfigModulo) && !isOpcaoBarraOculta(botaoSalvarComo)) {
                removerOpcaoOculta(botaoConfigModulo);
            } else {
                adicionarOpcaoOculta(botaoConfigModulo);
            }

            if (larguraTela >= getSizeControlesBarra(botaoSalvarComo) && !isOpcaoBarraOculta(botaoCalibrar)) {
                removerOpcaoOculta(botaoSalvarComo);
            } else {
                adicionarOpcaoOculta(botaoSalvarComo);
            }

            if (larguraTela >= getSizeControlesBarra(botaoCalibrar) && !isOpcaoBarraOculta(botaoOdometro)) {
                removerOpcaoOculta(botaoCalibrar);
            } else {
                adicionarOpcaoOculta(botaoCalibrar);
            }

            // The odometer button is managed only while visible, which processarStatusEcu allows
            // only for some ECU models.
            if (botaoOdometro.isVisible()) {
                if (larguraTela >= getSizeControlesBarra(botaoOdometro)) {
                    removerOpcaoOculta(botaoOdometro);
                } else {
                    adicionarOpcaoOculta(botaoOdometro);
                }
            }
            // The overflow panel is shown exactly when at least one component is hidden in it.
            panelOpcaoBarra.setVisible(opcoesOcultas.size() > 0);
            // updateUI is queued on the event thread so it runs after the current pass.
            SwingUtilities.invokeLater(() -> barra.updateUI());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Retorna o tamanho de um conjunto de controles contidos na barra de
     * opções, somado ao tamanho usado por todos os controles exibidos.
     */
    private int getSizeControlesBarra(JComponent... comps) {
        // Sums the preferred widths of the components currently showing in the bar, skipping Box
        // instances and invisible ones.
        int tamanho = 0;
        for (int i = 0; i < barra.getComponentCount(); i++) {
            JComponent compBarra = (JComponent) barra.getComponent(i);
            if (compBarra instanceof Box || !compBarra.isVisible()) {
                continue;
            }
            tamanho += compBarra.getPreferredSize().getWidth();
        }
        // A requested component adds its width only when it is not already counted, i.e. it is
        // hidden in the menu or invisible, and 15 px of margin is added. Example: visible controls
        // of 850 px and a hidden 85 px button give 850 + 85 + 15 = 950.
        for (JComponent comp : comps) {
            if (isOpcaoBarraOculta(comp) || !comp.isVisible()) {
                tamanho += comp.getPreferredSize().getWidth();
            }
        }
        return tamanho + 15;
    }

    /**
     * Hidden means present as a key in opcoesOcultas; a value is never stored as null there.
     */
    private boolean isOpcaoBarraOculta(JComponent comp) {
        OpcaoBarra opcao = opcoesOcultas.get(comp);
        return opcao != null;
    }

    /**
     * Size used when the frame is not maximized: full screen minus 10 px in width and 50 px in
     * height.
     */
    private void alterarTamanhoDaTela() {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int height = screenSize.height - 50;
        int width = screenSize.width - 10;
        tela.setSize(width, height);
    }

    /**
     * Moves the frame horizontally to the first screen device whose bounds start at a positive x,
     * keeping its current y, and stops at the first match.
     */
    private void setarSegundoMonitor() {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gs = ge.getScreenDevices();
        for (GraphicsDevice g : gs) {
            Rectangle rect = g.getDefaultConfiguration().getBounds();
            if (rect.x > 0) {
                tela.setLocation(rect.x, tela.getY());
                break;
            }
        }
    }

    /**
     * F3 anywhere in the focused window moves focus to the option tree; the binding sits on the
     * root pane so it works whatever component has focus.
     */
    private void tratarF3Filtro() {
        final String actionName = "FocoFiltro";
        tela.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), actionName);
        tela.getRootPane().getActionMap().put(actionName, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                SwingUtilities.invokeLater(() -> {
                    arvore.requestFocus();
                });
            }
        });
    }

    /**
     * Builds the six tabs in the order the rest of the class expects from ModuloEnum, then wires
     * the listener that moves the monitoring panel and real-time state between the ECU and
     * powerGripPanel tabs.
     */
    private JTabbedPane criarPanelTabs() {
        JTabbedPane tabPanel = new JTabbedPane(SwingConstants.TOP, JTabbedPane.WRAP_TAB_LAYOUT);

        tabPanel.addTab(R.get("telaprincipal.tabgerenciamentomapas"), new ImageIcon(getClass().getResource("/images/home_small.png")), criarPanelGerenciamentoMapas());
        tabPanel.addTab(R.get("telaprincipal.tabpowergrip"), new ImageIcon(getClass().getResource("/images/rede_can_small.png")), criarPanelPowerGrip());
        tabPanel.addTab(R.get("telaprincipal.tabdatalogger"), new ImageIcon(getClass().getResource("/images/datalogger_small.png")), criarPanelDatalogger());
        tabPanel.addTab(R.get("telaprincipal.tabimagens"), new ImageIcon(getClass().getResource("/images/imagem_small.png")), new TelaImagemPanel().getPanel());
        tabPanel.addTab(R.get("telaprincipal.tabmanuais"), new ImageIcon(getClass().getResource("/images/manual_small.png")), criarPanelManuais());
        tabPanel.addTab(R.get("telaprincipal.tabsuporte"), new ImageIcon(getClass().getResource("/images/suporte_small.png")), criarPanelSuporte());

        // Tabs never take focus, so switching tabs does not take focus away from the control being
        // edited.
        tabPanel.setFocusable(false);

        Font f = tabPanel.getFont();
        tabPanel.setFont(f.deriveFont(f.getSize() + 0.5f));

        // On each tab change: closes the open option panel when leaving the ECU tab, reloads the
        // panel of the ECU or powerGripPanel tab when arriving, keeps real time consistent, moves
        // the monitoring panel to the arriving module and starts or stops monitoring reads.
        tabPanel.addChangeListener((ChangeEvent e) -> {
            int tabSelecionadoId = tabs.getSelectedIndex();
            if (tabSelecionadoId != ModuloEnum.ECUMANAGER.ordinal() && panelOpcaoAberto != null) {
                try {
                    panelOpcaoAberto.eventoFechar();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    TrataErro.gravarLog(ex);
                }
            }

            if (tabSelecionadoId == ModuloEnum.ECUMANAGER.ordinal()) {
                atualizarPanelOpcoesAberto();
            } else if (tabSelecionadoId == ModuloEnum.POWERGRIP.ordinal()) {
                powerGripPanel.atualizarPanelOpcoesAberto();
            }

            // In real time, arriving at either map tab while the communicator is no longer in real
            // time restarts it; arriving while it still is writes pending changes to flash and
            // moves the baseline; going to any other tab writes pending changes without moving the
            // baseline.
            if (modoTempoReal) {
                ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();

                if (tabSelecionadoId == ModuloEnum.ECUMANAGER.ordinal() || tabSelecionadoId == ModuloEnum.POWERGRIP.ordinal()) {
                    if (!comunicadorEcu.isModoTempoReal()) {
                        // Re-reads the ECU map and then the powerGripPanel map on a worker thread,
                        // waiting on each reading flag, and re-enters real time only if both reads
                        // succeeded. naoNotificarTempoReal hides the "map read" balloon for this
                        // internal read.
                        new Thread(() -> {
                            naoNotificarTempoReal = true;
                            TelaCarregandoEcu telaCarregandoEcu = new TelaCarregandoEcu(tela);
                            telaCarregandoEcu.abrir();
                            try {
                                lerEcu();
                                //aguardar terminar de ler o mapa antes de prosseguir
                                while (lendoMapaEcu) {
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                // Still true after the wait means lerEcu did not complete, so real
                                // time is abandoned and the toggle is cleared on the event thread.
                                if (finalizarTempoRealLerMapa) {
                                    SwingUtilities.invokeLater(() -> {
                                        botaoTempoReal.setSelected(false);
                                    });
                                    modoTempoReal = false;
                                    return;
                                }
                                try {
                                    Thread.sleep(5);
                                } catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                }

                                powerGripPanel.lerPowerGrip();

                                while (powerGripPanel.isLendoMapaEcu()) {
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                if (powerGripPanel.isFinalizarTempoRealLerMapa()) {
                                    SwingUtilities.invokeLater(() -> {
                                        botaoTempoReal.setSelected(false);
                                    });
                                    modoTempoReal = false;
                                    return;
                                }

                                entrarModuloTempoReal();
                            } finally {
                                telaCarregandoEcu.fechar();
                            }
                        }).start();
                    } else {
                        // Argument true: pending changes are scheduled for flash and the baseline
                        // takes the current bytes.
                        confirmarAlteracoesMemoriaFlash(true);
                        powerGripPanel.confirmarAlteracoesMemoriaFlash(true);
                    }
                } else {
                    // Leaving for the datalogger, images, manuals or support tab flushes changes
                    // but keeps the baseline, so Cancel can still restore it.
                    if (comunicadorEcu.isModoTempoReal()) {
                        confirmarAlteracoesMemoriaFlash(false);
                        powerGripPanel.confirmarAlteracoesMemoriaFlash(false);
                    }
                }
            }

            // A Swing component has a single parent, so the one monitoring panel is moved into the
            // container of whichever map module was selected.
            if (tabSelecionadoId == ModuloEnum.ECUMANAGER.ordinal()) {
                adicionarPanelMonitoramento(panelMonitoramento);
            } else if (tabSelecionadoId == ModuloEnum.POWERGRIP.ordinal()) {
                powerGripPanel.adicionarPanelMonitoramento(panelMonitoramento);
            }

            // Monitoring reads run only on the two map tabs and only while the monitoring toggle
            // is selected.
            if ((tabSelecionadoId == ModuloEnum.ECUMANAGER.ordinal() || tabSelecionadoId == ModuloEnum.POWERGRIP.ordinal()) && botaoMonitoramento.isSelected()) {
                monitoramentoPanel.iniciarLeitura();
            } else {
                monitoramentoPanel.finalizarLeitura();
            }

            exibirNomeMapaTitulo();
        });
        // A second listener so the bold title is applied after every change, independent of the
        // first listener's early work.
        tabPanel.addChangeListener(e -> atualizarTituloTabs());

        tabPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                // Moving the mouse onto the tabs closes an open overflow menu.
                MenuSelectionManager.defaultManager().clearSelectedPath();
            }
        });

        // The field is set before atualizarTituloTabs, which reads the field rather than the local
        // variable.
        this.tabs = tabPanel;
        atualizarTituloTabs();

        return tabPanel;
    }

    /**
     * Shows the selected tab's title in bold by wrapping it in HTML and strips the wrapper from
     * the others. Example: "Support" becomes "<html><b>Support</b></html>" when selected and
     * returns to "Support" when another tab is chosen.
     */
    private void atualizarTituloTabs() {
        int qtdTabs = tabs.getTabCount();
        int selectedIndex = tabs.getSelectedIndex();

        for (int i = 0; i < qtdTabs; i++) {
            String titulo = tabs.getTitleAt(i);

            if (i == selectedIndex) {
                // The prefix check keeps a title that is already bold from being wrapped twice.
                if (!titulo.startsWith("<html><b>")) {
                    titulo = "<html><b>" + titulo + "</b></html>";
                    tabs.setTitleAt(i, titulo);
                }
            } else {
                titulo = titulo.replaceAll("<html><b>", "");
                titulo = titulo.replaceAll("</b></html>", "");
                tabs.setTitleAt(i, titulo);
            }
        }
    }


    //--------------------------------------------------------//
    // Panels criação
    //--------------------------------------------------------//
    private JPanel criarPanelGerenciamentoMapas() {
        // Toolbar row at preferred height above the tree-and-content area, which grows.
        DefaultFormBuilder builder = new DefaultFormBuilder(
                new FormLayout("fill:pref:grow", "pref, fill:pref:grow"));
        builder.append(criarBarraSuperior());
        builder.append(criarPanelCentral());
        return builder.getPanel();
    }

    private JPanel criarPanelDatalogger() {
        dataloggerPanel = new TelaDataloggerPanel();
        return dataloggerPanel.getPanel();
    }

    private JPanel criarPanelPowerGrip() {
        powerGripPanel = new TelaPowerGripPanel();
        return powerGripPanel.getPanel();
    }

    private JPanel criarPanelManuais() {
        manuaisPanel = new TelaManuaisPanel();
        return manuaisPanel.getPanel();
    }

    private JPanel criarPanelSuporte() {
        suportePanel = new TelaSuportePanel();
        return suportePanel.getPanel();
    }

    //--------------------------------------------------------//
    // Barra criação
    //--------------------------------------------------------//

    private JToolBar criarBarraSuperior() {

        // Builds every toolbar button as a local, copies them to fields, wires their behaviour and
        // returns the bar; tratarExibicaoOpcoesBarra later moves some of these buttons between the
        // bar and the overflow menu.
        JToggleButton botaoTempoReal = criarBotaoBarra2Niveis("/images/tempo_real_off.png", R.get("telaprincipal.botaotemporeal"), R.getChar("telaprincipal.botaotemporeal_key"), R.get("telaprincipal.botaotemporeal_tip"));
        JButton botaoTrocarMapa = criarBotaoBarra("/images/voltar_padrao.png", R.get("telaprincipal.botaotrocarmapa"), R.getChar("telaprincipal.botaotrocarmapa_key"), R.get("telaprincipal.botaotrocarmapa_tip"));
        JButton botaoNovoMapa = criarBotaoBarra("/images/novo.png", R.get("telaprincipal.botaonovomapa"), R.getChar("telaprincipal.botaonovomapa_key"), R.get("telaprincipal.botaonovomapa_tip"));
        JButton botaoSalvarCopiaMapa = criarBotaoBarra("/images/salvar_como.png", R.get("telaprincipal.botaosalvarcopiamapa"), R.getChar("telaprincipal.botaosalvarcopiamapa_key"), R.get("telaprincipal.botaosalvarcopiamapa_tip"));
        JButton botaoResetarMapa = criarBotaoBarra("/images/reset_mapa.png", R.get("telaprincipal.botaoresetarmapa"), R.getChar("telaprincipal.botaoresetarmapa_key"), R.get("telaprincipal.botaoresetarmapa_tip"));
        JButton botaoAbrir = criarBotaoBarra("/images/abrir.png", R.get("telaprincipal.botaoabrir"), R.getChar("telaprincipal.botaoabrir_key"), R.get("telaprincipal.botaoabrir_tip"));
        JButton botaoSalvar = criarBotaoBarra("/images/salvar.png", R.get("telaprincipal.botaosalvar"), R.getChar("telaprincipal.botaosalvar_key"), R.get("telaprincipal.botaosalvar_tip"));
        JButton botaoSalvarComo = criarBotaoBarra("/images/salvar_como.png", R.get("telaprincipal.botaosalvarcomo"), R.getChar("telaprincipal.botaosalvarcomo_key"), R.get("telaprincipal.botaosalvarcomo_tip"));
        JButton botaoLerEcu = criarBotaoBarra("/images/ler.png", R.get("telaprincipal.botaolerecu"), R.getChar("telaprincipal.botaolerecu_key"), R.get("telaprincipal.botaolerecu_tip"), true);
        JButton botaoCancelar = criarBotaoBarra("/images/cancelar.png", R.get("telaprincipal.botaocancelar"), R.getChar("telaprincipal.botaocancelar_key"), R.get("telaprincipal.botaocancelar_tip"));
        // The initial text includes a two-digit countdown placeholder, and this button has a fixed
        // size computed from that text, so the longer real-time label with "(NN s)" fits later
        // without resizing the bar.
        JButton botaoEnviarEcu = criarBotaoBarra("/images/enviar.png", R.get("telaprincipal.botaoenviarecu") + " (00s)", R.getChar("telaprincipal.botaoenviarecu_key"), R.get("telaprincipal.botaoenviarecu_tip"), true);
        JButton botaoConfigModulo = criarBotaoBarra("/images/config_inicial.png", R.get("telaprincipal.botaoconfigmodulo"), R.getChar("telaprincipal.botaoconfigmodulo_key"), R.get("telaprincipal.botaoconfigmodulo_tip"));
        JButton botaoMapaBasico = criarBotaoBarra("/images/mapa_basico.png", R.get("telaprincipal.botaomapabasico"), R.getChar("telaprincipal.botaomapabasico_key"), R.get("telaprincipal.botaomapabasico_tip"));
        JButton botaoCalibrar = criarBotaoBarra("/images/opcao/azul_claro.png", R.get("telaprincipal.botaocalibrar"), R.getChar("telaprincipal.botaocalibrar_key"), R.get("telaprincipal.botaocalibrar_tip"));
        JButton botaoPartidaMotor = criarBotaoBarra("/images/partida.png", R.get("telaprincipal.botaopartidamotor"), R.getChar("telaprincipal.botaopartidamotor_key"), R.get("telaprincipal.botaopartidamotor_tip"), true);
        JButton botaoSenha = criarBotaoBarra("/images/senha.png", R.get("telaprincipal.botaosenha"), R.getChar("telaprincipal.botaosenha_key"), R.get("telaprincipal.botaosenha_tip"));
        JButton botaoOdometro = criarBotaoBarra("/images/odometro_laranja.png", R.get("telaprincipal.botaoodometro"), R.getChar("telaprincipal.botaoodometro_key"), R.get("telaprincipal.botaoodometro_tip"));
        JButton botaoEnviarPorEmail = criarBotaoBarra("/images/enviar_email.png", R.get("telaprincipal.botaoenviarporemail"), R.getChar("telaprincipal.botaoenviarporemail_key"), R.get("telaprincipal.botaoenviarporemail_tip"));
        JButton botaoFecharMapa = criarBotaoBarra("/images/fechar_mapa.png", R.get("telaprincipal.botaofecharmapa"), R.getChar("telaprincipal.botaofecharmapa_key"), R.get("telaprincipal.botaofecharmapa_tip"));
        JToggleButton botaoMonitoramento = criarBotaoBarra2Niveis("/images/gauges.png", R.get("telaprincipal.botaomonitoramento"), R.getChar("telaprincipal.botaomonitoramento_key"), R.get("telaprincipal.botaomonitoramento_tip"));

        this.botaoTempoReal = botaoTempoReal;
        this.botaoTrocarMapa = botaoTrocarMapa;
        this.botaoNovoMapa = botaoNovoMapa;
        this.botaoSalvarCopiaMapa = botaoSalvarCopiaMapa;
        this.botaoResetarMapa = botaoResetarMapa;
        this.botaoAbrir = botaoAbrir;
        this.botaoSalvar = botaoSalvar;
        this.botaoSalvarComo = botaoSalvarComo;
        this.botaoCancelar = botaoCancelar;
        this.botaoLerEcu = botaoLerEcu;
        this.botaoEnviarEcu = botaoEnviarEcu;
        this.botaoConfigModulo = botaoConfigModulo;
        this.botaoMapaBasico = botaoMapaBasico;
        this.botaoCalibrar = botaoCalibrar;
        this.botaoPartidaMotor = botaoPartidaMotor;
        this.botaoSenha = botaoSenha;
        this.botaoOdometro = botaoOdometro;
        this.botaoEnviarPorEmail = botaoEnviarPorEmail;
        this.botaoFecharMapa = botaoFecharMapa;
        this.botaoMonitoramento = botaoMonitoramento;

        // Replaces the engine-start button's click with a hold-to-start behaviour and a progress
        // bar inside the button.
        tratarBotaoPartida(botaoPartidaMotor);

        //init
        botaoTempoReal.setEnabled(false);
        botaoLerEcu.setEnabled(false);
        botaoEnviarEcu.setEnabled(false);
        // Real-time-only buttons start hidden; exibirBotoesTempoReal shows them. The odometer
        // stays hidden until processarStatusEcu sees a model that supports it.
        botaoTrocarMapa.setVisible(false);
        botaoResetarMapa.setVisible(false);
        botaoSalvarCopiaMapa.setVisible(false);
        botaoCancelar.setVisible(false);
        botaoPartidaMotor.setVisible(false);
        botaoOdometro.setVisible(false);

        // Needs the button fields assigned above; with no map open, every map-dependent button
        // starts disabled.
        habilitarControlesMapaAberto(false);

        //icone selecionado
        botaoTempoReal.setSelectedIcon(new ImageIcon(getClass().getResource("/images/tempo_real_on.png")));

        JToolBar barra = new JToolBar();
        Component boxSeparator = Box.createHorizontalGlue();
        barra.add(botaoTempoReal);
        barra.add(botaoTrocarMapa);
        barra.add(botaoNovoMapa);
        barra.add(botaoSalvarCopiaMapa);
        barra.add(botaoResetarMapa);
        barra.add(botaoAbrir);
        barra.add(botaoSalvar);
        barra.add(botaoSalvarComo);
        barra.add(botaoLerEcu);
        barra.add(botaoCancelar);
        barra.add(botaoEnviarEcu);
        barra.add(botaoConfigModulo);
        barra.add(botaoMapaBasico);
        barra.add(botaoCalibrar);
        barra.add(botaoPartidaMotor);
        barra.add(botaoSenha);
        barra.add(botaoOdometro);
        barra.add(botaoEnviarPorEmail);
        barra.add(criarPanelOpcaoBarra());
        barra.add(botaoFecharMapa);
        // Horizontal glue pushes the monitoring toggle and the logo to the right edge.
        barra.add(boxSeparator);
        barra.add(botaoMonitoramento);
        barra.add(criarLogoBarra());
        barra.setFloatable(false);
        barra.setRollover(true);
        barra.setBorder(new EmptyBorder(1, 1, 1, 1));

        // Hovering any bar component that is not in the overflow menu closes an open menu; buttons
        // moved into the menu keep this listener but are skipped by the containsKey test.
        MouseAdapter closeOpcaoListener = new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                if (!opcoesOcultas.containsKey(e.getSource())) {
                    MenuSelectionManager.defaultManager().clearSelectedPath();
                }
            }
        };
        // Added once to the components present now, including the overflow panel and the logo.
        Arrays.stream(barra.getComponents()).forEach(c -> c.addMouseListener(closeOpcaoListener));

        //comportamento dos botoes
        botaoTempoReal.addActionListener(e -> {
            SwingUtilities.invokeLater(() -> {
                if (lendoMapaEcu) {
                    botaoTempoReal.setSelected(!botaoTempoReal.isSelected());
                    return;
                }

                ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
                SwingUtilities.invokeLater(() -> {
                    if (!comunicadorEcu.isModoTempoReal()) {
                        entrarEmTempoReal();
                    } else {
                        sairDoTempoReal();
                    }
                });
            });
        });
        botaoTrocarMapa.addActionListener(e -> {
            trocarMapa();
        });

        // Asks about unsaved changes first, then selects the first tree row before creating the
        // new map.
        botaoNovoMapa.addActionListener(e -> {
            SwingUtilities.invokeLater(() -> {
                if (!verificarMapaEmEdicaoNaoSalvo(true)) {
                    return;
                }
                arvore.setSelectionRow(0);
                gerarNovoMapa();
            });
        });

        botaoSalvarCopiaMapa.addActionListener(e -> {
            salvarCopiaMapa();
        });

        botaoResetarMapa.addActionListener(e -> {
            resetarMapa();
        });
        // Reloads the open option panel only when a map file was actually chosen and loaded.
        botaoAbrir.addActionListener(e -> {
            SwingUtilities.invokeLater(() -> {
                if (!verificarMapaEmEdicaoNaoSalvo(true)) {
                    return;
                }
                if (abrirMapaArquvio()) {
                    atualizarPanelOpcoesAberto();
                }
            });
        });
        botaoCancelar.addActionListener(e -> {
            cancelarAlteracoes();
        });
        // Short click: a dialog picks a map number (-1 means cancelled), and it is read on a new
        // thread, first switching the ECU's current map when the dialog asks for that. Long press:
        // after the unsaved-change check, reads the current map (number 0).
        tratarBotaoEventoLongo(botaoLerEcu,
                () -> {
                    TelaSelecionarMapaEcu telaSelecao = new TelaSelecionarMapaEcu(tela);
                    SwingUtilities.invokeLater(() -> {
                        int mapa = telaSelecao.abrir();
                        if (mapa != -1) {
                            new Thread(() -> {
                                if (telaSelecao.isTrocaMapaEcu()) {
                                    lerEcuSelecionandoMapa(mapa);
                                } else {
                                    lerEcu(mapa);
                                }
                            }).start();
                        }
                    });
                },
                () -> {
                    SwingUtilities.invokeLater(() -> {
                        if (!verificarMapaEmEdicaoNaoSalvo(true)) {
                            return;
                        }
                        lerEcu();
                    });
                });

        // Short click: the same map-number dialog, sending to the chosen map. Long press, or any
        // click in real time: sends to the current map through enviarEcu().
        tratarBotaoEventoLongo(botaoEnviarEcu,
                () -> {
                    arvore.requestFocus();
                    SwingUtilities.invokeLater(() -> {
                        TelaSelecionarMapaEcu telaSelecao = new TelaSelecionarMapaEcu(tela);
                        SwingUtilities.invokeLater(() -> {
                            int mapa = telaSelecao.abrir();
                            if (mapa != -1) {
                                enviarEcu(mapa, telaSelecao.isTrocaMapaEcu());
                            }
                        });
                    });
                },
                this::enviarEcu);

        botaoSalvar.addActionListener(e -> {
            salvarMapa();
        });
        botaoSalvarComo.addActionListener(e -> {
            salvarMapaComo();
        });
        botaoConfigModulo.addActionListener(e -> {
            SwingUtilities.invokeLater(this::abrirConfiguracoesIniciais);
        });
        botaoMapaBasico.addActionListener(e -> {
            SwingUtilities.invokeLater(this::abrirGerarMapaBasico);
        });
        botaoCalibrar.addActionListener(e -> {
            calibrar();
        });
        botaoSenha.addActionListener(e -> {
            configurarSenha();
        });
        botaoOdometro.addActionListener(e -> {
            abrirOdometro();
        });
        botaoEnviarPorEmail.addActionListener(e -> {
            SwingUtilities.invokeLater(this::enviarPorEmail);
        });
        botaoFecharMapa.addActionListener(e -> {
            fechar();
        });
        // Shows or hides the side monitoring container, informs powerGripPanel and the monitoring
        // panel (which stores the choice) and starts or stops reads.
        botaoMonitoramento.addActionListener(e -> {
            SwingUtilities.invokeLater(() -> {
                boolean habilitar = botaoMonitoramento.isSelected();
                containerMonitoramento.setVisible(habilitar);
                powerGripPanel.setExibeMonitoramento(habilitar);
                monitoramentoPanel.setConfiguradoExibir(habilitar);
                atualizarTabs();
                if (habilitar) {
                    monitoramentoPanel.iniciarLeitura();
                } else {
                    monitoramentoPanel.finalizarLeitura();
                }
            });
        });
        aplicarStyloToogleButtons();
        this.barra = barra;
        return barra;
    }

    /**
     * Turns off the filled content area Swing paints for pressed or selected toggle buttons,
     * leaving their icons to show state.
     */
    private void aplicarStyloToogleButtons() {
        botaoTempoReal.setContentAreaFilled(false);
        botaoMonitoramento.setContentAreaFilled(false);
    }

    // Clique curto dispara eventoCurto; manter pressionado preenche a barra de progresso e dispara eventoLongo.
    // Em modo tempo real o clique dispara direto o eventoLongo.
    private void tratarBotaoEventoLongo(JButton botao,
                                        Runnable eventoCurto,
                                        Runnable eventoLongo) {

        // The progress bar is docked at the bottom of the button, 90% of its width and 20% of its
        // height. Example: an 85 x 60 button gets a 77 x 12 bar.
        Dimension dim = botao.getPreferredSize();
        int width = Math.round(dim.width * 0.9f);
        int height = Math.round(dim.height * 0.2f);

        JProgressBar progressBar = new JProgressBar();
        progressBar.setPreferredSize(new Dimension(width, height));
        progressBar.setVisible(false);

        botao.setLayout(new BorderLayout());
        botao.add(progressBar, BorderLayout.PAGE_END);

        botao.addMouseListener(new MouseAdapter() {

            // Per-button press state. isPressionado is written by the event thread and read by the
            // worker thread; titulo keeps the text replaced by "-" while the bar fills.
            private String titulo;
            private boolean isPressionado;
            private int progresso;

            @Override
            public void mousePressed(MouseEvent e) {
                if (botao.isEnabled()) {
                    iniciar();
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (botao.isEnabled()) {
                    isPressionado = false;
                    voltarAoPadrao();
                    // A release before the bar reaches 100 is a short click. In real time the long
                    // action runs for any click, because the worker exits at once and the bar
                    // never fills.
                    if (progresso < 100) {
                        if (isModoTempoReal()) {
                            if (eventoLongo != null) eventoLongo.run();
                        } else {
                            if (eventoCurto != null) eventoCurto.run();
                        }
                    }
                }
            }

            // Ignores repeated presses. The worker waits 200 ms so quick clicks never show the
            // bar, then adds 10 every 33 ms; reaching 100 therefore takes about 200 + 10 x 33 =
            // 530 ms of holding.
            private void iniciar() {
                if (isPressionado) {
                    return;
                }
                isPressionado = true;
                progresso = 0;
                titulo = botao.getText();
                new Thread(() -> {
                    try {
                        // In real time nothing is animated; the release handler runs the long
                        // action.
                        if (isModoTempoReal()) {
                            return;
                        }
                        Thread.sleep(200);
                        if (!isPressionado) {
                            return;
                        }
                        SwingUtilities.invokeLater(() -> {
                            progressBar.setValue(0);
                            progressBar.setVisible(true);
                            botao.setText("-");
                        });
                        while (true) {
                            if (isPressionado) {
                                if (progresso < 100) {
                                    Thread.sleep(33);
                                    progresso += 10;
                                    SwingUtilities.invokeLater(() -> progressBar.setValue(progresso));
                                } else {
                                    // At 100 the long action runs on this worker thread, and a
                                    // synthetic release of mouse button 1 ends the press; because
                                    // progresso is already 100, that release does not also trigger
                                    // the short action.
                                    SwingUtilities.invokeLater(() -> {
                                        try {
                                            Robot robot = new Robot();
                                            robot.mouseRelease(InputEvent.BUTTON1_MASK);
                                        } catch (AWTException e) {
                                            e.printStackTrace();
                                        }
                                    });

                                    if (eventoLongo != null) eventoLongo.run();
                                    break;
                                }
                            } else {
                                // Released early: the loop ends and finally restores the button.
                                break;
                            }
                        }
                    } catch (Exception ex) {
                        SwingUtilities.invokeLater(() -> {
                            try {
                                Robot robot = new Robot();
                                robot.mouseRelease(InputEvent.BUTTON1_MASK);
                            } catch (AWTException e) {
                                e.printStackTrace();
                            }
                        });

                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        ex.printStackTrace();
                    } finally {
                        voltarAoPadrao();
                    }
                }).start();
            }

            // Restores the title and hides the bar on the event thread, but clears the pressed
            // flag immediately so the worker loop sees it at once.
            private void voltarAoPadrao() {
                SwingUtilities.invokeLater(() -> {
                    botao.setText(titulo);
                    progressBar.setIndeterminate(false);
                    progressBar.setVisible(false);
                });
                isPressionado = false;
            }
        });
    }
	
	/**
	 * Hold-to-start for the engine: while held, the bar fills in 10 steps of 33 ms (about 330 ms),
	 * then the ECU start command is sent about every 50 ms until release, colouring the bar by the
	 * reply.
	 */
	private void tratarBotaoPartida(final JButton botao) {
		Dimension dim = botao.getPreferredSize();
		int width = Math.round(dim.width * 0.9f);
		int height = Math.round(dim.height * 0.2f);
		final JProgressBar progressBar = new JProgressBar();
		progressBar.setPreferredSize(new Dimension(width, height));
		progressBar.setVisible(false);

		botao.setLayout(new BorderLayout());
		botao.add(progressBar, BorderLayout.PAGE_END);

		botao.addMouseListener(new MouseAdapter() {

			// Written by the event thread on press and release, read by the worker loop.
			private boolean isPressionado;
			@Override
			public void mousePressed(MouseEvent e) {
				if(botao.isEnabled())
					iniciar();
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (botao.isEnabled()){
					isPressionado = false;
					voltarAoPadrao();
					System.out.println("Botão solto");
				}
			}

			private void iniciar() {
				if (isPressionado)
					return;
				isPressionado = true;
				new Thread(() -> {
					try {
						SwingUtilities.invokeLater(() -> {
							progressBar.setValue(0);
							progressBar.setVisible(true);
							botao.setText("-");
						});
						// Local counter, copied into a final variable for each queued update
						// because the lambda cannot capture the changing value.
						int progresso = 0;
						while (isPressionado) {
							if (progresso < 100) {
								Thread.sleep(33);
								progresso += 10;
								final int finalProgresso = progresso;
								SwingUtilities.invokeLater(() -> progressBar.setValue(finalProgresso));
							} else {
								// Past 100, partidaNoMotor is repeated for as long as the button
								// is held; each reply recolours the bar.
								Thread.sleep(50);
								ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
								PartidaMotorEnum retorno = comunicadorEcu.partidaNoMotor();
								switch (retorno) {
									case SEM_ACAO:
										alterarCorBarra(COR_BARRA_PROGRESSO);
										break;
									case LIGANDO:
										alterarCorBarra(Color.GREEN);
										break;
									case DESLIGANDO:
										alterarCorBarra(Color.RED);
										break;
									// These two replies throw, which ends the loop; the catch
									// below releases the mouse and reports the message.
									case SEM_SAIDA_CONFIG:
										throw new EcuErrorResultException(R.get("telaprincipal.msgpartidasemsaida"));
									case AUX_PARTIDA_DESABILITADO:
										throw new EcuErrorResultException(R.get("telaprincipal.msgpartidasemauxpartida"));
									default:
										break;
								}
							}
						}
					} catch (Exception ex) {
						// Synthesizes a release of mouse button 1 so the button does not stay
						// pressed after an error ended the loop.
						SwingUtilities.invokeLater(() -> {
							// Força a liberação do botão esquerdo do mouse
							Robot robot;
							try {
								robot = new Robot();
								robot.mouseRelease(InputEvent.BUTTON1_MASK);
							} catch (AWTException e1) {
								e1.printStackTrace();
							}
						});
						
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						// Only ECU errors are reported through TrataErro; other exceptions are
						// printed.
						if (ex instanceof EcuException) {
							TrataErro.tratar(ex);
						} else {
							ex.printStackTrace();
						}
					} finally {
						voltarAoPadrao();
					}
					
				}).start();
			}

			private void alterarCorBarra(final Color cor) {
				SwingUtilities.invokeLater(() -> progressBar.setForeground(cor));
			}
			
			// Restores the label from the resource text, not from a saved title, and resets the
			// colour changed by alterarCorBarra.
			private void voltarAoPadrao() {
				SwingUtilities.invokeLater(() -> {
					botao.setText(R.get("telaprincipal.botaopartidamotor"));
					progressBar.setForeground(COR_BARRA_PROGRESSO);
					progressBar.setIndeterminate(false);
					progressBar.setVisible(false);
				});
			}
		});
	}
	
	/**
	 * Send requires both an open map and a connected ECU; the real-time toggle depends only on the
	 * connection.
	 */
	private void habilitarControlesMapaAberto(boolean isAberto) {
		botaoSalvar.setEnabled(isAberto);
		botaoSalvarComo.setEnabled(isAberto);
		botaoConfigModulo.setEnabled(isAberto);
		botaoCalibrar.setEnabled(isAberto);
		botaoMapaBasico.setEnabled(isAberto);
		botaoEnviarPorEmail.setEnabled(isAberto);
		botaoEnviarEcu.setEnabled(isAberto && isEcuConectada);
		botaoTempoReal.setEnabled(isEcuConectada);
	}
	
	/**
	 * Toggle-button variant used for real time and monitoring: at least 90 px wide and exactly 60
	 * px tall, text under the icon, never focusable.
	 */
	private JToggleButton criarBotaoBarra2Niveis(String icon, String texto, char mnemonic, String toolTipText) {
		JToggleButton botao = new JToggleButton(texto);
		botao.setMnemonic(mnemonic);
		
		botao.setFocusable(false);
		
		URL urlIcon = getClass().getResource(icon);
		if (urlIcon != null) {
			botao.setIcon(new ImageIcon(urlIcon));
		}

		botao.setToolTipText(toolTipText);
		botao.setVerticalTextPosition(SwingConstants.BOTTOM);
		botao.setHorizontalTextPosition(SwingConstants.CENTER);
		Dimension d = botao.getPreferredSize();
		if (d.width < 90)
			d.width = 90;
		d.height = 60;
		botao.setPreferredSize(d);
		// Devolve o foco ao componente que o tinha antes do clique
		botao.addActionListener(e -> {
			Component component = FocusManager.getCurrentManager().getFocusOwner();
			if (component != null){
				arvore.requestFocus();
				component.requestFocus();
			}
		});
		return botao;
	}
	
	private JButton criarBotaoBarra(String icon, String texto, char mnemonic, String toolTipText) {
		return criarBotaoBarra(icon, texto, mnemonic, toolTipText, false);
	}
	
	/**
	 * With fixarTamanho the minimum and maximum sizes return the preferred size, so the toolbar
	 * can neither stretch nor shrink the button when its text changes. A mnemonic of ' ' means
	 * none; width is at least 85 px and height 60 px.
	 */
	private JButton criarBotaoBarra(String icon, String texto, char mnemonic, String toolTipText, boolean fixarTamanho) {
		JButton botao;
		if (fixarTamanho) {
			botao = new JButton(texto) {
				@Override
				public Dimension getMaximumSize() {
					return getPreferredSize();
				}
				@Override
				public Dimension getMinimumSize() {
					return getPreferredSize();
				}
			};
		} else {
			botao = new JButton(texto);
		}
		if (mnemonic != ' ')
			botao.setMnemonic(mnemonic);
		botao.setFocusable(false);
		URL urlIcon = getClass().getResource(icon);
		if (urlIcon != null) {
			botao.setIcon(new ImageIcon(urlIcon));
		}
		botao.setToolTipText(toolTipText);
		botao.setVerticalTextPosition(SwingConstants.BOTTOM);
		botao.setHorizontalTextPosition(SwingConstants.CENTER);
		Dimension d = botao.getPreferredSize();
		if (d.width < 85)
			d.width = 85;
		d.height = 60;
		botao.setPreferredSize(d);
		
		botao.addActionListener(e -> {
			Component component = FocusManager.getCurrentManager().getFocusOwner();
			if (component != null){
				arvore.requestFocus();
				component.requestFocus();
			}
		});
		
		return botao;
	}
	
	/**
	 * Logo label, hidden until tratarExibicaoOpcoesBarra finds room. A left click opens a web page
	 * in the browser and a right click shows the error-report menu.
	 */
	private JLabel criarLogoBarra() {
		JLabel label = new JLabel(new ImageIcon(getClass().getResource("/images/logo_barra.jpg")));
		label.setCursor(new Cursor(Cursor.HAND_CURSOR));
		label.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1) {
					WebBrowserUtil.openWebpage("http://loja.example/");
				}
			}
		});
		label.setToolTipText(R.get("logo.tip"));
		label.setVisible(false);
		
		label.setComponentPopupMenu(criarMenuLogoBarra());
		
		lblLogoBarra = label;
		return label;
	}
	
	/**
	 * The overflow menu lives in a menu bar inside a fixed 90 x 60 panel so it matches the toolbar
	 * buttons; the panel starts hidden and is shown while anything is hidden in it.
	 */
	private JPanel criarPanelOpcaoBarra() {
		JMenu menu = new JMenu(R.get("telaprincipal.botaomaisopcoes"));
		// Forces a heavyweight popup, which Swing needs to show a menu above heavyweight
		// components.
		menu.getPopupMenu().setLightWeightPopupEnabled(false);
		menu.setIcon(new ImageIcon(getClass().getResource("/images/continua.png")));
		menu.setIconTextGap(5);
		menu.setVerticalTextPosition(SwingConstants.BOTTOM);
		menu.setHorizontalTextPosition(SwingConstants.CENTER);
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(menu);
		menuBar.setBorder(new EmptyBorder(0, 0, 0, 0));
		// Hovering the menu opens it without a click.
		menu.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				menu.doClick();
			}
		});
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("90px", "fill:60px"));
		builder.append(menuBar);
		JPanel panel = builder.getPanel();
		panel.setMaximumSize(new Dimension(90, 60));
		panel.setVisible(false);
		menu.setLayout(new GridLayout(0, 2));
		
		menuOpcaoBarra = menu;
		panelOpcaoBarra = panel;
		return builder.getPanel();
	}
	
	/**
	 * Moves a toolbar component into the top of the overflow menu, wrapped in a panel, and
	 * remembers its former index. Repeated calls, and components no longer in the bar (index -1),
	 * are ignored.
	 */
	private synchronized void adicionarOpcaoOculta(JComponent botao) {
		if (opcoesOcultas.containsKey(botao))
			return;
		int indexComponent = barra.getComponentIndex(botao);
		if (indexComponent > -1){
			barra.remove(botao);
			DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow"));
			builder.append(botao);
			JPanel panel = builder.getPanel();
			// Inserting at index 0 lists the most recently hidden button first in the menu.
			menuOpcaoBarra.add(panel, 0);
			opcoesOcultas.put(botao, new OpcaoBarra(panel, indexComponent));
		} 
	}
	
	/**
	 * Puts a hidden component back at its remembered index. Indexes were recorded after earlier
	 * removals, so restoring in reverse order of hiding, which the chain in
	 * tratarExibicaoOpcoesBarra enforces, puts each one back in its former place.
	 */
	private synchronized void removerOpcaoOculta(JComponent botao) {
		if (opcoesOcultas.containsKey(botao)) {
			OpcaoBarra opcao = opcoesOcultas.get(botao);
			JPanel panel = opcao.getPanel();
			int posicao = opcao.getPosicao();
			menuOpcaoBarra.remove(panel);
			panel.removeAll();
			barra.add(botao, posicao);
			opcoesOcultas.remove(botao);
		}
	}

	/**
	 * Popup for the logo with a single item that opens the error-report window.
	 */
	private JPopupMenu criarMenuLogoBarra() {
		JPopupMenu menuPopup = new JPopupMenu();
		
		JMenuItem menuEnviarErro = new JMenuItem(R.get("logo.menuenviarerro"));
		menuEnviarErro.addActionListener(e -> new TelaEnvioErro(tela));
		
		menuPopup.add(menuEnviarErro);
		
		return menuPopup;
	}
	
	/**
	 * Builds the option tree and content panel in a split pane with the monitoring container to
	 * its right.
	 */
	private JPanel criarPanelCentral() {
		/*
		 * O split fica desabilitado; a árvore é recolhida ou expandida
		 * pelos botões do divisor.
		 */ 
		
		panelConteudo = criarPanelConteudo();
		splitCentral = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, criarPanelArvore(), panelConteudo);
		splitCentral.setEnabled(false);
		// The tree side starts 285 px wide. The one-touch arrows are created but hidden below, and
		// expandirRecolherArvore clicks them programmatically.
		splitCentral.setDividerLocation(285);
		splitCentral.setOneTouchExpandable(true);
		
		MouseListener eventoClique = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if(arvoreRecolhida)
					expandirRecolherArvore();
			}
		};
		
		// With the split disabled, a click on the split or its divider is the way to bring back a
		// collapsed tree.
		splitCentral.addMouseListener(eventoClique);
		BasicSplitPaneUI ui = (BasicSplitPaneUI) splitCentral.getUI();
		ui.getDivider().addMouseListener(eventoClique);
		
		deixarInvisivelBotaoExpansorPadrao();
		
		// Columns: the split grows, a zero-width gap, then the monitoring container at its
		// preferred width.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:min:grow, 0dlu, pref", "fill:min:grow"));
		builder.append(splitCentral, criarContainerMonitoramento());
		// Creates the monitoring panel and places it in the container; the tab listener later
		// moves it to powerGripPanel and back.
		adicionarPanelMonitoramento(criarPanelMonitoramento()); 
		
		return builder.getPanel();
	}
	
	/**
	 * Container for the side monitoring panel; hidden until the monitoring toggle is selected.
	 */
	private JPanel criarContainerMonitoramento(){
		JPanel panel = new JPanel(new FormLayout("pref", "fill:min:grow"));
		panel.setVisible(false);
		containerMonitoramento = panel;
		return panel;
	}
	
	/**
	 * Replaces whatever the container held with the given panel; the UI refresh is queued on the
	 * event thread.
	 */
	private void adicionarPanelMonitoramento(JPanel panel) {
		CellConstraints cc = new CellConstraints();
		containerMonitoramento.removeAll();
		containerMonitoramento.add(panel, cc.xy(1, 1));
		SwingUtilities.invokeLater(() -> containerMonitoramento.updateUI());
	}
	
	/**
	 * Side panel: a row of three buttons above the scrolling monitoring items, on a white
	 * background.
	 */
	private JPanel criarPanelMonitoramento() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref", "pref, 2dlu, fill:min:grow, 2dlu, pref"));
		builder.append(criarPanelBotoesMonitoramento());
		builder.nextRow();
		builder.append(criarPanelItensMonitoramento());
		builder.border(Borders.createEmptyBorder("2dlu, 2dlu, 1dlu, 0dlu"));
		JPanel panel = builder.getPanel();
		panel.setBackground(Color.WHITE);
		panel.setOpaque(true);
		
		panelMonitoramento = panel;
		return panel;
	}
	
	private JScrollPane criarPanelItensMonitoramento() {
		monitoramentoPanel = new MonitoramentoPanel();
		JPanel panel = monitoramentoPanel.getPanel();
		panel.setOpaque(true);
		panel.setBackground(Color.WHITE);
		// Vertical scroll bar shown at all times and horizontal scrolling disabled; wheel and
		// arrow clicks scroll 10 px per unit.
		JScrollPane scrollPane = new JScrollPane(panel, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		scrollPane.getVerticalScrollBar().setUnitIncrement(10);
		scrollPane.getHorizontalScrollBar().setUnitIncrement(10);
		
		// Desabilitando as associações de rolagem por teclado.
		String[] keys = new String[]{"unitScrollUp", "unitScrollDown", "unitScrollRight", "unitScrollLeft"};
		for (String key : keys)
			scrollPane.getActionMap().put(key, new AbstractAction(){
				@Override
				public void actionPerformed(ActionEvent e) {}
			});
		return scrollPane;
	}
	
	private JPanel criarPanelBotoesMonitoramento() {
		// Three equal columns for the datalogger, pinheirinho and min/max buttons, each 18 dlu
		// high.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:min:grow, 2dlu, fill:min:grow, 2dlu, fill:min:grow", "fill:18dlu"));
		builder.append(criarBotaoDatalogger());
		builder.append(criarBotaoPinheirinho());
		builder.append(criarBotaoZerarMinMax());
		return builder.getPanel();
	}
	
	/**
	 * Last datalogger status read by the polling thread in criarBotaoDatalogger; null when unknown
	 * or disconnected. The appearance thread reads it every 500 ms.
	 */
	private EcuDataloggerComandoRapido dataloggerStatus = null;
	
	/**
	 * Datalogger button with two endless background threads: one polls the ECU for the datalogger
	 * status, the other repaints the button from that status. Both work only while the button is
	 * showing and the frame is visible and not minimized.
	 */
	private JButton criarBotaoDatalogger() {
		JButton botao = new JButton();
		botao.setToolTipText(R.get("telaprincipal.botaodatalogger_tip"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/rec_off.png")));
		botao.setDisabledIcon(new ImageIcon(getClass().getResource("/images/rec_gray.png")));
		botao.setIconTextGap(3);
		botao.setVerticalAlignment(SwingConstants.CENTER);
		botao.setOpaque(true);
		botao.setBackground(Color.BLACK);
		botao.setBorderPainted(false);
		botao.setFocusPainted(false);
		botao.setForeground(Color.WHITE);
		botao.setFont(botao.getFont().deriveFont(Font.BOLD));
		botao.setVerticalTextPosition(SwingConstants.BOTTOM);
		botao.setHorizontalTextPosition(SwingConstants.CENTER);
		botao.setFocusable(false);
		// A click sends the command with argument false, while the polling thread below passes
		// true.
		botao.addActionListener(e -> SwingUtilities.invokeLater(this::executarComandoRapidoDatalogger));
		
		// Criando thread para consultar o status do datalogger.
		new Thread(() -> {
			while (true) {
				try {
					ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
					// This runs while the constructor is still building the window, so the
					// monitoring panel and frame may not exist yet.
					if (monitoramentoPanel != null && tela != null) {
						boolean primeiraVez = true;
						// Atualiza o status do datalogger apenas enquanto o botão estiver exibindo.
						while (botao.isShowing() && monitoramentoPanel.getPanel().isDisplayable() && tela.isVisible() && tela.getExtendedState() != JFrame.ICONIFIED) {
							// The first poll after becoming visible or after an error waits 2 s;
							// later polls follow every 1 s. Nothing is sent while the communicator
							// reports the ECU as busy, so the previous status is kept.
							if (primeiraVez) {
								Thread.sleep(2000);
								primeiraVez = false;
							}
							if (comunicadorEcu.isEcuConectada() && isEcuConectada) {
								try {
									if(!comunicadorEcu.isEcuOcupada())
										dataloggerStatus = comunicadorEcu.processarComandoRapidoDatalogger(true);
								} catch (Exception ex) {
									// An error clears the status, backs off 2 s and makes the next
									// pass wait 2 s again.
									primeiraVez = true;
									dataloggerStatus = null;
									ex.printStackTrace();
									Thread.sleep(2000);
								}
							} else {
								primeiraVez = true;
								dataloggerStatus = null;
							}
							Thread.sleep(1000);
						}
					}
					// Outside the visible state the status is cleared and the outer loop checks
					// again every 2 s.
					dataloggerStatus = null;
					Thread.sleep(2000);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}).start();
		
		// Criando thread para atualizar aparência do botão.
		new Thread(() -> {
			while (true) {
				try {
					if (monitoramentoPanel != null && tela != null) {
						// Atualiza a aparência do datalogger apenas enquanto o botão estiver exibindo.
						while (botao.isShowing() && monitoramentoPanel.getPanel().isDisplayable() && tela.isVisible() && tela.getExtendedState() != JFrame.ICONIFIED) {
							// Repainting every 500 ms sets the blink rate of the recording light
							// in atualizarStatusBotaoDatalogger.
							atualizarStatusBotaoDatalogger(dataloggerStatus);
							Thread.sleep(500);
						}
					}
					Thread.sleep(2000);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}).start();
		
		botaoDatalogger = botao;
		return botao;
	}
	
	/**
	 * Button that opens TelaPinheirinho; exibirBotoesTempoReal enables it only in real time.
	 */
	private JButton criarBotaoPinheirinho() {
		JButton botao = new JButton();
		botao.setToolTipText(R.get("telaprincipal.botaopinheirinho_tip"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/bandeira_small.png")));
		botao.setDisabledIcon(new ImageIcon(getClass().getResource("/images/bandeira_small_gray.png")));
		botao.setFocusable(false);
		botao.setOpaque(true);
		botao.setBackground(Color.BLACK);
		botao.setBorderPainted(false);
		botao.setFocusPainted(false);
		botao.setForeground(Color.WHITE);
		botao.setFont(botao.getFont().deriveFont(Font.BOLD));
		botao.addActionListener(e -> SwingUtilities.invokeLater(this::abrirPinheirinho));
		
		botaoPinheirinho = botao;
		return botao;
	}
	
	/**
	 * Asks the ECU to reset its minimum and maximum values; errors are reported through TrataErro.
	 * It is enabled only in real time with a connected ECU.
	 */
	private JButton criarBotaoZerarMinMax() {
		JButton botao = new JButton(R.get("telaprincipal.botaozerarminmax"));
		botao.setToolTipText(R.get("telaprincipal.botaozerarminmax_tip"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/min_max_small.png")));
		botao.setFocusable(false);
		botao.setOpaque(true);
		botao.setBackground(Color.BLACK);
		botao.setBorderPainted(false);
		botao.setFocusPainted(false);
		botao.setForeground(Color.WHITE);
		botao.setFont(botao.getFont().deriveFont(Font.BOLD));
		botao.addActionListener(e -> SwingUtilities.invokeLater(() -> {
			try {
				ComunicadorEcu.getCurrentInstance().zerarMinimosEMaximos();
			} catch (Exception ex) {
				TrataErro.tratar(ex);
			}
		}));
		
		botaoZerarMinMax = botao;
		return botao;
	}
	
	/**
	 * The divider's first two children are its one-touch arrow buttons (left, then right); they
	 * are hidden but still usable by expandirRecolherArvore.
	 */
	private void deixarInvisivelBotaoExpansorPadrao(){
		BasicSplitPaneUI ui = (BasicSplitPaneUI) splitCentral.getUI();
		ui.getDivider().getComponent(0).setVisible(false);
		ui.getDivider().getComponent(1).setVisible(false);
	}
	
	/**
	 * Collapses the tree by clicking the hidden left arrow, or restores it with the right arrow,
	 * and flips arvoreRecolhida to match.
	 */
	public void expandirRecolherArvore(){
		JButton oneClick;
		BasicSplitPaneUI ui = (BasicSplitPaneUI) splitCentral.getUI();
		
		if(!arvoreRecolhida){
			oneClick = (JButton) ui.getDivider().getComponent(0);
			arvoreRecolhida = true;
		} else {
			oneClick = (JButton) ui.getDivider().getComponent(1);
			arvoreRecolhida = false;
		}

		oneClick.doClick();
		
	}

	private JPanel criarPanelArvore()
	{
		// The tree fills a single growing cell inside a scroll pane.
		DefaultFormBuilder fb = new DefaultFormBuilder(new FormLayout("fill:min:grow", "fill:min:grow"));
		fb.append(new JScrollPane(criarArvore()));

		return fb.getPanel();
	}

	/**
	 * Replaces the tree model with a freshly filtered clone, expands every row and selects the
	 * first row; that selection loads a panel unless bloquearSelecaoPanelArvore is set.
	 */
	private void executarFiltragemOpcoes(String textoFiltrar)
	{
		arvore.setModel(getArvoreModelFilter(textoFiltrar));
		expandirArvore();
		arvore.setSelectionRow(0);
	}

	/**
	 * Builds the full option tree once, creating every option panel. Top-level groups are added in
	 * display order; items with a null panel (assistant, initial configuration, group headers)
	 * open dialogs or nothing when selected.
	 */
	private void criarModulosOpcoes()
	{
		// Held true while all option panels are constructed and reset at the end of this method.
		PanelOpcao.BLOQUEAR_GRAVACAO_SET_VALUE = true;

		// resetar
		ItemOpcao.ID_GENERATOR = 0;

		// galho principal
		ItemOpcao galhoRoot = new ItemOpcao(R.get("telaprincipal.opcao.opcoessistema"));

		// galho inicio
		galhoRoot.add(new ItemOpcao(R.get("telaprincipal.opcao.inicio"), ItemOpcaoCor.CINZA, true, new OpcaoInicio()));

		// galho assistente programável
		galhoRoot.getFilhos().add(new ItemOpcao(R.get("telaprincipal.opcao.assistenteprog"), ItemOpcaoCor.CINZA_ASSISTENTE, true, null));

		// galho dados ECU do mapa
		galhoRoot.getFilhos().add(new ItemOpcao(R.get("telaprincipal.opcao.dadosmapa"), ItemOpcaoCor.ROXO, true, new OpcaoMapas_DadosMapaEcu()));

		// galho injecao
		galhoRoot //
				.add(new ItemOpcao(R.get("telaprincipal.opcao.mapasinjecao"), ItemOpcaoCor.AZUL, null) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.inj.mapa3d"), ItemOpcaoCor.AZUL, new OpcaoMapInjecao_Mapa3D())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.inj.mapasinjecao"), ItemOpcaoCor.AZUL, new OpcaoMapInjecao_Bancada())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.inj.bancadaarpm"), ItemOpcaoCor.AZUL, new OpcaoMapInjecao_BancadaAxRpm())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.inj.bancadabrpm"), ItemOpcaoCor.AZUL, new OpcaoMapInjecao_BancadaBxRpm())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.inj.correcaorotacao"), ItemOpcaoCor.AZUL, new OpcaoMapInjecao_CorrecaoRotacao())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.inj.correcaosonda"), ItemOpcaoCor.AZUL, new OpcaoMapInjecao_CorrecaoSondaLambda())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.inj.sondalearn"), ItemOpcaoCor.AZUL, new OpcaoMapInjecao_AprendizadoSonda())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.inj.correcaotps"), ItemOpcaoCor.AZUL, new OpcaoMapInjecao_CorrecaMapTps())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.inj.correcaotempmotor"), ItemOpcaoCor.AZUL,
								new OpcaoMapInjecao_CorrecaoTempMotor())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.inj.correcaotempar"), ItemOpcaoCor.AZUL, new OpcaoMapInjecao_CorrecaoTempAr())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.inj.correcaobateria"), ItemOpcaoCor.AZUL, new OpcaoMapInjecao_CorrecaoTensaoBateria())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.inj.correcaoindividualcilindro"), ItemOpcaoCor.AZUL,
								new OpcaoMapInjecao_CorrecaoIndividualCilindro())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.inj.avancoinjecao"), ItemOpcaoCor.AZUL, new OpcaoMapInjecao_AvancoInjecao())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.inj.auxiliares"), ItemOpcaoCor.AZUL, null) //
								.add(new ItemOpcao(R.get("telaprincipal.opcao.inj.auxiliares.marchalentatps"), ItemOpcaoCor.AZUL, new OpcaoMapInjecao_Auxiliares_MarchaLentaTps())) //
								.add(new ItemOpcao(R.get("telaprincipal.opcao.inj.auxiliares.aceleracaorapida"), ItemOpcaoCor.AZUL,
										new OpcaoMapInjecao_Auxiliares_AceleracaoRapida())) //
								.add(new ItemOpcao(R.get("telaprincipal.opcao.inj.auxiliares.auxiliarpartida"), ItemOpcaoCor.AZUL,
										new OpcaoMapInjecao_Auxiliares_AuxiliarPartida())) //
								.add(new ItemOpcao(R.get("telaprincipal.opcao.inj.auxiliares.cortedesaceleracao"), ItemOpcaoCor.AZUL,
										new OpcaoMapInjecao_Auxiliares_CorteDesaceleracao()))));

		// galho ignicao
		galhoRoot.getFilhos() //
				.add(new ItemOpcao(R.get("telaprincipal.opcao.mapasigncao"), ItemOpcaoCor.VERMELHO, null) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.ign.mapa3d"), ItemOpcaoCor.VERMELHO, new OpcaoMapIgnicao_Mapa3D())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.ign.mapaprincipalrpmmap"), ItemOpcaoCor.VERMELHO, new OpcaoMapIgnicao_MapPrincIgnicao())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.ign.avancorpm"), ItemOpcaoCor.VERMELHO, new OpcaoMapIgnicao_AvancoRotacao())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.ign.correcaotps"), ItemOpcaoCor.VERMELHO, new OpcaoMapIgnicao_CorrecaoTps())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.ign.correcaomap"), ItemOpcaoCor.VERMELHO, new OpcaoMapIgnicao_CorrecaoMap())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.ign.correcaotempmotor"), ItemOpcaoCor.VERMELHO, new OpcaoMapIgnicao_CorrecaoTempMotor())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.ign.correcaotempar"), ItemOpcaoCor.VERMELHO, new OpcaoMapIgnicao_CorrecaoTempAr())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.ign.correcaomarchalenta"), ItemOpcaoCor.VERMELHO, new OpcaoMapIgnicao_CorrecaoMarchaLenta())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.ign.cargasbobina"), ItemOpcaoCor.VERMELHO, new OpcaoMapIgnicao_CargasBobina())));

		galhoRoot.getFilhos() //
				.add(new ItemOpcao(R.get("telaprincipal.opcao.protecoesmotor"), ItemOpcaoCor.VERDE_CLARO, null) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.protecoesmotor.prelimitadores"), ItemOpcaoCor.VERDE_CLARO, new OpcaoPreLimitador())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.protecoesmotor.config"), ItemOpcaoCor.VERDE_CLARO, new OpcaoConfiguraLimites())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.protecoesmotor.valetlimiter"), ItemOpcaoCor.VERDE_CLARO, new OpcaoValetLimiter())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.protecoesmotor.memorialimite"), ItemOpcaoCor.VERDE_CLARO, new OpcaoMemoriaLimites())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.protecoesmotor.alertas"), ItemOpcaoCor.VERDE_CLARO, new OpcaoAlertas())));

		galhoRoot.getFilhos() //
				.add(new ItemOpcao(R.get("telaprincipal.opcao.funcoesespeciais"), ItemOpcaoCor.LARANJA, null) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.esp.corteburnout"), ItemOpcaoCor.LARANJA, new OpcaoFuncEsp_CorteBurnout())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.esp.cortearrancada"), ItemOpcaoCor.LARANJA, new OpcaoFuncEsp_CorteArrancada())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.esp.controlelargada"), ItemOpcaoCor.LARANJA, new OpcaoFuncEsp_ControleLargada())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.esp.shiftlight"), ItemOpcaoCor.LARANJA, new OpcaoFuncEsp_Shiftlight())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.esp.shiftstage"), ItemOpcaoCor.LARANJA, new OpcaoFuncEsp_ShiftStage())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.esp.powershiftgean"), ItemOpcaoCor.LARANJA, new OpcaoFuncEsp_PowerShiftGear())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.esp.pressurestage"), ItemOpcaoCor.LARANJA, new OpcaoFuncEsp_PressureState())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.esp.solenoidesbooster"), ItemOpcaoCor.LARANJA, new OpcaoFuncEsp_SolenoidesBooster())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.esp.boostpwm"), ItemOpcaoCor.LARANJA, new OpcaoFuncEsp_BoostPorPwm())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.esp.antilagturbo"), ItemOpcaoCor.LARANJA, new OpcaoFuncEsp_AntiLagTurbo())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.esp.antilagrally"), ItemOpcaoCor.LARANJA, new OpcaoFuncEsp_AntiLagRally())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.esp.controlenitro"), ItemOpcaoCor.LARANJA, new OpcaoFuncEsp_ControleNitro())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.esp.solenoitemarchalenta"), ItemOpcaoCor.LARANJA, new OpcaoFuncEsp_SolenoideMarchaLenta())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.esp.ventoinhamotor"), ItemOpcaoCor.LARANJA, new OpcaoFuncEsp_VentoinhaMotor())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.esp.arcondicionado"), ItemOpcaoCor.LARANJA, new OpcaoFuncEsp_ArCondicionado())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.esp.comandovariavel"), ItemOpcaoCor.LARANJA, new OpcaoFuncEsp_ComandoVariavel())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.esp.odometro"), ItemOpcaoCor.LARANJA, new OpcaoFuncEsp_Odometro())));

		// The initial-configuration item has no panel: selecting it by click or Enter opens
		// TelaConfigModulo instead of replacing the content.
		galhoRoot.getFilhos() //
				.add(new ItemOpcao(R.get("telaprincipal.opcao.configmodulo"), ItemOpcaoCor.VIOLETA, null) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.config.configinicial"), ItemOpcaoCor.VIOLETA, null)) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.config.entradas"), ItemOpcaoCor.VIOLETA, new OpcaoConfigMod_EntradasSensores())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.config.saidas"), ItemOpcaoCor.VIOLETA, new OpcaoConfigMod_Saidas())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.config.diagramaentradassaidas"), ItemOpcaoCor.VIOLETA, new OpcaoConfigMod_DiagramaEntradasSaidas())));

		galhoRoot.getFilhos() //
				.add(new ItemOpcao(R.get("telaprincipal.opcao.datalogger"), ItemOpcaoCor.AMARELO, null) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.dlog.configuracoes"), ItemOpcaoCor.AMARELO, new OpcaoDatalogger_Config())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.dlog.selecionarcanais"), ItemOpcaoCor.AMARELO, new OpcaoDatalogger_Canais())));

		galhoRoot.getFilhos() //
				.add(new ItemOpcao(R.get("telaprincipal.opcao.redecan"), ItemOpcaoCor.VERDE, null) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.can.widebanddigital"), ItemOpcaoCor.VERDE, new OpcaoRedeCan_WidebandEgt_Setup())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.can.etps"), ItemOpcaoCor.VERDE, new OpcaoRedeCan_Etps_Setup())));

		// Reset here because the panels above are fully constructed.
		PanelOpcao.BLOQUEAR_GRAVACAO_SET_VALUE = false;

		// setar main
		this.galhoRoot = galhoRoot;
	}

	/**
	 * Creates the option tree from an unfiltered model and wires selection, keyboard and mouse
	 * handling.
	 */
	private JTree criarArvore() {

		arvore = new TreeArvore(getArvoreModelFilter(""));

		arvore.setCellRenderer(new ArvoreCellRenderer());
		arvore.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		arvore.setRootVisible(false);
		// Toggle click count 0 stops clicks from expanding or collapsing nodes.
		arvore.setToggleClickCount(0);

		arvore.addTreeWillExpandListener(new TreeWillExpandListener() {
			public void treeWillExpand(TreeExpansionEvent e) {
			};

			// Every collapse is vetoed, so the tree stays fully expanded.
			public void treeWillCollapse(TreeExpansionEvent e) throws ExpandVetoException {
				throw new ExpandVetoException(e);
			}
		});

		expandirArvore();

		// Selection changes swap the content panel later on the event thread. The block flag is
		// tested when the event arrives, so a selection made while the flag is set is skipped
		// entirely.
		arvore.addTreeSelectionListener((TreeSelectionEvent e) -> {
			if (!bloquearSelecaoPanelArvore) {
				SwingUtilities.invokeLater(() -> {
					ItemOpcao opcao = (ItemOpcao) e.getPath().getLastPathComponent();
					tratarMudancaItemArvore(opcao);
				});
			}
		});

		arvore.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Enter on the initial-configuration or assistant item opens its dialog; on any
				// other item, Enter (like the right arrow) moves focus into the next component,
				// usually the content panel.
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					if (verificarOpcaoArvore(R.get("telaprincipal.opcao.config.configinicial"))) {
						abrirConfiguracoesIniciais();
					} else if (verificarOpcaoArvore(R.get("telaprincipal.opcao.assistenteprog"))) {
						abrirAssistenteProgramacao(true);
					} else {
						// Move o foco para o proximo componente
						FocusManager.getCurrentManager().focusNextComponent();
					}
				} else if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
					// Move o foco para o proximo componente
					FocusManager.getCurrentManager().focusNextComponent();
				}
			}
		});

		arvore.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A left click does the same, except that the dialogs are opened after the click
				// has been processed.
				if (e.getButton() == MouseEvent.BUTTON1) {
					if (verificarOpcaoArvore(R.get("telaprincipal.opcao.config.configinicial"))) {
						SwingUtilities.invokeLater(() -> {
							abrirConfiguracoesIniciais();
						});
					} else if (verificarOpcaoArvore(R.get("telaprincipal.opcao.assistenteprog"))) {
						SwingUtilities.invokeLater(() -> {
							abrirAssistenteProgramacao(true);
						});
					} else {
						// Move o foco para o proximo componente
						FocusManager.getCurrentManager().focusNextComponent();
					}
				}
			}
		});

		arvore.setSelectionRow(0);
		return arvore;
	}

	/**
	 * Compares the selected item's title with a resource text; a selection is assumed to exist.
	 */
	private boolean verificarOpcaoArvore(String texto) {
		ItemOpcao opcao = (ItemOpcao) arvore.getSelectionPath().getLastPathComponent();
		return opcao.getTitulo().equals(texto);
	}

	/**
	 * Trims and upper-cases the filter text. With no map open only the top-level items with id up
	 * to 1 remain; with a map, model-dependent pruning runs first and the text filter after it.
	 */
	private ArvoreModel getArvoreModelFilter(String filtro) {
		String criterio = "";

		if (filtro != null) {
			criterio = filtro.trim().toUpperCase();
		}

		ItemOpcao root = galhoRoot.clonar();

		if (!mapaAberto) {
			// Ids come from ItemOpcao.ID_GENERATOR, reset in criarModulosOpcoes, so they depend
			// only on the order of creation there.
			root.getFilhos().removeIf(i -> i.getId() > 1);
		} else {
			filtrarOpcaoBancadasMapTps(root);

			if (!criterio.equals("")) {
				root.filtrarFilhos(criterio);
			}
		}

		return new ArvoreModel(root);
	}

	/**
	 * Prunes and renames options in a cloned tree to match the open map: its injection and
	 * ignition layouts (2D or 3D), the bank B mode, the operating mode and the ECU model. Config
	 * values from the map are used directly as enum ordinals.
	 */
	private void filtrarOpcaoBancadasMapTps(ItemOpcao root) {
		MotorMapa motorMapa = MotorMapaFactory.getInstance();
		ModoBancadaBEnum modoBancadaB = ModoBancadaBEnum.values()[(int) motorMapa.get(MapaEnum.B0_CONFIG_MODO_BANCADA_B)];
		ModoOperacaoEnum modoOperacao = ModoOperacaoEnum.values()[(int) motorMapa.get(MapaEnum.B0_CONFIG_MODO_OPERACAO)];

		ModoMapaInjecaoIgnicao modoMapaInj = ModoMapaInjecaoIgnicao.values()[(int) motorMapa
				.get(MapaEnum.B2_CONFIG2_MAPA_INJ_3D_2D)];
		ModoMapaInjecaoIgnicao modoMapaIgn = ModoMapaInjecaoIgnicao.values()[(int) motorMapa
				.get(MapaEnum.B2_CONFIG2_MAPA_IGN_3D_2D)];

		ItemOpcao opcaoMapasInjecao = root.getFilho(R.get("telaprincipal.opcao.mapasinjecao"));
		ItemOpcao opcaoMapasIgnicao = root.getFilho(R.get("telaprincipal.opcao.mapasigncao"));

		// With a 3D injection map, the per-bank tables and the RPM correction are removed;
		// otherwise the 3D entry is removed and the bank entries are adjusted.
		if (modoMapaInj == ModoMapaInjecaoIgnicao.MAPA_3D) {
			// Remove as opcoes de mapa de injecao por bancada e a correcao por rotacao
			ItemOpcao opcaoMapaInjecao = opcaoMapasInjecao.getFilho(R.get("telaprincipal.opcao.inj.mapasinjecao"));
			ItemOpcao opcaoBancadaAxRpm3d = opcaoMapasInjecao.getFilho(R.get("telaprincipal.opcao.inj.bancadaarpm"));
			ItemOpcao opcaoBancadaBxRpm3d = opcaoMapasInjecao.getFilho(R.get("telaprincipal.opcao.inj.bancadabrpm"));
			ItemOpcao opcaoBancadaxRpm3d = opcaoMapasInjecao.getFilho(R.get("telaprincipal.opcao.inj.bancadarpm"));

			ItemOpcao opcaoCorrecaoRpm = opcaoMapasInjecao.getFilho(R.get("telaprincipal.opcao.inj.correcaorotacao"));

			if (opcaoMapaInjecao != null)
				opcaoMapasInjecao.getFilhos().remove(opcaoMapaInjecao);

			if (opcaoBancadaAxRpm3d != null)
				opcaoMapasInjecao.getFilhos().remove(opcaoBancadaAxRpm3d);

			if (opcaoBancadaBxRpm3d != null)
				opcaoMapasInjecao.getFilhos().remove(opcaoBancadaBxRpm3d);

			if (opcaoBancadaxRpm3d != null)
				opcaoMapasInjecao.getFilhos().remove(opcaoBancadaxRpm3d);

			if (opcaoCorrecaoRpm != null)
				opcaoMapasInjecao.getFilhos().remove(opcaoCorrecaoRpm);
		} else {
			// Remove a opcao de mapa 3D e ajusta as opcoes de bancada conforme o modo da
			// bancada B

			ItemOpcao opcaoMapa3d = opcaoMapasInjecao.getFilho(R.get("telaprincipal.opcao.inj.mapa3d"));
			if (opcaoMapa3d != null)
				opcaoMapasInjecao.getFilhos().remove(opcaoMapa3d);

			// Independent bank B keeps separate A and B entries. Any other mode removes the B
			// entry and retitles the A entry with the single-bank text.
			if (modoBancadaB == ModoBancadaBEnum.B_INDEPENDENTE) {
				ItemOpcao opcaoBancadaAxRpm3d = opcaoMapasInjecao.getFilho(R.get("telaprincipal.opcao.inj.bancadarpm"));
				if (opcaoBancadaAxRpm3d != null)
					opcaoBancadaAxRpm3d.setTitulo(R.get("telaprincipal.opcao.inj.bancadaarpm"));
			} else {
				// Remove campo de Bpulso quando for bancada unica
				ItemOpcao opcaoBancadaBxRpm3d = opcaoMapasInjecao.getFilho(R.get("telaprincipal.opcao.inj.bancadabrpm"));
				opcaoMapasInjecao.getFilhos().remove(opcaoBancadaBxRpm3d);

				ItemOpcao opcaoBancadaAxRpm3d = opcaoMapasInjecao.getFilho(R.get("telaprincipal.opcao.inj.bancadaarpm"));
				if (opcaoBancadaAxRpm3d != null)
					opcaoBancadaAxRpm3d.setTitulo(R.get("telaprincipal.opcao.inj.bancadarpm"));
			}
		}

		// Ajusta o titulo da correcao por TPS/MAP conforme o modo de operacao
		if (modoOperacao == ModoOperacaoEnum.ASPIRADO_TPS) {
			ItemOpcao opcaoTps = opcaoMapasInjecao.getFilho(R.get("telaprincipal.opcao.inj.correcaotps"));
			if (opcaoTps != null)
				opcaoTps.setTitulo(R.get("telaprincipal.opcao.inj.correcaomap"));
		} else {
			ItemOpcao opcaoMap = opcaoMapasInjecao.getFilho(R.get("telaprincipal.opcao.inj.correcaomap"));
			if (opcaoMap != null)
				opcaoMap.setTitulo(R.get("telaprincipal.opcao.inj.correcaotps"));
		}

		// Remover campos quando for modo mapa 3D
		if (modoMapaIgn == ModoMapaInjecaoIgnicao.MAPA_3D) {
			ItemOpcao opcaoMapaPrincipalMap3d = opcaoMapasIgnicao
					.getFilho(R.get("telaprincipal.opcao.ign.mapaprincipalrpmmap"));
			ItemOpcao opcaoAvancoRpm = opcaoMapasIgnicao.getFilho(R.get("telaprincipal.opcao.ign.avancorpm"));

			if (opcaoMapaPrincipalMap3d != null)
				opcaoMapasIgnicao.getFilhos().remove(opcaoMapaPrincipalMap3d);

			if (opcaoAvancoRpm != null)
				opcaoMapasIgnicao.getFilhos().remove(opcaoAvancoRpm);

			if (modoOperacao == ModoOperacaoEnum.ASPIRADO_TPS) {
				ItemOpcao opcaoCorrecaoTps = opcaoMapasIgnicao.getFilho(R.get("telaprincipal.opcao.ign.correcaotps"));
				if (opcaoCorrecaoTps != null)
					opcaoMapasIgnicao.getFilhos().remove(opcaoCorrecaoTps);
			} else {
				ItemOpcao opcaoCorrecaoMap = opcaoMapasIgnicao.getFilho(R.get("telaprincipal.opcao.ign.correcaomap"));
				if (opcaoCorrecaoMap != null)
					opcaoMapasIgnicao.getFilhos().remove(opcaoCorrecaoMap);
			}
		} else {
			ItemOpcao opcaoMapa3d = opcaoMapasIgnicao.getFilho(R.get("telaprincipal.opcao.ign.mapa3d"));
			if (opcaoMapa3d != null)
				opcaoMapasIgnicao.getFilhos().remove(opcaoMapa3d);
		}

		// Probe learning, per-cylinder correction and injection advance stay only for BOX_INJECT.
		if (MotorMapaFactory.getInstance().getModeloECU() != ModeloECU.BOX_INJECT) {
			ItemOpcao opcaosondaLearn = opcaoMapasInjecao.getFilho(R.get("telaprincipal.opcao.inj.sondalearn"));
			if (opcaosondaLearn != null)
				opcaoMapasInjecao.getFilhos().remove(opcaosondaLearn);

			ItemOpcao opcaoCorrIndividualCilindro = opcaoMapasInjecao
					.getFilho(R.get("telaprincipal.opcao.inj.correcaoindividualcilindro"));
			opcaoMapasInjecao.getFilhos().remove(opcaoCorrIndividualCilindro);

			ItemOpcao opcaoAvancoInjecao = opcaoMapasInjecao.getFilho(R.get("telaprincipal.opcao.inj.avancoinjecao"));
			opcaoMapasInjecao.getFilhos().remove(opcaoAvancoInjecao);
		}

		// These three models lose the valet limiter and the odometer options.
		if (MotorMapaFactory.getInstance().getModeloECU() == ModeloECU.FUEL_INJECT
				|| MotorMapaFactory.getInstance().getModeloECU() == ModeloECU.POWER_INJECT
				|| MotorMapaFactory.getInstance().getModeloECU() == ModeloECU.POWER_INJECT_LCD) {
			ItemOpcao opcaoProtecaoMotor = root.getFilho(R.get("telaprincipal.opcao.protecoesmotor"));
			ItemOpcao opcaoValet = opcaoProtecaoMotor
					.getFilho(R.get("telaprincipal.opcao.protecoesmotor.valetlimiter"));
			opcaoProtecaoMotor.getFilhos().remove(opcaoValet);

			ItemOpcao opcaoFuncoesEsp = root.getFilho(R.get("telaprincipal.opcao.funcoesespeciais"));
			ItemOpcao opcaoOdometro = opcaoFuncoesEsp.getFilho(R.get("telaprincipal.opcao.esp.odometro"));
			if (opcaoOdometro != null)
				opcaoFuncoesEsp.getFilhos().remove(opcaoOdometro);

		}

		// The map-data item shows the open map's name after its title.
		root.getFilho(R.get("telaprincipal.opcao.dadosmapa"))
				.setTitulo(R.get("telaprincipal.opcao.dadosmapa") + ": " + MotorMapaFactory.getInstance().getNomeMapa());
	}

	/**
	 * getRowCount grows as rows expand, and it is read again on each pass, so nested levels are
	 * expanded too.
	 */
	private void expandirArvore() {
		for (int i = 0; i < arvore.getRowCount(); i++)
			arvore.expandRow(i);
	}

	/**
	 * Shows the panel of the chosen item. Items without a panel are ignored and the current panel
	 * is not rebuilt. The panel gets a new scroll pane with keyboard scrolling disabled, then the
	 * previous panel is closed, pending real-time changes are flushed to flash and the new panel
	 * loads its data.
	 */
	private void tratarMudancaItemArvore(ItemOpcao opcao) {
		PanelOpcao opcaoPanel = opcao.getPanel();
		if (opcaoPanel != null) {
			if (panelConteudo.getComponents().length > 0) {
				// Reselecting the item already shown does nothing, so its state is not reloaded.
				if (panelConteudo.getComponent(0) == opcaoPanel.getPanel())
					return;

				panelConteudo.remove(0);
			}

			CellConstraints cc = new CellConstraints();

			JScrollPane scrollPanel = new JScrollPane(opcaoPanel.getPanel());
			scrollPanel.getVerticalScrollBar().setUnitIncrement(10);
			scrollPanel.getHorizontalScrollBar().setUnitIncrement(10);

			// Arrow keys are left to the panel's own controls instead of scrolling the pane.
			String[] keys = new String[] { "unitScrollUp", "unitScrollDown", "unitScrollRight", "unitScrollLeft" };
			for (String key : keys) {
				scrollPanel.getActionMap().put(key, new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent e) {
					}
				});
			}

			panelConteudo.add(scrollPanel, cc.xy(1, 1));
			panelConteudo.scrollRectToVisible(new Rectangle(0, 0, 1, 1));

			panelConteudo.revalidate();
			panelConteudo.updateUI();

			// The old panel is closed only after the new one is in place.
			if (panelOpcaoAberto != null)
				panelOpcaoAberto.eventoFechar();

			panelOpcaoAberto = opcaoPanel;

			// Switching options in real time writes pending changes to flash and moves the
			// baseline, on a separate thread so the event thread is not held.
			if (ComunicadorEcu.getCurrentInstance().isModoTempoReal())
				new Thread(() -> confirmarAlteracoesMemoriaFlash(true)).start();

			if (!bloquearSelecaoPanelArvore)
				SwingUtilities.invokeLater(this::atualizarPanelOpcoesAberto);
		}
	}

	private JPanel criarPanelConteudo() {
		FormLayout layout = new FormLayout("fill:min:grow", "fill:min:grow");
		return new JPanel(layout);
	}

	/**
	 * One-second balloon anchored on the connection label of the status bar.
	 */
	public void escreverMensagemBalao(String msg) {
		BalloonTip balao = new BalloonTip(lblStatusConectado, msg);
		TimingUtils.showTimedBalloon(balao, 1000);
	}

	private void abrirAssistenteProgramacao(boolean iniciarDoComeco) {
		new TelaAssistenteProgramacao(tela, iniciarDoComeco);
	}

	/**
	 * After a map is loaded, decides whether to show the converted-map notice, open the initial
	 * configuration, open the programming assistant or enter real time. The state is captured now;
	 * the dialogs run on the event thread.
	 */
	private void verificarAssistenteProgramacao() {
		ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();

		MotorMapa motorMapa = MotorMapaFactory.getInstance();
		MotorMapa motorBasedMapa = MotorMapaFactory.getBasedMapa();

		// Right after loading both instances hold the same bytes, so a difference here comes from
		// processing done while the map was set; the list of change events from
		// ValoresOperacionais is then shown.
		boolean mapasIguais = Arrays.equals(motorMapa.getMapa(), motorBasedMapa.getMapa());

		int checkMapaConfig = (int) motorMapa.get(MapaEnum.B0_CHECK_MAPA_CONFIGURADO);
		int stepConfigProduto = (int) motorMapa.get(MapaEnum.B2_STEP_CONFIG_PRODUTO);

		boolean passosEmAberto;
		// Steps before CALIBRAR_TPS are open in any case; that step and later ones count as open
		// only with a connected ECU in real time. Example: at CALIBRAR_TPS without real time
		// nothing is open, and if the map has the expected configuration value nothing opens.
		if (stepConfigProduto != PassosAssistenteProgramacaoEnum.CONCLUIDO.ordinal()) {
			if (stepConfigProduto >= PassosAssistenteProgramacaoEnum.CALIBRAR_TPS.ordinal()) {
				if (comunicadorEcu.isEcuConectada() && comunicadorEcu.isModoTempoReal()) {
					passosEmAberto = true;
				} else {
					// Aguarda conexão com a ECU para executar assistente de programacao
					passosEmAberto = false;
				}
			} else {
				passosEmAberto = true;
			}
		} else {
			passosEmAberto = false;
		}

		new Thread(() -> SwingUtilities.invokeLater(() -> {
			if (!mapasIguais && !novoMapaAssistenteProg) {
				List<EventoAlteracaoItem> listaAlteracoes = ValoresOperacionais.eventoAleracao.getLista();
				new TelaMapaConvertido(tela, listaAlteracoes).abrir();
			}

			// Any configuration value other than 0b110011, with no open step, opens the initial
			// configuration.
			if (checkMapaConfig != 0b110011 && !passosEmAberto) {
				abrirConfiguracoesIniciais();
			} else if (passosEmAberto) {
				// A map just read from the ECU with no map open before enters real time by
				// clicking the toggle; entering real time calls this check again, which then opens
				// the assistant.
				if (leuEcuSemMapaAberto && comunicadorEcu.isEcuConectada() && !isModoTempoReal()
						&& !novoMapaAssistenteProg) {
					botaoTempoReal.doClick();
				} else {
					SwingUtilities.invokeLater(() -> abrirAssistenteProgramacao(false));

					novoMapaAssistenteProg = false;
				}
			}
		})).start();

	}

	/**
	 * Debug aid: every change in the map is printed as field name, address, old and new value in
	 * fixed-width columns; each print is queued on the event thread, so output follows
	 * event-thread order.
	 */
	private static void exibirDebugConsole() {
		MotorMapaFactory.getInstance().getListenersGlobais().add((ChangeEventMotorMapa) (campo, oldValue, newValue, endereco) -> {
			Thread processo = new Thread(() -> {
				SwingUtilities.invokeLater(() -> {
					System.out.printf("%-30s   %2d   %5s   %5s%n", campo.name(), endereco, oldValue, newValue);
				});
			});
			processo.start();
			return true;
		});
	}

	/**
	 * Pending real-time changes go to flash without moving the baseline first; if the dialog
	 * generated a map, every control is refreshed afterwards.
	 */
	private void abrirConfiguracoesIniciais() {
		confirmarAlteracoesMemoriaFlash(false);

		TelaConfigModulo telaConfigModulo = new TelaConfigModulo(tela);
		boolean gerouMapa = telaConfigModulo.abrir();
		if (gerouMapa) {
			// Aguarda a execucao
			SwingUtilities.invokeLater(this::atualizarDadosControles);
		}
	}

	/**
	 * The basic-map generator requires the configuration value 0b110011. Otherwise the user may
	 * run the initial configuration instead, and the method returns either way.
	 */
	private void abrirGerarMapaBasico() {
		confirmarAlteracoesMemoriaFlash(false);

		MotorMapa motorMapa = MotorMapaFactory.getInstance();
		int mapaConfigurado = (int) motorMapa.get(MapaEnum.B0_CHECK_MAPA_CONFIGURADO);

		if (mapaConfigurado != 0b110011) {
			int opcao = JOptionPane.showConfirmDialog(tela, R.get("telaprincipal.msgexecuteconfiginicial"),
					R.get("msg.atencao"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			if (opcao == JOptionPane.OK_OPTION) {
				abrirConfiguracoesIniciais();
			}

			return;
		}

		TelaMapaBasico telaMapaBasico = new TelaMapaBasico(tela);
		boolean gerouMapa = telaMapaBasico.abrir();
		if (gerouMapa) {
			// Aguarda a execucao
			SwingUtilities.invokeLater(() -> {
				// With a 3D chart open, selecting the first row again rebuilds the view; other
				// panels just reload their data.
				if (verificarOpcaoGrafico3D()) {
					arvore.setSelectionInterval(0, 0);
				} else {
					atualizarPanelOpcoesAberto();
				}
			});
		}
	}

	private void abrirPinheirinho() {
		new TelaPinheirinho(tela).abrir();
	}

	private void enviarPorEmail() {
		confirmarAlteracoesMemoriaFlash(false);

		// Passing false forces the save prompt for a map with no file, so a file exists to attach;
		// answering No returns false and nothing is sent.
		if (verificarMapaEmEdicaoNaoSalvo(false)) {
			new TelaEnvioConteudo(tela, new File(enderecoMapa),
					R.get("envioemail.mapa") + " " + MotorMapaFactory.getInstance().getModeloECU().getNome());
		}
	}

    /**
     * Pending changes are flushed first. After a successful map switch, operacaoTrocaMapa makes
     * the following read run the assistant check even in real time.
     */
    private void trocarMapa() {
		confirmarAlteracoesMemoriaFlash(false);
        
        SwingUtilities.invokeLater(() -> {
            // Exibir tela de seleção
            if (new TelaTrocarMapaEcu(tela).abrir()) {

                // Troca bem sucedida
                operacaoTrocaMapa = true;

                lerEcuCarregando();
            }
        });
	}

    /**
     * Pending real-time changes are flushed before the copy dialog opens.
     */
    private void salvarCopiaMapa() {
        confirmarAlteracoesMemoriaFlash(false);

        SwingUtilities.invokeLater(() -> {
            // Exibir tela para salvar cópia
            new TelaSalvarCopiaMapaEcu(tela).abrir();
        });

    }

    /**
     * Resets the ECU's current map after confirmation. The ECU command runs on a SwingWorker
     * thread and done() runs on the event thread, which then re-reads the map behind the waiting
     * screen.
     */
    private void resetarMapa() {
        confirmarAlteracoesMemoriaFlash(false);

        // Confirmar a ação junto ao usuário
        int opcao = JOptionPane.showConfirmDialog(
                tela,
                R.get("telaprincipal.msgconfirmaresetmapa"),
                R.get("msg.atencao"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE
        );

        // Any answer other than Yes, including closing the dialog, stops here.
        if (opcao != JOptionPane.YES_OPTION) {
            return;
        }

        // Desabilitar o botão enquanto o comando é processado
        botaoResetarMapa.setEnabled(false);

        // doInBackground only sends the reset; get() in done() rethrows its failure wrapped, with
        // the ECU exception as the cause.
        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {

            @Override
            protected Void doInBackground() throws Exception {
                // Solicitar reset da ECU
                try {
                    ComunicadorEcu.getCurrentInstance().resetarMapaAtual();
                } catch (Exception e) {
                    throw e;
                }
                return null;
            }

            @Override
            protected void done() {
                // Reabilitar o botão
                botaoResetarMapa.setEnabled(true);
                
                // Se a ação ocorreu com sucesso
                try {
                    get();
                    
                    // The re-read is internal, so its "map read" balloon is suppressed and
                    // operacaoTrocaMapa runs the assistant check in real time.
                    naoNotificarTempoReal = true;
                    
                    // Efetua a recuperação de mapa e exibe tela de carregamento até que termine
                    operacaoTrocaMapa = true;

                    lerEcuCarregando();

                    new Thread(() -> {
                        // Aguardar até que esteja parado de ler o mapa
                        while (lendoMapaEcu) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } catch (Exception ex) {
                    // ECU failures are shown to the user; others are printed and logged.
                    Exception cause = (Exception) ex.getCause();
                    if (cause instanceof EcuException) {
                        TrataErro.tratar(tela, cause);
                    } else {
                        ex.printStackTrace();
                        TrataErro.gravarLog(cause);
                    }
                }
            }
        };

        worker.execute();
	}
	
	/**
	 * The first flush keeps the baseline. Inside the queued task the changes are flushed again
	 * with the baseline moved, before calibration starts.
	 */
	private void calibrar() {
        confirmarAlteracoesMemoriaFlash(false);

        // Exibir tela de calibração
        SwingUtilities.invokeLater(() -> {
            // Antes de ir para Calibração, gravar as alterações
            confirmarAlteracoesMemoriaFlash(true);
            
            // When abrir returns in real time, the map is read again from the ECU behind the
            // waiting screen on a worker thread.
            new TelaCalibracao(tela).abrir();

            // Após fechar a Calibração, verificar se é necessário ler a ECU novamente
            if (isModoTempoReal()) {
                new Thread(() -> {
                    // Exibir mensagem de carregamento
                    TelaCarregandoEcu telaCarregandoEcu = new TelaCarregandoEcu(tela);
                    telaCarregandoEcu.abrir();

                    try {
                        // Without a connection nothing is read, and finally still closes the
                        // waiting screen.
                        if (!isEcuConectada) {
                            return;
                        }

                        // Aguardar a finalização da gravação para iniciar a leitura do mapa
                        try {Thread.sleep(1000);} catch (InterruptedException e) {e.printStackTrace();}

                        // Waits 1 s for the write to finish before reading, and suppresses the
                        // balloon for this internal read.
                        naoNotificarTempoReal = true;

                        // Ler o mapa da ECU
                        lerEcu();

                        if (lendoMapaEcu) {
                            // Aguardar leitura do mapa da ECU
                            try {
                                while (lendoMapaEcu) {
                                    Thread.sleep(100);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } finally {
                        telaCarregandoEcu.fechar();
                    }
                }).start();
            }
        });
	}
	
	/**
	 * Pending real-time changes are flushed before the password dialog opens.
	 */
	private void configurarSenha() {
        confirmarAlteracoesMemoriaFlash(false);

        SwingUtilities.invokeLater(() -> {
            // Exibir a tela de opções de senha
            new TelaOpcaoSenha(tela).abrir();
        });
	}

    private void abrirOdometro() {
        SwingUtilities.invokeLater(() -> {
            new TelaOdometro(tela).abrir();
        });
    }

    //#regiao Recorrente

    /**
     * Executa o comando Rápido de Datalogger
     */
    private void executarComandoRapidoDatalogger() {
        // A manual press sends the command immediately; the returned status updates the button,
        // and errors go to TrataErro.
        try {
            ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
            EcuDataloggerComandoRapido retorno = comunicadorEcu.processarComandoRapidoDatalogger(false);
            atualizarStatusBotaoDatalogger(retorno);
        } catch (Exception ex) {
            TrataErro.tratar(ex);
        }
    }

    /**
     * Atualiza o status do botão da Datalogger
     * @param retorno Retorno do comando Rápido de Datalogger
     */
    private void atualizarStatusBotaoDatalogger(EcuDataloggerComandoRapido retorno) {
        // While recording, each call swaps between the on and off icons; at the appearance
        // thread's 500 ms rate the light is on for 500 ms and off for 500 ms. The flag flips on
        // the calling thread while the icon changes are queued on the event thread.
        if (retorno != null && retorno.isGravando()) {
            // Datalogger gravando: alterna a luz do botão
            if (flagLuzDatalogger) {
                SwingUtilities.invokeLater(() -> {
                    botaoDatalogger.setIcon(new ImageIcon(getClass().getResource("/images/rec_on.png")));
                });
            } else {
                SwingUtilities.invokeLater(() -> {
                    botaoDatalogger.setIcon(new ImageIcon(getClass().getResource("/images/rec_off.png")));
                });
            }

            // Inverte a flag
            flagLuzDatalogger = !flagLuzDatalogger;

        } else {
            // Datalogger sem gravação
            SwingUtilities.invokeLater(() -> {
                botaoDatalogger.setIcon(new ImageIcon(getClass().getResource("/images/rec_off.png")));
            });
        }

        SwingUtilities.invokeLater(() -> {
            // The button is usable only while the ECU is connected.
            botaoDatalogger.setEnabled(isEcuConectada);
        });
    }

    //#endregion

    private void entrarEmTempoReal() {
        // Verificar se há mapa em edição que necessita ser salvo
        if (!verificarMapaEmEdicaoNaoSalvo(true)) {
            // Unsaved-map prompt aborted: the toggle and the powerGripPanel toggle are reset and
            // real time is not entered.
            botaoTempoReal.setSelected(false);
            botaoTempoReal.setEnabled(isEcuConectada);
            powerGripPanel.setBotaoTempoRealSelected(false);
            modoTempoReal = false;
            return;
        }

        // Verificar se necessita pegar os dados vindos do PowerGrip
        if (!mapaPowerGripVerificadoTempoReal) {
            // Verificar se há mapa em edição que necessita ser salvo
            if (!powerGripPanel.verificarMapaEmEdicaoNaoSalvo(true)) {
                botaoTempoReal.setSelected(false);
                botaoTempoReal.setEnabled(isEcuConectada);
                powerGripPanel.setBotaoTempoRealSelected(false);
                modoTempoReal = false;
                return;
            }
        } else {
            // The flag set by executarBotaoTempoReal is consumed here, so the skip applies only
            // once.
            mapaPowerGripVerificadoTempoReal = false;
        }
        
        // Sequence: both toggles are disabled, the ECU map is read, then the powerGripPanel map,
        // then entrarModuloTempoReal starts real time; only then are alerts started, the 3D trail
        // cleared, the real-time buttons shown and the assistant checked. Any failed read ends the
        // attempt without real time.
        modoTempoReal = true;
        
        // Desabilita o botão Tempo Real nas duas interfaces
        botaoTempoReal.setEnabled(false);
        powerGripPanel.setBotaoTempoRealEnabled(false);
        // Set before lerEcu is queued, so the waiting thread started below cannot see false and
        // move on before the read has started.
        lendoMapaEcu = true;
        // Also set in advance: it stays true unless the read completes, and the waiting thread
        // treats true as a failure.
        finalizarTempoRealLerMapa = true;

        // Exibe tela de aguarde
        TelaCarregandoEcu telaCarregandoEcu = new TelaCarregandoEcu(tela);
        telaCarregandoEcu.abrir();

        // Realiza a leitura do mapa da ECU
        SwingUtilities.invokeLater(this::lerEcu);

        // Aguarda até o fim da leitura
        new Thread(() -> {
            try {
                // Aguardar até que seja finalizado a leitura dos mapas na ECU antes de colocar no tempo real 
                while (lendoMapaEcu) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Se a leitura não liberou a entrada, não entrar no Tempo Real
                if (finalizarTempoRealLerMapa) {
                    // The ECU read did not complete, so real time is abandoned.
                    SwingUtilities.invokeLater(() -> {
                        botaoTempoReal.setSelected(false);
                    });
                    modoTempoReal = false;
                    return;
                }

                try {Thread.sleep(5);} catch (InterruptedException e) {e.printStackTrace();}

                // Solicitar a leitura do PowerGrip            
                powerGripPanel.lerPowerGrip();

                // Aguardar até que seja finalizado a leitura dos mapas no Power Grip antes de colocar no tempo real 
                while (powerGripPanel.isLendoMapaEcu()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Se a leitura não liberou a entrada, não entrar no Tempo Real
                if (powerGripPanel.isFinalizarTempoRealLerMapa()) {
                    // Same check after the powerGripPanel read.
                    SwingUtilities.invokeLater(() -> {
                        botaoTempoReal.setSelected(false);
                    });
                    modoTempoReal = false;
                    return;
                }

                // Colocar as duas interfaces em Tempo Real
                // Abre o módulo de Tempo real
                if (!entrarModuloTempoReal()) {
                    // entrarModuloTempoReal has already reset the flags and the toggle when it
                    // returns false.
                    return;
                }

                // Marcar o botão
                powerGripPanel.setBotaoTempoRealSelected(true);

                // Iniciar o monitoramento de alertas
                MotorAlerta.getInstance().iniciarMonitoramento();

                // Limpar o rastro do mapa 3D
                MotorRastroMapa3d.getInstance().zerar();

                // Exibir os botões de Tempo Real
                SwingUtilities.invokeLater(this::exibirBotoesTempoReal);

                // Verificar o assistente de programação
                verificarAssistenteProgramacao();

            } finally {
                // Reabilitar o botão
                SwingUtilities.invokeLater(() -> {
                    // The toggle is enabled again and the waiting screen closed whether or not
                    // real time started.
                    botaoTempoReal.setEnabled(true);
                });

                // Remover a mensagem de carregamento
                telaCarregandoEcu.fechar();
            }
        }).start();
    }

    /**
     * Waits for both reads, stops if either failed, puts the ECU into edit mode and starts three
     * loops that run while the communicator stays in real time; then real time starts in
     * powerGripPanel. Returns false when nothing was started.
     */
    private boolean entrarModuloTempoReal() {
        // Aguardar até que seja finalizado a leitura dos mapas na ECU antes de colocar no tempo real
        if (lendoMapaEcu) {
            try {
                while (lendoMapaEcu) {
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Aguardar até que seja finalizado a leitura dos mapas no Power Grip antes de colocar no tempo real 
        if (powerGripPanel.isLendoMapaEcu()) {
            try {
                while (powerGripPanel.isLendoMapaEcu()) {
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Se a leitura não liberou a entrada, não entrar no Tempo Real
        if (finalizarTempoRealLerMapa) {
            // This and the next check repeat the caller's tests because this method is also
            // reached from the tab listener.
            SwingUtilities.invokeLater(() -> {
                botaoTempoReal.setSelected(false);
            });
            modoTempoReal = false;
            return false;
        }

        // Se a leitura não liberou a entrada, não entrar no Tempo Real
        if (powerGripPanel.isFinalizarTempoRealLerMapa()) {
            SwingUtilities.invokeLater(() -> {
                botaoTempoReal.setSelected(false);
            });
            modoTempoReal = false;
            return false;
        }

        // Iniciar o motor de medição
        MotorSondaLearn.getInstance().iniciarMonitoramento();

        // Colocar a ECU em Tempo Real
        ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
        // A failure entering edit mode ends real time through tratarErroTempoReal before anything
        // else is started.
        try {
            comunicadorEcu.entrarModoEdicao();
        } catch (Exception e) {
            tratarErroTempoReal(e);
            return false;
        }
        // Set only after edit mode was entered; the three loops below run while this stays true.
        comunicadorEcu.setModoTempoReal(true);

        // Notifies the ECU every 900 ms that real time is still active. An ECU error calls
        // tratarErroTempoReal, which leaves real time, so the loop ends.
        new Thread(() -> {
            while (comunicadorEcu.isModoTempoReal()) {
                try {
                    // Enviar a notificação de Tempo Real
                    comunicadorEcu.notificarTempoReal();

                    // Aguarda para a nova operação
                    Thread.sleep(900);
                } catch (EcuException ee) {
                    tratarErroTempoReal(ee);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
            System.out.println("Saiu do notificador");
        }).start();

        // Exibe o tempo para gravação do mapas na EEPROM
        new Thread(() -> {
            // Ticks every 100 ms and acts every 1000 ms on the communicator's change counter:
            // positive shows the remaining seconds on the send button and counts down, 0 writes to
            // flash, negative restores the plain label. Example: a counter of 3 shows "03 s", "02
            // s", "01 s" over three seconds and writes on the fourth.
            int timer = 0;
            while (comunicadorEcu.isModoTempoReal()) {
                if (timer >= 1000) {
                    // Buscar pelo tempo atual para autogravação na EEPROM
                    try {
                        int contadorAlteracoes = comunicadorEcu.getContadorAlteracoes();
                        // The seconds are formatted with two digits, matching the room reserved
                        // when the button was created.
                        if (contadorAlteracoes > 0) {
                            // Exibir o tempo atual no botão
                            final int valorExibir = contadorAlteracoes;
                            SwingUtilities.invokeLater(() -> {
                                botaoEnviarEcu.setText(String.format("%s (%02d s)", R.get("telaprincipal.botaosalvarecu"), valorExibir));
                            });
                            contadorAlteracoes--;
                            comunicadorEcu.setContadorAlteracoes(contadorAlteracoes);
                        } else if (contadorAlteracoes == 0) {
                            // Confirmar a gravação as alterações na memória Flash
                            confirmarAlteracoesMemoriaFlash(false);
                        } else {
                            // Restaurar o texto no botão
                            SwingUtilities.invokeLater(() -> {
                                botaoEnviarEcu.setText(R.get("telaprincipal.botaosalvarecu"));
                            });
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // Garantir que o tempo real continue acionado
                    if (!botaoTempoReal.isSelected()) {
                        // If the toggle was cleared by other code, real time is left from here.
                        sairDoTempoReal();
                    }

                    // Reinicia a contagem
                    timer = 0;
                }
                try {
                    Thread.sleep(100);
                    timer+=100;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        // Verifica se o mapa foi alterado para habilitar o botão cancelar
        new Thread(() -> {
            // Every 500 ms compares the edited map's bytes and names with the baseline; any
            // difference enables Cancel.
            int timer = 0;
            while (comunicadorEcu.isModoTempoReal()) {

                if (timer >= 500) {
                    try {
                        byte[] mapa = MotorMapaFactory.getInstance().getMapa();
                        byte[] basedMapa = MotorMapaFactory.getBasedMapa().getMapa();

                        String nomeMapa = MotorMapaFactory.getInstance().getNomeMapa();
                        String nomeBasedMapa = MotorMapaFactory.getBasedMapa().getNomeMapa();

                        String nomeModulo = MotorMapaFactory.getInstance().getNomeModulo();
                        String nomeBasedModulo = MotorMapaFactory.getBasedMapa().getNomeModulo();

                        boolean mapasIguais = Arrays.equals(mapa, basedMapa) && nomeMapa.equals(nomeBasedMapa) && nomeModulo.equals(nomeBasedModulo);

                        SwingUtilities.invokeLater(() -> {
                            // Habilitar o Botão cancelar se os mapas são diferentes
                            botaoCancelar.setEnabled(!mapasIguais);

                            // Once edited and baseline match again, the countdown is turned off
                            // with -1.
                            if (mapasIguais) {
                                // Desativar a contagem para gravação
                                ComunicadorEcu.getCurrentInstance().setContadorAlteracoes(-1);
                            }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    timer = 0;
                }
                try {
                    Thread.sleep(100);
                    timer+=100;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Cancel is disabled once real time ends.
            SwingUtilities.invokeLater(() -> {botaoCancelar.setEnabled(false);});
        }).start();

        // Colocar o PowerGrip em Tempo Real
        powerGripPanel.entrarModuloTempoReal();

        return true;
    }

    /**
     * Re-reads the ECU map on a worker thread behind the waiting screen, after a map switch or
     * reset, and waits until the read ends; the "map read" balloon is suppressed.
     */
    private void lerEcuCarregando() {
        new Thread(() -> {
            // Exibir mensagem de carregamento
            TelaCarregandoEcu telaCarregandoEcu = new TelaCarregandoEcu(tela);
            telaCarregandoEcu.abrir();

            try {
                // Without a connection nothing is read; finally still closes the waiting screen.
                if (!isEcuConectada) {
                    return;
                }

                naoNotificarTempoReal = true;

                // Ler o mapa da ECU
                lerEcu();

                if (lendoMapaEcu) {
                    // Aguardar leitura do mapa da ECU
                    try {
                        while (lendoMapaEcu) {
                            Thread.sleep(100);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                telaCarregandoEcu.fechar();
            }
        }).start();
    }

    /**
     * Trata erros do Tempo Real
     * @param ex Exception
     */
    private void tratarErroTempoReal(Exception ex) {
        // Handles a real-time failure: marks the communicator's error, clears the real-time state
        // of both modules, shows a balloon, empties the communicator's buffers, leaves real time
        // and reports the error, to the user for ECU errors and to the log otherwise.
        ComunicadorEcu.getCurrentInstance().marcarErro();

        modoTempoReal = false;
        botaoTempoReal.setSelected(false);
        powerGripPanel.setBotaoTempoRealSelected(false);

        BalloonTip balao = new BalloonTip(lblStatusConectado, R.get("telaprincipal.msgtemporealdesativado"));
        TimingUtils.showTimedBalloon(balao, 2000);

        exibirNomeMapaTitulo();
        ComunicadorEcu.getCurrentInstance().esvaziarBuffers();

        sairModuloTempoReal();

        // Exibir o nome do mapa no título
        exibirNomeMapaTitulo();

        // Exibir os botões de Tempo Real
        SwingUtilities.invokeLater(this::exibirBotoesTempoReal);

        // Tratamento de erros
        if (ex instanceof EcuException) {
            TrataErro.tratar(ex);
        } else {
            TrataErro.gravarLog(ex);
        }
    }

    /**
     * Efetua a saída do tempo real em todos os módulos
     */
    public void sairDoTempoReal() {
        //Encerrar o Tempo Real
        sairModuloTempoReal();

        // Parar o motor de alerta
        MotorAlerta.getInstance().finalizarMonitoramento();

        // Leaves the ECU module first, which waits for pending writes, then stops alerts, then
        // resets both modules' screens. Leaving real time also closes the map.
        modoTempoReal = false;

        // Efetua as Saidas
        sairAmbienteTempoReal();
        powerGripPanel.sairAmbienteTempoReal();
    }

    /**
     * Exibir as opções gerais após a saída do tempo real
     */
    private void sairAmbienteTempoReal() {
        // On the event thread: the toggle is cleared, the first row selected, the blank map
        // loaded, the map marked closed and the tree rebuilt with only the no-map options.
        SwingUtilities.invokeLater(() -> {
            botaoTempoReal.setSelected(false);

            // Exibir os botões gerais
            exibirBotoesTempoReal();

            arvore.setSelectionRow(0);

            // Limpa o mapa
            iniciarMapaEmBranco();

            mapaAberto = false;

            // Atualizar o ambiente
            atualizarAmbiente();

            BalloonTip balao = new BalloonTip(lblStatusConectado, R.get("telaprincipal.msgtemporealdesativado"));
            TimingUtils.showTimedBalloon(balao, 2000);
        });
    }


    /**
     * Exibir os botões de acordo com o modo que está sendo executado atualmente
     */
    private void exibirBotoesTempoReal() {
        // Exibir os botões de acordo com o status do Tempo Real
        MotorMapa motorMapa = MotorMapaFactory.getInstance();
        // Sets button visibility for the current mode: file buttons outside real time, map-switch,
        // copy, reset and cancel inside it. The engine-start button appears only in real time for
        // BOX_INJECT and PRO_INJECT.
        ModeloECU modeloECU = motorMapa.getModeloECU();
        boolean isBoxInject = modeloECU == ModeloECU.BOX_INJECT;
        boolean isProInject = modeloECU == ModeloECU.PRO_INJECT;

        botaoNovoMapa.setVisible(!modoTempoReal);
        botaoAbrir.setVisible(!modoTempoReal);
        botaoLerEcu.setVisible(!modoTempoReal);
        botaoTrocarMapa.setVisible(modoTempoReal);
        botaoSalvarCopiaMapa.setVisible(modoTempoReal);
        botaoResetarMapa.setVisible(modoTempoReal);
        botaoCancelar.setVisible(modoTempoReal);
        botaoPartidaMotor.setVisible(modoTempoReal && (isBoxInject || isProInject));
        botaoPinheirinho.setEnabled(modoTempoReal);
        botaoZerarMinMax.setEnabled(modoTempoReal);

        botaoTempoReal.setEnabled(isEcuConectada);
        if (modoTempoReal) {
            // The send button turns into "save to ECU" in real time, with its tooltip to match.
            botaoEnviarEcu.setText(R.get("telaprincipal.botaosalvarecu"));
            botaoEnviarEcu.setToolTipText(R.get("telaprincipal.botaosalvarecu_tip"));
        } else {
            botaoEnviarEcu.setText(R.get("telaprincipal.botaoenviarecu"));
            botaoEnviarEcu.setToolTipText(R.get("telaprincipal.botaoenviarecu_tip"));
        }

        // Exibir as opções de acordo com o Tempo do Real
        tratarExibicaoOpcoesBarra();

        // Exibir as opções no Tempo do Real
        tratarExibicaoOpcoesBarra();
    }

    /**
     * Efetua a saída do Tempo Real.
     */
    public void sairModuloTempoReal() {
        // Leaves real time and blocks the caller until the helper thread has waited for running
        // reads and for the pending write lists to empty; then powerGripPanel leaves too and the
        // ECU exits edit mode.
        ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();

        // Atomic so the helper's final write is seen by the waiting loop on the calling thread.
        AtomicBoolean processando = new AtomicBoolean(true);
        MotorSondaLearn.getInstance().pararMonitoramento();

        // Cleared first, which also ends the three loops started by entrarModuloTempoReal.
        comunicadorEcu.setModoTempoReal(false);

        new Thread(() -> {
            try {
                // Aguardar brevemente antes de verificar as leituras
                try {Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}

                // Aguardar até que seja finalizado a leitura dos mapas na ECU
                if (lendoMapaEcu) {
                    try {
                        while (lendoMapaEcu) {
                            Thread.sleep(100);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Aguardar até que seja finalizado a leitura dos mapas no Power Grip
                if (powerGripPanel.isLendoMapaEcu()) {
                    try {
                        while (powerGripPanel.isLendoMapaEcu()) {
                            Thread.sleep(100);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Aguardar até que os mapas pendentes sejam gravados
                while ((comunicadorEcu.getListaMapasGravar().size() > 0
                        || comunicadorEcu.getListaMapasGravarPowerGrip().size() > 0) && comunicadorEcu.isEcuConectada()) {
                    // Pending writes are awaited only while the ECU stays connected, so a
                    // disconnection does not block this forever.
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // Schedules the flash write once the pending writes are done.
                    comunicadorEcu.setAgendarGravacaoNaRam(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } finally {
                // Reset in finally, so the caller is released even if a wait above throws.
                processando.set(false);
            }
        }).start();

        // Aguardar até que termine de processar o último notifier
        while (processando.get()) {
            // The calling thread, which can be the event thread, polls every 100 ms until the
            // helper finishes.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Forçando o PowerGrip sair do Tempo Real...
        powerGripPanel.sairModuloTempoReal();

        // Sai do Tempo real ECU
        try {
            // Edit mode is left last; a failure here is only printed.
            comunicadorEcu.sairModoEdicao();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Writes real-time edits to flash when the edited map differs from the baseline. Outside
     * communicator real time it does nothing. With atualizarBasedMapa the baseline takes the
     * current map, so Cancel can no longer undo these edits; without it the baseline is kept and
     * ocorreuAutoSaveTemporizado records that flash already holds edits.
     */
    public void confirmarAlteracoesMemoriaFlash (boolean atualizarBasedMapa)
    {
        ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
        if (!comunicadorEcu.isModoTempoReal())
        {
            return;
        }

        try
        {
            boolean mapasIguais = true;
            byte[] mapa = MotorMapaFactory.getInstance().getMapa();
            byte[] mapaBased = MotorMapaFactory.getBasedMapa().getMapa();
            // Only the first 2048 bytes are compared; names are compared only if the bytes match.
            for (int i = 0; i < 2 * 1024; i++)
            {
                if (mapa[i] != mapaBased[i])
                {
                    mapasIguais = false;
                    break;
                }
            }
            String nomeMapa = MotorMapaFactory.getInstance().getNomeMapa();
            String nomeBasedMapa = MotorMapaFactory.getBasedMapa().getNomeMapa();
            String nomeModulo = MotorMapaFactory.getInstance().getNomeModulo();
            String nomeBasedModulo = MotorMapaFactory.getBasedMapa().getNomeModulo();
            if (mapasIguais)
            {
                mapasIguais = nomeMapa.equals(nomeBasedMapa);
            }
            if (mapasIguais)
            {
                mapasIguais = nomeModulo.equals(nomeBasedModulo);
            }

            // The countdown is stopped whether or not anything is written.
            comunicadorEcu.setContadorAlteracoes(-1);
            if (!mapasIguais) //se mapa nao foi alterado nao pede para salvar a flash
            {
                comunicadorEcu.setAgendarGravacaoNaRam(true);
                // Example: changing tree option passes true and moves the baseline; the countdown
                // reaching zero passes false and keeps Cancel able to restore the old map.
                if (atualizarBasedMapa)
                {
                    MotorMapaFactory.getBasedMapa().setMapa(mapa, false);
                    MotorMapaFactory.getBasedMapa().setNomeMapa(nomeMapa);
                    MotorMapaFactory.getBasedMapa().setNomeModulo(nomeModulo);
                    ocorreuAutoSaveTemporizado = false;
                }
                else
                {
                    ocorreuAutoSaveTemporizado = true;
                }
                BalloonTip balao = new BalloonTip(this.lblStatusConectado, R.get("telaprincipal.msgsmartsaveexecutado"));
                TimingUtils.showTimedBalloon(balao, 2000);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Clicks the real-time toggle with the powerGripPanel unsaved check already considered done;
     * the flag is consumed by entrarEmTempoReal only once it gets past the ECU map check.
     */
    public void executarBotaoTempoReal ()
    {
        mapaPowerGripVerificadoTempoReal = true;
        botaoTempoReal.doClick();
    }

    /**
     * Clicks the monitoring toggle so its listener runs as if the user clicked it.
     */
    public void executarBotaoMonitoramento ()
    {
        botaoMonitoramento.doClick();
    }

    /**
     * Rebuilds the tree only when a setting that changes its shape has changed, then tries to
     * reselect the previous item. Selection events are blocked during the rebuild, so the fallback
     * loads the first row's panel directly.
     */
    private void atualizarArvoreMantendoPosicao ()
    {
        if (!processarAlteracaoImpactoArvore())
        {
            return;
        }
        ItemOpcao opcao = (ItemOpcao) arvore.getSelectionPath().getLastPathComponent();
        try
        {
            bloquearSelecaoPanelArvore = true;
            executarFiltragemOpcoes("");
            expandirArvore();
            boolean localizou = false;
            // Items without a panel and 3D chart panels are not reselected; the first row is shown
            // instead.
            if (opcao.getPanel() != null && !opcao.getPanel().is3DChart())
            {
                int qtdItens = this.arvore.getRowCount();
                for (int i = 0; i < qtdItens; i++)
                {
                    ItemOpcao opcaoPos = (ItemOpcao) this.arvore.getPathForRow(i).getLastPathComponent();
                    if (opcaoPos.equals(opcao))
                    {
                        this.arvore.setSelectionRow(i);
                        this.arvore.scrollRowToVisible(i);
                        localizou = true;
                        break;
                    }
                }
            }
            if (!localizou)
            {
                this.arvore.setSelectionRow(0);
                this.arvore.scrollRowToVisible(0);
                tratarMudancaItemArvore((ItemOpcao) this.arvore.getPathForRow(0).getLastPathComponent());
            }
        } finally
        {
            bloquearSelecaoPanelArvore = false;
        }
    }

    /**
     * Compares the five settings that shape the tree (bank B mode, operating mode, ECU model,
     * injection and ignition layout) with the last seen values, stores every changed value, and
     * returns true if any changed. The first call always reports a change, since the stored values
     * start null.
     */
    private boolean processarAlteracaoImpactoArvore ()
    {
        MotorMapa motorMapa = MotorMapaFactory.getInstance();
        ModoBancadaBEnum modoBancadaB = ModoBancadaBEnum.values()[((Integer) motorMapa.get(MapaEnum.B0_CONFIG_MODO_BANCADA_B))];
        ModoOperacaoEnum modoOperacao = ModoOperacaoEnum.values()[((Integer) motorMapa.get(MapaEnum.B0_CONFIG_MODO_OPERACAO))];
        ModeloECU modeloEcu = MotorMapaFactory.getInstance().getModeloECU();
        ModoMapaInjecaoIgnicao modoMapaInj = ModoMapaInjecaoIgnicao.values()[((Integer) motorMapa.get(MapaEnum.B2_CONFIG2_MAPA_INJ_3D_2D))];
        ModoMapaInjecaoIgnicao modoMapaIgn = ModoMapaInjecaoIgnicao.values()[((Integer) motorMapa.get(MapaEnum.B2_CONFIG2_MAPA_IGN_3D_2D))];

        boolean continuar = false;
        if (modoBancadaB != ultimoModoBancadaB)
        {
            continuar = true;
            ultimoModoBancadaB = modoBancadaB;
            System.out.println("Alterado: " + ultimoModoBancadaB);
        }
        if (modoOperacao != ultimoModoOperacao)
        {
            continuar = true;
            ultimoModoOperacao = modoOperacao;
        }
        if (modeloEcu != ultimoModeloEcu)
        {
            continuar = true;
            ultimoModeloEcu = modeloEcu;
        }
        if (modoMapaInj != ultimoModoMapaInj)
        {
            continuar = true;
            ultimoModoMapaInj = modoMapaInj;
        }
        if (modoMapaIgn != ultimoModoMapaIgn)
        {
            continuar = true;
            ultimoModoMapaIgn = modoMapaIgn;
        }

        return continuar;
    }

    /**
     * Selects the I/O diagram item by its title and switches to the ECU tab. The search waits
     * while selection is blocked, polling every 100 ms on the calling thread, then queues the
     * selection.
     */
    public void abrirDiagramaEntradasSaidas ()
    {
        int qtdItens = this.arvore.getRowCount();
        for (int i = 0; i < qtdItens; i++)
        {
            ItemOpcao opcaoPos = (ItemOpcao) this.arvore.getPathForRow(i).getLastPathComponent();
            if (opcaoPos.getTitulo().equals(R.get("telaprincipal.opcao.config.diagramaentradassaidas")))
            {
                try
                {
                    while (bloquearSelecaoPanelArvore)
                    {
                        Thread.sleep(100);
                    }
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                final int finalI = i;
                SwingUtilities.invokeLater(() -> arvore.setSelectionRow(finalI));
            }
        }
        setarTabModulo(ModuloEnum.ECUMANAGER);
    }

    /**
     * Same search for the input/sensor configuration item, but the row is selected directly on the
     * calling thread.
     */
    public void abrirConfigEntradasESensores ()
    {
        int qtdItens = this.arvore.getRowCount();
        for (int i = 0; i < qtdItens; i++)
        {
            ItemOpcao opcaoPos = (ItemOpcao) this.arvore.getPathForRow(i).getLastPathComponent();
            if (opcaoPos.getTitulo().equals(R.get("telaprincipal.opcao.config.entradas")))
            {
                try
                {
                    while (bloquearSelecaoPanelArvore)
                    {
                        Thread.sleep(100);
                    }
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                this.arvore.setSelectionRow(i);
            }
        }
        setarTabModulo(ModuloEnum.ECUMANAGER);
    }

    /**
     * Shows the first option of the master tree without going through a selection event; does
     * nothing before the tree exists.
     */
    public void abrirPanelWelcome ()
    {
        if (this.arvore == null)
        {
            return;
        }
        this.arvore.setSelectionRow(0);
        tratarMudancaItemArvore(galhoRoot.getFilhos().get(0));
    }

    /**
     * Selects the alerts item by title without waiting for the selection block, then switches to
     * the ECU tab.
     */
    public void abrirAlertas ()
    {
        int qtdItens = this.arvore.getRowCount();
        for (int i = 0; i < qtdItens; i++)
        {
            ItemOpcao opcaoPos = (ItemOpcao) this.arvore.getPathForRow(i).getLastPathComponent();
            if (opcaoPos.getTitulo().equals(R.get("telaprincipal.opcao.protecoesmotor.alertas")))
            {
                this.arvore.setSelectionRow(i);
            }
        }
        setarTabModulo(ModuloEnum.ECUMANAGER);
    }

    /**
     * Shows the opening screen and hides the main frame; the first row is selected and the tree
     * focused so that it is ready when the frame returns.
     */
    public void abrirTelaAbertura ()
    {
        TelaAbertura telaAbertura = new TelaAbertura();
        telaAbertura.abrir();
        this.tela.setVisible(false);
        this.arvore.setSelectionRow(0);

        this.arvore.requestFocus();
    }

    /**
     * Reloads the open panel in three ordered hooks while PanelOpcao.BLOQUEAR_GRAVACAO_SET_VALUE
     * is true. The flag is cleared 500 ms later on another thread, unless atualizarAmbiente's sync
     * is running, which clears it itself.
     */
    public void atualizarPanelOpcoesAberto ()
    {
        try
        {
            PanelOpcao.BLOQUEAR_GRAVACAO_SET_VALUE = true;
            this.panelOpcaoAberto.eventoAntesCarregarMapa();
            this.panelOpcaoAberto.carregarDadosDoMapa();
            this.panelOpcaoAberto.eventoCarregar();
        } finally
        {
            new Thread(() ->
            {
                try
                {
                    Thread.sleep(500);
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                if (emProcessoAtualizarAmbiente)
                {
                    return;
                }
                PanelOpcao.BLOQUEAR_GRAVACAO_SET_VALUE = false;
            }).start();
        }
    }

    /**
     * True when the open option panel is a 3D chart; panelOpcaoAberto must already be set.
     */
    private boolean verificarOpcaoGrafico3D ()
    {
        return panelOpcaoAberto.is3DChart();
    }

    /**
     * cria a barra de status
     */
    private JToolBar criarBarraStatus ()
    {
        // Status bar: version text, the connection, DTC and outdated-firmware labels, then the ECU
        // details. The final call puts every label in the disconnected state; it needs the toolbar
        // buttons, built earlier by criarPanelTabs.
        JToolBar barra = new JToolBar();
        barra.setFloatable(false);
        barra.add(new JLabel(String.format(R.get("telaprincipal.barrastatus"), VersaoControl.getVersion())));
        barra.addSeparator();
        barra.add(criarLabelStatusConectado());
        barra.add(criarLabelStatusModoDtc());
        barra.add(criarLabelStatusDesatualizado());
        barra.addSeparator();
        barra.add(criarLabelStatusDadosEcu());
        processarStatusEcu(false, null, null);
        return barra;
    }

    /**
     * Registers the priority connection listener. On connect it reads the bootloader data and the
     * ECU identification and updates the status; on disconnect it clears the connection state.
     */
    private void criarEventosEcu ()
    {
        final ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
        comunicadorEcu.setListenerPrioritario(new ComunicadorEcuListener()
        {
            @Override
            public void dispositivoConectado (TipoConexaoEcu tipoConexaoEcu)
            {
                if (tipoConexaoEcu == TipoConexaoEcu.ECU)
                {
                    boolean sucesso = false;
                    ecuSoftwareOlder = false;
                    EcuBootloaderIdentificacao dadosBootloader = null;
                    EcuIdentificacao dadosEcu = null;
                    try
                    {
                        // Bootloader data is optional: a failure leaves it null and identification
                        // still runs.
                        Thread.yield();
                        dadosBootloader = comunicadorEcu.getInformacaoBootloaderPelaEcu();
                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    try
                    {
                        // ate 3 tentativas de ler a identificacao enquanto a ECU estiver conectada
                        int numTentativas = 1;
                        // Up to three attempts while the ECU stays connected. A communication loss
                        // is rethrown at once; other errors release the device, wait 200 ms and
                        // retry, and the third failure is rethrown. Example: two failures then a
                        // success count as connected.
                        while (dadosEcu == null && comunicadorEcu.isEcuConectada())
                        {
                            try
                            {
                                dadosEcu = comunicadorEcu.getIdentificacao();
                            } catch (EcuSemComunicacaoException e)
                            {
                                throw e;
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                                if (numTentativas >= 3)
                                {
                                    throw e;
                                }
                                numTentativas++;
                                comunicadorEcu.liberarDispositivo();
                                Thread.sleep(200);
                            }
                        }

                        // Connected only after an identification was returned; processarStatusEcu
                        // shows the details.
                        isEcuConectada = true;
                        sucesso = true;
                        processarStatusEcu(true, dadosEcu, dadosBootloader);          //mostra informacao na tela
                    } catch (EcuVersionNotSuportedException e)
                    {
                        // Catch order matters: the two version exceptions are tested before
                        // EcuException and the generic catch below.
                        exibirMensagemEcuNaoSuportada();
                    } catch (EcuVersionOlderException e)
                    {
                        TrataErro.tratar(e);
                        // A too-old ECU software still shows as connected through the
                        // ecuSoftwareOlder branch of processarStatusEcu.
                        ecuSoftwareOlder = true;
                    } catch (EcuException e)
                    {
                        TrataErro.tratar(e);
                    } catch (Exception e)
                    {
                        TrataErro.gravarLog(e);
                    }
                    isEcuConectada = sucesso;
                    if (!sucesso)
                    {
                        // A failure still shows what the bootloader reported, which picks the
                        // older-software, monitor or disconnected branch.
                        processarStatusEcu(false, null, dadosBootloader);
                    }
                }
            }

            @Override
            public void dispositivoDesconectado (TipoConexaoEcu tipoConexaoEcu)
            {
                // Cleared for any device type; the other fields are reset only when the ECU itself
                // disconnects.
                modoTempoReal = false;
                if (tipoConexaoEcu == TipoConexaoEcu.ECU)
                {
                    isEcuConectada = false;
                    ecuSoftwareOlder = false;
                    SwingUtilities.invokeLater(() -> processarStatusEcu(false, null, null));
                }
            }
        });
    }

    /**
     * processa o status da ECU apos a leitura da ECU
     */
    private void processarStatusEcu (boolean conectado, EcuIdentificacao dadosEcu, EcuBootloaderIdentificacao dadosBootloader)
    {
        // Chooses among four states: ECU identified (green, outdated and DTC labels, ECU details
        // with a monitor suffix when the device is not the ECU itself), too-old software (green,
        // bootloader details), a monitor bootloader (green, monitor details) or disconnected (red,
        // labels cleared). It then updates buttons and shows a 1.5 s balloon.
        String mensagem;
        if (conectado)
        {
            this.lblStatusConectado.setBackground(new Color(0, 100, 0));
            this.lblStatusConectado.setText(" " + R.get("barrastatus.ecuconectada") + " ");
            firmwareDesatualizado = verificarEcuDesatualizada();
            this.lblStatusDesatualizado.setVisible(firmwareDesatualizado);
            this.lblStatusModoDtc.setVisible(dadosEcu.isModoDtc());
            if (dadosEcu.getModelo() != null)
            {
                this.lblStatusDadosEcu.setText(String.format(R.get("barrastatus.dadosecu"), dadosEcu.getModelo().getNome(), dadosEcu.getSerial(), dadosEcu.getVersaoSoftware(), dadosEcu.getVersaoEdicaoMapa(), dadosEcu.getRevisaoProcessador()));
                if (ComunicadorEcu.getCurrentInstance().getDispositivoConectado() != DispositivoConectadoEnum.ECU)
                {
                    this.lblStatusDadosEcu.setText(this.lblStatusDadosEcu.getText() + " [" + R.get("barrastatus.monitorcan") + "]");
                }
            }
            mensagem = R.get("barrastatus.msgconectado");
            if (firmwareDesatualizado)
            {
                mensagem += " - " + R.get("barrastatus.msgecudesatualizada");
            }
        } else if (ecuSoftwareOlder)
        {
            this.lblStatusConectado.setBackground(new Color(0, 100, 0));
            this.lblStatusConectado.setText(" " + R.get("barrastatus.conectado") + " ");
            this.lblStatusDadosEcu.setText(String.format(R.get("barrastatus.dadosmonitor"), dadosBootloader.getModelo().getNome(), dadosBootloader.getNumSerie(), dadosBootloader.getVersaoSoftwareFormatado()));

            mensagem = R.get("barrastatus.msgconectado");
            mensagem += " - " + R.get("barrastatus.msgecudesatualizada");

            atualizarEcuDesatualizada();
        } else if (dadosBootloader != null && dadosBootloader.getModelo() == ModeloECU.MONITOR_CAN)
        {
            this.lblStatusConectado.setBackground(new Color(0, 100, 0));
            this.lblStatusConectado.setText(" " + R.get("barrastatus.monitorconectado") + " ");
            this.lblStatusDadosEcu.setText(String.format(R.get("barrastatus.dadosmonitor"), dadosBootloader.getModelo().getNome(), dadosBootloader.getNumSerie(), dadosBootloader.getVersaoSoftwareFormatado()));
            mensagem = R.get("barrastatus.msgconectado");
            if (firmwareDesatualizado)
            {
                mensagem += " - " + R.get("barrastatus.msgecudesatualizada");
            }
        } else
        {
            this.lblStatusConectado.setBackground(new Color(178, 34, 34));
            this.lblStatusConectado.setText(" " + R.get("barrastatus.ecudesconectada") + " ");
            this.lblStatusDadosEcu.setText("");
            this.lblStatusDesatualizado.setVisible(false);
            this.lblStatusModoDtc.setVisible(false);
            mensagem = R.get("barrastatus.msgdesconectado");
        }

        // Read and password need a connection; send also needs an open map; zeroing min/max also
        // needs real time.
        this.botaoLerEcu.setEnabled(conectado);
        this.botaoEnviarEcu.setEnabled(conectado && mapaAberto);
        this.botaoSenha.setEnabled(conectado);
        this.botaoZerarMinMax.setEnabled(conectado && modoTempoReal);

        if (conectado)
        {
            // PRO_INJECT and BOX_INJECT show the odometer, the other three listed models hide it,
            // and any other model leaves it as it was.
            ModeloECU modeloEcu = dadosEcu.getModelo();
            if (modeloEcu != null)
            {
                switch (modeloEcu)
                {
                    case PRO_INJECT:
                    case BOX_INJECT:
                        botaoOdometro.setVisible(true);
                        break;
                    case FUEL_INJECT:
                    case POWER_INJECT:
                    case POWER_INJECT_LCD:
                        botaoOdometro.setVisible(false);
                        break;
                    default:
                        break;
                }
            } else
            {
                botaoOdometro.setVisible(false);
            }

        } else
        {
            botaoOdometro.setVisible(false);
        }

        // Button visibility is re-derived here; a disconnect also clears the real-time toggle.
        exibirBotoesTempoReal();
        if (!conectado)
        {
            botaoTempoReal.setSelected(false);
        }

        BalloonTip balao = new BalloonTip(this.lblStatusConectado, mensagem);
        TimingUtils.showTimedBalloon(balao, 1500);
    }

    /**
     * verifica se o firmware da ecu esta desatualizado
     */
    private boolean verificarEcuDesatualizada ()
    {
        // True when the ECU software was reported too old, or when the connected ECU's software
        // version is below the one in the local firmware definition; a reported 0xFF always counts
        // as outdated. Example: ECU 12 with local 14 gives true; ECU 15 gives false. Errors count
        // as up to date.
        try
        {
            if (ecuSoftwareOlder)
            {
                return true;
            }
            if (!this.isEcuConectada)
            {
                return false;
            }
            VersaoFirmware versaoDisponivel = VerificaVersao.getVersaoDefinicaoFirmwareLocalSistema();
            int versaoFirmwareEcu = ComunicadorEcu.getCurrentInstance().getVersaoSoftwareEcu();
            if (versaoFirmwareEcu >= versaoDisponivel.getVersaoFirmware() && versaoFirmwareEcu != 0xFF)
            {
                return false;
            }
            return true;
        } catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }

    }

    /**
     * cria a label do status: conectado
     */
    private JLabel criarLabelStatusConectado ()
    {
        // Connection label: white bold text on a raised, opaque background whose colour
        // processarStatusEcu changes with the state.
        this.lblStatusConectado = new JLabel();
        this.lblStatusConectado.setHorizontalTextPosition(SwingConstants.CENTER);
        this.lblStatusConectado.setForeground(Color.WHITE);
        Font f = this.lblStatusConectado.getFont();
        this.lblStatusConectado.setFont(new Font(f.getName(), Font.BOLD, f.getSize()));
        this.lblStatusConectado.setOpaque(true);
        this.lblStatusConectado.setBorder(new BevelBorder(javax.swing.border.BevelBorder.RAISED));
        return this.lblStatusConectado;
    }

    /**
     * cria a label do status: firmware desatualizado
     */
    private JLabel criarLabelStatusDesatualizado ()
    {
        // Outdated-firmware label with fixed text and colour, shown only when a check finds an
        // outdated ECU.
        this.lblStatusDesatualizado = new JLabel();
        this.lblStatusDesatualizado.setHorizontalTextPosition(SwingConstants.CENTER);
        this.lblStatusDesatualizado.setForeground(Color.WHITE);
        this.lblStatusDesatualizado.setBackground(new Color(255, 140, 0));
        Font f = this.lblStatusDesatualizado.getFont();
        this.lblStatusDesatualizado.setFont(new Font(f.getName(), Font.BOLD, f.getSize()));
        this.lblStatusDesatualizado.setOpaque(true);
        this.lblStatusDesatualizado.setBorder(new BevelBorder(javax.swing.border.BevelBorder.RAISED));
        this.lblStatusDesatualizado.setText(" " + R.get("barrastatus.firmwaredesatualizado") + " ");
        return this.lblStatusDesatualizado;
    }

    private JLabel criarLabelStatusModoDtc() {
        lblStatusModoDtc = new JLabel();
        lblStatusModoDtc.setHorizontalTextPosition(SwingConstants.CENTER);
        lblStatusModoDtc.setForeground(Color.WHITE);
        lblStatusModoDtc.setBackground(new Color(160, 82, 45)); // Sienna
        Font f = lblStatusModoDtc.getFont();
        lblStatusModoDtc.setFont(new Font(f.getName(), Font.BOLD, f.getSize()));
        lblStatusModoDtc.setOpaque(true);
        lblStatusModoDtc.setBorder(new BevelBorder(BevelBorder.RAISED));
        lblStatusModoDtc.setText(" " + R.get("barrastatus.mododtc") + " ");
        return lblStatusModoDtc;
    }

    /**
     * Plain label whose text processarStatusEcu fills with the ECU or monitor details.
     */
    private JLabel criarLabelStatusDadosEcu() {
        lblStatusDadosEcu = new JLabel();
        return lblStatusDadosEcu;
    }

    /**
     * Shows an HTML message styled with the default label font so it looks like the other dialogs;
     * activating the link opens it in the browser.
     */
    private void exibirMensagemEcuNaoSuportada() {
        JLabel label = new JLabel();
        Font font = label.getFont();
        StringBuilder style = new StringBuilder("font-family:" + font.getFamily() + ";");
        style.append("font-weight:").append(font.isBold() ? "bold" : "normal").append(";");
        style.append("font-size:").append(font.getSize()).append("pt;");
        JEditorPane ep = new JEditorPane("text/html",
                "<html><body style=\"" + style + "\">" + R.get("telaprincipal.msgecuantiga.msg1") + "<br/><br/>"
                + R.get("telaprincipal.msgecuantiga.msg2") + "<br/><a href=\"http://versaoantiga.example/\">http://versaoantiga.example</a></body></html>");
        ep.addHyperlinkListener((HyperlinkEvent e) -> {
            if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                WebBrowserUtil.openWebpage(e.getURL().toString());
            }
        });
        ep.setEditable(false);
        ep.setBackground(label.getBackground());
        JOptionPane.showMessageDialog(null, ep);
    }

    /**
     * Main frame, used as the parent of dialogs elsewhere.
     */
    public JFrame getTela() {
        return tela;
    }

    /**
     * Creates a new map for a model picked in a dialog: both instances get the model and the blank
     * bytes, default names are set and no file is attached. Returns false when the dialog is
     * cancelled.
     */
    boolean gerarNovoMapa() {

        if (arvoreRecolhida) {
            expandirRecolherArvore();
        }

        setarTabModulo(ModuloEnum.ECUMANAGER);
        TelaModeloEcu telaModeloEcu = new TelaModeloEcu(tela);
        if (!telaModeloEcu.abrir()) {
            return false;
        }

        // Model is set on both instances before the bytes, in the same order as the other load
        // paths.
        MotorMapaFactory.getInstance().setModeloECU(telaModeloEcu.getModeloECU());
        MotorMapaFactory.getBasedMapa().setModeloECU(telaModeloEcu.getModeloECU());

        byte[] mapa = lerMapaEmBranco();
        MotorMapaFactory.getBasedMapa().setMapa(mapa, true);
        MotorMapaFactory.getInstance().setMapa(mapa, true);
        MotorMapaFactory.getInstance().setNomeMapa("Mapa 1");
        MotorMapaFactory.getInstance().setNomeModulo("ECU Galnotix");

        enderecoMapa = "";
        mapaAberto = true;
        // Makes the assistant open directly for this map instead of the converted-map notice or
        // automatic real time.
        novoMapaAssistenteProg = true;
        SwingUtilities.invokeLater(() -> {
            atualizarAmbiente();
            verificarAssistenteProgramacao();

            BalloonTip balao = new BalloonTip(lblStatusConectado,
                    R.get("telaprincipal.msgnovomapa"));
            TimingUtils.showTimedBalloon(balao, 1500);

        });

        return true;
    }

    /**
     * Reads the 0x800 = 2048-byte blank map from the class path. A shorter read is reported
     * through TrataErro and the array is still returned.
     */
    private byte[] lerMapaEmBranco() {
        int tamMapa = 0x800;
        byte[] mapa = new byte[tamMapa];

        try (InputStream input = this.getClass().getResourceAsStream("/mapa_novo.bin")) {
            int qtd = input.read(mapa);
            if (qtd != tamMapa) {
                throw new IOException(R.get("telaprincipal.msgerrolernovomapa"));
            }
        } catch (IOException e) {
            TrataErro.tratar(tela, e);
        }

        return mapa;
    }

    /**
     * Loads the blank map with default names into both instances and detaches any file; mapaAberto
     * is left unchanged.
     */
    void iniciarMapaEmBranco() {
        byte[] mapa = lerMapaEmBranco();
        MotorMapaFactory.getInstance().setMapa(mapa, true);
        MotorMapaFactory.getInstance().setNomeMapa("Mapa 1");
        MotorMapaFactory.getInstance().setNomeModulo("ECU Galnotix");
        MotorMapaFactory.getBasedMapa().setMapa(mapa, true);
        MotorMapaFactory.getBasedMapa().setNomeMapa("Mapa 1");
        MotorMapaFactory.getBasedMapa().setNomeModulo("ECU Galnotix");
        enderecoMapa = "";
    }

    /**
     * Switches the ECU's current map, enters edit mode, writes the map to RAM, then reads the
     * current map (number 0), which is now the chosen one.
     */
    private void lerEcuSelecionandoMapa(int mapa) {
        try {
            ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
            comunicadorEcu.trocarMapaAtual(mapa);
            comunicadorEcu.entrarModoEdicao();
            comunicadorEcu.gravarMapaRam();
            lerEcu();
        } catch (EcuException ex) {
            TrataErro.tratar(ex);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the ECU's current map, number 0.
     */
    public void lerEcu() {
        lerEcu(0);
    }

    /**
     * Reads map numMapa from the ECU on a worker thread and loads it into both map instances. The
     * flags are set on the calling thread before the thread starts, so waiting code never sees a
     * read as finished before it began.
     */
    private void lerEcu(int numMapa) {
        System.out.println("Mapa: " + numMapa);

        // Cleared in the worker's finally; finalizarTempoRealLerMapa is cleared only on success.
        lendoMapaEcu = true;
        finalizarTempoRealLerMapa = true;

        if (arvoreRecolhida) {
            expandirRecolherArvore();
        }
        arvore.requestFocus();
        botaoLerEcu.setEnabled(false);
        botaoEnviarEcu.setEnabled(false);

        TelaCarregandoEcu telaCarregandoEcu = new TelaCarregandoEcu(tela);

        // Outside real time the ECU tab is selected and the waiting screen shown; in real time the
        // read runs without either.
        if (!modoTempoReal) {
            tabs.setSelectedIndex(ModuloEnum.ECUMANAGER.ordinal());

            telaCarregandoEcu.abrir();
        }

        Thread thread = new Thread(() -> {
            try {
                // Captured before mapaAberto is set below.
                leuEcuSemMapaAberto = !mapaAberto;
                ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
                MotorSondaLearn motorSondaLearn = MotorSondaLearn.getInstance();
                byte[] mapa = comunicadorEcu.lerMapa(numMapa);
                // Probe-learning data is read from the ECU only for the current map; any other map
                // number clears it.
                if (numMapa == 0) {
                    motorSondaLearn.lerMapaEcu();
                } else {
                    motorSondaLearn.zerarMapa();
                }
                MotorMapaFactory.getInstance().setModeloECU(comunicadorEcu.getModeloECU());
                MotorMapaFactory.getBasedMapa().setModeloECU(comunicadorEcu.getModeloECU());
                // Model first, then bytes, names and serial, each set on the baseline and on the
                // edited instance, so nothing counts as an unsaved change.
                MotorMapaFactory.getBasedMapa().setMapa(mapa, true);
                MotorMapaFactory.getInstance().setMapa(mapa, true);
                MotorMapaFactory.getInstance().setNomeMapa(comunicadorEcu.getNomeMapa());
                MotorMapaFactory.getBasedMapa().setNomeMapa(comunicadorEcu.getNomeMapa());
                MotorMapaFactory.getInstance().setNomeModulo(comunicadorEcu.getNomeModulo());
                MotorMapaFactory.getBasedMapa().setNomeModulo(comunicadorEcu.getNomeModulo());
                MotorMapaFactory.getInstance().setNumSerieOrigem(comunicadorEcu.getNumSerie());
                MotorMapaFactory.getBasedMapa().setNumSerieOrigem(comunicadorEcu.getNumSerie());

                enderecoMapa = "";
                // Copied into a local so the queued task sees the state before this read.
                boolean ultimoEstadoMapaAberto = mapaAberto;
                mapaAberto = true;
                // A map that was already open keeps the tree position; a first load rebuilds the
                // whole environment.
                SwingUtilities.invokeLater(() -> {
                    if (ultimoEstadoMapaAberto) {
                        atualizarArvoreMantendoPosicao();
                    } else {
                        atualizarAmbiente();
                    }
                    atualizarExibicaoNomeMapa();
                    atualizarEcuDesatualizada();
                    atualizarPanelOpcoesAberto();

                    // The balloon is shown only for reads the user asked for outside real time;
                    // the suppression flag is reset after this read either way.
                    if (!naoNotificarTempoReal) {
                        if (!modoTempoReal) {
                            String msg = R.get("telaprincipal.msgmapalidoecu") + " "
                                    + MotorMapaFactory.getInstance().getNomeMapa();
                            BalloonTip balao = new BalloonTip(lblStatusConectado, msg);
                            TimingUtils.showTimedBalloon(balao, 1500);
                        }
                    }
                    naoNotificarTempoReal = false;
                });
                // The assistant is not checked on routine real-time re-reads, only on a map switch
                // or reset.
                if (!modoTempoReal || operacaoTrocaMapa) {
                    verificarAssistenteProgramacao();
                }

                // Reached only when nothing above threw; callers waiting on the read take it as
                // success.
                finalizarTempoRealLerMapa = false;

            } catch (EcuException e) {
                TrataErro.tratar(e);

            } catch (Exception e) {
                TrataErro.gravarLog(e);

            } finally {
                // Clearing lendoMapaEcu releases every thread waiting on this read.
                lendoMapaEcu = false;
                operacaoTrocaMapa = false;
                telaCarregandoEcu.fechar();

                if (isEcuConectada) {
                    botaoLerEcu.setEnabled(true);
                    botaoEnviarEcu.setEnabled(mapaAberto);
                    // A failed read during real time ends real time.
                    if (modoTempoReal && finalizarTempoRealLerMapa) {
                        tratarErroTempoReal(new Exception("Erro leitura mapa"));
                    }
                }
            }

        });
        thread.start();
    }

    /**
     * Starts the powerGripPanel read; it does not wait for the read to finish.
     */
    void lerRedeCan() {
        powerGripPanel.lerPowerGrip();
    }

    /**
     * Opens a recent-files entry: type "P" goes to powerGripPanel, "L" opens a log, anything else
     * is loaded as an ECU map. A missing file shows a message and returns false.
     */
    boolean abrirMapaArquivoRecente(ArquivoRecenteItem arquivo) {
        try {
            if (arquivo == null) {
                return false;
            }
            File arq = new File(arquivo.getEndereco());
            if (!arq.exists()) {
                JOptionPane.showMessageDialog(tela,
                        String.format(R.get("telaprincipal.msgarquivonaoexiste"), arquivo.getEndereco()),
                        R.get("msg.atencao"), JOptionPane.INFORMATION_MESSAGE);
                return false;
            }
            // Types are compared as exact strings.
            if (arquivo.getTipo().equals("P")) {
                powerGripPanel.abrirMapaArquivo(arq);
                return true;
            } else if (arquivo.getTipo().equals("L")) {
                abrirLogArquivo(arq);
                return true;
            } else {
                if (arvoreRecolhida) {
                    expandirRecolherArvore();
                }

                MapaFormato mapa = GravadorMapaFormato.lerMapa(arq);

                // Version-0 files first need a model chosen by the user; cancelling returns false
                // with nothing loaded.
                if (!tratarVersaoMapaArquivo(mapa)) {
                    return false;
                }

                tabs.setSelectedIndex(ModuloEnum.ECUMANAGER.ordinal());

                MotorMapaFactory.getInstance().setModeloECU(mapa.getModeloECU());
                MotorMapaFactory.getBasedMapa().setModeloECU(mapa.getModeloECU());

                MotorMapaFactory.getBasedMapa().setMapa(mapa.getMapa(), true);
                MotorMapaFactory.getInstance().setMapa(mapa.getMapa(), true);
                MotorMapaFactory.getBasedMapa().setNumSerieOrigem(mapa.getNumSerieOrigem());
                MotorMapaFactory.getInstance().setNumSerieOrigem(mapa.getNumSerieOrigem());

                MotorSondaLearn.getInstance().setMapa(mapa.getSondaLearn());

                MotorMapaFactory.getInstance().setNomeMapa(mapa.getNomeMapa());
                MotorMapaFactory.getBasedMapa().setNomeMapa(mapa.getNomeMapa());
                MotorMapaFactory.getInstance().setNomeModulo(mapa.getNomeModulo());
                MotorMapaFactory.getBasedMapa().setNomeModulo(mapa.getNomeModulo());

                enderecoMapa = arquivo.getEndereco();

                mapaAberto = true;
                // The entry moves to the top of the recent list with a new date.
                GerenciadorConfiguracao.getCurrentInstance().inserirArquivoRecente(new ArquivoRecenteItem(
                        MotorMapaFactory.getInstance().getNomeMapa(), new Date(), enderecoMapa));

                atualizarAmbiente();
                verificarAssistenteProgramacao();
                return true;
            }
        } catch (Exception e) {
            TrataErro.tratar(tela, e);
        }
        return false;
    }

    /**
     * General open dialog for the three file kinds, chosen by suffix: logs also remember their
     * folder, "ppandoo" goes to powerGripPanel, everything else is loaded as an ECU map. Returns
     * true once a file was chosen.
     */
    boolean abrirArquivo() {
        try {
            JFileChooser chooser = new JFileChooser(GerenciadorConfiguracao.getCurrentInstance().getLocalWork());
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            chooser.setMultiSelectionEnabled(false);
            chooser.setFileFilter(new FileNameExtensionFilter(
                    R.get("telaprincipal.filtrodlgabrirarquivos") + " (*.mpandoo; *.ppandoo; *.lpandoo)", "mpandoo", "ppandoo", "lpandoo"));

            if (chooser.showOpenDialog(tela) == JFileChooser.APPROVE_OPTION) {
                File arqSelecionado = chooser.getSelectedFile();

                if (arqSelecionado.getName().endsWith("lpandoo")) {
                    abrirLogArquivo(arqSelecionado);
                    GerenciadorConfiguracao.getCurrentInstance().setUltimoLocalLogAberto(arqSelecionado.getParentFile().getAbsolutePath());
                } else if (arqSelecionado.getName().endsWith("ppandoo")) {
                    powerGripPanel.abrirMapaArquivo(arqSelecionado);
                } else {
                    abrirMapaArquivo(arqSelecionado);
                }

                return true;
            }
        } catch (Exception e) {
            TrataErro.tratar(tela, e);
        }
        return false;
    }

    /**
     * Delegates an already-read file to powerGripPanel; exceptions reach the caller.
     */
    public void abrirMapaArquivoPowerGrip(MapaFormato mapa, String enderecoMapa) throws Exception {
        powerGripPanel.abrirMapaArquivo(mapa, enderecoMapa);
    }

    /**
     * A file of version 0 asks the user for its ECU model. The chosen model is stored and the
     * version set to 30, so the object no longer counts as version 0.
     */
    private boolean tratarVersaoMapaArquivo(MapaFormato mapa) {
        // Trata mapas versao 0 (sem modeloEcu)
        if (mapa.getVersaoMapa() == 0) {
            TelaModeloEcu telaModeloEcu = new TelaModeloEcu(tela);
            if (!telaModeloEcu.abrir()) {
                return false;
            }
            mapa.setModeloECU(telaModeloEcu.getModeloECU());
            mapa.setVersaoMapa(30);
        }
        return true;
    }

    /**
     * Open dialog limited to ECU map files, starting in the last folder used.
     */
    private boolean abrirMapaArquvio() {
        try {
            JFileChooser chooser = new JFileChooser(GerenciadorConfiguracao.getCurrentInstance().getUltimoLocalAberto());
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            chooser.setMultiSelectionEnabled(false);
            chooser.setFileFilter(new FileNameExtensionFilter(
                    R.get("telaprincipal.filtrodlgabrirmapa") + " (*.mpandoo)", "mpandoo"));

            if (chooser.showOpenDialog(tela) == JFileChooser.APPROVE_OPTION) {
                File arqSelecionado = chooser.getSelectedFile();
                abrirMapaArquivo(arqSelecionado);
                return true;
            }
        } catch (Exception e) {
            TrataErro.tratar(tela, e);
        }
        return false;
    }

    /**
     * Records the file in the recent list and remembers its folder only when the load was not
     * cancelled.
     */
    private void abrirMapaArquivo(File arq) throws Exception {
        MapaFormato mapa = GravadorMapaFormato.lerMapa(arq);
        if (!abrirMapaArquivo(mapa, arq.getAbsolutePath())) {
            return;
        }

        GerenciadorConfiguracao.getCurrentInstance().inserirArquivoRecente(new ArquivoRecenteItem(
                MotorMapaFactory.getInstance().getNomeMapa(), new Date(), enderecoMapa));
        GerenciadorConfiguracao.getCurrentInstance().setUltimoLocalAberto(arq.getParentFile().getAbsolutePath());
    }

    /**
     * Loads a map object into both instances in the same order as the other load paths, attaches
     * its path, marks the map open, rebuilds the environment and runs the assistant check. Returns
     * false only when the version dialog is cancelled.
     */
    public boolean abrirMapaArquivo(MapaFormato mapa, String enderecoMapa) throws Exception {
        if (arvoreRecolhida) {
            expandirRecolherArvore();
        }
        if (!tratarVersaoMapaArquivo(mapa)) {
            return false;
        }

        MotorMapaFactory.getInstance().setModeloECU(mapa.getModeloECU());
        MotorMapaFactory.getBasedMapa().setModeloECU(mapa.getModeloECU());

        MotorMapaFactory.getBasedMapa().setMapa(mapa.getMapa(), true);
        MotorMapaFactory.getInstance().setMapa(mapa.getMapa(), true);
        MotorMapaFactory.getBasedMapa().setNumSerieOrigem(mapa.getNumSerieOrigem());
        MotorMapaFactory.getInstance().setNumSerieOrigem(mapa.getNumSerieOrigem());

        MotorSondaLearn.getInstance().setMapa(mapa.getSondaLearn());

        MotorMapaFactory.getInstance().setNomeMapa(mapa.getNomeMapa());
        MotorMapaFactory.getBasedMapa().setNomeMapa(mapa.getNomeMapa());
        MotorMapaFactory.getInstance().setNomeModulo(mapa.getNomeModulo());
        MotorMapaFactory.getBasedMapa().setNomeModulo(mapa.getNomeModulo());

        this.enderecoMapa = enderecoMapa;

        mapaAberto = true;

        atualizarAmbiente();
        verificarAssistenteProgramacao();
        return true;
    }

    /**
     * Switches to the datalogger tab first, then opens the log once the tab change has been
     * processed.
     */
    private void abrirLogArquivo(File arq) throws IOException {
        tabs.setSelectedIndex(ModuloEnum.DATALOGGER.ordinal());
        SwingUtilities.invokeLater(() -> {
            dataloggerPanel.abrirLog(arq);
        });
    }

    /**
     * Sends to the current map (number 0) without switching maps.
     */
    private void enviarEcu() {
        enviarEcu(0, false);
    }

	/**
	 * Sends the edited map to ECU map numMapa. It checks that the map may go to this ECU, stamps
	 * the ECU's serial into it, converts it when the models differ, then writes it on a worker
	 * thread, saves a backup copy and, 1 s later, updates the baseline and re-enables the buttons.
	 */
	private void enviarEcu(int numMapa, boolean trocarMapa) {
		System.out.println("Mapa: " + numMapa);

		// Moves focus to the tree and back so the focused control goes through a focus change
		// before the map is read.
		Component comp = FocusManager.getCurrentManager().getFocusOwner();

		if (comp != null) {
			arvore.requestFocus();
			SwingUtilities.invokeLater(comp::requestFocus);
		}

		ModeloECU modeloMapa = MotorMapaFactory.getInstance().getModeloECU();
		ModeloECU modeloConectado = ComunicadorEcu.getCurrentInstance().getModeloECU();

		// Stops here when validarNumSerieOrigem returns false.
		if (!ComunicadorEcu.getCurrentInstance().validarNumSerieOrigem(MotorMapaFactory.getInstance())) {
			return;
		}

		byte[] numSerieOrigem = ComunicadorEcu.getCurrentInstance().getNumSerie();
		MotorMapaFactory.getInstance().setNumSerieOrigem(numSerieOrigem);

		// Modelos diferentes exigem conversão, exceto entre as variantes do Power Inject.
		if (modeloMapa != modeloConectado && (modeloMapa != ModeloECU.POWER_INJECT
				&& modeloMapa != ModeloECU.POWER_INJECT_LCD
				|| modeloConectado != ModeloECU.POWER_INJECT && modeloConectado != ModeloECU.POWER_INJECT_LCD)) {
			TelaModeloMapaConversao telaConversao = new TelaModeloMapaConversao(tela, modeloMapa, modeloConectado);

			if (!telaConversao.abrir()) {
				return;
			}

			// The bytes are set again under the new model, and the controls refreshed, before they
			// are sent.
			MotorMapaFactory.getInstance().setModeloECU(modeloConectado);
			byte[] mapa = MotorMapaFactory.getInstance().getMapa();
			MotorMapaFactory.getInstance().setMapa(mapa, false);
			atualizarDadosControles();
		}

		botaoLerEcu.setEnabled(false);
		botaoEnviarEcu.setEnabled(false);

		Thread thEnviar = new Thread(() -> {
			final ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
			byte[] mapaEnvio = MotorMapaFactory.getInstance().getMapa();

			try {
				comunicadorEcu.gravarMapa(mapaEnvio, numMapa, trocarMapa);
				comunicadorEcu.setContadorAlteracoes(-1);
				// Marks the sent bytes as the saved baseline, so the unsaved-change check sees no
				// edits. This runs only when gravarMapa succeeded.
				MotorMapaFactory.getBasedMapa().setMapa(mapaEnvio, false);
			} catch (EcuException ex) {
				TrataErro.tratar(ex);
			}

			// In real time the written map is also scheduled for flash.
			if (comunicadorEcu.isModoTempoReal()) {
				try {
					comunicadorEcu.setAgendarGravacaoNaRam(true);
				} catch (Exception ex) {
					TrataErro.tratar(ex);
				}
			}

			// The backup runs even after a failed write; its own errors are only logged.
			try {
				gravarBackupEnvioEcu();
			} catch (Exception ex) {
				TrataErro.gravarLog(ex);
			}

			Thread th = new Thread(() -> {
				try {
					Thread.sleep(1 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// After 1 s the baseline names and the open panel are updated only if TrataErro
				// reports no error in progress; the buttons are re-enabled either way.
				if (!TrataErro.EM_ERRO) {
					SwingUtilities.invokeLater(() -> {
						MotorMapaFactory.getBasedMapa().setMapa(mapaEnvio, false);
						MotorMapaFactory.getBasedMapa().setNomeMapa(MotorMapaFactory.getInstance().getNomeMapa());
						MotorMapaFactory.getBasedMapa().setNomeModulo(MotorMapaFactory.getInstance().getNomeModulo());
						panelOpcaoAberto.carregarDadosDoMapa();
					});

					BalloonTip balao = new BalloonTip(lblStatusConectado,
							R.get("telaprincipal.msgsenviadoecu"));
					TimingUtils.showTimedBalloon(balao, 1500);
				}

				SwingUtilities.invokeLater(() -> {
					botaoLerEcu.setEnabled(true);
					botaoEnviarEcu.setEnabled(true);
				});
			});
			th.start();
		});
		thEnviar.start();
	}

	/**
	 * Restores the baseline into the edited map, writes it to the ECU and stops the countdown. If
	 * a timed save already wrote edits to flash, the restored map is scheduled for flash too; the
	 * panel, title and buttons refresh 1 s later.
	 */
	private void cancelarAlteracoes() {

		// Cancel, read and send are disabled until the delayed thread re-enables read and send.
		botaoCancelar.setEnabled(false);
		botaoLerEcu.setEnabled(false);
		botaoEnviarEcu.setEnabled(false);

		arvore.requestFocus();

		Thread thCancelar = new Thread(() -> {
			final ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
			byte[] mapaBased = MotorMapaFactory.getBasedMapa().getMapa();
			String nomeMapa = MotorMapaFactory.getBasedMapa().getNomeMapa();
			String nomeModulo = MotorMapaFactory.getBasedMapa().getNomeModulo();

			MotorMapaFactory.getInstance().setMapa(mapaBased, false);
			MotorMapaFactory.getInstance().setNomeMapa(nomeMapa);
			MotorMapaFactory.getInstance().setNomeModulo(nomeModulo);

			try {
				comunicadorEcu.gravarMapa(mapaBased);
				comunicadorEcu.setContadorAlteracoes(-1);
			} catch (Exception ex) {
				TrataErro.tratar(ex);
			}

			// Flash already holds the cancelled edits only after a timed save, so a new flash
			// write is scheduled just in that case.
			if (ocorreuAutoSaveTemporizado) {
				try {
					comunicadorEcu.setAgendarGravacaoNaRam(true);
				} catch (Exception ex) {
					TrataErro.tratar(ex);
				}

				ocorreuAutoSaveTemporizado = false;
			}

			Thread th = new Thread(() -> {
				try {
					Thread.sleep(1 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (!TrataErro.EM_ERRO) {
					SwingUtilities.invokeLater(() -> {
						atualizarPanelOpcoesAberto();
						atualizarExibicaoNomeMapa();
					});

					BalloonTip balao = new BalloonTip(lblStatusConectado,
							R.get("telaprincipal.msgalteracoescanceladas"));
					TimingUtils.showTimedBalloon(balao, 2000);
				}

				SwingUtilities.invokeLater(() -> {
					botaoLerEcu.setEnabled(true);
					botaoEnviarEcu.setEnabled(true);
				});
			});
			th.start();
		});
		thCancelar.start();
	}

	/**
	 * Saves to the map's file, asking for a path when it has none. The dialog suggests the map
	 * name with the file extension. Returns false when cancelled, declined or failed, which makes
	 * verificarMapaEmEdicaoNaoSalvo abort.
	 */
	private boolean salvarMapa() {
		boolean retorno = true;

		try {
			Component comp = FocusManager.getCurrentManager().getFocusOwner();

			if (comp != null) {
				arvore.requestFocus();
				SwingUtilities.invokeLater(comp::requestFocus);
			}

			File enderecoArquivo;

			// An empty path means a new or ECU-read map with no file yet.
			if (enderecoMapa.equals("")) {
				JFileChooser dlgAbrirArquivo = new JFileChooser(
						GerenciadorConfiguracao.getCurrentInstance().getUltimoLocalAberto());

				dlgAbrirArquivo.setFileSelectionMode(JFileChooser.FILES_ONLY);
				dlgAbrirArquivo.setDialogTitle(R.get("telaprincipal.dlgsalvarmapa.title"));
				dlgAbrirArquivo.setMultiSelectionEnabled(false);
				dlgAbrirArquivo.setFileFilter(new FileNameExtensionFilter(
						R.get("telaprincipal.filtrodlgsalvarmapa") + " (*.mpandoo)", "mpandoo"));
				dlgAbrirArquivo.setSelectedFile(new File(MotorMapaFactory.getInstance().getNomeMapa() + ".mpandoo"));

				if (dlgAbrirArquivo.showSaveDialog(tela) != JFileChooser.APPROVE_OPTION) {
					return false;
				}

				enderecoArquivo = dlgAbrirArquivo.getSelectedFile();
				GerenciadorConfiguracao.getCurrentInstance()
						.setUltimoLocalAberto(dlgAbrirArquivo.getSelectedFile().getParentFile().getAbsolutePath());
			} else {
				enderecoArquivo = new File(enderecoMapa);
			}

			retorno = executarGravacaoMapa(enderecoArquivo, false);
			panelOpcaoAberto.carregarDadosDoMapa();
		} catch (Exception ex) {
			retorno = false;
			TrataErro.tratar(tela, R.get("telaprincipal.msgerrosalvarmapapc"), ex);
		}

		return retorno;
	}

	/**
	 * Always asks for a path, starting from the current file, and saves there as a new file.
	 */
	private void salvarMapaComo() {
		try {
			arvore.requestFocus();
			JFileChooser dlgAbrirArquivo;

			dlgAbrirArquivo = new JFileChooser(GerenciadorConfiguracao.getCurrentInstance().getUltimoLocalAberto());

			dlgAbrirArquivo.setFileSelectionMode(JFileChooser.FILES_ONLY);
			dlgAbrirArquivo.setDialogTitle(R.get("telaprincipal.dlgsalvarmapacomo.title"));
			dlgAbrirArquivo.setMultiSelectionEnabled(false);
			dlgAbrirArquivo.setFileFilter(
					new FileNameExtensionFilter(R.get("telaprincipal.filtrodlgsalvarmapa") + " (*.mpandoo)", "mpandoo"));
			dlgAbrirArquivo.setSelectedFile(new File(enderecoMapa));

			if (dlgAbrirArquivo.showSaveDialog(tela) != JFileChooser.APPROVE_OPTION) {
				return;
			}

			File enderecoArquivo = dlgAbrirArquivo.getSelectedFile();
			GerenciadorConfiguracao.getCurrentInstance()
					.setUltimoLocalAberto(dlgAbrirArquivo.getSelectedFile().getParentFile().getAbsolutePath());
			executarGravacaoMapa(enderecoArquivo, true);
			panelOpcaoAberto.carregarDadosDoMapa();
		} catch (Exception ex) {
			TrataErro.tratar(tela, R.get("telaprincipal.msgerrosalvarmapapc"), ex);
		}
	}

	/**
	 * Writes the edited map and probe-learning data to a file. The extension is appended when
	 * missing. A new path or save-as makes sure the maps folder exists and, when the target
	 * exists, overwrites silently only if the file already holds identical data, asking otherwise.
	 */
	private boolean executarGravacaoMapa(File enderecoArquivo, boolean salvarComo) throws IOException {

		if (!enderecoArquivo.getName().endsWith(".mpandoo")) {
			enderecoArquivo = new File(enderecoArquivo.getAbsolutePath() + ".mpandoo");
		}

		byte[] mapa = MotorMapaFactory.getInstance().getMapa();

		if (enderecoMapa.equals("") || salvarComo) {
			File dirEndereco = GerenciadorConfiguracao.getCurrentInstance().getLocalMapas();

			if (!dirEndereco.exists()) {
				// mkdir creates only the last folder level.
				if (!dirEndereco.mkdir()) {
					throw new IOException(String.format(R.get("telaprincipal.msgerrocriarpasta"),
							dirEndereco.getAbsolutePath()));
				}
			}

			boolean sobrescrever = true;

			if (enderecoArquivo.exists()) {
				// An existing file with the same map and learning bytes is overwritten without
				// asking.
				sobrescrever = verificarMapasIguais(enderecoArquivo, mapa);

				if (!sobrescrever) {
					int opcao = JOptionPane.showConfirmDialog(tela,
							R.get("telaprincipal.msgarquivoexistente"),
							R.get("msg.atencao"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
					// Only an explicit Yes overwrites. Closing the dialog declines.
					sobrescrever = (opcao == JOptionPane.YES_OPTION);
				}
			}

			if (!sobrescrever) {
				return false;
			}
		}

		try {
			MapaFormato mapaFormato = new MapaFormato();
			mapaFormato.setNomeMapa(MotorMapaFactory.getInstance().getNomeMapa());
			mapaFormato.setNomeModulo(MotorMapaFactory.getInstance().getNomeModulo());
			mapaFormato.setMapa(mapa);
			mapaFormato.setNumSerieOrigem(MotorMapaFactory.getInstance().getNumSerieOrigem());
			mapaFormato.setModeloECU(MotorMapaFactory.getInstance().getModeloECU());
			mapaFormato.setSondaLearn(MotorSondaLearn.getInstance().getMapa());

			GravadorMapaFormato.gravarMapa(mapaFormato, enderecoArquivo);
		} catch (Exception ex) {
			// A write failure is reported here and returns false, leaving the path and baseline
			// unchanged.
			TrataErro.tratar(tela, R.get("telaprincipal.msgerrosalvarmapapc"), ex);

			return false;
		}

		// Outside real time the saved bytes become the baseline; in real time the baseline is left
		// unchanged.
		if (!modoTempoReal) {
			MotorMapaFactory.getBasedMapa().setMapa(mapa, true);
			MotorMapaFactory.getBasedMapa().setModeloECU(MotorMapaFactory.getInstance().getModeloECU());
			MotorMapaFactory.getBasedMapa().setNumSerieOrigem(MotorMapaFactory.getInstance().getNumSerieOrigem());
		}

		// The file becomes the map's path, goes to the top of the recent list and appears in the
		// title.
		enderecoMapa = enderecoArquivo.getAbsolutePath();
		GerenciadorConfiguracao.getCurrentInstance().inserirArquivoRecente(new ArquivoRecenteItem(
				MotorMapaFactory.getInstance().getNomeMapa(), new Date(), enderecoMapa));

		exibirNomeMapaTitulo();

		BalloonTip balao = new BalloonTip(lblStatusConectado,
				R.get("telaprincipal.msgmapasalvosucesso"));

		TimingUtils.showTimedBalloon(balao, 1500);

		return true;
	}

	/**
	 * Keeps a copy of the last map sent to each ECU: one folder per serial under the last-transfer
	 * folder, emptied before writing, so it holds only the latest send. Failing to create the
	 * folder or delete a file aborts with an IOException.
	 */
	private void gravarBackupEnvioEcu() throws Exception {
		File dirBackup = GerenciadorConfiguracao.getCurrentInstance().getLocalUltimaTransferencia();
		File dirEndereco = new File(dirBackup, ComunicadorEcu.getCurrentInstance().getNumSerieFormatado());

		if (!dirEndereco.exists()) {
			if (!dirEndereco.mkdirs()) {
				throw new IOException(String.format(R.get("telaprincipal.msgerrocriarpasta"),
						dirEndereco.getAbsolutePath()));
			}
		}

		// Exclui os arquivos da pasta.
		File[] arqExistentes = dirEndereco.listFiles();

		if (arqExistentes != null) {
			for (File arq : arqExistentes) {
				if (!arq.delete()) {
					throw new IOException(String.format(R.get("telaprincipal.msgerroexcluirarquivo"),
							arq.getAbsolutePath()));
				}
			}
		}

		String nomeMapa = MotorMapaFactory.getInstance().getNomeMapa();

		// A blank or whitespace-only map name falls back to "Galnotix.mpandoo".
		if (nomeMapa.trim().equals("")) {
			nomeMapa = "Galnotix";
		}

		File endArq = new File(dirEndereco, nomeMapa + ".mpandoo");

		MapaFormato mapaFormato = new MapaFormato();
		mapaFormato.setNomeMapa(nomeMapa);
		mapaFormato.setNomeModulo(MotorMapaFactory.getInstance().getNomeModulo());
		mapaFormato.setMapa(MotorMapaFactory.getInstance().getMapa());
		mapaFormato.setModeloECU(MotorMapaFactory.getInstance().getModeloECU());
		mapaFormato.setNumSerieOrigem(MotorMapaFactory.getInstance().getNumSerieOrigem());
		mapaFormato.setSondaLearn(MotorSondaLearn.getInstance().getMapa());

		GravadorMapaFormato.gravarMapa(mapaFormato, endArq);
	}

	/**
	 * Compares the map and probe-learning bytes with those stored in a file. Lengths follow the
	 * file's arrays; if the file cannot be read, the zero-filled defaults of 2048 and 256 bytes
	 * are compared instead. Example: a difference at byte 5 returns false without checking the
	 * learning data.
	 */
	private boolean verificarMapasIguais(File arq, byte[] mapa) {
		byte[] mapaArquivo = new byte[2048];
		byte[] aprendizadoArquivo = new byte[256];

		try {
			MapaFormato mapaFormato = GravadorMapaFormato.lerMapa(arq);
			mapaArquivo = mapaFormato.getMapa();
			aprendizadoArquivo = mapaFormato.getSondaLearn();
		} catch (Exception ex) {
			TrataErro.gravarLog(ex);
		}

		boolean mapasIguais = true;

		for (int i = 0; i < mapaArquivo.length; i++) {
			if (mapa[i] != mapaArquivo[i]) {
				// Há diferenças.
				mapasIguais = false;
				break;
			}
		}

		if (mapasIguais) {
			byte[] mapaAprendizado = MotorSondaLearn.getInstance().getMapa();

			for (int i = 0; i < aprendizadoArquivo.length; i++) {
				if (mapaAprendizado[i] != aprendizadoArquivo[i]) {
					// Há diferenças.
					mapasIguais = false;
					break;
				}
			}
		}

		return mapasIguais;
	}

	/**
	 * Closes one thing per click: in real time it just leaves real time; otherwise, after the
	 * unsaved check, it closes the ECU map, else shows the open powerGripPanel map or open logs,
	 * and when nothing is open returns to the opening screen. The work runs on the event thread.
	 */
	public void fechar() {
		Thread thFechando = new Thread(() -> SwingUtilities.invokeLater(() -> {
			monitoramentoPanel.gravarConfiguracoes();

			if (modoTempoReal) {
				sairDoTempoReal();
				return;
			}

			if (!verificarMapaEmEdicaoNaoSalvo(true)) {
				return;
			}

			arvore.setSelectionRow(0);

			if (mapaAberto) {
				if (panelOpcaoAberto != null) {
					// The open panel gets its close event before the map is cleared, and a failure
					// there does not stop the close.
					try {
						panelOpcaoAberto.eventoFechar();
					} catch (Exception ex) {
						ex.printStackTrace();
						TrataErro.gravarLog(ex);
					}
				}

				mapaAberto = false;
				iniciarMapaEmBranco();
				atualizarAmbiente();
			} else if (powerGripPanel.isMapaAberto()) {
				this.setarTabModulo(ModuloEnum.POWERGRIP);
			} else if (dataloggerPanel.temLogsAbertos()) {
				this.setarTabModulo(ModuloEnum.DATALOGGER);
			} else {
				// The wait cursor and disabled button are set first; the opening screen is queued
				// behind them, so the change is painted before it opens.
				SwingUtilities.invokeLater(() -> {
					botaoFecharMapa.setEnabled(false);
					tela.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

					SwingUtilities.invokeLater(() -> {
						try {
							abrirTelaAbertura();
						} finally {
							tela.setCursor(Cursor.getDefaultCursor());
							botaoFecharMapa.setEnabled(true);
						}
					});
				});
			}
		}));
		thFechando.start();
	}

	/**
	 * Returns true when the caller may proceed. The map counts as changed if its model, its source
	 * serial or any of its 2048 bytes differ from the baseline; names are not compared. Without
	 * the Cancel button, a map with no file also counts as changed.
	 */
	private boolean verificarMapaEmEdicaoNaoSalvo(boolean exibirBotaoCancelar) {
		if (!this.mapaAberto) {
			return true;
		}

		byte[] mapaBased = MotorMapaFactory.getBasedMapa().getMapa();
		byte[] mapa = MotorMapaFactory.getInstance().getMapa();
		boolean mapasIguais = true;

		if (MotorMapaFactory.getInstance().getModeloECU() != MotorMapaFactory.getBasedMapa().getModeloECU()) {
			mapasIguais = false;
		} else if (!Arrays.equals(MotorMapaFactory.getInstance().getNumSerieOrigem(),
				MotorMapaFactory.getBasedMapa().getNumSerieOrigem())) {
			mapasIguais = false;
		} else {
			for (int i = 0; i < 2048; i++) {
				if (mapa[i] != mapaBased[i]) {
					// Há diferenças.
					mapasIguais = false;
					break;
				}
			}
		}

		// Example: emailing a map read from the ECU with no file prompts even if nothing was
		// edited, because the file to attach must exist first.
		if (!exibirBotaoCancelar && this.enderecoMapa.equals("")) {
			mapasIguais = false;
		}

		if (mapasIguais) {
			return true;
		}

		setarTabModulo(ModuloEnum.ECUMANAGER);
		boolean abortarProcesso = false;
		int opcao = JOptionPane.showConfirmDialog(tela,
				R.get("telaprincipal.msgsalvaralteracaomapa"),
				R.get("msg.atencao"),
				exibirBotaoCancelar ? JOptionPane.YES_NO_CANCEL_OPTION : JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE);

		// Yes saves and aborts if saving fails or is cancelled. No proceeds when Cancel is offered
		// but aborts when it is not, so No means "do not continue" in that form. Cancel and
		// closing the dialog abort.
		switch (opcao) {
			case JOptionPane.YES_OPTION:
				abortarProcesso = !salvarMapa();
				break;

			case JOptionPane.NO_OPTION:
				if (!exibirBotaoCancelar) {
					abortarProcesso = true;
				}
				break;

			case JOptionPane.CANCEL_OPTION:
			case JOptionPane.CLOSED_OPTION:
				abortarProcesso = true;
				break;
		}

		return !abortarProcesso;
	}

	/**
	 * Closes all open logs, letting the datalogger panel prompt for each, and its result is the
	 * permission to proceed.
	 */
	private boolean verificarLogsEmEdicaoNaoSalvo() {
		return dataloggerPanel.fecharTodosLogs();
	}

	private boolean verificarPowerGripNaoSalvo() {
		// Sem mapa aberto não há o que salvar.
		return !this.powerGripPanel.isMapaAberto()
				|| this.powerGripPanel.verificarMapaEmEdicaoNaoSalvo(true);
	}

	/**
	 * Switches to the datalogger tab, then starts the log read once the tab change has been
	 * processed.
	 */
	void lerLogEcu() {
		tabs.setSelectedIndex(ModuloEnum.DATALOGGER.ordinal());

		SwingUtilities.invokeLater(() -> dataloggerPanel.lerLogEcu());
	}

    /*
     *
     ****       Métodos de atualização dos controles/painéis e menus.           *****
     *
     */

    void atualizarAmbiente() {
        // Rebuilds everything after a map is loaded or closed: the stored tree settings are
        // refreshed, the tree is rebuilt with selection blocked and its first item queued for
        // display, the title and firmware label are updated, and every option panel is loaded from
        // the map on a background thread.
        MotorMapa motorMapa = MotorMapaFactory.getInstance();
        // Bancadas ---------------------------
        ultimoModoBancadaB = ModoBancadaBEnum.values()[(int) motorMapa.get(MapaEnum.B0_CONFIG_MODO_BANCADA_B)];
        // Bancadas ---------------------------

        processarAlteracaoImpactoArvore();
        try {
            bloquearSelecaoPanelArvore = true;
            executarFiltragemOpcoes("");
        } finally {
            bloquearSelecaoPanelArvore = false;
        }
        // Seleciona opção inicial.
        ArvoreModel model = (ArvoreModel) arvore.getModel();
        ItemOpcao root = (ItemOpcao) model.getRoot();
        // Shows the first option of the new model explicitly, since the selection made during the
        // rebuild was blocked.
        SwingUtilities.invokeLater(() -> tratarMudancaItemArvore(root.getFilhos().get(0)));
        exibirNomeMapaTitulo();
        // atualiza texto "Firmware/Software desatualizado".
        atualizarEcuDesatualizada();
        // Loads all panels while both flags are set; a further thread clears them when loading
        // ends, even after an exception.
        Thread processo = new Thread(() -> {
            try {
                PanelOpcao.BLOQUEAR_GRAVACAO_SET_VALUE = true;
                emProcessoAtualizarAmbiente = true;
                sincronizarMapaNosControles(root);
            } finally {
                new Thread(() -> {
                    emProcessoAtualizarAmbiente = false;
                    PanelOpcao.BLOQUEAR_GRAVACAO_SET_VALUE = false;
                }).start();
            }
        });
        // Map buttons follow mapaAberto before the loading thread starts.
        habilitarControlesMapaAberto(mapaAberto);
        processo.start();
    }

    /**
     * With a 3D chart open the tree is rebuilt and its settings re-read; otherwise the open panel
     * reloads and the tree is updated afterwards keeping its position.
     */
    public void atualizarDadosControles() {
        SwingUtilities.invokeLater(() -> {
            if (verificarOpcaoGrafico3D()) {
                executarFiltragemOpcoes("");
                processarAlteracaoImpactoArvore();
            } else {
                atualizarPanelOpcoesAberto();
                SwingUtilities.invokeLater(this::atualizarArvoreMantendoPosicao);
            }
        });
    }

    /**
     * Depth-first: each item's panel, if any, loads its data before the item's children are
     * visited.
     */
    private void sincronizarMapaNosControles(ItemOpcao opcao) {
        PanelOpcao panel = opcao.getPanel();
        if (panel != null) {
            opcao.getPanel().carregarDadosDoMapa();
        }
        opcao.getFilhos().forEach(this::sincronizarMapaNosControles);
    }

    // faz a atualização do nome do mapa carregado na tela principal (árvore) e
    // no titulo da tela.
    public void atualizarExibicaoNomeMapa() {
        // Renames the map-data item in the model currently shown, which is a clone of galhoRoot,
        // then queues a tree repaint so the new title appears.
        ArvoreModel model = (ArvoreModel) arvore.getModel();
        ItemOpcao root = (ItemOpcao) model.getRoot();
        root.getFilho(R.get("telaprincipal.opcao.dadosmapa"))
                .setTitulo(R.get("telaprincipal.opcao.dadosmapa") + ": " + MotorMapaFactory.getInstance().getNomeMapa());
        exibirNomeMapaTitulo();
        SwingUtilities.invokeLater(() -> arvore.updateUI());
    }

    /**
     * Tab indexes equal ModuloEnum ordinals.
     */
    public void setarTabModulo(ModuloEnum moduloEnum) {
        tabs.setSelectedIndex(moduloEnum.ordinal());
    }

    /**
     * The check may query the communicator, so it runs on its own thread, and the label is updated
     * from there.
     */
    private void atualizarEcuDesatualizada() {
        new Thread(() -> {
            boolean firmwareDesatualizado = verificarEcuDesatualizada();
            lblStatusDesatualizado.setVisible(firmwareDesatualizado);
        }).start();
    }

    // exibe no título da tela o mapa ou log aberto no módulo selecionado.
    public void exibirNomeMapaTitulo() {
        // Appends what the selected tab has open. Example: ECU tab, map "Mapa 1", real time, no
        // file gives the base title + " - Mapa 1 - [real-time text]"; the other tabs show the
        // powerGripPanel map or the selected log.
        StringBuilder titulo = new StringBuilder();
        titulo.append(TITULO);
        ModuloEnum moduloSelecionado = ModuloEnum.values()[tabs.getSelectedIndex()];
        switch (moduloSelecionado) {
            case ECUMANAGER:
                if (mapaAberto) {
                    titulo.append(" - ");
                    titulo.append(MotorMapaFactory.getInstance().getNomeMapa());
                    if (modoTempoReal) {
                        titulo.append(" - [").append(R.get("telaprincipal.title.temporeal")).append("]");
                    }
                    if (!enderecoMapa.equals("")) {
                        titulo.append(" - [").append(enderecoMapa).append("]");
                    }
                }
                break;
            case POWERGRIP:
                if (powerGripPanel.isMapaAberto()) {
                    titulo.append(" - ");
                    if (modoTempoReal) {
                        titulo.append("[").append(R.get("telaprincipal.title.temporeal")).append("]");
                    } else {
                        // In real time the powerGripPanel part shows only the real-time marker;
                        // otherwise its file path, or the "new" text when it has none.
                        String enderecoRedeCan = powerGripPanel.getEnderecoMapa();
                        if (!enderecoRedeCan.equals("")) {
                            titulo.append("[").append(enderecoRedeCan).append("]");
                        } else {
                            titulo.append(R.get("telaprincipal.title.novo"));
                        }
                    }
                }
                break;
            case DATALOGGER:
                if (dataloggerPanel.temLogsAbertos()) {
                    titulo.append(" - ");
                    titulo.append(dataloggerPanel.getNomeLogSelecionado());
                    String enderecoLog = dataloggerPanel.getEnderecoLogSelecionado();
                    if (!enderecoLog.equals("")) {
                        titulo.append(" - [").append(enderecoLog).append("]");
                    }
                }
                break;
            default:
                break;
        }
        tela.setTitle(titulo.toString());
    }

    public void atualizarArvorePowerGrip() {
        powerGripPanel.atualizarArvoreMantendoPosicao();
    }

    public void setarItemArvorePowerBoost() {
        powerGripPanel.setarItemArvorePowerBoost();
    }

    public void setarItemArvorePowerTraction() {
        powerGripPanel.setarItemArvorePowerTraction();
    }

    public void atualizarTabs() {
        SwingUtilities.invokeLater(() -> tabs.updateUI());
    }

    public boolean isOcorreuAutoSaveTemporizado() {
        return ocorreuAutoSaveTemporizado;
    }

    public void setOcorreuAutoSaveTemporizado(boolean ocorreuAutoSaveTemporizado) {
        this.ocorreuAutoSaveTemporizado = ocorreuAutoSaveTemporizado;
    }

    public boolean isNaoNotificarTempoReal() {
        return naoNotificarTempoReal;
    }

    public void setNaoNotificarTempoReal(boolean naoNotificarTempoReal) {
        this.naoNotificarTempoReal = naoNotificarTempoReal;
    }

    /*
     *
     ****                    getsets.                                           *****
     *
     */

    boolean isFirmwareDesatualizado() {
        // Value stored by processarStatusEcu on the last successful connection.
        return firmwareDesatualizado;
    }

    public boolean isEcuSoftwareOlder() {
        return ecuSoftwareOlder;
    }

    /**
     * False before the monitoring panel exists, since the datalogger threads can call this during
     * construction.
     */
    public boolean isProcessaMonitoramento() {
        return monitoramentoPanel != null && monitoramentoPanel.isProcessaMonitoramento();
    }

    public boolean isMapaAberto() {
        return mapaAberto;
    }

    /**
     * Sets only the window's flag; the communicator's own real-time state is not touched.
     */
    public void setModoTempoReal(boolean modoTempoReal) {
        this.modoTempoReal = modoTempoReal;
    }

    public boolean isLendoMapaEcu() {
        return lendoMapaEcu;
    }

    public boolean isModoTempoReal() {
        return modoTempoReal;
    }

    /*
     * power grip
     */
    public boolean isMapaPowerGripAberto() {
        return powerGripPanel.isMapaAberto();
    }

    /*
     * datalog
     */
    public boolean isDatalogLogAberto() {
        return dataloggerPanel.temLogsAbertos();
    }
}
