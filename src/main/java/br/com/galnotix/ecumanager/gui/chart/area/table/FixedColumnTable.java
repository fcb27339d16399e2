/*
 * Shows a grid of map values in a scroll pane, with a second one-column table pinned on the left
 * that lists the vertical axis values. The constructor builds both tables, puts the pinned one in
 * the scroll pane's row header viewport and puts its header in the upper-left corner. setValores
 * then replaces both models together and keeps one cell selected. Selection changes in the main
 * table repaint both headers, so the selected row and column headings are shaded grey. Clicks on
 * the headers open the axis configuration dialog and, when it returns true, run the reload
 * callback.
 */
package br.com.galnotix.ecumanager.gui.chart.area.table;

import br.com.galnotix.ecumanager.data.mapa3d.ConfigEixoMapaEnum;
import br.com.galnotix.ecumanager.gui.chart.area.GraficoArea;
import br.com.galnotix.ecumanager.gui.principal.TelaConfigEixoMapa3d;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

public class FixedColumnTable {

    private JTable table;
    /**
     * One-column table of vertical axis values used as the row header. Its row indexes are
     * compared with the selected rows of table when shading.
     */
    private JTable tableHeader;
    private JScrollPane scrollPane;
    private JViewport viewport;
    private String formato;
    /**
     * Callback run after the axis dialog returns true. While it is null, nothing is reloaded.
     */
    private Runnable eventoRecarregar;

    public FixedColumnTable(String formato) {
        this.formato = formato;
        // table is built while tableHeader is still null, which is why the selection listener
        // created there checks for null.
        table = criarTable();
        tableHeader = criarTableHeader();
        scrollPane = new JScrollPane(table);
        viewport = new JViewport();
        viewport.setView(tableHeader);
        // The pinned table's own header fills the top-left corner above the row header, so the
        // corner shows the config icon and takes clicks.
        scrollPane.setCorner(JScrollPane.UPPER_LEFT_CORNER, tableHeader.getTableHeader());
        scrollPane.setRowHeaderView(viewport);
    }

    public void setValores(double[] eixoHorizontal, double[] eixoVertical, double[][] valores, GraficoArea grafico, String formatoEixoHorizontal, String formatoEixoVertical) {
        // The selection is read before the models are swapped so it can be restored afterwards,
        // clamped to the new size.
        int col = table.getSelectedColumn();
        int row = table.getSelectedRow();
        table.setModel(new Grafico3dTableModel(eixoHorizontal, valores, formatoEixoHorizontal));

        // Each vertical axis value becomes one row of a single-column matrix. An empty axis gives
        // a header table with no rows.
        Double[][] headerMatrix = new Double[eixoVertical.length][1];
        for (int i = 0; i < eixoVertical.length; i++) {
            headerMatrix[i][0] = eixoVertical[i];
        }
        tableHeader.setModel(new DefaultTableModel(headerMatrix, new String[]{"" }) {

            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        });

        FormattedTableCellRenderer formattedTableCellRenderer = new FormattedTableCellRenderer(formato, grafico);

        // Renderers and widths are set again on every call because setModel rebuilds the column
        // model from the new model.
        int qtdCol = table.getColumnCount();
        for (int i = 0; i < qtdCol; i++) {
            table.getColumnModel().getColumn(i).setCellRenderer(formattedTableCellRenderer);
            table.getColumnModel().getColumn(i).setPreferredWidth(52);
        }

        tableHeader.getColumnModel().getColumn(0).setCellRenderer(new RowHeaderTableCellRenderer(formatoEixoVertical) {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean sel, boolean focus, int r, int c) {
                JLabel comp = (JLabel) super.getTableCellRendererComponent(table, value, sel, focus, r, c);
                // FixedColumnTable.this.table is the main grid, while the table parameter is the
                // header table. A row heading is therefore shaded when the same row index is
                // selected in the grid.
                for (int rowSel : FixedColumnTable.this.table.getSelectedRows()) {
                    if (rowSel == r) {
                        setBackground(Color.LIGHT_GRAY);
                        break;
                    }
                }
                return comp;
            }
        });
        tableHeader.getColumnModel().getColumn(0).setPreferredWidth(52);

