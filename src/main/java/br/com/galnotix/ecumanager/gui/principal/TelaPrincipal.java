package br.com.galnotix.ecumanager.gui.principal;

import br.com.galnotix.ecumanager.App;
import br.com.galnotix.ecumanager.config.versao.VersaoControl;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.enuns.ModoBancadaBEnum;
import br.com.galnotix.ecumanager.data.enuns.ModoMapaInjecaoIgnicao;
import br.com.galnotix.ecumanager.data.enuns.ModoOperacaoEnum;
import br.com.galnotix.ecumanager.datalogger.TelaDataloggerPanel;
import br.com.galnotix.ecumanager.datalogger.util.DataloggerEventoSetas;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.imagens.TelaImagemPanel;
import br.com.galnotix.ecumanager.gui.manuais.TelaManuaisPanel;
import br.com.galnotix.ecumanager.gui.monitoramento.MonitoramentoPanel;
import br.com.galnotix.ecumanager.gui.powergrip.TelaPowerGripPanel;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.OpcaoBarra;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.gui.principal.suporte.TelaSuportePanel;
import br.com.galnotix.ecumanager.internacionalizacao.R;
import br.com.galnotix.ecumanager.util.appinstance.ApplicationInstanceManager;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;
import com.jogamp.opengl.GLProfile;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;

/**
 * Main application window. Builds the window, its tabs, the responsive option
 * bar and the status bar.
 */
public class TelaPrincipal {

    private JFrame tela;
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
    public JTabbedPane tabs;

    private TelaDataloggerPanel dataloggerPanel;
    private TelaPowerGripPanel powerGripPanel;
    private MonitoramentoPanel monitoramentoPanel;
    private TelaManuaisPanel manuaisPanel;
    private TelaSuportePanel suportePanel;

    private JTree arvore;
    private ItemOpcao galhoRoot;
    private JMenu menuOpcaoBarra;

    private JSplitPane splitCentral;
    private boolean arvoreRecolhida;
    private JLabel lblLogoBarra;

    private JPanel panelOpcaoBarra;
    private JPanel panelMonitoramento;
    private PanelOpcao panelOpcaoAberto;

    private JLabel lblStatusConectado;
    private JLabel lblStatusDesatualizado;
    private JLabel lblStatusModoDtc;
    private JLabel lblStatusDadosEcu;
    
    private ModoBancadaBEnum ultimoModoBancadaB;
    private ModoOperacaoEnum ultimoModoOperacao;
    private ModeloECU ultimoModeloEcu;
    private ModoMapaInjecaoIgnicao ultimoModoMapaInj;
    private ModoMapaInjecaoIgnicao ultimoModoMapaIgn;
    private boolean lendoMapaEcu = false;
    private boolean leuEcuSemMapaAberto = false;
    
    private boolean bloquearSelecaoPanelArvore = false;
    private boolean emProcessoAtualizarAmbiente = false;
    private boolean modoTempoReal = false;
    private boolean ocorreuAutoSaveTemporizado = false;
    private boolean novoMapaAssistenteProg = false;
    private boolean mapaPowerGripVerificadoTempoReal = false;
    private boolean naoNotificarTempoReal = false;
    private boolean operacaoTrocaMapa = false;
    private boolean finalizarTempoRealLerMapa = false;
    private boolean flagLuzDatalogger = false;
    private boolean appIniciado = false;

    private Map<JComponent, OpcaoBarra> opcoesOcultas = new HashMap<>();
    
    public static TelaPrincipal instance;

    private String enderecoMapa = "";
    public boolean isEcuConectada = false;
    private boolean mapaAberto = false;
    private boolean firmwareDesatualizado;
    private boolean ecuSoftwareOlder;

    private static final Color COR_BARRA_PROGRESSO = new Color(126, 192, 238);
    private static final String TITULO = String.format(R.get("telaprincipal.titulo"), VersaoControl.getVersion());

