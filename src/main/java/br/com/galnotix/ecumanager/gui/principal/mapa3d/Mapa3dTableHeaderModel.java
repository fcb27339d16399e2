/*
 * Holds the row labels for whatever table uses this model; the constructor starts with sixteen
 * null labels, and setEixoVertical later swaps in the real ones and notifies listeners.
 */
package br.com.galnotix.ecumanager.gui.principal.mapa3d;

import javax.swing.table.AbstractTableModel;

/**
 * Read-only one-column table that shows the vertical-axis labels of the 16 x 16 map, one per row,
 * as the row header beside Mapa3dTableModel.
 */
public class Mapa3dTableHeaderModel extends AbstractTableModel {

    private static final int LINHA = 16;
    /**
     * The row count follows this array's length, so a replacement array of another size changes
     * how many rows show.
     */
    private String[] eixoVertical;

    public Mapa3dTableHeaderModel() {
        this.eixoVertical = new String[LINHA];
    }

    @Override
    public int getRowCount() {
        return eixoVertical.length;
    }

    @Override
    public int getColumnCount() {
        return 1;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return String.class;
    }

    @Override
    public String getColumnName(int column) {
        return "";
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // The column index is ignored because column 0 is the only column.
        return eixoVertical[rowIndex];
    }

    public void setEixoVertical(String[] eixoVertical) {
        this.eixoVertical = eixoVertical;
        // Without this event, views keep showing the old labels and row count.
        this.fireTableDataChanged();
    }
}