        // Clamp the saved cell into the new model. No previous selection (-1) becomes 0, and a
        // saved column 7 with only 5 columns now becomes 4.
        if (col < 0) {
            col = 0;
        }
        if (row < 0) {
            row = 0;
        }
        if (col >= table.getColumnCount()) {
            col = table.getColumnCount() - 1;
        }
        if (row >= table.getRowCount()) {
            row = table.getRowCount() - 1;
        }
        table.setColumnSelectionInterval(col, col);
        table.setRowSelectionInterval(row, row);

        // Fixing the viewport to the header table's preferred size keeps the row header as wide as
        // its single 52-pixel column.
        Dimension fixedSize = tableHeader.getPreferredSize();
        viewport.setPreferredSize(fixedSize);
        viewport.setMaximumSize(fixedSize);
    }

    /**
     * Builds the main grid with single-cell selection, fixed column widths and a header that
     * cannot be reordered or resized. It assigns the field as well as returning it.
     */
    private JTable criarTable() {
        table = new JTable();
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.getTableHeader().addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
                    abrirTelaConfigEixo();
                }
            }
        });
        // Row and column selection both feed this listener. invokeLater defers the repaint until
        // the current selection event has been handled.
        ListSelectionListener listenerSelecao = e -> SwingUtilities.invokeLater(() -> {
            table.getTableHeader().repaint();
            if (tableHeader != null) {
                tableHeader.repaint();
            }
        });
        table.getSelectionModel().addListSelectionListener(listenerSelecao);
        table.getColumnModel().getSelectionModel().addListSelectionListener(listenerSelecao);
        table.getTableHeader().setDefaultRenderer(new DefaultTableHeaderCellRenderer() {

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean sel, boolean focus, int r, int c) {
                JLabel comp = (JLabel) super.getTableCellRendererComponent(table, value, sel, focus, r, c);
                // Here table is the grid that owns this header, so a heading is shaded when its
                // column is selected.
                for (int colSel : table.getSelectedColumns()) {
                    if (colSel == c) {
                        setBackground(Color.LIGHT_GRAY);
                        break;
                    }
                }
                return comp;
            }
        });
        table.getTableHeader().setReorderingAllowed(false);
        table.getTableHeader().setResizingAllowed(false);
        return table;
    }

    private JTable criarTableHeader() {
        tableHeader = new JTable();
        tableHeader.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tableHeader.setColumnSelectionAllowed(false);
        tableHeader.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        tableHeader.getTableHeader().setDefaultRenderer(new DefaultTableHeaderCellRenderer() {
            private Icon icon = new ImageIcon(getClass().getResource("/images/config_small.png"));

            @Override
            protected Icon getIcon(JTable table, int column) {
                return icon;
            }
        });
        // Any press on the corner heading opens the dialog, with any button or click count, unlike
        // the left double-click needed elsewhere.
        tableHeader.getTableHeader().addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                abrirTelaConfigEixo();
            }
        });
        tableHeader.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
                    abrirTelaConfigEixo();
                }
            }
        });
        tableHeader.getTableHeader().setReorderingAllowed(false);
        tableHeader.getTableHeader().setResizingAllowed(false);
        tableHeader.setFocusable(false);
        return tableHeader;
    }

    /**
     * Opens the axis dialog in EIXO_OPCOES mode with the 3D axis controls hidden. The reload
     * callback runs only when abrir returns true and a callback is set.
     */
    private void abrirTelaConfigEixo() {
        TelaConfigEixoMapa3d tela = new TelaConfigEixoMapa3d(TelaPrincipal.instance.getTela(), ConfigEixoMapaEnum.EIXO_OPCOES, 0);
        tela.ocultarEixos3d();
        if (tela.abrir() && eventoRecarregar != null) {
            eventoRecarregar.run();
        }
    }

    public void setEventoRecarregar(Runnable eventoRecarregar) {
        this.eventoRecarregar = eventoRecarregar;
    }

    public void setFormato(String formato) {
        this.formato = formato;
    }

    public JScrollPane getScrollPane() {
        return scrollPane;
    }

    public JTable getTable() {
        return table;
    }

    public JTable getTableHeader() {
        return tableHeader;
    }

}
