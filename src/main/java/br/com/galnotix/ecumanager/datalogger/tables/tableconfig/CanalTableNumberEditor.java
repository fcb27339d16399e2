package br.com.galnotix.ecumanager.datalogger.tables.tableconfig;

import br.com.galnotix.ecumanager.gui.control.TxtDouble;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class CanalTableNumberEditor extends AbstractCellEditor implements TableCellEditor {
    
	private TxtDouble txtDouble = new TxtDouble(2, 2);

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		if (value instanceof Number) {
			txtDouble.setValue(((Number) value).doubleValue());
		}
		return txtDouble;
	}

	@Override
	public Object getCellEditorValue() {
		return txtDouble.getValue();
	}
}
