/*
 * Renders cells of a table whose model must be RecursoModeloEcuTableModel, choosing an icon and
 * style by comparing the cell text with the row's feature. DefaultTableCellRenderer returns one
 * shared JLabel for every cell, so the icon, colour and font are reset before each column's
 * styling is applied.
 */
package br.com.galnotix.ecumanager.gui.principal.modulo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

public class RecursoTableCellRenderer extends DefaultTableCellRenderer {

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		JLabel component = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// Any other model type throws ClassCastException here.
		RecursoModeloEcuTableModel model = (RecursoModeloEcuTableModel) table.getModel();
		List<RecursoConvercaoEcu> recursos = model.getRecursos();
		RecursoConvercaoEcu recurso = recursos.get(row);
		
		component.setIcon(null);
		// This replaces the selection foreground set by super, so selected cells also use the
		// plain table colour.
		component.setForeground(UIManager.getColor("Table.foreground"));
		component.setFont(component.getFont().deriveFont(Font.PLAIN));
		switch (column) {
		case 1: 
		case 2:
			// Column 1 or 2 shows textoDisponivel when the model has the feature; any other text,
			// including textoIndisponivel, gets the cancel icon.
			if (recurso.getTextoDisponivel().equals(value)) {
				component.setIcon(new ImageIcon(getClass().getResource("/images/botao/confirmar.png")));
			} else {
				component.setIcon(new ImageIcon(getClass().getResource("/images/botao/cancelar.png")));
			}
			break; 
		case 3:
			// Column 3 holds textoExibir, and a match with the non-executable title is shown in
			// dark grey italics; any other text gets the warning icon.
			if (recurso.getAcao().getTituloSemExecutar().equals(value)) {
				component.setFont(component.getFont().deriveFont(Font.ITALIC));
				component.setForeground(Color.DARK_GRAY);
			} else {
				component.setIcon(new ImageIcon(getClass().getResource("/images/atencao.png")));
			}
			break;
		}

		return component;
	}
	
}
