package br.com.galnotix.ecumanager.gui.chart.linha;

import java.text.DecimalFormat;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * One-row table under the curve: one column per point, named by its X label, showing its Y value
 * read live from the item. The cells are edited through GraficoTableCellEditor, whose field
 * commits the value to the item and the map, so setValueAt only repaints.
 */
public class GraficoTableModel extends AbstractTableModel {

    private List<ItemGraficoLinha> itens;
    private DecimalFormat formatValor;

    public GraficoTableModel(List<ItemGraficoLinha> itens, DecimalFormat formatValor) {
        this.itens = itens;
        this.formatValor = formatValor;
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    @Override
    public int getColumnCount() {
        // The column count follows the list; adding or removing items changes the columns only
        // after a structure-changed event.
        return itens.size();
    }

    @Override
    public String getColumnName(int column) {
        return itens.get(column).getValorX();
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return String.class;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return true;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        double valor = itens.get(columnIndex).getValorY();
        if (formatValor == null) {
            // With no format the raw double is shown, e.g. 12.5 as "12.5".
            return String.valueOf(valor);
        }
        return formatValor.format(valor);
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        // aValue is ignored; the cell shows the item's current Y value again.
        fireTableCellUpdated(rowIndex, columnIndex);
    }

    public void setFormatValor(DecimalFormat formatValor) {
        this.formatValor = formatValor;
        // Cell values repaint in the new format; column names stay the same.
        fireTableDataChanged();
    }
}
