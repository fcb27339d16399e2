package br.com.galnotix.ecumanager.datalogger.tables.tableinfocanal;

import br.com.galnotix.ecumanager.data.enuns.DataloggerEnum;
import br.com.galnotix.ecumanager.datalogger.data.DataCanal;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderizador das colunas de texto (unidade) da grade de canais: negrito para o canal
 * selecionado e fonte menor para o motivo de corte, como a coluna de valor.
 */
public class CanalInfoTableRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

        JComponent component = (JComponent) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        CanalInfoTableModel model = (CanalInfoTableModel) table.getModel();
        // row is the view index, used directly on listaDados. The table's row order must therefore
        // match listaDados.
        DataCanal dataCanal = model.getLog().getListaDados().get(row);

        // The base font is fetched on every call, so size and weight changes never build up across
        // cells.
        Font font = UIManager.getDefaults().getFont("Label.font");
        if (dataCanal.getCanal().getId() == DataloggerEnum.H_MOTIVO_CORTE.getValue()) {
            font = font.deriveFont(font.getSize() - 1f);
        }

        // The returned component is shared by every cell, so both branches must set the font.
        if (dataCanal.isSelecionado()) {
            component.setFont(font.deriveFont(Font.BOLD));
        } else {
            component.setFont(font.deriveFont(Font.PLAIN));
        }

        return component;
    }

}