    public TelaPrincipal() {
        // The static instance is set before anything else, because the components built below may
        // reach the window through it.
        instance = this;
        UIManager.put("ProgressBar.foreground", COR_BARRA_PROGRESSO);
        UIManager.put("Table.alternateRowColor", new Color(255, 255, 200));
        UIManager.put("Table.selectionBackground", new Color(195, 212, 232));
        UIManager.put("Table.selectionForeground", Color.BLACK);

        criarModulosOpcoes();
        iniciarMapaEmBranco();

        try {
            System.out.println("Iniciando biblioteca gráfica 3D...");
            GLProfile.get(GLProfile.GL2);
            System.out.println("Bibliotecla gráfica 3D carregada");
        } catch (Exception ex) {
            ex.printStackTrace();
            TrataErro.gravarLog(ex);
        }

        FormLayout layout = new FormLayout("fill:pref:grow", "fill:pref:grow, pref");
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        builder.append(criarPanelTabs());
        builder.append(criarBarraStatus());

        tela = new JFrame();

        tela.add(builder.getPanel());
        tela.setTitle(TITULO);

        // Closing is handled by the window listener, which may refuse to exit when there is
        // unsaved work.
        tela.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        // Starts maximized. The explicit size gives the window a usable size when it is restored
        // from maximized.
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
                monitoramentoPanel.gravarConfiguracoes();
                boolean sair = true;
                // Real-time mode is left without the unsaved-changes checks, and the application
                // then exits.
                if (modoTempoReal) {
                    //Durante o modo tempo real não verifica se mapa/Power Grip estão em edição
                    TelaPrincipal.this.sairModuloTempoReal();
                } else {
                    sair = verificarMapaEmEdicaoNaoSalvo(true) && verificarPowerGripNaoSalvo() && verificarLogsEmEdicaoNaoSalvo();
                }
                if (sair) {
                    System.exit(0);
                }
            }
        });

        tela.addComponentListener(new ComponentAdapter() {
            private boolean emExecucao = false;
            private boolean agendar = false;
            private long tempo;

            @Override
            public void componentResized(ComponentEvent e) {
                tempo = System.currentTimeMillis();
                // Guards against re-entry, since hiding or showing bar buttons can itself fire
                // another resize event.
                if (!emExecucao) {
                    emExecucao = true;
                    tratarExibicaoOpcoesBarra();
                    emExecucao = false;
                }
                if (!agendar) {
                    agendar = true;
                    // Debounce: only one worker thread runs at a time. Each resize moves "tempo"
                    // forward, so the thread waits until 800 ms have passed with no resize before
                    // it recomputes the bar. A drag that lasts 2 s gives one final recompute about
                    // 0.8 s after the last event.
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
                                for (int i = 0; i < qtdTentativas; i++) {
                                    tratarExibicaoOpcoesBarra();
                                }
                                // Clears the flag before leaving so the next resize can start a
                                // new worker. While it is true, later resize events only move
                                // "tempo" forward.
                                agendar = false;
                                break;
                            }
                        } while (agendar);
                    }).start();
                }
            }

        });

        criarEventosEcu();

        SwingUtilities.invokeLater(() -> abrirTelaAbertura());
        // Only a second launch of the application brings a window to the front. If the main frame
        // is not visible yet, the opening screen is raised instead.
        appIniciado = true;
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
        // Runs an initial layout pass because no resize event may arrive before the frame is
        // shown.
        tratarExibicaoOpcoesBarra();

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
     * Moves toolbar buttons into or out of the overflow option panel according to the frame width.
     * Each check also requires that the next button in the chain is not already hidden. That keeps
     * the hide order fixed: e-mail/reset first, then senha, mapa básico, config módulo, salvar
     * como, calibrar, and odômetro last. Buttons are restored in the reverse order as the frame
     * widens.
     */
    private void tratarExibicaoOpcoesBarra() {
        try {
            if (tela == null) {
                return;
            }
            double larguraTela = tela.getSize().getWidth();
            // The frame reports width 0 before it is realized. Computing then would hide every
            // option, so the method returns early.
            if (larguraTela == 0) {
                return;
            }

            // The logo only shows when the whole bar fits and no option has been moved to the
            // overflow panel.
            if (larguraTela >= getSizeControlesBarra(lblLogoBarra) && !panelOpcaoBarra.isVisible()) {
                lblLogoBarra.setVisible(true);
            } else {
                lblLogoBarra.setVisible(false);
            }

            if (botaoResetarMapa.isVisible()) {
                // The overflow panel's own width is subtracted, since that panel disappears once
                // these buttons return to the bar.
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

            // The odometer button only takes part when it is visible; otherwise its hidden state
            // is left untouched.
            if (botaoOdometro.isVisible()) {
                if (larguraTela >= getSizeControlesBarra(botaoOdometro)) {
                    removerOpcaoOculta(botaoOdometro);
                } else {
                    adicionarOpcaoOculta(botaoOdometro);
                }
            }
            panelOpcaoBarra.setVisible(opcoesOcultas.size() > 0);
            // updateUI is deferred to the event thread because this method is also called from the
            // resize worker thread.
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
        int tamanho = 0;
        for (int i = 0; i < barra.getComponentCount(); i++) {
            JComponent compBarra = (JComponent) barra.getComponent(i);
            if (compBarra instanceof Box || !compBarra.isVisible()) {
                continue;
            }
            tamanho += compBarra.getPreferredSize().getWidth();
        }
        for (JComponent comp : comps) {
            if (isOpcaoBarraOculta(comp) || !comp.isVisible()) {
                tamanho += comp.getPreferredSize().getWidth();
            }
        }
        return tamanho + 15;
    }

    /**
     * True exactly when the component has an entry in opcoesOcultas.
     */
    private boolean isOpcaoBarraOculta(JComponent comp) {
        OpcaoBarra opcao = opcoesOcultas.get(comp);
        return opcao != null;
    }

    private void alterarTamanhoDaTela() {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Leaves 50 px in height and 10 px in width so the frame does not cover the taskbar or the
        // screen edges.
        int height = screenSize.height - 50;
        int width = screenSize.width - 10;
        tela.setSize(width, height);
    }

    /**
     * Moves the frame horizontally onto the first screen whose bounds start at x > 0, keeping its
     * current y.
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

    private void tratarF3Filtro() {
        final String actionName = "FocoFiltro";
        // WHEN_IN_FOCUSED_WINDOW makes F3 move focus to the tree from anywhere in the frame.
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

    private JTabbedPane criarPanelTabs() {
        JTabbedPane tabPanel = new JTabbedPane(SwingConstants.TOP, JTabbedPane.WRAP_TAB_LAYOUT);

        tabPanel.addTab(R.get("telaprincipal.tabgerenciamentomapas"), new ImageIcon(getClass().getResource("/images/home_small.png")), criarPanelGerenciamentoMapas());
        tabPanel.addTab(R.get("telaprincipal.tabpowergrip"), new ImageIcon(getClass().getResource("/images/rede_can_small.png")), criarPanelPowerGrip());
        tabPanel.addTab(R.get("telaprincipal.tabdatalogger"), new ImageIcon(getClass().getResource("/images/datalogger_small.png")), criarPanelDatalogger());
        tabPanel.addTab(R.get("telaprincipal.tabimagens"), new ImageIcon(getClass().getResource("/images/imagem_small.png")), new TelaImagemPanel().getPanel());
        tabPanel.addTab(R.get("telaprincipal.tabmanuais"), new ImageIcon(getClass().getResource("/images/manual_small.png")), criarPanelManuais());
        tabPanel.addTab(R.get("telaprincipal.tabsuporte"), new ImageIcon(getClass().getResource("/images/suporte_small.png")), criarPanelSuporte());

        tabPanel.setFocusable(false);

        Font f = tabPanel.getFont();
        tabPanel.setFont(f.deriveFont(f.getSize() + 0.5f));

        tabPanel.addChangeListener((ChangeEvent e) -> {
            int tabSelecionadoId = tabs.getSelectedIndex();
            // The open option panel is closed whenever the user leaves the main ECU tab, so that
            // its close handler runs.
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

            // In real-time mode the ECU must be in real-time communication only while an ECU or
            // PowerGrip tab is selected. Returning to one of those tabs re-reads both the ECU and
            // PowerGrip maps on a background thread before entering real-time mode again. Leaving
            // them confirms the pending flash changes instead.
            if (modoTempoReal) {
                ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();

                if (tabSelecionadoId == ModuloEnum.ECUMANAGER.ordinal() || tabSelecionadoId == ModuloEnum.POWERGRIP.ordinal()) {
                    if (!comunicadorEcu.isModoTempoReal()) {
                        new Thread(() -> {
                            // Suppresses the real-time notification while this reconnection
                            // re-reads the maps.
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
                                // A read that asked to end real-time mode aborts here. The toggle
                                // button is reset on the event thread and the mode flag is
                                // cleared.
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
                        confirmarAlteracoesMemoriaFlash(true);
                        powerGripPanel.confirmarAlteracoesMemoriaFlash(true);
                    }
                } else {
                    if (comunicadorEcu.isModoTempoReal()) {
                        confirmarAlteracoesMemoriaFlash(false);
                        powerGripPanel.confirmarAlteracoesMemoriaFlash(false);
                    }
                }
            }

            // The shared monitoring panel is moved into whichever module tab is now selected.
            if (tabSelecionadoId == ModuloEnum.ECUMANAGER.ordinal()) {
                adicionarPanelMonitoramento(panelMonitoramento);
            } else if (tabSelecionadoId == ModuloEnum.POWERGRIP.ordinal()) {
                powerGripPanel.adicionarPanelMonitoramento(panelMonitoramento);
            }

            // Reading for monitoring runs only while its button is selected and an ECU or
            // PowerGrip tab is showing.
            if ((tabSelecionadoId == ModuloEnum.ECUMANAGER.ordinal() || tabSelecionadoId == ModuloEnum.POWERGRIP.ordinal()) && botaoMonitoramento.isSelected()) {
                monitoramentoPanel.iniciarLeitura();
            } else {
                monitoramentoPanel.finalizarLeitura();
            }

            exibirNomeMapaTitulo();
        });
        // Registered after the main listener, so the tab titles are made bold once the work above
        // has finished.
        tabPanel.addChangeListener(e -> atualizarTituloTabs());

        tabPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                MenuSelectionManager.defaultManager().clearSelectedPath();
            }
        });

        this.tabs = tabPanel;
        atualizarTituloTabs();

        return tabPanel;
    }

    /**
     * The selected tab's title is wrapped in HTML bold and the wrapper is stripped from the
     * others. The startsWith check stops the tags from being added twice.
     */
    private void atualizarTituloTabs() {
        int qtdTabs = tabs.getTabCount();
        int selectedIndex = tabs.getSelectedIndex();

        for (int i = 0; i < qtdTabs; i++) {
            String titulo = tabs.getTitleAt(i);

            if (i == selectedIndex) {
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
}
