/*
 * Lists the log's tags in a table and lets the user add, edit and remove them, keeping the list
 * sorted by position. Every change goes straight into the Log's tag list, refreshes the table
 * model, reselects the affected row, updates button states and notifies every registered
 * AtualizaGraficoEventListener. A double click on a row turns the tag's time into a sample
 * position through TempoFrequencia and passes it to every SelecaoPosicaoEventListener. Outside
 * code must keep posicaoSelecionada, the log and tempoFrequencia current through the setters,
 * since adding a tag uses the last selected position. Table rows map one to one onto list indices
 * because the table has no row sorter.
 */
package br.com.galnotix.ecumanager.datalogger;

import br.com.galnotix.ecumanager.datalogger.data.Log;
import br.com.galnotix.ecumanager.datalogger.data.Tag;
import br.com.galnotix.ecumanager.datalogger.data.TempoFrequencia;
import br.com.galnotix.ecumanager.datalogger.tables.tabletag.PosTagTableRenderer;
import br.com.galnotix.ecumanager.datalogger.tables.tabletag.TagTableColumnEnum;
import br.com.galnotix.ecumanager.datalogger.tables.tabletag.TagTableModel;
import br.com.galnotix.ecumanager.datalogger.util.DataloggerEventoSetas;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumnModel;

public class LogTagPanel {

    private final JPanel panel;
    private Log log;
    /**
     * Converts a tag's stored time to an integer position; replaced through setTempoFrequencia.
     */
    private TempoFrequencia tempoFrequencia;
    /**
     * Position set from outside through setPosicaoSelecionada; adicionar edits the tag found at
     * exactly this value or creates a new one there.
     */
    private float posicaoSelecionada;
    private TagTableModel model;
    private JTable table;
    private JButton botaoEditar, botaoRemover;

    /**
     * Notified after any add, edit or remove so the chart can redraw its tags.
     */
    private final List<AtualizaGraficoEventListener> listaAtualizaGraficoEventListener = new ArrayList<>();
    /**
     * Notified with an integer position when a tag row is double clicked.
     */
    private final List<SelecaoPosicaoEventListener> listaSelecaoPosicaoEventListener = new ArrayList<>();

    public LogTagPanel(Log log, TempoFrequencia tempoFrequencia) {
        this.log = log;
        this.tempoFrequencia = tempoFrequencia;

        panel = criarPanelDados();
        // Called after criarPanelDados because the table field is assigned while the panel is
        // built.
        DataloggerEventoSetas.tratarKeyPressed(table);
    }

    private JPanel criarPanelDados() {
        // superior: botões de ação
        // inferior: table de tags

        JScrollPane tableScrollPane = new JScrollPane(criarTable(),
                ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        tableScrollPane.getViewport().setBackground(Color.WHITE);

        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:340px:grow",
                "pref, 2dlu, fill:min:grow"));

        builder.append(criarPanelBotoes());
        builder.nextRow();

        builder.append(tableScrollPane);

        builder.border(Borders.DLU4);

