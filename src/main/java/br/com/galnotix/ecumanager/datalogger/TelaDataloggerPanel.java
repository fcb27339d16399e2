/*
 * Builds the datalogger screen: a toolbar of log actions above a DataloggerPanel that holds the
 * open logs. Each toolbar button queues a handler on the event thread, and most handlers forward
 * to the selected LogController or to DataloggerPanel. Buttons are enabled from the open-log count
 * reported by the panel's listener, and the ECU read button also follows ECU connection events.
 * When the panel is resized, buttons that no longer fit move into an overflow menu and come back
 * in a fixed priority; opcoesOcultas keeps each moved button's wrapper and its old toolbar index.
 * The constructor builds the toolbar before it wires resize handling, because the layout code
 * reads the toolbar fields.
 */
package br.com.galnotix.ecumanager.datalogger;

import br.com.galnotix.ecumanager.config.GerenciadorConfiguracao;
import br.com.galnotix.ecumanager.datalogger.chart.GraficoDataloggerBarra;
import br.com.galnotix.ecumanager.datalogger.data.Log;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcuListener;
import br.com.galnotix.ecumanager.ecu.TipoConexaoEcu;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.principal.ModuloEnum;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.gui.principal.email.TelaEnvioConteudo;
import br.com.galnotix.ecumanager.gui.principal.email.TelaEnvioErro;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.OpcaoBarra;
import br.com.galnotix.ecumanager.internacionalizacao.R;
import br.com.galnotix.ecumanager.util.WebBrowserUtil;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

public class TelaDataloggerPanel {

    private JPanel panel;

    private JLabel lblLogoBarra;
    private JButton botaoSalvar;
    private JButton botaoSalvarComo;
    private JButton botaoLerEcu;
    private JButton botaoMaisZoom;
    private JButton botaoMenosZoom;
    private JButton botaoSemZoom;
    private JButton botaoPontoInicial;
    private JButton botaoPontoFinal;
    private JButton botaoCortarInicio;
    private JButton botaoCortarFinal;
    private JButton botaoAutoTags;
    private JButton botaoDadosLog;
    private JButton botaoFecharLog;
    private JButton botaoEnviarPorEmail;
    private JToolBar barra;
    private JMenu menuOpcaoBarra;
    private JPanel panelOpcaoBarra;

    /**
     * Holds each button that currently sits in the overflow menu, mapped to its wrapper panel and
     * its former toolbar index. A button counts as hidden exactly when it is a key here.
     */
    private Map<JComponent, OpcaoBarra> opcoesOcultas = new HashMap<JComponent, OpcaoBarra>();
    public static GraficoDataloggerBarra graficoDataloggerBarra;

    private DataloggerPanel dataloggerPanel = new DataloggerPanel();

