/*
 * Builds and drives the datalogger screen: a split pane with a channel and info panel on the left
 * and, on the right, a background panel that shows either a welcome panel or a tabbed pane holding
 * one TabLogPanel per open log. The tab change listener does most of the work. It tracks the
 * selected LogController in logSelecionado, re-points its channels at the shared CanalProvider,
 * rebuilds charts when the provider version changed, feeds the info panel and swaps the background
 * content. The info panel listeners send user actions to whichever controller is selected. Logs
 * arrive through lerLogArquivo or abrirLogTela, are written through salvar and salvarLogArquivo,
 * and leave through the closing methods, which ask to save when a log's configuration changed.
 */
package br.com.galnotix.ecumanager.datalogger;

import br.com.galnotix.ecumanager.config.ArquivoRecenteItem;
import br.com.galnotix.ecumanager.config.GerenciadorConfiguracao;
import br.com.galnotix.ecumanager.datalogger.arquivo.log.LogArquivoGravacao;
import br.com.galnotix.ecumanager.datalogger.arquivo.log.LogLoadingNotifier;
import br.com.galnotix.ecumanager.datalogger.data.Canal;
import br.com.galnotix.ecumanager.datalogger.data.CanalProvider;
import br.com.galnotix.ecumanager.datalogger.data.DataCanal;
import br.com.galnotix.ecumanager.datalogger.data.Log;
import br.com.galnotix.ecumanager.datalogger.tab.TabReorderHandler;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.ModuloEnum;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.jfree.data.Range;

/**
 * Holds the datalogger screen state and works on Swing components; lerLogArquivo reads its file on
 * the caller's thread and hands the tab creation to the event thread.
 */
public class DataloggerPanel
{

    /**
     * Root panel returned by getPanel; it wraps the split pane built in the constructor.
     */
    private JPanel panel;

    /**
     * Right side of the split pane; it holds one child at a time, the welcome panel or
     * panelContainer, swapped by the tab change listener with removeAll and add.
     */
    private JPanel panelFundo;

    /**
     * Tabbed pane with one TabLogPanel per open log; the tab listener, the title update and the
     * close methods cast every tab to TabLogPanel, so no other component may be added as a tab.
     */
    private JTabbedPane panelContainer;

    /**
     * Kept so the welcome panel can be put back when the last tab closes.
     */
    private JPanel panelWelcome;

    private LogInfoPanel infoPanel;

    /**
     * Controller of the log shown in the selected tab; null until the first log is opened, and
     * read by every info panel listener below.
     */
    private LogController logSelecionado;

    /**
     * Single optional listener told the tab count after each tab change; when null, nobody is
     * notified.
     */
    private ChangeDataloggerPanelListener changeDataloggerPanelListener;

    public DataloggerPanel()
    {
        // One column and one row, both filling and growing, so the split pane takes the whole
        // area.
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:min:grow", "fill:min:grow"));

        builder.append(criarPanelContainer());

        // The tabbed pane is created after the split pane, so infoPanel, panelFundo and
        // panelWelcome are already set when its change listener first runs; it is not added here
        // but swapped into panelFundo once a tab exists.
        criarPanelTabGrafico();

        panel = builder.getPanel();
    }

    private JPanel criarPanelFundo()
    {
        // Inner layout
        FormLayout layout = new FormLayout("fill:min:grow", "fill:min:grow");

        JPanel panel = new JPanel(layout);

        CellConstraints cc = new CellConstraints();

        // At start no log is open, so the background shows the welcome panel.
        panel.add(criarPanelWelcome(), cc.xy(1, 1));

        panelFundo = panel;

        return panel;
    }

    private JPanel criarPanelWelcome()
    {
        OpcaoInicioDatalogger opcaoInicioDatalogger = new OpcaoInicioDatalogger();

        JPanel panel = opcaoInicioDatalogger.getPanel();

        panelWelcome = panel;

        return panel;
    }

