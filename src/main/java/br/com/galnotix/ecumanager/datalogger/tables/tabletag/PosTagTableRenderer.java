package br.com.galnotix.ecumanager.datalogger.tables.tabletag;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderizador da coluna de posição das tags (texto já formatado pelo TagTableModel), alinhado à
 * direita.
 */
@SuppressWarnings("serial")
public class PosTagTableRenderer extends DefaultTableCellRenderer {

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

		JLabel component = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

		// Right alignment lines positions of different lengths up on their last character; the
		// text position matters only with an icon.
		component.setHorizontalTextPosition(JLabel.RIGHT);
		component.setHorizontalAlignment(JLabel.RIGHT);

		return component;
	}
}
