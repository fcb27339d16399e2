package br.com.galnotix.ecumanager.gui.principal.mapa3d.control;

import javax.swing.SwingConstants;

import br.com.galnotix.ecumanager.gui.chart.area.table.DefaultTableHeaderCellRenderer;

/**
 * Implementação do <code>DefaultTableHeaderCellRenderer</code> para alterações básicas no estilo
 * das celulas do cabeçalho de linhas da tabela
 * 
 */
public class RowHeaderTableCellRenderer extends DefaultTableHeaderCellRenderer {

	/**
	 * Header cells are right aligned to line up with the right-aligned numeric cells.
	 */
	public RowHeaderTableCellRenderer() {
		super();
		setHorizontalAlignment(SwingConstants.RIGHT);
	}
	
}
