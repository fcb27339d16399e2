package br.com.galnotix.ecumanager.datalogger.tables.tableminmax;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderizador da coluna de cor da tabela de mínimos e máximos: a célula é pintada com a cor do
 * canal.
 */
@SuppressWarnings("serial")
public class ColorMinMaxTableRenderer extends DefaultTableCellRenderer {

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

		JLabel component = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

		// The value must be a Color or null; it replaces the selection background too, so selected
		// rows keep the channel colour.
		component.setBackground((Color) value);
		// Clears the text super took from the value's toString, leaving only the colour.
		component.setText("");

		return component;
	}
}
