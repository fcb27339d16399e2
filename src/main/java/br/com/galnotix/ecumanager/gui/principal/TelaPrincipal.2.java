package br.com.galnotix.ecumanager.gui.principal;
import br.com.galnotix.ecumanager.datalogger.TelaDataloggerPanel;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.gui.manuais.TelaManuaisPanel;
import br.com.galnotix.ecumanager.gui.monitoramento.MonitoramentoPanel;
import br.com.galnotix.ecumanager.gui.powergrip.TelaPowerGripPanel;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.OpcaoBarra;
import br.com.galnotix.ecumanager.gui.principal.suporte.TelaSuportePanel;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class TelaPrincipal {

    private JFrame tela;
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
    private JPanel containerMonitoramento;

    private JToolBar barra;
    private TelaDataloggerPanel dataloggerPanel;
    private TelaPowerGripPanel powerGripPanel;
    private MonitoramentoPanel monitoramentoPanel;
    private TelaManuaisPanel manuaisPanel;
    private TelaSuportePanel suportePanel;

    private JTree arvore;
    private boolean lendoMapaEcu = false;

    private Map<JComponent, OpcaoBarra> opcoesOcultas = new HashMap<>();

    //--------------------------------------------------------//
    // Panels criação
    //--------------------------------------------------------//
    private JPanel criarPanelGerenciamentoMapas() {
        // There is one growing column; the toolbar row takes its preferred height and the central
        // panel fills the rest.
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

        // Two-level toggle buttons show a separate selected icon, which is set after the bar is
        // built.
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
        // The "(00s)" suffix gives the button its label width from the start.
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

        // The start button is wired up before the initial visibility settings below are applied.
        tratarBotaoPartida(botaoPartidaMotor);

        //init
        botaoTempoReal.setEnabled(false);
        botaoLerEcu.setEnabled(false);
        botaoEnviarEcu.setEnabled(false);
        botaoTrocarMapa.setVisible(false);
        botaoResetarMapa.setVisible(false);
        botaoSalvarCopiaMapa.setVisible(false);
        botaoCancelar.setVisible(false);
        botaoPartidaMotor.setVisible(false);
        botaoOdometro.setVisible(false);

        // This is called only after every button field has been assigned, since it may act on
        // them.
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
        // The horizontal glue pushes monitoring and the logo to the right end of the bar.
        barra.add(boxSeparator);
        barra.add(botaoMonitoramento);
        barra.add(criarLogoBarra());
        barra.setFloatable(false);
        barra.setRollover(true);
        barra.setBorder(new EmptyBorder(1, 1, 1, 1));

        MouseAdapter closeOpcaoListener = new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                // Moving onto any toolbar component other than an OpcaoBarra closes an open popup
                // menu. Entering an option panel that is a key of opcoesOcultas keeps its menu
                // open.
                if (!opcoesOcultas.containsKey(e.getSource())) {
                    MenuSelectionManager.defaultManager().clearSelectedPath();
                }
            }
        };
        // The listener is attached only to components already in the bar at this point. Components
        // added to the bar later will not close open menus.
        Arrays.stream(barra.getComponents()).forEach(c -> c.addMouseListener(closeOpcaoListener));

        //comportamento dos botoes
        botaoTempoReal.addActionListener(e -> {
            SwingUtilities.invokeLater(() -> {
                // While a map is being read from the ECU, the toggle's automatic selection change
                // is undone so the button keeps showing the real mode.
                if (lendoMapaEcu) {
                    botaoTempoReal.setSelected(!botaoTempoReal.isSelected());
                    return;
                }

                ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
                // The mode is checked in a later event-queue pass, after the toggle's own state
                // change has been handled.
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

        botaoNovoMapa.addActionListener(e -> {
            SwingUtilities.invokeLater(() -> {
                // A new map replaces the current one only after any unsaved edits have been dealt
                // with. A false result cancels the action.
                if (!verificarMapaEmEdicaoNaoSalvo(true)) {
                    return;
                }
                // Row 0 is selected before the map is generated so the tree does not keep pointing
                // at a node of the old map.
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
        botaoAbrir.addActionListener(e -> {
            SwingUtilities.invokeLater(() -> {
                if (!verificarMapaEmEdicaoNaoSalvo(true)) {
                    return;
                }
                // The option panel is refreshed only when a file was actually opened.
                if (abrirMapaArquvio()) {
                    atualizarPanelOpcoesAberto();
                }
            });
        });
        botaoCancelar.addActionListener(e -> {
            cancelarAlteracoes();
        });
        tratarBotaoEventoLongo(botaoLerEcu,
                () -> {
                    TelaSelecionarMapaEcu telaSelecao = new TelaSelecionarMapaEcu(tela);
                    SwingUtilities.invokeLater(() -> {
                        int mapa = telaSelecao.abrir();
                        // A result of -1 means no map was chosen in the dialog, and nothing is
                        // read.
                        if (mapa != -1) {
                            new Thread(() -> {
                                // Reading from the ECU runs on its own thread so the dialog and
                                // the UI are not blocked while data transfers.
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

        tratarBotaoEventoLongo(botaoEnviarEcu,
                () -> {
                    // Focus moves to the tree first, possibly so a pending edit finishes before
                    // the map is sent.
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
        botaoMonitoramento.addActionListener(e -> {
            SwingUtilities.invokeLater(() -> {
                boolean habilitar = botaoMonitoramento.isSelected();
                // The container, the PowerGrip panel and the monitoring panel all follow the
                // toggle state together. Reading starts or stops after the tabs are updated.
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

    private void aplicarStyloToogleButtons() {
        botaoTempoReal.setContentAreaFilled(false);
        botaoMonitoramento.setContentAreaFilled(false);
    }

    // Clique curto dispara eventoCurto; manter pressionado preenche a barra de progresso e dispara eventoLongo.
    // Em modo tempo real o clique dispara direto o eventoLongo.
    private void tratarBotaoEventoLongo(JButton botao,
                                        Runnable eventoCurto,
                                        Runnable eventoLongo) {

        // The bar is sized from the button's preferred size before the bar is added. For a 60x50
        // button this gives a 54x10 bar.
        Dimension dim = botao.getPreferredSize();
        int width = Math.round(dim.width * 0.9f);
        int height = Math.round(dim.height * 0.2f);

        JProgressBar progressBar = new JProgressBar();
        progressBar.setPreferredSize(new Dimension(width, height));
        progressBar.setVisible(false);

        // A BorderLayout lets the progress bar sit along the bottom edge inside the button itself.
        botao.setLayout(new BorderLayout());
        botao.add(progressBar, BorderLayout.PAGE_END);

        botao.addMouseListener(new MouseAdapter() {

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
                    // Reaching 100 means the worker thread already ran eventoLongo, so the release
                    // must not also fire a short event; any value below 100 counts as a click.
                    if (progresso < 100) {
                        // In real-time mode the worker thread returns before any progress, so
                        // every release here runs eventoLongo and never eventoCurto.
                        if (isModoTempoReal()) {
                            if (eventoLongo != null) eventoLongo.run();
                        } else {
                            if (eventoCurto != null) eventoCurto.run();
                        }
                    }
                }
            }

            private void iniciar() {
                // This ignores a second press that arrives while a hold is already being tracked,
                // so only one worker thread runs per press.
                if (isPressionado) {
                    return;
                }
                isPressionado = true;
                progresso = 0;
                // The current text is saved because the button shows "-" while it fills.
                // voltarAoPadrao puts this text back, so the text must be read before the
                // invokeLater that replaces it.
                titulo = botao.getText();
                new Thread(() -> {
                    try {
                        if (isModoTempoReal()) {
                            return;
                        }
                        // A press shorter than 200 ms ends before the bar appears, so a quick
                        // click never shows the progress bar or hides the title.
                        Thread.sleep(200);
                        if (!isPressionado) {
                            return;
                        }
                        SwingUtilities.invokeLater(() -> {
                            progressBar.setValue(0);
                            progressBar.setVisible(true);
                            botao.setText("-");
                        });
                        // Ten steps of 10 with a 33 ms pause each fill the bar in about 330 ms,
                        // which follows the 200 ms delay. A long press therefore fires after
                        // roughly half a second of holding.
                        while (true) {
                            if (isPressionado) {
                                if (progresso < 100) {
                                    Thread.sleep(33);
                                    progresso += 10;
                                    SwingUtilities.invokeLater(() -> progressBar.setValue(progresso));
                                } else {
                                    // The Robot release makes the button see a mouse release when
                                    // the hold completes, so it leaves its pressed state without
                                    // the user letting go. That release arrives with progresso
                                    // already at 100, so mouseReleased does not run a second
                                    // event.
                                    SwingUtilities.invokeLater(() -> {
                                        try {
                                            Robot robot = new Robot();
                                            robot.mouseRelease(InputEvent.BUTTON1_MASK);
                                        } catch (AWTException e) {
                                            e.printStackTrace();
                                        }
                                    });

                                    // eventoLongo runs on this worker thread, not the event
                                    // dispatch thread, so any Swing work inside it must post
                                    // itself with invokeLater, as the callers passed in here do.
                                    if (eventoLongo != null) eventoLongo.run();
                                    break;
                                }
                            } else {
                                break;
                            }
                        }
                    } catch (Exception ex) {
                        // If the thread fails partway, for example when it is interrupted during a
                        // sleep, the mouse is released anyway so the button does not stay stuck
                        // pressed.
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

            // This is called from both the release handler and the worker's finally block. Running
            // it twice only resets the same state again.
            private void voltarAoPadrao() {
                SwingUtilities.invokeLater(() -> {
                    botao.setText(titulo);
                    progressBar.setIndeterminate(false);
                    progressBar.setVisible(false);
                });
                // The flag is cleared right away rather than inside invokeLater, so the worker
                // loop sees it on its next pass and stops filling the bar.
                isPressionado = false;
            }
        });
    }

}