    private LogInfoPanel criarPanelInfo()
    {
        LogInfoPanel panel = new LogInfoPanel();

        // Channel actions are ignored while no log is selected, since each of these handlers
        // checks logSelecionado for null.
        panel.addSelecaoCanalEventListenter(new SelecaoCanalEventListener()
            {

                @Override
                public void eventSelecionaCanal(int posicao, int idCanal)
                {
                    if (logSelecionado != null)
                    {
                        logSelecionado.getGrafico().selecionarSerie(idCanal);
                    }
                }

                @Override
                public void eventExibeOcultaCanal()
                {
                    if (logSelecionado != null)
                    {
                        logSelecionado.getGrafico().exibirOcultarSeries();
                    }
                }

                @Override
                public void configurarCanais()
                {
                    if (logSelecionado != null)
                    {
                        // a instância é propagada para qualquer tela que a
                        // usa.
                        // a partir do momento que há alteração ele atualiza os
                        // dados e atualiza todos os gráficos.
                        CanalProvider canalProvider = CanalProvider.getInstance();

                        // Storing the provider version marks this controller as up to date, so the
                        // tab change listener will not rebuild the same dataset again on the next
                        // switch; here the rebuild runs at once instead of being deferred.
                        logSelecionado.setVersao(canalProvider.getVersao());

                        logSelecionado.getGrafico().popularDataset();

                        logSelecionado.getGrafico().configurarSeries();

                        logSelecionado.getGraficoBarra().atualizarCorLinha();

                        logSelecionado.desenharControleLargada();

                        logSelecionado.desenharControleTracao();
                    }
                }

                @Override
                public void acompanharPonteiro(boolean acompanhar)
                {
                    if (logSelecionado != null)
                    {
                        logSelecionado.setAcompanharPonteiro(acompanhar);
                    }
                }

            });

        // These chart handlers dereference logSelecionado without a null check, so they rely on
        // the info panel raising them only while a log is selected.
        panel.addAtualizaGraficoEventListener(new AtualizaGraficoEventListener()
            {

                @Override
                public void atualizaTags()
                {
                    logSelecionado.desenharTags();
                }

                @Override
                public void atualizaControleLargada()
                {
                    logSelecionado.desenharControleLargada();
                }

                @Override
                public void habilitarEstadoControleLargada()
                {
                    logSelecionado.getGrafico().setEstadoControleLargada(true);
                }

                @Override
                public void desabilitarEstadoControleLargada()
                {
                    logSelecionado.getGrafico().setEstadoControleLargada(false);
                }

                @Override
                public void atualizaControleTracao()
                {
                    logSelecionado.desenharControleTracao();
                }

                @Override
                public void habilitarEstadoControleTracao(int marcha)
                {
                    logSelecionado.getGrafico().setEstadoControleTracao(true, marcha);
                }

                @Override
                public void desabilitarEstadoControleTracao()
                {
                    // Turning traction control off passes gear 0.
                    logSelecionado.getGrafico().setEstadoControleTracao(false, 0);
                }

            });

        // Centres the chart's current zoom window on the time of the chosen sample and keeps its
        // width: for a domain of 10 to 30 and a sample at time 50, the width 20 gives a half-width
        // of 10 and the new range 40 to 60. posicao must be a valid index into the time array.
        panel.addSelecaoPosicaoEventListenter(posicao -> {
            float tempo = logSelecionado.getTempoFrequencia().getTempos()[posicao];

            // alteração do range
            Range rangeZoom = logSelecionado.getGrafico().getDomainRange();

            float minZoom = (float) rangeZoom.getLowerBound();

            float maxZoom = (float) rangeZoom.getUpperBound();

            float areaZoom = maxZoom - minZoom;

            float factorZoom = areaZoom / 2;

            minZoom = tempo - factorZoom;

            maxZoom = tempo + factorZoom;

            logSelecionado.aplicarRange(minZoom, maxZoom);

            // Moves the chart's marker to the same time after the range change.
            logSelecionado.getGrafico().setarPosicaoGrafico(tempo);
        });

        infoPanel = panel;

        return panel;
    }