        return builder.getPanel();
    }

    private JTable criarTable() {
        model = new TagTableModel(log);

        JTable table = new JTable();
        table.setModel(model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setRowSelectionAllowed(true);
        // Without a sorter, a view row index equals the index in log.getListaTags(), which the
        // click, edit and remove code relies on.
        table.setAutoCreateRowSorter(false);
        table.getTableHeader().setReorderingAllowed(false);
        table.getTableHeader().setResizingAllowed(false);
        // Every Float column of the model is drawn with PosTagTableRenderer.
        table.setDefaultRenderer(Float.class, new PosTagTableRenderer());

        TableColumnModel columnModel = table.getColumnModel();

        // Columns are looked up by enum ordinal, so the enum order has to match the model's column
        // order.
        columnModel.getColumn(TagTableColumnEnum.POSICAO.ordinal()).setPreferredWidth(30);
        columnModel.getColumn(TagTableColumnEnum.NOME.ordinal()).setPreferredWidth(150);

        // With at least one tag, the first row starts selected across all columns.
        if (log.getListaTags().size() > 0) {
            table.setRowSelectionInterval(0, 0);
            table.setColumnSelectionInterval(0, table.getColumnCount() - 1);
        }

        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a double click with the left button selects a position; single clicks just
                // change the table selection.
                if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                    if (log.getListaTags().size() > 0) {
                        int id = table.getSelectedRow();

                        if (id > -1) {
                            Tag tagSelecionada = log.getListaTags().get(id);
                            float tempo = tagSelecionada.getPosicao();
                            // The tag stores a time; for example, a tag at time 2.5 becomes
                            // whatever integer position tempoFrequencia maps 2.5 to, and that
                            // integer is what listeners receive.
                            int posicao = tempoFrequencia.getPosicaoByTempo(tempo);

                            // notifica a posição da tag selecionada
                            for (SelecaoPosicaoEventListener eventListener : listaSelecaoPosicaoEventListener) {
                                eventListener.eventSelecionaPosicao(posicao);
                            }
                        }
                    }
                }
            }
        });

        this.table = table;

        return table;
    }

    private JPanel criarPanelBotoes() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref, 4dlu, pref"));

        builder.append(criarBotaoAdicionar());
        builder.append(criarBotaoEditar());
        builder.append(criarBotaoRemover());

        // uniformiza o tamanho dos botões
        builder.getLayout().setColumnGroups(new int[][]{{1, 3, 5}});

        return builder.getPanel();
    }

    /**
     * Adding stays enabled at all times; only edit and remove depend on the row count.
     */
    private JButton criarBotaoAdicionar() {
        JButton botao = new JButton();
        botao.setText(R.get("teladatalogger.tag.botaoadicionar"));
        botao.setMnemonic(R.getChar("teladatalogger.tag.botaoadicionar_key"));
        botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/adicionar.png")));
        botao.addActionListener(e -> {
            SwingUtilities.invokeLater(this::adicionar);
        });

        return botao;
    }

    private JButton criarBotaoEditar() {
        JButton botao = new JButton();
        botao.setText(R.get("teladatalogger.tag.botaoeditar"));
        botao.setMnemonic(R.getChar("teladatalogger.tag.botaoeditar_key"));
        botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/editar.png")));
        botao.addActionListener(e -> {
            SwingUtilities.invokeLater(this::editar);
        });

        botaoEditar = botao;

        return botao;
    }

    private JButton criarBotaoRemover() {
        JButton botao = new JButton();
        botao.setText(R.get("teladatalogger.tag.botaoremover"));
        botao.setMnemonic(R.getChar("teladatalogger.tag.botaoremover_key"));
        botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/remover.png")));
        botao.addActionListener(e -> {
            SwingUtilities.invokeLater(this::remover);
        });

        botaoRemover = botao;

        return botao;
    }

    // habilita botões de acordo com a quantidade de tags
    private void atualizarEstadosBotoes() {
        // Uses the table's row count, so call it after the model has fired its change event.
        boolean habilita = table.getRowCount() > 0;

        botaoEditar.setEnabled(habilita);
        botaoRemover.setEnabled(habilita);

    }

    private void adicionar() {
        // Tags can only be added when the log has data samples.
        if (log.getListaDados().size() == 0) {
            return;
        }

        // buscando EventTag correspondente à posição selecionada
        Tag tagSelecionada = null;

        // Compares positions with exact float equality; if several tags match, the last one in the
        // list wins.
        for (Tag tag : log.getListaTags()) {
            if (tag.getPosicao() == posicaoSelecionada) {
                tagSelecionada = tag;
            }
        }

        boolean novaTag = false;

        if (tagSelecionada == null) {
            novaTag = true;
            // A new tag is added to the list only if the dialog is confirmed, so cancelling leaves
            // the list unchanged.
            tagSelecionada = new Tag();
            tagSelecionada.setPosicao(posicaoSelecionada);
        }

        // editar EventTag escolhida
        TelaTagEdicao telaTagEdicao = new TelaTagEdicao(TelaPrincipal.instance.getTela(),
                tagSelecionada,
                log,
                tempoFrequencia);

        if (telaTagEdicao.abrir()) {
            if (novaTag) {
                log.getListaTags().add(tagSelecionada);
            }

            // Sorting keeps tags in ascending position order, since the dialog may have set a new
            // position.
            log.getListaTags().sort((tag1, tag2) -> Float.compare(tag1.getPosicao(), tag2.getPosicao()));

            model.fireTableDataChanged();

            // The row is found again after sorting; for example, with tags at 1.0 and 5.0, a new
            // tag at 3.0 ends up at index 1.
            int pos = log.getListaTags().indexOf(tagSelecionada);

            table.setRowSelectionInterval(pos, pos);
            table.setColumnSelectionInterval(0, table.getColumnCount() - 1);

            atualizarEstadosBotoes();

            // atualiza as eventTags exibidas no gráfico
            listaAtualizaGraficoEventListener.forEach(AtualizaGraficoEventListener::atualizaTags);
        }
    }

    private void editar() {
        if (log.getListaDados().size() == 0) {
            return;
        }

        // Because there is no sorter, the selected row index is also the tag's index in the list.
        int pos = table.getSelectedRow();

        if (pos == -1) {
            return;
        }

        // buscando a EventTag selecionada na table
        Tag tag = log.getListaTags().get(pos);

        // editar EventTag escolhida
        TelaTagEdicao telaTagEdicao = new TelaTagEdicao(TelaPrincipal.instance.getTela(),
                tag,
                log,
                tempoFrequencia);

        boolean confirmou = telaTagEdicao.abrir();

        if (confirmou) {
            // Editing can move the tag's position, so the list is re-sorted and the tag's new
            // index is looked up before reselecting.
            log.getListaTags().sort((tag1, tag2) -> Float.compare(tag1.getPosicao(), tag2.getPosicao()));

            model.fireTableDataChanged();

            pos = log.getListaTags().indexOf(tag);

            table.setRowSelectionInterval(pos, pos);
            table.setColumnSelectionInterval(0, table.getColumnCount() - 1);

            atualizarEstadosBotoes();

            // atualiza as eventTags exibidas no gráfico
            listaAtualizaGraficoEventListener.forEach(AtualizaGraficoEventListener::atualizaTags);
        }
    }

    private void remover() {
        if (log.getListaDados().size() == 0) {
            return;
        }

        int pos = table.getSelectedRow();

        if (pos == -1) {
            return;
        }

        int resp = JOptionPane.showConfirmDialog(TelaPrincipal.instance.getTela(),
                R.get("teladatalogger.tag.msgdesejaremover"),
                R.get("msg.atencao"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE);

        // Cancelling or closing the confirmation leaves the tag in place.
        if (resp == JOptionPane.YES_OPTION) {
            log.getListaTags().remove(pos);

            // The model is told about the single deleted row instead of a full data reload.
            model.fireTableRowsDeleted(pos, pos);

            int qtdTags = log.getListaTags().size();

            if (qtdTags > 0) {
                // ajusta a posição
                if (pos >= qtdTags) {
                    pos--;
                }

                table.setRowSelectionInterval(pos, pos);
                table.setColumnSelectionInterval(0, table.getColumnCount() - 1);
            }

            atualizarEstadosBotoes();

            // atualiza as eventTags exibidas no gráfico
            listaAtualizaGraficoEventListener.forEach(AtualizaGraficoEventListener::atualizaTags);
        }
    }

    public void addAtualizaGraficoEventListener(AtualizaGraficoEventListener eventListener) {
        listaAtualizaGraficoEventListener.add(eventListener);
    }

    /**
     * Listeners are kept in registration order and called in that order; adding one twice makes it
     * fire twice.
     */
    public void addSelecaoPosicaoEventListenter(SelecaoPosicaoEventListener eventListener) {
        listaSelecaoPosicaoEventListener.add(eventListener);
    }

    public void setLog(Log log) {
        this.log = log;
        // The model is pointed at the new log as well, so the table shows the new tag list.
        model.setLog(log);
        atualizarEstadosBotoes();
    }

    /**
     * Reloads the table after the tag list was changed from outside this panel, and updates button
     * states.
     */
    public void atualizarGrade() {
        model.fireTableDataChanged();
        atualizarEstadosBotoes();
    }

    public void setTempoFrequencia(TempoFrequencia tempoFrequencia) {
        this.tempoFrequencia = tempoFrequencia;
    }

    /**
     * Only stores the value; it is read the next time the add button is used.
     */
    public void setPosicaoSelecionada(float posicaoSelecionada) {
        this.posicaoSelecionada = posicaoSelecionada;
    }

    public JPanel getPanel() {
        return panel;
    }
}
