package br.com.galnotix.ecumanager.datalogger.tables.tableconfig;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableCellRenderer;

public class CanalTableRenderer extends DefaultTableCellRenderer {

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {

		Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

		if (!isSelected) {
			Color cor;
			if ((row % 2) == 0) {
				cor = new Color(255, 255, 224);
			} else {
				cor = UIManager.getColor("TextField.background");
			}

			component.setBackground(cor);
		}

		if (component instanceof JLabel) {
			JLabel lbl = (JLabel) component;
			lbl.setBorder(new LineBorder(Color.BLACK));

			lbl.setBackground((Color) value);
			lbl.setOpaque(true);
			lbl.setText("");
		}

		return component;
	}
}
