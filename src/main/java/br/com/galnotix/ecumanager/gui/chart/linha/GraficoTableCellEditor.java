/*
 * Edits table cells through one shared TxtCampo: each edit loads the cell's text into it, and the
 * edited text is read back as the cell value.
 */
package br.com.galnotix.ecumanager.gui.chart.linha;

import br.com.galnotix.ecumanager.gui.control.TxtCampo;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class GraficoTableCellEditor extends AbstractCellEditor implements TableCellEditor {

    private TxtCampo component;

    public GraficoTableCellEditor(TxtCampo component) {
        this.component = component;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        String valor = "";
        if (value != null) {
            // Cell values must be String or null. A null value starts the editor empty.
            valor = (String) value;
        }
        component.setText(valor);
        return component;
    }

    @Override
    public Object getCellEditorValue() {
        return component.getText();
    }

}
