/*
 * Shows a modal dialog in which the user picks one channel from a table, then confirms or cancels.
 * The constructor builds a header, a scrollable table and a button bar, stacked so that the table
 * row grows. abrir blocks in setVisible until a close path hides the dialog. Double-clicking a
 * cell, clicking the confirm button or pressing Enter on it runs confirmar, which stores the
 * chosen Canal and the confirmed flag before hiding; Escape and the cancel button only hide.
 * Callers check abrir's result first, then read getCanalSelecionado.
 */
package br.com.galnotix.ecumanager.gui.monitoramento.configuracao;

import br.com.galnotix.ecumanager.gui.monitoramento.configuracao.table.SelecaoCanalColumnTableEnum;
import br.com.galnotix.ecumanager.gui.monitoramento.configuracao.table.SelecaoCanalTableModel;
import br.com.galnotix.ecumanager.gui.monitoramento.data.Canal;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Janela para seleção de canal a ser exibido em um <i>gauge</i>.
 * 
 */
public class TelaSelecionarCanal {

    private JDialog tela;
    /**
     * Both this field and the model field are set by criarTabelaCanais while the constructor runs,
     * and confirmar reads them.
     */
    private JTable tableCanais;
    private SelecaoCanalTableModel tableModelCanais;
    private JButton botaoConfirmar;
    private JButton botaoCancelar;

    /**
     * Stays null until confirmar runs; getCanalSelecionado hands it to the caller after abrir
     * returns.
     */
    private Canal canalSelecionado = null;
    /**
     * Only confirmar sets this to true; the Escape and cancel paths leave it as it is, which is
     * how abrir tells a confirmation from a cancel.
     */
    private boolean confirmouOperacao = false;

    /**
     * Iniciar janela de seleção de canais.
     * 
     * @param parent Janela/Frame de origem da chamada - para ser usada como janela
     *     pai, ficando a nova janela modal à janela de origem.
     */
    public TelaSelecionarCanal(Frame parent) {

        DefaultFormBuilder builder = new DefaultFormBuilder(
                new FormLayout("fill:pref:grow", "pref, fill:pref:grow, pref"));
        builder.append(criarPanelCabecalho());
        builder.append(criarPanelDados());
        builder.append(criarPanelBotoes());

        tela = new JDialog(parent);
        tela.add(builder.getPanel());

        tela.setTitle(R.get("telaselecionarcanalmonitor.titulo"));
        tela.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        tela.setModal(true);
        tela.setResizable(false);
        tela.pack();
        tela.setLocationRelativeTo(parent);

        tratarEscFechar();
    }

