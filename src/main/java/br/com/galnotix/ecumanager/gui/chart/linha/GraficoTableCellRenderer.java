/*
 * Renders table cells like the default renderer, but with the text centered horizontally.
 */
package br.com.galnotix.ecumanager.gui.chart.linha;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class GraficoTableCellRenderer extends DefaultTableCellRenderer {

    public GraficoTableCellRenderer() {
        setHorizontalAlignment(SwingConstants.CENTER);		
    }
}
