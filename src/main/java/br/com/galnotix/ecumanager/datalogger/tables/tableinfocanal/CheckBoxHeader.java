/*
 * Uses one JCheckBox both as the header renderer of a table column and as a mouse listener on that
 * header. Painting copies the header colours and font and records the column index, and on the
 * first paint it hooks the listener. A click on the recorded column toggles the box, which
 * notifies the ItemListener.
 */
package br.com.galnotix.ecumanager.datalogger.tables.tableinfocanal;

import java.awt.Component;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * Cabeçalho de coluna com um checkbox para marcar ou desmarcar todas as linhas. O clique no
 * cabeçalho da coluna alterna o checkbox e avisa o ItemListener.
 */
public class CheckBoxHeader extends JCheckBox implements TableCellRenderer, MouseListener {

    /**
     * View index of the column painted most recently. It stays -1 until the first paint.
     */
    private int coluna = -1;
    private JTableHeader header;

    public CheckBoxHeader(ItemListener itemListener) {
        addItemListener(itemListener);
        setHorizontalAlignment(SwingConstants.CENTER);
        setBorderPainted(true);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        if (table != null) {
            JTableHeader tableHeader = table.getTableHeader();
            if (tableHeader != null) {
                setForeground(tableHeader.getForeground());
                setBackground(tableHeader.getBackground());
                setFont(tableHeader.getFont());
                // Registra o listener uma única vez
                if (header == null) {
                    header = tableHeader;
                    header.addMouseListener(this);
                }
            }
        }
        // This is overwritten on every paint, so if the renderer is shared by several columns,
        // only the last one painted reacts to clicks.
        coluna = column;
        setBorder(UIManager.getBorder("TableHeader.cellBorder"));
        return this;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        JTableHeader tableHeader = (JTableHeader) e.getSource();
        TableColumnModel columnModel = tableHeader.getColumnModel();
        // getColumnIndexAtX gives a view index, or -1 beyond the last column, and the click only
        // counts when it equals the recorded one.
        if (columnModel.getColumnIndexAtX(e.getX()) == coluna) {
            doClick();
        }
        // The checkbox is only painted on demand as a stamp, so toggling it does not update the
        // header. The repaint shows the new check state.
        tableHeader.repaint();
    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }
}
