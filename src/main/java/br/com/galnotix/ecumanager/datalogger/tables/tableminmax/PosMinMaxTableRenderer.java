package br.com.galnotix.ecumanager.datalogger.tables.tableminmax;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderizador das colunas de posição (tempo já formatado por FormataTempo) da tabela de mínimos
 * e máximos, alinhado à direita.
 */
@SuppressWarnings("serial")
public class PosMinMaxTableRenderer extends DefaultTableCellRenderer {

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

		JLabel component = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

		// Right alignment lines times of different lengths up on their last character; the text
		// position matters only when an icon is set.
		component.setHorizontalTextPosition(JLabel.RIGHT);
		component.setHorizontalAlignment(JLabel.RIGHT);

		return component;
	}
}
