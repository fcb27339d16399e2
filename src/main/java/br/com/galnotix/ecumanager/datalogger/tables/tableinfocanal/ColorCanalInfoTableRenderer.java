package br.com.galnotix.ecumanager.datalogger.tables.tableinfocanal;

import br.com.galnotix.ecumanager.datalogger.data.Canal;
import br.com.galnotix.ecumanager.datalogger.data.DataCanal;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class ColorCanalInfoTableRenderer extends DefaultTableCellRenderer {
	
	public static int idCanalExibicao;

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {

		JLabel component = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
				column);

		CanalInfoTableModel model = (CanalInfoTableModel) table.getModel();
		DataCanal dataCanal = model.getLog().getListaDados().get(row);
		Canal canal = dataCanal.getCanal();

		component.setBackground((Color) value);

		component.setText("");

		component.setVerticalAlignment(JLabel.BOTTOM);
		component.setHorizontalAlignment(JLabel.CENTER);

		if (canal.getId() == idCanalExibicao) {
			component.setIcon(new ImageIcon(getClass().getResource("/images/canal_selecionado.png")));
		}
		else
			component.setIcon(null);

		return component;
	}
}