    /** Adiciona ação ao ESCape para fechar a janela. */
    private void tratarEscFechar() {

        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever component has focus; the action hides
        // the dialog without touching the selection or the flag.
        tela.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Fechar");

        tela.getRootPane().getActionMap().put("Fechar", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                fechar();
            }
        });
    }

    /** Exibe a tela de seleção de canal. */
    public boolean abrir() {
        
        // The dialog is modal, so this call blocks until fechar hides it; only then is the flag
        // read, after confirmar has had its chance to set it.
        tela.setVisible(true);
        return confirmouOperacao;
    }

    private JPanel criarPanelCabecalho() {

        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref"));
        builder.append(new JLabel(new ImageIcon(getClass().getResource("/images/gauges.png"))));
        builder.append(criarLabelCabecalho());
        builder.border(Borders.DLU4);

        JPanel panel = builder.getPanel();
        panel.setBackground(ItemOpcaoCor.CINZA.getValue());
        panel.setOpaque(true);

        return panel;
    }

    private JLabel criarLabelCabecalho() {

        JLabel label = new JLabel(R.get("telaselecionarcanalmonitor.cabecalho"));

        Font f = label.getFont();
        label.setFont(new Font(f.getName(), Font.BOLD, 16));
        label.setForeground(Color.WHITE);

        return label;
    }

    private JPanel criarPanelDados() {

        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("200dlu"));
        // With the horizontal bar off, the table is fitted to the 200dlu width; showing the
        // vertical bar always keeps that width fixed when rows overflow.
        builder.append(new JScrollPane(criarTabelaCanais(),
                ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER));
        builder.border(Borders.DIALOG);

        return builder.getPanel();
    }

    private JTable criarTabelaCanais() {

        SelecaoCanalTableModel model = new SelecaoCanalTableModel();

        JTable table = new JTable(model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getTableHeader().setReorderingAllowed(false);
        table.getTableHeader().setResizingAllowed(false);
        table.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {

                // rowAtPoint and columnAtPoint return -1 outside the cells, so a double-click
                // below the last row does nothing; the first click has already selected the
                // clicked row, which confirmar then reads.
                if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
                    int row = table.rowAtPoint(e.getPoint());
                    int col = table.columnAtPoint(e.getPoint());

                    if (row >= 0 && col >= 0) {
                        confirmar();
                    }
                }
            }
        });

        // Ajustar larguras padrões
        table.getColumnModel().getColumn(SelecaoCanalColumnTableEnum.DESCRICAO.ordinal()).setPreferredWidth(130);
        // Because the table fills the viewport width, these preferred widths act as relative
        // shares, about 130 to 30, not fixed sizes.
        table.getColumnModel().getColumn(SelecaoCanalColumnTableEnum.UNIDADE_MEDIDA.ordinal()).setPreferredWidth(30);

        // Selecionar primeira linha da tabela por padrão
        table.setRowSelectionInterval(0, 0);

        tableModelCanais = model;
        tableCanais = table;

        return table;
    }

    private JPanel criarPanelBotoes() {

        FormLayout layout = new FormLayout("fill:pref:grow, pref, 4dlu, pref");
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        builder.nextColumn();
        builder.append(criarBotaoConfirmar());
        builder.append(criarBotaoCancelar());

        // Ties columns 2 and 4 to one width so both buttons match; column 1 grows to take the
        // spare space and push them right, which is why nextColumn skips it.
        layout.setColumnGroups(new int[][]{{2, 4}});
        builder.border(Borders.DLU4);

        return builder.getPanel();
    }

    private JButton criarBotaoConfirmar() {

        JButton botao = new JButton(R.get("telaselecionarcanalmonitor.botaoconfirmar"));
        botao.setMnemonic(R.getChar("telaselecionarcanalmonitor.botaoconfirmar_key"));
        botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/confirmar.png")));
        botao.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {

                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    // Enter on the focused button confirms, deferred with invokeLater like the
                    // click action, so confirmar runs after the current key event finishes.
                    SwingUtilities.invokeLater(() -> confirmar());
                }
            }
        });
        botao.addActionListener(e -> {
            SwingUtilities.invokeLater(this::confirmar);
        });

        botaoConfirmar = botao;
        return botao;
    }

    private JButton criarBotaoCancelar() {

        JButton botao = new JButton(R.get("telaselecionarcanalmonitor.cancelar"));
        botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/cancelar.png")));
        botao.addActionListener(e -> {
            SwingUtilities.invokeLater(this::fechar);
        });

        botaoCancelar = botao;
        return botao;
    }

    private void confirmar() {

        // The selected row index, 0 by default, is passed to getCanalById; the table installs no
        // sorter, so view and model row indices match.
        int idCanalSelecionado = tableCanais.getSelectedRow();
        canalSelecionado = tableModelCanais.getCanalById(idCanalSelecionado);
        confirmouOperacao = true;

        fechar();
    }

    private void fechar() {
        // Hides rather than disposes, which ends the modal wait in abrir while keeping the dialog
        // and its table in place.
        tela.setVisible(false);
    }

    /** Canal selecionado pelo usuário para exibição em um <i>gauge</i>. */
    public Canal getCanalSelecionado() {
        return canalSelecionado;
    }
}
