/*
 * Builds and shows a modal dialog with the technical details of a converted map. It stacks a grey
 * header with an icon and title, a scrolled table backed by MapaConvertidoTableModel with a label
 * showing the record count, and a close button. The constructor builds everything and makes the
 * dialog visible. Because the dialog is modal, the constructor returns only after the dialog is
 * hidden, so creating the object is its whole use. The list is shared by the table and the count
 * label.
 */
package br.com.galnotix.ecumanager.gui.principal.mapaconvertido;

import br.com.galnotix.ecumanager.data.checkvaloresoperacionais.alteracao.EventoAlteracaoItem;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.Window;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumnModel;

/***
 * Apresenta para o usuário uma tela com detalhes tecnicos do map que foi convertido.
 */
public class TelaMapaConvertidoDetalhes {

    private final JDialog tela;
    private final List<EventoAlteracaoItem> lista;

    public TelaMapaConvertidoDetalhes(final Window parent, final List<EventoAlteracaoItem> lista) {
        // Must be set before the panel builders below, since the table and the count label read
        // it.
        this.lista = lista;

        // Three rows: header and buttons at preferred height, with the data row in between taking
        // any extra space.
        final DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow",
                "pref, fill:pref:grow, pref"));
        builder.append(criarPanelCabecalho());
        builder.append(criarPanelDados());
        builder.append(criarPanelBotoes());

        // Created after the panels. The close button reads tela only when clicked, by which time
        // it is assigned.
        tela = new JDialog(parent);
        tela.setTitle(R.get("mapaconvertidodetalhes.title"));
        tela.add(builder.getPanel());
        tela.setModal(true);
        tela.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        tela.setResizable(false);
        tela.pack();
        tela.setLocationRelativeTo(parent);
        // Blocks here until fechar hides the modal dialog.
        tela.setVisible(true);
    }

    /**
     * Criar o painel de cabeçalho, com imagem e título.
     *
     * @return Jpanel.
     */
    private JPanel criarPanelCabecalho() {
        final DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref"));
        builder.append(new JLabel(new ImageIcon(getClass().getResource("/images/config_canal.png"))));
        builder.append(criarLabelCabecalho());
        builder.border(Borders.DLU4);
        final JPanel panel = builder.getPanel();
        panel.setBackground(ItemOpcaoCor.CINZA.getValue());
        // Makes the panel paint its grey background behind the white title.
        panel.setOpaque(true);
        return panel;
    }

    /**
     * Label com o título da tela de detalhes.
     *
     * @return JLabel.
     */
    private JLabel criarLabelCabecalho() {
        final JLabel label = new JLabel(R.get("mapaconvertidodetalhes.title"));
        final Font f = label.getFont();
        // Keeps the font family but fixes it at bold 16 points, whatever the default size.
        label.setFont(new Font(f.getName(), Font.BOLD, 16));
        label.setForeground(Color.WHITE);
        return label;
    }

    /**
     * Painel com tabela e label indicando a quantidade de dados a tabela.
     *
     * @return Jpanel.
     */
    private JPanel criarPanelDados() {
        // A fixed 650px preferred width, together with the non-resizable dialog, sets the dialog's
        // width.
        final DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:650px:grow"));
        // No horizontal scrollbar, so all columns are fitted into the 650px width.
        builder.append(new JScrollPane(criarTable(), ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER));
        builder.append(criarLabelQtdRegistros());
        builder.border(Borders.DIALOG);
        return builder.getPanel();
    }

    /**
     * Cria a tabela com todos os dados do arquivo convertido.
     *
     * @return JTabela.
     */
    private JTable criarTable() {
        final MapaConvertidoTableModel model = new MapaConvertidoTableModel(lista);
        final JTable table = new JTable();
        table.setModel(model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setRowSelectionAllowed(true);
        // Without a sorter, view rows keep the list's order and indices.
        table.setAutoCreateRowSorter(false);
        table.getTableHeader().setReorderingAllowed(false);
        table.getTableHeader().setResizingAllowed(false);
        final TableColumnModel columnModel = table.getColumnModel();
        // Looking the column up by ordinal is valid only because header reordering is off, so view
        // order matches enum order. The two value columns share what is left of the width.
        columnModel.getColumn(MapaConvertidoColumnEnum.CAMPO.ordinal()).setPreferredWidth(350);
        return table;
    }

    /**
     * Label que indica a quantidade de registros do arquivo que foi convertido.
     *
     * @return JLabel.
     */
    private JLabel criarLabelQtdRegistros() {
        final JLabel lbl = new JLabel();
        // The localized text is used as a format pattern with the list size as its only argument,
        // so a list of 12 items puts 12 at its placeholder.
        lbl.setText(String.format(R.get("mapaconvertidodetalhes.qtdregistros"), lista.size()));
        return lbl;
    }

    /**
     * Painel com os botões do formulário.
     *
     * @return Jpanel.
     */
    private JPanel criarPanelBotoes() {
        final FormLayout layout = new FormLayout("fill:min:grow, 4dlu, pref");
        final DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        // The empty label fills the growing first column, pushing the button to the right-hand
        // column.
        builder.append("", criarBotaoFechar());
        builder.border(Borders.DLU4);
        return builder.getPanel();
    }

    /**
     * Botão para fechar o formulário.
     *
     * @return JButton.
     */
    private JButton criarBotaoFechar() {
        final JButton botao = new JButton(R.get("teladatalogerminmax.botaofechar"));
        botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/cancelar.png")));
        // Hiding is deferred until after the current click event has been handled.
        botao.addActionListener(e ->
                SwingUtilities.invokeLater(this::fechar));
        return botao;
    }

    /**
     * Fechar o formulário.
     */
    private void fechar() {
        // Hiding the modal dialog lets the blocked constructor return.
        tela.setVisible(false);
    }
}