    public TelaDataloggerPanel() {
        // Any count above zero enables the log buttons, and zero disables them. invokeLater keeps
        // the Swing change on the event thread whatever thread reports the count.
        dataloggerPanel.setChangeDataloggerPanelListener(qtdLogsAbertos -> {

            SwingUtilities.invokeLater(()-> {
                habilitarBotoesLogAberto(qtdLogsAbertos > 0);
            });
        });

        // One growing column with two rows: the toolbar at its preferred height, then the log
        // panel filling the rest, in append order. criarBarraSuperior also fills the button fields
        // that the listener above relies on.
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow", "pref, fill:pref:grow"));
        builder.append(criarBarraSuperior());
        builder.append(dataloggerPanel.getPanel());

        this.panel = builder.getPanel();

        // The listener is registered on the shared ECU communicator. Only an ECU-type connection
        // re-enables the read button, and it copies TelaPrincipal's connection flag instead of
        // assuming true. A disconnection of any type disables the button.
        ComunicadorEcu.getCurrentInstance().getListeners().add(new ComunicadorEcuListener() {
            @Override
            public void dispositivoConectado(TipoConexaoEcu tipoConexaoEcu) {
                if (tipoConexaoEcu == TipoConexaoEcu.ECU) {
                    botaoLerEcu.setEnabled(TelaPrincipal.instance.isEcuConectada);
                }
            }

            @Override
            public void dispositivoDesconectado(TipoConexaoEcu tipoConexaoEcu) {
                botaoLerEcu.setEnabled(false);
            }
        });

        panel.addComponentListener(new ComponentAdapter() {
            // Guards against re-entry, since hiding or restoring buttons changes the toolbar and
            // can fire further resize events while a pass is running.
            private boolean emExecucao = false;
            // True while a watcher thread is alive, so a burst of resize events starts only one
            // watcher.
            private boolean agendar = false;
            // Time of the most recent resize event, read by the watcher thread.
            private long tempo;

            @Override
            public void componentResized(ComponentEvent e) {
                // Refreshing this on every event pushes the one-second settle deadline further
                // back.
                tempo = System.currentTimeMillis();
                if (!emExecucao) {
                    emExecucao = true;
                    tratarExibicaoOpcoesBarra();
                    emExecucao = false;
                }

                // Reprocessa a barra quando o redimensionamento fica 1 segundo parado.
                if (!agendar) {
                    agendar = true;
                    // The watcher polls every 100 ms. If the last resize came at t=0, the checks
                    // from 100 to 900 ms loop again, and the first check at or after 1000 ms posts
                    // the final pass.
                    new Thread(() -> {
                        while (agendar) {
                            long atual = System.currentTimeMillis();
                            if (atual - tempo < 1000) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e1) {
                                    e1.printStackTrace();
                                }
                                continue;
                            }
                            SwingUtilities.invokeLater(() -> {
                                // One pass can restore only one level of the chain, because each
                                // restore condition requires the next button in the chain to be
                                // visible. Restoring botaoSemZoom lets Email/AutoTags return on
                                // the next pass, then botaoDadosLog, then the zoom pair, which
                                // makes four dependent steps.
                                for (int i = 0; i < 4; i++) {
                                    tratarExibicaoOpcoesBarra();
                                }
                            });

                            // Cleared after the pass is posted, so the next resize starts a fresh
                            // watcher.
                            agendar = false;
                            break;
                        }
                    }).start();
                }
            }
        });

        // Before the panel is laid out its width is 0, so this first call returns at once; real
        // layout happens on the first resize.
        tratarExibicaoOpcoesBarra();
    }

    /**
     * Keeps the hidden set a prefix of the order zoom pair, botaoDadosLog, Email/AutoTags,
     * botaoSemZoom. Each block hides its buttons when the width is short or when the next block is
     * hidden, and restores them only when the width fits and the next block is shown. Within a
     * pass, each hide shrinks the sum seen by later blocks.
     */
    private void tratarExibicaoOpcoesBarra() {
        try {
            double larguraTela = panel.getSize().getWidth();
            // A zero width means the panel is not laid out yet; continuing would push every button
            // into the menu.
            if (larguraTela == 0) {
                return;
            }

            // The logo shows only when the whole visible bar fits and the overflow panel is
            // hidden.
            if (larguraTela >= getSizeControlesBarra(lblLogoBarra) && !panelOpcaoBarra.isVisible()) {
                lblLogoBarra.setVisible(true);
            } else {
                lblLogoBarra.setVisible(false);
            }

            // Credits the overflow panel's width, because restoring the zoom pair can empty the
            // menu, and the next line then hides that panel.
            if (larguraTela >= (getSizeControlesBarra(botaoMaisZoom, botaoMenosZoom) - panelOpcaoBarra.getWidth())
                    && !isOpcaoBarraOculta(botaoDadosLog)) {
                removerOpcaoOculta(botaoMaisZoom);
                removerOpcaoOculta(botaoMenosZoom);
                // Updated at once so the following blocks' width sums, which count only visible
                // children, see the panel's new state.
                panelOpcaoBarra.setVisible(menuOpcaoBarra.getItemCount() > 0);
            } else {
               // Each hidden button is inserted at the top of the menu, so adding MenosZoom and
               // then MaisZoom leaves MaisZoom first.
               adicionarOpcaoOculta(botaoMenosZoom);
               adicionarOpcaoOculta(botaoMaisZoom);
            }

            if (larguraTela >= getSizeControlesBarra(botaoDadosLog) && !isOpcaoBarraOculta(botaoAutoTags)) {
                removerOpcaoOculta(botaoDadosLog);
            } else {
                adicionarOpcaoOculta(botaoDadosLog);
            }

            if (larguraTela >= getSizeControlesBarra(botaoEnviarPorEmail, botaoAutoTags)
                    && !isOpcaoBarraOculta(botaoSemZoom)) {
                removerOpcaoOculta(botaoEnviarPorEmail);
                removerOpcaoOculta(botaoAutoTags);
            } else {
                adicionarOpcaoOculta(botaoAutoTags);
                adicionarOpcaoOculta(botaoEnviarPorEmail);
            }

            if (larguraTela >= getSizeControlesBarra(botaoSemZoom)) {
                removerOpcaoOculta(botaoSemZoom);
            } else {
                adicionarOpcaoOculta(botaoSemZoom);
            }

            panelOpcaoBarra.setVisible(menuOpcaoBarra.getItemCount() > 0);
            // updateUI is queued on the event thread so it runs after the current pass.
            SwingUtilities.invokeLater(()-> barra.updateUI());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sums the preferred widths of the toolbar's visible children, skipping Box instances, then
     * adds each given component only if it is hidden or invisible, so nothing is counted twice,
     * plus a 15 px margin. Example: ten visible 90 px children and a hidden 90 px candidate give
     * 900 + 90 + 15 = 1005.
     */
    private int getSizeControlesBarra(JComponent... comps) {
        int tamanho = 0;
        for(int i = 0; i < barra.getComponentCount(); i++) {
            // The cast requires every toolbar child to be a JComponent.
            JComponent compBarra = (JComponent)barra.getComponent(i);
            if (compBarra instanceof Box
                    || !compBarra.isVisible()) {
                continue;
            }
            tamanho += compBarra.getPreferredSize().getWidth();
        }

        for(JComponent comp: comps) {
            if (isOpcaoBarraOculta(comp) || !comp.isVisible()) {
                tamanho += comp.getPreferredSize().getWidth();
            }
        }

        return (tamanho + 15);
    }

    private boolean isOpcaoBarraOculta(JComponent comp) {
        OpcaoBarra opcao = opcoesOcultas.get(comp);
        return opcao != null;
    }

    /**
     * The locals shadow the fields of the same name and are copied into them below. botaoAbrir
     * gets no field because nothing else enables, disables or hides it.
     */
    private JToolBar criarBarraSuperior() {
        JButton botaoAbrir = criarBotaoBarra("/images/abrir.png", R.get("teladatalogger.botaoabrir"), R.getChar("teladatalogger.botaoabrir_key"),
                R.get("teladatalogger.botaoabrir_tip"));

        JButton botaoSalvar = criarBotaoBarra("/images/salvar.png", R.get("teladatalogger.botaosalvar"), R.getChar("teladatalogger.botaosalvar_key"),
                R.get("teladatalogger.botaosalvar_tip"));
        JButton botaoSalvarComo = criarBotaoBarra("/images/salvar_como.png", R.get("teladatalogger.botaosalvarcomo"),
                R.getChar("teladatalogger.botaosalvarcomo_key"), R.get("teladatalogger.botaosalvarcomo_tip"));
        JButton botaoLerEcu = criarBotaoBarra("/images/ler_datalogger.png", R.get("teladatalogger.botaolerecu"),
                R.getChar("teladatalogger.botaolerecu_key"), R.get("teladatalogger.botaolerecu_tip"));
        JButton botaoMenosZoom = criarBotaoBarra("/images/zoom_out.png", R.get("teladatalogger.botaomenoszoom"),
                R.getChar("teladatalogger.botaomenoszoom_key"), R.get("teladatalogger.botaomenoszoom_tip"));
        JButton botaoMaisZoom = criarBotaoBarra("/images/zoom_in.png", R.get("teladatalogger.botaomaiszoom"),
                R.getChar("teladatalogger.botaomaiszoom_key"), R.get("teladatalogger.botaomaiszoom_tip"));
        JButton botaoSemZoom = criarBotaoBarra("/images/zoom_sem.png", R.get("teladatalogger.botaosemzoom"),
                R.getChar("teladatalogger.botaosemzoom_key"), R.get("teladatalogger.botaosemzoom_tip"));
        JButton botaoPontoInicial = criarBotaoBarra("/images/ponto_inicial.png", R.get("teladatalogger.botaopontoincial"),
                R.getChar("teladatalogger.botaopontoincial_key"), R.get("teladatalogger.botaopontoincial_tip"));
        JButton botaoPontoFinal = criarBotaoBarra("/images/ponto_final.png", R.get("teladatalogger.botaopontofinal"),
                R.getChar("teladatalogger.botaopontofinal_key"), R.get("teladatalogger.botaopontofinal_tip"));
        JButton botaoCortarInicio = criarBotaoBarra("/images/cortar_inicio.png", R.get("teladatalogger.botaocortarinicio"),
                R.getChar("teladatalogger.botaocortarinicio_key"), R.get("teladatalogger.botaocortarinicio_tip"));
        JButton botaoCortarFinal = criarBotaoBarra("/images/cortar_fim.png", R.get("teladatalogger.botaocortarfinal"),
                R.getChar("teladatalogger.botaocortarfinal_key"), R.get("teladatalogger.botaocortarfinal_tip"));
        JButton botaoAutoTags = criarBotaoBarra("/images/tag.png", R.get("teladatalogger.botaoautotags"),
                R.getChar("teladatalogger.botaoautotags_key"), R.get("teladatalogger.botaoautotags_tip"));
        JButton botaoDadosLog = criarBotaoBarra("/images/propriedades.png", R.get("teladatalogger.botaodadoslog"),
                R.getChar("teladatalogger.botaodadoslog_key"), R.get("teladatalogger.botaodadoslog_tip"));
        JButton botaoEnviarPorEmail = criarBotaoBarra("/images/enviar_email.png", R.get("teladatalogger.botaoenviaremail"),
                R.getChar("teladatalogger.botaoenviaremail_key"), R.get("teladatalogger.botaoenviaremail_tip"));
        JButton botaoFechar = criarBotaoBarra("/images/fechar_mapa.png", R.get("teladatalogger.botaofechar"),
                R.getChar("teladatalogger.botaofechar_key"), R.get("teladatalogger.botaofechar_tip"));

        this.botaoSalvar = botaoSalvar;
        this.botaoSalvarComo = botaoSalvarComo;
        this.botaoLerEcu = botaoLerEcu;
        this.botaoMaisZoom = botaoMaisZoom;
        this.botaoMenosZoom = botaoMenosZoom;
        this.botaoSemZoom = botaoSemZoom;
        this.botaoPontoInicial = botaoPontoInicial;
        this.botaoPontoFinal = botaoPontoFinal;
        this.botaoCortarInicio = botaoCortarInicio;
        this.botaoCortarFinal = botaoCortarFinal;
        this.botaoAutoTags = botaoAutoTags;
        this.botaoDadosLog = botaoDadosLog;
        this.botaoFecharLog = botaoFechar;
        this.botaoEnviarPorEmail = botaoEnviarPorEmail;

        // Stays disabled until the ECU listener reports a connection.
        botaoLerEcu.setEnabled(false);

        // Must follow the field assignments above, since it reads the fields rather than the
        // locals.
        habilitarBotoesLogAberto(false);

        // Horizontal glue between the close button and the logo pushes the logo to the right edge.
        Component boxSeparator = Box.createHorizontalGlue();

        JToolBar barra = new JToolBar();
        barra.add(botaoAbrir);
        barra.add(botaoSalvar);
        barra.add(botaoSalvarComo);
        barra.add(botaoLerEcu);
        barra.add(botaoMaisZoom);
        barra.add(botaoMenosZoom);
        barra.add(botaoSemZoom);
        barra.add(botaoPontoInicial);
        barra.add(botaoPontoFinal);
        barra.add(botaoCortarInicio);
        barra.add(botaoCortarFinal);
        barra.add(botaoAutoTags);
        barra.add(botaoDadosLog);
        barra.add(botaoEnviarPorEmail);
        // The overflow panel sits between the email and close buttons; the indices recorded for
        // hidden buttons refer to this order.
        barra.add(criarPanelOpcaoBarra());
        barra.add(botaoFechar);
        barra.add(boxSeparator);
        barra.add(criarLogoBarra());
        barra.setFloatable(false);
        barra.setRollover(true);
        barra.setBorder(new EmptyBorder(1, 1, 1, 1));

        // Hovering any toolbar item that is not in the menu closes an open menu, which pairs with
        // the hover-to-open behaviour in criarPanelOpcaoBarra. Buttons that have moved into the
        // menu are keys in opcoesOcultas, so hovering them keeps the menu open.
        MouseAdapter closeOpcaoListener = new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                if (!opcoesOcultas.containsKey(e.getSource())) {
                    MenuSelectionManager.defaultManager().clearSelectedPath();
                }
            }
        };

        // Attached once at build time. Buttons keep the listener when they move between the bar
        // and the menu, because the same component instance moves.
        Arrays.stream(barra.getComponents()).forEach(c -> c.addMouseListener(closeOpcaoListener));

        // Every action is deferred with invokeLater, so its handler runs in a later event-thread
        // turn after the click processing returns.
        botaoAbrir.addActionListener((a)-> SwingUtilities.invokeLater(this::abrirLog));
        botaoSalvar.addActionListener((a)-> SwingUtilities.invokeLater(this::salvarLog));
        botaoSalvarComo.addActionListener((a)-> SwingUtilities.invokeLater(this::salvarLogComo));
        botaoLerEcu.addActionListener((a)-> SwingUtilities.invokeLater(this::lerLogEcu));
        botaoMenosZoom.addActionListener((a)-> SwingUtilities.invokeLater(this::aplicarMenosZoom));
        botaoMaisZoom.addActionListener((a)-> SwingUtilities.invokeLater(this::aplicarMaisZoom));
        botaoSemZoom.addActionListener((a)-> SwingUtilities.invokeLater(this::removerZoom));
        botaoPontoInicial.addActionListener((a)-> SwingUtilities.invokeLater(this::marcarPontoInicial));
        botaoPontoFinal.addActionListener((a)-> SwingUtilities.invokeLater(this::marcarPontoFinal));
        botaoCortarInicio.addActionListener((a)-> SwingUtilities.invokeLater(this::cortarInicio));
        botaoCortarFinal.addActionListener((a)-> SwingUtilities.invokeLater(this::cortarFinal));
        botaoAutoTags.addActionListener((a)-> SwingUtilities.invokeLater(this::criarAutoTags));
        botaoDadosLog.addActionListener((a)-> SwingUtilities.invokeLater(this::abrirDadosLog));
        botaoEnviarPorEmail.addActionListener((a)-> SwingUtilities.invokeLater(this::enviarPorEmail));
        botaoFechar.addActionListener((a)-> SwingUtilities.invokeLater(this::fecharLogCorrente));

        // Assigned only at the end, and tratarExibicaoOpcoesBarra and getSizeControlesBarra read
        // it, so the constructor runs those only after this returns.
        this.barra = barra;

        return barra;
    }

    /**
     * botaoAbrir, botaoLerEcu and the close button are left out: opening and closing stay
     * available, and ECU reading follows the connection events.
     */
    private void habilitarBotoesLogAberto(boolean isLogAberto) {
        botaoSalvar.setEnabled(isLogAberto);
        botaoSalvarComo.setEnabled(isLogAberto);
        botaoMenosZoom.setEnabled(isLogAberto);
        botaoMaisZoom.setEnabled(isLogAberto);
        botaoSemZoom.setEnabled(isLogAberto);
        botaoPontoInicial.setEnabled(isLogAberto);
        botaoPontoFinal.setEnabled(isLogAberto);
        botaoCortarInicio.setEnabled(isLogAberto);
        botaoCortarFinal.setEnabled(isLogAberto);
        botaoAutoTags.setEnabled(isLogAberto);
        botaoEnviarPorEmail.setEnabled(isLogAberto);
        botaoDadosLog.setEnabled(isLogAberto);
    }

    /**
     * Places the text below the icon and forces a 60 px height with a width of at least 90 px; a
     * 72 px-wide preferred size becomes 90×60 and a 110 px one becomes 110×60. A missing icon
     * resource leaves a text-only button.
     */
    private JButton criarBotaoBarra(String icon, String texto, char mnemonic, String toolTipText) {
        JButton botao = new JButton(texto);
        botao.setMnemonic(mnemonic);
        // Non-focusable, so a click does not move keyboard focus onto the button.
        botao.setFocusable(false);
        URL urlIcon = getClass().getResource(icon);
        if (urlIcon != null) {
            botao.setIcon(new ImageIcon(urlIcon));
        }

        botao.setToolTipText(toolTipText);
        botao.setVerticalTextPosition(AbstractButton.BOTTOM);
        botao.setHorizontalTextPosition(AbstractButton.CENTER);
        Dimension d = botao.getPreferredSize();
        if (d.width < 90) {
            d.width = 90;
        }
        d.height = 60;
        botao.setPreferredSize(d);

        return botao;
    }

    /**
     * Wraps a JMenu in a borderless JMenuBar inside a panel fixed at 90×60, which matches the
     * button size. The panel starts hidden and shows only while the menu holds items.
     */
    private JPanel criarPanelOpcaoBarra() {
        JMenu menu = new JMenu(R.get("teladatalogger.botaomaisopcao"));
        menu.setIcon(new ImageIcon(getClass().getResource("/images/continua.png")));
        menu.setIconTextGap(5);
        menu.setVerticalTextPosition(AbstractButton.BOTTOM);
        menu.setHorizontalTextPosition(AbstractButton.CENTER);
        JMenuBar menuBar = new JMenuBar();

        menuBar.add(menu);

        menuBar.setBorder(new EmptyBorder(0, 0, 0, 0));

        menu.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                // Opens the menu as soon as the pointer enters it, without a click.
                menu.doClick();
            }
        });

        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("90px", "fill:60px"));
        builder.append(menuBar);

        JPanel panel = builder.getPanel();
        panel.setMaximumSize(new Dimension(90, 60));
        panel.setVisible(false);
        menu.setLayout(new GridLayout(0, 2));

        // Stored for adicionarOpcaoOculta, removerOpcaoOculta and the width checks, which all need
        // the menu and its panel.
        this.menuOpcaoBarra = menu;
        this.panelOpcaoBarra = panel;

        return builder.getPanel();
    }

    /**
     * Moves a button from the toolbar into the overflow menu. It is synchronized and runs on the
     * event thread. It does nothing if the button is already
     * hidden or is not on the bar.
     */
    private synchronized void adicionarOpcaoOculta(JComponent botao) {
        if (opcoesOcultas.containsKey(botao)) {
            return;
        }

        // The index is taken before removal; removerOpcaoOculta reinserts the button at exactly
        // this position.
        int indexComponent = barra.getComponentIndex(botao);
        if (indexComponent > -1) {
            barra.remove(botao);
            // Each hidden button gets its own one-column wrapper so it fills its menu cell.
            DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow"));
            builder.append(botao);

            JPanel panel = builder.getPanel();
            menuOpcaoBarra.add(panel, 0);
            opcoesOcultas.put(botao, new OpcaoBarra(panel, indexComponent));
        }
    }

    /**
     * Moves a hidden button back to its recorded toolbar index and drops its entry; it does
     * nothing for a button that is not hidden. The indices line up when buttons return in the
     * reverse order of hiding: MenosZoom leaves from 5 and then MaisZoom from 4, so restoring
     * MaisZoom at 4 and then MenosZoom at 5 rebuilds the original order.
     */
    private synchronized void removerOpcaoOculta(JComponent botao) {
        if (opcoesOcultas.containsKey(botao)) {
            OpcaoBarra opcao = opcoesOcultas.get(botao);
            JPanel panel = opcao.getPanel();
            int posicao = opcao.getPosicao();

            menuOpcaoBarra.remove(panel);

            // The wrapper is emptied and discarded, since a new one is built the next time the
            // button is hidden.
            panel.removeAll();
            barra.add(botao, posicao);

            opcoesOcultas.remove(botao);
        }
    }

    /**
     * A left click opens a web page in the browser, and a right click shows the popup from
     * criarMenuLogoBarra. The label starts hidden, and tratarExibicaoOpcoesBarra decides when to
     * show it. The field is assigned here for that method.
     */
    private JLabel criarLogoBarra() {
        JLabel label = new JLabel(new ImageIcon(getClass().getResource("/images/logo_barra.jpg")));
        label.setCursor(new Cursor(Cursor.HAND_CURSOR));
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1) {
                    WebBrowserUtil.openWebpage("http://store.example/");
                }
            }
        });

        label.setToolTipText(R.get("logo.tip"));
        label.setVisible(false);
        label.setComponentPopupMenu(criarMenuLogoBarra());

        lblLogoBarra = label;
        return label;
    }

    private JPopupMenu criarMenuLogoBarra() {
        JPopupMenu menuPopup = new JPopupMenu();

        JMenuItem menuEnviarErro = new JMenuItem(R.get("logo.menuenviarerro"));
        // Each click constructs a new TelaEnvioErro owned by the main window.
        menuEnviarErro.addActionListener(e -> new TelaEnvioErro(TelaPrincipal.instance.getTela()));
        menuPopup.add(menuEnviarErro);

        return menuPopup;
    }

    /**
     * Starts in the folder of the last opened log and accepts several files at once, filtered by
     * extension.
     */
    private void abrirLog(){
        try {
            JFileChooser chooser = new JFileChooser(GerenciadorConfiguracao.getCurrentInstance().getUltimoLocalLogAberto());
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            chooser.setMultiSelectionEnabled(true);
            chooser.setFileFilter(new FileNameExtensionFilter(
                    R.get("teladatalogger.dlgabrir.filtro") + " (*.lpandoo)", new String[] { "lpandoo" }));

            if (chooser.showOpenDialog(TelaPrincipal.instance.getTela()) == JFileChooser.APPROVE_OPTION) {
                File[] arqs = chooser.getSelectedFiles();
                if (arqs != null) {
                    for (File arq : arqs) {
                        abrirLog(arq);
                        // Saved once per file, so the remembered folder ends up as the parent of
                        // the last selected file.
                        GerenciadorConfiguracao.getCurrentInstance().setUltimoLocalLogAberto(arq.getParentFile().getAbsolutePath());
                    }
                }
            }
        } catch (IOException e) {
            TrataErro.tratar(e);
        }
    }

    /**
     * Hands the read to TelaLoadingFile, which runs it with a progress notifier. Runnable cannot
     * throw checked exceptions, so any failure is rethrown as a RuntimeException that keeps the
     * message and the cause.
     */
    public void abrirLog(File arq) {
        TelaLoadingFile telaLoadingFile = new TelaLoadingFile(TelaPrincipal.instance.getTela());
        Runnable processo = ()-> {
            try {
                dataloggerPanel.lerLogArquivo(arq, telaLoadingFile.getNotifier());
            } catch (Exception ex) {
                throw new RuntimeException(ex.getMessage(), ex);
            }
        };

        telaLoadingFile.carregarLog(processo, arq.getName());
    }

    /**
     * Does nothing when no log is selected. It differs from salvarLogComo only in the flag passed
     * to salvar, false here and true there.
     */
    private void salvarLog() {
        try{
            LogController controller = dataloggerPanel.getLogSelecionado();
            if (controller == null) return;

            Log log = controller.getLog();
            dataloggerPanel.salvar(log, false);

        }catch (Exception e){
            TrataErro.tratar(e);
        }
    }

    private void salvarLogComo() {
        try {
            LogController controller = dataloggerPanel.getLogSelecionado();
            if (controller == null) return;

            Log log = controller.getLog();
            dataloggerPanel.salvar(log, true);
        } catch (Exception e) {
            TrataErro.tratar(e);
        }
    }

    /**
     * Leaves real-time mode before opening the ECU read dialog. A null or empty result means
     * nothing was read, and nothing else happens.
     */
    public void lerLogEcu() {
        if (ComunicadorEcu.getCurrentInstance().isModoTempoReal()) {
            TelaPrincipal.instance.sairModuloTempoReal();
        }

        TelaAberturaDataloggerEcu telaAbertura = new TelaAberturaDataloggerEcu(TelaPrincipal.instance.getTela());
        List<Log> logs = telaAbertura.abrir();
        if (logs != null && logs.size() > 0) {
            new Thread(() -> {
                // The background thread only sequences cursor changes; every Swing call is still
                // posted to the event thread.
                SwingUtilities.invokeLater(()-> dataloggerPanel.getPanel().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)));
                
                //Apenas para dar tempo de mostrar o cursor WAIT na tela.
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Logs open in list order in one event-thread turn, and the finally block restores
                // the cursor even if abrirLogTela throws.
                SwingUtilities.invokeLater(()-> {
                    try {
                        for (Log log : logs) {
                            dataloggerPanel.abrirLogTela(log, null);
                        }
                    }finally {
                        dataloggerPanel.getPanel().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    }
                });
            }).start();
        }
    }

    /**
     * This and the following editing handlers share one pattern: fetch the selected controller, do
     * nothing when no log is selected, otherwise call the matching controller method.
     */
    private void aplicarMaisZoom(){
        LogController controller = dataloggerPanel.getLogSelecionado();
        if (controller != null){
            controller.aumentarZoom();
        }
    }

    private void aplicarMenosZoom(){
        LogController controller = dataloggerPanel.getLogSelecionado();
        if (controller != null){
            controller.diminuarZoom();
        }
    }

    private void removerZoom(){
        LogController controller = dataloggerPanel.getLogSelecionado();
        if (controller != null){
            controller.removerZoom();
        }
    }

    private void marcarPontoInicial(){
        LogController controller = dataloggerPanel.getLogSelecionado();
        if (controller != null){
            controller.marcarPontoInicial();
        }
    }

    private void marcarPontoFinal(){
        LogController controller = dataloggerPanel.getLogSelecionado();
        if (controller != null){
            controller.marcarPontoFinal();
        }
    }

    /**
     * The cut-start button maps to cortarPraTras and the cut-end button to cortarPraFrente.
     */
    private void cortarInicio(){
        LogController controller = dataloggerPanel.getLogSelecionado();
        if (controller != null){
            controller.cortarPraTras();
        }
    }

    private void cortarFinal(){
        LogController controller = dataloggerPanel.getLogSelecionado();
        if (controller != null){
            controller.cortarPraFrente();
        }
    }

    private void criarAutoTags(){
        LogController controller = dataloggerPanel.getLogSelecionado();
        if (controller != null){
            controller.gerarAutoTags();
        }
    }

    /**
     * Tab titles are refreshed once the TelaDadosLog constructor returns, so a name change made
     * there can show.
     */
    private void abrirDadosLog(){
        LogController controller = dataloggerPanel.getLogSelecionado();
        if (controller != null){
            new TelaDadosLog(TelaPrincipal.instance.getTela(), controller.getLog());
            dataloggerPanel.atualizarTituloLogsTab();
        }
    }

    /**
     * Sends only when verificarAlteracaoEdicaoLogAberto returns true, attaching the file at the
     * log's stored path. Failures are printed and logged through gravarLog instead of going
     * through TrataErro.tratar as the save handlers do.
     */
    private void enviarPorEmail(){
        try{
            if (dataloggerPanel.verificarAlteracaoEdicaoLogAberto()) {
                Log log = dataloggerPanel.getLogSelecionado().getLog();
                new TelaEnvioConteudo(TelaPrincipal.instance.getTela(), new File(log.getEnderecoArquivo()),
                        R.get("envioemail.datalogger"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            TrataErro.gravarLog(ex);
        }
    }

    /**
     * With logs open it closes the current one. Otherwise it switches to the module tab of an open
     * map, checking the ECU map before PowerGrip, and failing both it opens the opening screen.
     */
    private void fecharLogCorrente() {
        if (dataloggerPanel.temLogsAbertos()) {
            dataloggerPanel.fecharLogCorrente();
        }else{
            SwingUtilities.invokeLater(()->{
                if (TelaPrincipal.instance.isMapaAberto()){
                    TelaPrincipal.instance.setarTabModulo(ModuloEnum.ECUMANAGER);
                }else if (TelaPrincipal.instance.isMapaPowerGripAberto()) {
                    TelaPrincipal.instance.setarTabModulo(ModuloEnum.POWERGRIP);
                }else{
                    // The nested invokeLater calls disable the button and set the wait cursor in
                    // one turn, then run abrirTelaAbertura in a later turn so the cursor can paint
                    // first. The finally block restores both even if abrirTelaAbertura fails.
                    SwingUtilities.invokeLater(() -> {
                        botaoFecharLog.setEnabled(false);
                        panel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        SwingUtilities.invokeLater(() -> {
                            try{
                                TelaPrincipal.instance.abrirTelaAbertura();
                            }finally {
                                panel.setCursor(Cursor.getDefaultCursor());
                                botaoFecharLog.setEnabled(true);
                            }
                        });
                    });
                }
            });
        }
    }

    /**
     * Delegates to DataloggerPanel and returns whatever it reports.
     */
    public boolean temLogsAbertos(){
        return dataloggerPanel.temLogsAbertos();
    }

    public boolean fecharTodosLogs(){
       return dataloggerPanel.fecharTodosLogs();
    }

    /**
     * Returns an empty string when no log is selected.
     */
    public String getNomeLogSelecionado() {
        String nome = "";
        LogController logController = dataloggerPanel.getLogSelecionado();
        if (logController != null) {
            nome = dataloggerPanel.getLogSelecionado().getLog().getInformacao().getNomeLog();
        }
        return nome;
    }

    /**
     * Returns an empty string when no log is selected or when the selected log has no stored path,
     * so callers never receive null.
     */
    public String getEnderecoLogSelecionado() {
        String endereco = "";
        LogController logController = dataloggerPanel.getLogSelecionado();
        if (logController != null) {
            endereco = dataloggerPanel.getLogSelecionado().getLog().getEnderecoArquivo();
            if (endereco == null) {
                endereco = "";
            }
        }
        return endereco;
    }

    /**
     * Root panel built in the constructor, holding the toolbar above the log area.
     */
    public JPanel getPanel() {
        return panel;
    }
}
