package br.com.galnotix.ecumanager.datalogger.tables.tableinfocanal;

import br.com.galnotix.ecumanager.datalogger.data.DataCanal;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class DescricaoCanalInfoTableRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

        JComponent component = (JComponent) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        CanalInfoTableModel model = (CanalInfoTableModel) table.getModel();
        DataCanal dataCanal = model.getLog().getListaDados().get(row);

        if (dataCanal.isSelecionado()) {
            component.setFont(component.getFont().deriveFont(Font.BOLD));
        } else {
            component.setFont(component.getFont().deriveFont(Font.PLAIN));
        }

        ((JLabel) component).setText(" " + value);

        return component;
    }

}
