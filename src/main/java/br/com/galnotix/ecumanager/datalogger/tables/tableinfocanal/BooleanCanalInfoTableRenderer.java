package br.com.galnotix.ecumanager.datalogger.tables.tableinfocanal;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class BooleanCanalInfoTableRenderer extends DefaultTableCellRenderer {

    TableCellRenderer booleanRenderer;

    public BooleanCanalInfoTableRenderer(TableCellRenderer booleanRenderer) {
        this.booleanRenderer = booleanRenderer;
    }

    @Override
    public Component getTableCellRendererComponent(final JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
            int column) {
        if (value instanceof Boolean) {
            JComponent component = (JComponent) booleanRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
                    column);

            if (!isSelected && (row % 2) != 0) {
                component.setBackground(UIManager.getColor("Table.alternateRowColor"));
            }

            return component;
        }
        return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }
}