    private JSplitPane criarPanelContainer()
    {
        // Info panel on the left, background panel on the right; criarPanelInfo runs first here,
        // so infoPanel is set before the background exists.
        JSplitPane panel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, criarPanelInfo().getPanel(), criarPanelFundo());

        // Disabling the split pane keeps the user from moving its divider.
        panel.setEnabled(false);

        return panel;
    }

    private JTabbedPane criarPanelTabGrafico()
    {
        // Tabs are drawn along the bottom edge and never take keyboard focus.
        JTabbedPane panel = new JTabbedPane(JTabbedPane.BOTTOM);

        panel.setFocusable(false);

        this.panelContainer = panel;

        TabReorderHandler.enableReordering(panel);

        // Fires on every change of the selected tab, including the selection changes caused by
        // adding the first tab or removing tabs.
        panel.addChangeListener(e -> {
            int indexTabSelected = panel.getSelectedIndex();

            // An empty tab list or a selected index of -1 means no log is shown, which takes the
            // else branch below.
            if ((panelContainer.getTabCount() != 0) && (indexTabSelected != -1))
            {
                // The log being left has its launch and traction control overlays switched off and
                // redrawn, so they are not still active when the user comes back to it.
                if (logSelecionado != null)
                {
                    logSelecionado.getGrafico().setEstadoControleLargada(false);

                    logSelecionado.getGrafico().desenharControleLargada();

                    logSelecionado.getGrafico().setEstadoControleTracao(false, 0);

                    logSelecionado.getGrafico().desenharControleTracao();
                }

                // a tela do datalogger está visualizando um log
                logSelecionado = ((TabLogPanel) panelContainer.getSelectedComponent()).getController();

                // verifica se a lista de canais modificou
                CanalProvider provider = CanalProvider.getInstance();

                // Each channel of the log is re-pointed at the provider's current Canal with the
                // same id, so edits made in the channel configuration apply to this log as well.
                for (DataCanal dataCanal : logSelecionado.getLog().getListaDados())
                {
                    Canal canalPadrao = provider.procurar(dataCanal.getCanal().getId());

                    dataCanal.setCanal(canalPadrao);
                }

                // The dataset is rebuilt only when the channel configuration changed since this
                // log was last shown. Rebuilding is deferred on the event thread so the tab switch
                // does not wait for it.
                if (provider.getVersao() != logSelecionado.getVersao())
                {
                    // The version is stored before the deferred rebuild is queued, so switching
                    // back to this tab before it runs does not queue a second rebuild.
                    logSelecionado.setVersao(provider.getVersao());

                    // ordena os canais
                    provider.ordenar(logSelecionado.getLog().getListaDados());

                    System.out.println(logSelecionado.getLog().getInformacao().getNomeLog());

                    // The controller is copied to a final local so the deferred rebuild targets
                    // this log even if logSelecionado changes before the event thread runs it.
                    final LogController controllerAtualizar = logSelecionado;

                    SwingUtilities.invokeLater(() -> {
                        controllerAtualizar.getGrafico().popularDataset();

                        controllerAtualizar.getGrafico().configurarSeries();

                        controllerAtualizar.getGraficoBarra().atualizarCorLinha();

                        controllerAtualizar.desenharControleLargada();

                        controllerAtualizar.desenharControleTracao();
                    });
                }

                // atualiza o painel de informações
                infoPanel.setLog(logSelecionado.getLog(), logSelecionado, logSelecionado.isAcompanharPonteiro());

                infoPanel.setTempoFrequencia(logSelecionado.getTempoFrequencia());

                // The info panel is moved to the chart's currently selected time, converted to the
                // matching sample index, so each log keeps its own cursor position across tab
                // switches.
                float tempo = logSelecionado.getGrafico().getPontoSelecionado();

                int posicao = logSelecionado.getTempoFrequencia().getPosicaoByTempo(tempo);

                // compartilha o gráfico de barras do log selecionado
                TelaDataloggerPanel.graficoDataloggerBarra = logSelecionado.getGraficoBarra();

                infoPanel.setPosicao(tempo, posicao, true);
            }
            else
            {
                // remove informações do painel de informações
                infoPanel.setLog(new Log(), logSelecionado, false);

                // An empty Log clears the channel list, and the position is reset to time 0 and
                // index 0.
                infoPanel.setPosicao(0, 0, true);
            }

            CellConstraints cc = new CellConstraints();

            if (panel.getTabCount() != 0)
            {
                boolean temContainer = false;

                // The tabbed pane is re-added only if it is not already the background's child,
                // which avoids a removeAll and repaint on ordinary tab switches; the labelled
                // break stops at the first match.
                loop: for (Component component : panelFundo.getComponents())
                {
                    if (component == panelContainer)
                    {
                        temContainer = true;

                        break loop;
                    }
                }

                if (!temContainer)
                {
                    panelFundo.removeAll();

                    panelFundo.add(panelContainer, cc.xy(1, 1));

                    panelFundo.repaint();
                }
            }
            else
            {
                // When the last tab is gone, the welcome panel replaces the tabbed pane.
                panelFundo.removeAll();

                panelFundo.add(panelWelcome, cc.xy(1, 1));

                panelFundo.repaint();
            }

            // Refreshes the main window title after every tab change.
            TelaPrincipal.instance.exibirNomeMapaTitulo();

            // Notifica a troca de log
            if (this.changeDataloggerPanelListener != null)
            {
                this.changeDataloggerPanelListener.changeLogEvent(panelContainer.getTabCount());
            }
        });

        // Titles are recomputed on every mouse release over the tab strip as well as on each
        // selection change below.
        panel.addMouseListener(new MouseAdapter()
            {

                @Override
                public void mouseReleased(MouseEvent e)
                {
                    atualizarTituloLogsTab();
                }

            });

        // Second change listener; it runs in addition to the one above on every selection change.
        panel.addChangeListener(e -> {
            atualizarTituloLogsTab();
        });

        return panel;
    }

    /**
     * Rebuilds every tab title from its log name and wraps the selected one in HTML bold: with
     * tabs A and B and B selected, the titles become A and <html><b>B</b></html>. Unselected
     * titles go back to plain text, which removes the bold from the tab selected before.
     */
    public void atualizarTituloLogsTab()
    {
        int qtdTabs = panelContainer.getTabCount();

        int selectedIndex = panelContainer.getSelectedIndex();

        for (int i = 0; i < qtdTabs; i++)
        {
            TabLogPanel tabLogPanel = (TabLogPanel) panelContainer.getComponentAt(i);

            String titulo = tabLogPanel.getLog().getInformacao().getNomeLog();

            if (i == selectedIndex)
            {
                titulo = "<html><b>" + titulo + "</b></html>";
            }

            // o título é aplicado depois dos eventos pendentes da interface
            final int finalI = i;
            // The copies are needed because the lambda may capture only effectively final locals,
            // and the loop variable changes on each pass.
            final String finalTitulo = titulo;

            SwingUtilities.invokeLater(() -> {
                panelContainer.setTitleAt(finalI, finalTitulo);
            });
        }
    }

    /**
     * Writes the log to disk and asks for a file only when the log has no path yet or isSalvarComo
     * is true; otherwise it writes to the log's own file without a dialog. Returns true only after
     * the file is written and false when the user cancels the chooser or refuses to overwrite;
     * write errors propagate to the caller.
     */
    public boolean salvar(Log log, boolean isSalvarComo) throws Exception
    {
        File arquivo = null;

        String enderecoArquivo = log.getEnderecoArquivo();

        // A null or empty path counts as never saved.
        if ((enderecoArquivo != null) && !enderecoArquivo.equals(""))
        {
            arquivo = new File(enderecoArquivo);
        }

        if ((arquivo == null) || isSalvarComo)
        {
            // pedir o nome do arquivo e o local de gravação
            JFileChooser chooser = new JFileChooser();

            chooser.setDialogTitle(isSalvarComo ? R.get("teladatalogger.dlgsalvarcomo.title") : R.get("teladatalogger.dlgsalvar.title"));

            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

            chooser.setMultiSelectionEnabled(false);

            chooser.setFileFilter(new FileNameExtensionFilter(R.get("teladatalogger.dlgsalvar.filtro") + " (*.lpandoo)", "lpandoo"));

            if (arquivo != null)
            {
                // caso seja 'salvar como', o arquivo já virá preenchido
                // indicando seu valor atual
                chooser.setSelectedFile(arquivo);
            }
            else
            {
                // monta o endereço inicial
                File ultimoLocalAberto = new File(GerenciadorConfiguracao.getCurrentInstance().getUltimoLocalLogAberto());

                // A never-saved log is proposed under the log folder stored in the configuration
                // and named after the log, so folder /logs and name corrida give /logs/corrida.
                File arquivoInicial = new File(ultimoLocalAberto, log.getInformacao().getNomeLog());

                chooser.setSelectedFile(arquivoInicial);
            }

            if (chooser.showSaveDialog(TelaPrincipal.instance.getTela()) == JFileChooser.APPROVE_OPTION)
            {
                arquivo = chooser.getSelectedFile();
            }
            else
            {
                arquivo = null;
            }

            if (arquivo != null)
            {
                // Appends the extension when it is missing, so corrida becomes corrida.lpandoo.
                if (!arquivo.getName().endsWith(".lpandoo"))
                {
                    // correção do nome do arquivo

                    arquivo = new File(arquivo.getAbsolutePath() + ".lpandoo");
                }

                boolean mesmoNomeSalvoLog = false;

                // Comparing absolute paths lets Save As to the log's own file go ahead without the
                // overwrite prompt.
                if ((enderecoArquivo != null) && enderecoArquivo.equals(arquivo.getAbsolutePath()))
                {
                    // log já foi salvo anteriormente, não exibe a mensagem de
                    // arquivo existe
                    mesmoNomeSalvoLog = true;
                }

                if (arquivo.exists() && !mesmoNomeSalvoLog)
                {
                    // já existe! pergunta se deseja sobrescrever
                    int opcao = JOptionPane.showConfirmDialog(TelaPrincipal.instance.getTela(), R.get("teladatalogger.msgarquivoexiste"), R.get("msg.atencao"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

                    // Only YES_OPTION lets the save go ahead; closing the prompt counts as a refusal.
                    if (opcao != JOptionPane.YES_OPTION)
                    {
                        // não deseja substituir
                        return false;
                    }
                }
            }
        }

        // arquivo is null here only when there was no path and the chooser was cancelled; a plain
        // save of a log with a path reaches this point without a dialog.
        if (arquivo != null)
        {
            salvarLogArquivo(log, arquivo);

            // The balloon message appears only after salvarLogArquivo returns without an
            // exception.
            TelaPrincipal.instance.escreverMensagemBalao(R.get("teladatalogger.msglogsalvo"));

            return true;
        }

        return false;
    }

    /**
     * Creates a controller and a tab for a log already in memory and selects it; selecting the new
     * last tab fires the tab change listener, which binds the info panel and swaps the welcome
     * panel for the tabbed pane.
     */
    public void abrirLogTela(Log log, File arquivo)
    {
        // cria o controller do log
        LogController controller = new LogController(log, infoPanel, arquivo);

        logSelecionado = controller;

        // pega o panel do log
        TabLogPanel panelLog = controller.getPanel();

        // cria a tab com o nome do log
        panelContainer.addTab(log.getInformacao().getNomeLog(), ItemOpcaoCor.AMARELO.getSmallIcon(), panelLog);

        int lastIndexTab = panelContainer.getTabCount() - 1;

        panelContainer.setSelectedIndex(lastIndexTab);
    }

    /**
     * Writes the file, then records it as a recent file of type L and stores its folder as the
     * start folder for the next save dialog; if writing throws, neither setting changes.
     */
    public void salvarLogArquivo(Log log, File arquivo) throws Exception
    {
        LogArquivoGravacao gravacao = new LogArquivoGravacao();

        gravacao.salvarArquivo(log, arquivo);

        GerenciadorConfiguracao.getCurrentInstance().inserirArquivoRecente(new ArquivoRecenteItem(log.getInformacao().getNomeLog(), new Date(), arquivo.getAbsolutePath(), "L"));

        GerenciadorConfiguracao.getCurrentInstance().setUltimoLocalLogAberto(arquivo.getParentFile().getAbsolutePath());
    }

    /**
     * Reads the file on the calling thread, reporting progress through notifier, and records it as
     * recent; the tab is built later on the event thread. An exception while reading propagates
     * before anything is recorded or shown.
     */
    public void lerLogArquivo(File arquivo, LogLoadingNotifier notifier) throws Exception
    {
        LogArquivoGravacao gravacao = new LogArquivoGravacao();

        Log log = gravacao.lerArquivo(arquivo, notifier);

        GerenciadorConfiguracao.getCurrentInstance().inserirArquivoRecente(new ArquivoRecenteItem(log.getInformacao().getNomeLog(), new Date(), arquivo.getAbsolutePath(), "L"));

        // A separate thread sets the wait cursor, pauses 50 ms to give the event thread a chance
        // to show it, and then queues the tab creation; the finally block restores the default
        // cursor even if opening the tab throws.
        new Thread(() -> {
            SwingUtilities.invokeLater(() -> {
                panel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            });

            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            SwingUtilities.invokeLater(() -> {
                try
                {
                    abrirLogTela(log, arquivo);
                }
                finally
                {
                    panel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            });
        }).start();
    }

    /**
     * Closes every tab and asks to save each changed log, with a Cancel button. Returns true when
     * all tabs were closed or none was open; returns false on Cancel, which leaves that tab and
     * the ones after it open while the tabs already closed stay closed, and also after an
     * exception handled by TrataErro.tratar.
     */
    public boolean fecharTodosLogs()
    {
        try
        {
            int qtdTabs = panelContainer.getTabCount();

            if (qtdTabs == 0)
            {
                // não há logs abertos
                return true;
            }

            // Tabs are collected first because removing them while indexing by position would
            // shift the remaining indexes.
            List<TabLogPanel> tabs = new ArrayList<>();

            for (int i = 0; i < qtdTabs; i++)
            {
                tabs.add((TabLogPanel) panelContainer.getComponentAt(i));
            }

            for (TabLogPanel tabLogPanel : tabs)
            {
                Log log = tabLogPanel.getLog();

                if (log.verificarAlteracaoConfiguracao())
                {
                    // foi alterado, questionar o usuário caso queira salvar algo

                    if (!salvarAlteracao(log, true))
                    {
                        // clicou em Cancelar, cancela o processamento (não sai)
                        // e retorna false
                        return false;
                    }
                }

                // The controller is closed before its tab is removed; each removal can fire the
                // tab change listener.
                tabLogPanel.getController().fechar();

                panelContainer.remove(tabLogPanel);

                panelContainer.repaint();
            }

            return true;
        }
        catch (Exception ex)
        {
            TrataErro.tratar(ex);

            return false;
        }
    }

    /**
     * grava erro em arquivo de log mas não apresenta a tela de notificação para
     * o usuário.
     */
    public void fecharLogCorrente()
    {
        try
        {
            if (panelContainer.getTabCount() <= 0)
            {
                return;
            }

            // Relies on logSelecionado being the controller of the selected tab, whose index is
            // removed below.
            Log log = logSelecionado.getLog();

            // Closes when the log is unchanged, or when the prompt is answered No, or Yes followed
            // by a successful save; Cancel, closing the prompt or an aborted save keep the tab
            // open.
            if (!log.verificarAlteracaoConfiguracao() || salvarAlteracao(log, true))
            {
                int pos = panelContainer.getSelectedIndex();

                logSelecionado.fechar();

                panelContainer.removeTabAt(pos);
            }
        }
        catch (Exception ex)
        {
            TrataErro.gravarLog(ex);
        }
    }

    /**
     * Verifica se houve alguma alteração nas configurações. Se houve exibe um
     * popup perguntando se deseja salvar as alterações. retorna true para
     * indicar que pode prosseguir. Se retornar false é para indicar "Cancelar"
     * e ignorar o código que chamou.
     */
    public boolean verificarAlteracaoEdicaoLogAberto() throws Exception
    {
        // Expects a selected log; the prompt here has no Cancel button, so a No answer also makes
        // this method return false.
        Log log = logSelecionado.getLog();

        if (log.verificarAlteracaoConfiguracao())
        {
            // foi alterado, questionar o usuário caso queira salvar algo

            if (!salvarAlteracao(log, false))
            {
                // respondeu "Não", fechou o diálogo ou não salvou
                return false;
            }
        }

        return true;
    }

    /**
     * Asks whether to save the changed log and turns the answer into proceed (true) or stop
     * (false). Yes proceeds only if salvar actually wrote the file, and Cancel or closing the
     * dialog stops. No proceeds, dropping the changes, only when the Cancel button is shown.
     */
    private boolean salvarAlteracao(Log log, boolean exibirBotaoCancelar) throws Exception
    {
        // Switches the main window to the datalogger module first, so the log being asked about is
        // on screen behind the dialog.
        TelaPrincipal.instance.setarTabModulo(ModuloEnum.DATALOGGER);

        String mensagem;

        // A log with a file path gets the save-changes text and a never-saved log the save-log
        // text; both are formatted with the log name.
        if ((log.getEnderecoArquivo() != null) && !log.getEnderecoArquivo().equals(""))
        {
            mensagem = R.get("teladatalogger.msgsalvaralteracoeslog");
        }
        else
        {
            mensagem = R.get("teladatalogger.msgsalvarlog");
        }

        int opcao = JOptionPane.showConfirmDialog(TelaPrincipal.instance.getTela(), String.format(mensagem, log.getInformacao().getNomeLog()), R.get("msg.atencao"), exibirBotaoCancelar ? JOptionPane.YES_NO_CANCEL_OPTION : JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

        boolean sucesso = true;

        switch (opcao)
        {
            case JOptionPane.CANCEL_OPTION:
            case JOptionPane.CLOSED_OPTION:
                sucesso = false;
                break;

            case JOptionPane.YES_OPTION:
                sucesso = salvar(log, false);
                break;

            case JOptionPane.NO_OPTION:

                if (!exibirBotaoCancelar)
                {
                    // não existe botão "Cancelar" no diálogo, a resposta "Não"
                    // deve ser aceita como uma resposta negativa, não
                    // faz nada.
                    sucesso = false;
                }
                break;

            // Any other answer keeps the initial value true.
            default:
                break;
        }

        return sucesso;
    }

    /**
     * Replaces any earlier listener, since only one is kept.
     */
    public void setChangeDataloggerPanelListener(ChangeDataloggerPanelListener changeDataloggerPanelListener)
    {
        this.changeDataloggerPanelListener = changeDataloggerPanelListener;
    }

    public JPanel getPanel()
    {
        return panel;
    }

    /**
     * True while at least one log tab exists.
     */
    public boolean temLogsAbertos()
    {
        return panelContainer.getTabCount() > 0;
    }

    /**
     * Null until the first log is opened.
     */
    public LogController getLogSelecionado()
    {
        return logSelecionado;
    }

}
