/*
 * Builds the manuals screen: a fixed split pane with a side column (save and close buttons, a
 * selectable list of manuals, an update button) and a right area that shows a welcome panel until
 * a manual is opened, then a tabbed pane with one tab per open manual. Button and list events each
 * queue a handler with invokeLater: abrir opens or reselects a tab, fechar closes the selected tab
 * or leaves the module, salvar copies the selected manual to a chosen PDF path, and atualizar
 * checks for new versions on a background worker. The right area is meant to hold either the
 * welcome panel or the tab container, and the save button is turned on when a tab is added and off
 * when the tabs are cleared.
 */
package br.com.galnotix.ecumanager.gui.manuais;

import br.com.galnotix.ecumanager.config.GerenciadorConfiguracao;
import br.com.galnotix.ecumanager.config.versao.download.TelaVerificarVersaoManual;
import br.com.galnotix.ecumanager.datalogger.tab.TabReorderHandler;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.manuais.download.TelaManualDownload;
import br.com.galnotix.ecumanager.gui.manuais.loader.ManuaisLoader;
import br.com.galnotix.ecumanager.gui.principal.ModuloEnum;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Cursor;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Holds its Swing components instead of extending JPanel, so callers embed whatever getPanel
 * returns.
 */
public class TelaManuaisPanel {

    /**
     * Outer panel built in the constructor; abrir and fechar also set the wait cursor on it.
     */
    private JPanel panel;
    /**
     * Right side of the split pane, swapped between the welcome panel and the tab container.
     */
    private JPanel panelFundo;
    /**
     * Kept so the same welcome panel can be put back once all tabs are gone.
     */
    private JPanel panelWelcome;
    private JButton botaoSalvar;
    private JButton botaoFecharManuais;
    /**
     * Created in the constructor but added to the layout only when the first manual opens; every
     * tab component is a TabManuaisPanel, which the casts elsewhere rely on.
     */
    private JTabbedPane panelContainer;

    public TelaManuaisPanel() {
        // Building the central pane first also fills panelFundo, panelWelcome and botaoSalvar
        // through the creation methods.
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:min:grow", "fill:min:grow"));
        builder.append(criarPanelCentral());

        // The return value is ignored because the tab pane is kept in its field; it must exist
        // before any button or list event reaches a handler.
        criarPanelContainer();

        panel = builder.getPanel();
    }

    private JSplitPane criarPanelCentral() {
        JSplitPane panel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, criarPanelLateral(), criarPanelFundo());
        // Disabling the split pane keeps the divider fixed at 180 pixels.
        panel.setEnabled(false);
        panel.setDividerLocation(180);
        return panel;
    }

    private JPanel criarPanelLateral() {
        // Rows are the top buttons, the list that takes the spare height, and the update button at
        // the bottom, with 2dlu gaps between them.
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:min:grow", "pref, 2dlu, fill:min:grow, 2dlu, pref"));
        builder.append(criarPanelBotoesCima());
        builder.nextRow();
        builder.append(criarPanelLista());
        builder.nextRow();
        builder.append(criarBotaoAtualizar());
        builder.border(Borders.createEmptyBorder("2dlu, 1dlu, 0dlu, 0dlu"));
        return builder.getPanel();
    }

    private JPanel criarPanelBotoesCima() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:min:grow, 2dlu, fill:min:grow"));
        builder.append(criarBotaoSalvar());
        builder.append(criarBotaoFechar());
        // Grouping columns 1 and 3 gives the save and close buttons equal width.
        builder.getLayout().setColumnGroups(new int[][]{{1, 3}});
        return builder.getPanel();
    }

    private JButton criarBotaoSalvar() {
        JButton botao = new JButton(R.get("telamanuais.botaosalvar"));
        botao.setMnemonic(R.getChar("telamanuais.botaosalvar_key"));
        botao.setIcon(new ImageIcon(getClass().getResource("/images/salvar_small.png")));
        botao.setFocusable(false);
        botao.setVerticalTextPosition(SwingConstants.BOTTOM);
        botao.setHorizontalTextPosition(SwingConstants.CENTER);
        botao.setIconTextGap(0);
        // Starts disabled because no manual is open yet; abrir enables it.
        botao.setEnabled(false);
        botao.addActionListener((e) -> {
            // The handler is queued so it runs on the event thread after the current click event
            // has finished.
            SwingUtilities.invokeLater(this::salvar);
        });
        this.botaoSalvar = botao;
        return botao;
    }

    private JButton criarBotaoFechar() {
        JButton botao = new JButton(R.get("telamanuais.botaofechar"));
        botao.setMnemonic(R.getChar("telamanuais.botaofechar_key"));
        botao.setIcon(new ImageIcon(getClass().getResource("/images/fechar_mapa_small.png")));
        botao.setFocusable(false);
        botao.setVerticalTextPosition(SwingConstants.BOTTOM);
        botao.setHorizontalTextPosition(SwingConstants.CENTER);
        botao.setIconTextGap(0);
        botao.addActionListener((e) -> {
            SwingUtilities.invokeLater(this::fechar);
        });
        this.botaoFecharManuais = botao;
        return botao;
    }

    private JPanel criarPanelLista() {
        ManuaisListaPanel panel = new ManuaisListaPanel();
        // Choosing a manual in the list opens it, or selects its tab if it is already open.
        panel.addSelecaoListener((manual) -> {
            SwingUtilities.invokeLater(() -> {
                abrir(manual);
            });
        });
        return panel.getPanel();
    }

    private JButton criarBotaoAtualizar() {
        JButton botao = new JButton(R.get("telamanuais.botaoatualizar"));
        botao.setMnemonic(R.getChar("telamanuais.botaoatualizar_key"));
        botao.setIcon(new ImageIcon(getClass().getResource("/images/update_16.png")));
        botao.setFocusable(false);
        botao.addActionListener((e) -> {
            SwingUtilities.invokeLater(this::atualizar);
        });
        return botao;
    }

    private JPanel criarPanelFundo() {
        FormLayout layout = new FormLayout("fill:min:grow", "fill:min:grow");
        JPanel panel = new JPanel(layout);
        CellConstraints cc = new CellConstraints();
        panel.add(criarPanelWelcome(), cc.xy(1, 1));
        this.panelFundo = panel;
        return panel;
    }

    private JPanel criarPanelWelcome() {
        OpcaoInicioManuais opcaoInicio = new OpcaoInicioManuais();
        JPanel panel = opcaoInicio.getPanel();
        this.panelWelcome = panel;
        return panel;
    }

    private JTabbedPane criarPanelContainer() {
        JTabbedPane tabs = new JTabbedPane();
        tabs.setTabPlacement(JTabbedPane.BOTTOM);
        TabReorderHandler.enableReordering(tabs);
        // Titles are rebuilt on every change event so the bold marker follows the selected tab.
        tabs.addChangeListener((e) -> {
            atualizarTituloTab();
        });

        this.panelContainer = tabs;
        return tabs;
    }

    // Deixa em negrito o título da aba selecionada
    private void atualizarTituloTab() {
        // Each tab gets its manual's plain name, and the selected one is wrapped in HTML bold;
        // with tabs A and B and B selected, the titles become "A" and "<html><b>B</b></html>".
        int qtdTabs = panelContainer.getTabCount();
        int selectedIndex = panelContainer.getSelectedIndex();
        for (int i = 0; i < qtdTabs; i++) {
            TabManuaisPanel tab = (TabManuaisPanel) panelContainer.getComponentAt(i);
            String titulo = tab.getManual().getNome();
            if (i == selectedIndex) {
                titulo = "<html><b>" + titulo + "</b></html>";
            }
            final int finalI = i;
            final String finalTitulo = titulo;
            SwingUtilities.invokeLater(() -> {
                // The title update is queued, so the index is checked again in case tabs were
                // removed before it runs.
                if (finalI < panelContainer.getTabCount()) {
                    panelContainer.setTitleAt(finalI, finalTitulo);
                }
            });
        }
    }

    private void atualizar() {
        ManuaisLoader loader = ManuaisLoader.getInstance();
        TelaPrincipal telaPrincipal = TelaPrincipal.instance;
        TelaVerificarVersaoManual telaAguarde = new TelaVerificarVersaoManual(telaPrincipal.getTela());
        // The wait dialog is queued to open while the worker runs off the event thread.
        SwingUtilities.invokeLater(telaAguarde::abrir);
        SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>() {

            @Override
            protected Boolean doInBackground() throws Exception {
                // Checks for updates, then tries manuals in enum order and stops at the first one
                // whose download call returns true, so later manuals are not tried in that run.
                loader.verificarAtualizacoes();
                boolean atualizarManuais = false;
                for (ManuaisEnum manual : ManuaisEnum.values()) {
                    if (loader.baixarManual(manual)) {
                        atualizarManuais = true;
                        break;
                    }
                }
                return atualizarManuais;
            }

            @Override
            protected void done() {
                // done runs on the event thread; the wait dialog is closed before any prompt is
                // shown.
                telaAguarde.fechar();
                try {
                    // get rethrows any exception raised in doInBackground, which sends it to the
                    // catch below to be logged and shown as an error message.
                    boolean atualizarManuais = get();
                    if (atualizarManuais) {
                        int resp = JOptionPane.showConfirmDialog(
                                telaPrincipal.getTela(),
                                R.get("telamanuais.msgnovasversoesmanuais"),
                                R.get("telamanuais.msgnovasversoesmanuais_title"),
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.QUESTION_MESSAGE);
                        if (resp == JOptionPane.YES_OPTION) {
                            // On Yes, all open tabs are closed, save is disabled and the welcome
                            // panel goes back into the right area before the download screen is
                            // created.
                            SwingUtilities.invokeLater(() -> {
                                botaoSalvar.setEnabled(false);
                                panelContainer.removeAll();
                                CellConstraints cc = new CellConstraints();
                                panelFundo.add(panelWelcome, cc.xy(1, 1));
                                panelFundo.updateUI();
                            });
                            new TelaManualDownload(telaPrincipal.getTela());
                        }
                    } else {
                        JOptionPane.showMessageDialog(telaPrincipal.getTela(),
                                R.get("telamanuais.msgmanuaisatualizados"),
                                R.get("telamanuais.msgmanuaisatualizados_title"),
                                JOptionPane.INFORMATION_MESSAGE);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    TrataErro.gravarLog(ex);
                    JOptionPane.showMessageDialog(telaPrincipal.getTela(),
                            R.get("telamanuais.msgerro"),
                            R.get("telamanuais.msgerro_title"),
                            JOptionPane.INFORMATION_MESSAGE);
                }
            }

        };
        worker.execute();
    }

    private void salvar() {
        // With no tab open there is nothing to save.
        if (panelContainer.getTabCount() == 0) {
            return;
        }
        try {
            TelaPrincipal telaPrincipal = TelaPrincipal.instance;
            TabManuaisPanel tab = (TabManuaisPanel) panelContainer.getSelectedComponent();
            // The suggested file name comes from a localized format filled with the manual's name.
            String nome = String.format(R.get("telamanuais.salvar.arquivo"), tab.getManual().getNome());
            String endArqOriginal = tab.getEnderecoArquivo();
            // The chooser opens in the folder last used for saving manuals, read from the
            // configuration.
            JFileChooser chooser = new JFileChooser(GerenciadorConfiguracao.getCurrentInstance().getUltimoLocalManuais());
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            chooser.setDialogTitle(R.get("telamanuais.salvar.title"));
            chooser.setMultiSelectionEnabled(false);
            chooser.setFileFilter(new FileNameExtensionFilter(R.get("telamanuais.salvar.filtro") + " (*.PDF)", "pdf"));
            chooser.setSelectedFile(new File(nome));
            if (chooser.showSaveDialog(telaPrincipal.getTela()) == JFileChooser.APPROVE_OPTION) {
                File arquivoSelecionado = chooser.getSelectedFile();
                String nomeArqSelecionado = arquivoSelecionado.getAbsolutePath();
                // The chosen folder is remembered even if the save is later declined at the
                // overwrite prompt.
                GerenciadorConfiguracao.getCurrentInstance().setUltimoLocalManuais(arquivoSelecionado.getParentFile().getAbsolutePath());
                // The case-insensitive check keeps "Manual.PDF" as is and turns "Manual" into
                // "Manual.pdf"; the existence check below uses the adjusted name.
                if (!nomeArqSelecionado.toLowerCase().endsWith(".pdf")) {
                    arquivoSelecionado = new File(nomeArqSelecionado + ".pdf");
                }

                boolean salvar = true;

                if (arquivoSelecionado.exists()) {
                    int resp = JOptionPane.showConfirmDialog(telaPrincipal.getTela(),
                            R.get("telamanuais.msgarquivoexiste"),
                            R.get("msg.atencao"),
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE
                    );
                    // Only an explicit Yes overwrites. Closing the confirmation dialog cancels
                    // the save.
                    if (resp != JOptionPane.YES_OPTION) {
                        salvar = false;
                    }
                }

                if (salvar) {

                    // REPLACE_EXISTING is needed because an existing target reaches this point
                    // only after the user agreed to overwrite; without it the copy would throw
                    // FileAlreadyExistsException.
                    Files.copy(
                            new File(endArqOriginal).toPath(),
                            arquivoSelecionado.toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                    telaPrincipal.escreverMensagemBalao(R.get("telamanuais.msgmanualsalvosucesso"));

                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Failures in the chooser or the copy go to TrataErro.tratar, unlike abrir and
            // atualizar, which call gravarLog.
            TrataErro.tratar(ex);
        }

    }

    private void abrir(ManuaisEnum manual) {
        try {
            // The wait cursor is reset in the finally block, including on the early returns below.
            panel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            ManuaisLoader loader = ManuaisLoader.getInstance();
            // Manual ainda não baixado: dispara a atualização
            if (!loader.getArquivo(manual).exists()) {
                // A manual whose file is not on disk starts the update flow instead, and no tab is
                // created.
                SwingUtilities.invokeLater(this::atualizar);
                return;
            }
            // For the first manual the welcome panel is removed at once and the tab container is
            // added in a queued step.
            if (panelContainer.getTabCount() == 0) {
                panelFundo.removeAll();
                SwingUtilities.invokeLater(() -> {
                    CellConstraints cc = new CellConstraints();
                    panelFundo.add(panelContainer, cc.xy(1, 1));
                });
            }
            int qtdTabs = panelContainer.getTabCount();
            // Enum identity is compared, so a manual that already has a tab is selected instead of
            // opened twice.
            for (int i = 0; i < qtdTabs; i++) {
                TabManuaisPanel tab = (TabManuaisPanel) panelContainer.getComponent(i);
                if (tab.getManual() == manual) {
                    panelContainer.setSelectedIndex(i);
                    return;
                }
            }
            botaoSalvar.setEnabled(true);
            Icon icone = new ImageIcon(getClass().getResource("/images/manual_small.png"));
            panelContainer.addTab(manual.getNome(), icone, new TabManuaisPanel(manual));
            // addTab appends at the end, so the new tab's index equals the old count; with two
            // tabs open the new one gets index 2.
            panelContainer.setSelectedIndex(qtdTabs);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Errors while opening are only logged; no dialog is shown.
            TrataErro.gravarLog(ex);
        } finally {
            panel.setCursor(Cursor.getDefaultCursor());
        }
    }

    private void fechar() {
        if (panelContainer.getTabCount() > 0) {
            int selecionado = panelContainer.getSelectedIndex();
            // With tabs open, the close button closes only the selected tab; when the last one
            // closes, the welcome panel is restored and save is disabled.
            panelContainer.remove(selecionado);
            if (panelContainer.getTabCount() == 0) {
                panelFundo.removeAll();
                SwingUtilities.invokeLater(() -> {
                    botaoSalvar.setEnabled(false);
                    CellConstraints cc = new CellConstraints();
                    panelFundo.add(panelWelcome, cc.xy(1, 1));
                    panelFundo.updateUI();
                });
            }
        } else {
            // With no tab open, the close button leaves the module, going to the first open one in
            // the order datalogger, PowerGrip map, ECU map, or to the opening screen if none is
            // open.
            TelaPrincipal telaPrincipal = TelaPrincipal.instance;
            if (telaPrincipal.isDatalogLogAberto()) {
                telaPrincipal.setarTabModulo(ModuloEnum.DATALOGGER);
            } else if (telaPrincipal.isMapaPowerGripAberto()) {
                telaPrincipal.setarTabModulo(ModuloEnum.POWERGRIP);
            } else if (telaPrincipal.isMapaAberto()) {
                telaPrincipal.setarTabModulo(ModuloEnum.ECUMANAGER);
            } else {
                SwingUtilities.invokeLater(() -> {
                    // fecha janela
                    botaoFecharManuais.setEnabled(false);
                    panel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    // The second invokeLater lets the disabled button and wait cursor take effect
                    // before the opening screen is built, and the finally block restores both even
                    // if that call throws.
                    SwingUtilities.invokeLater(() -> {
                        try {
                            telaPrincipal.abrirTelaAbertura();
                        } finally {
                            panel.setCursor(Cursor.getDefaultCursor());
                            botaoFecharManuais.setEnabled(true);
                        }

                    });
                });
            }
        }
    }

    /**
     * Returns the outer panel built in the constructor.
     */
    public JPanel getPanel() {
        return panel;
    }

}
