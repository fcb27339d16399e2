/*
 * Adapts a Log's tag list for a read-only JTable, with one row per Tag and one column per
 * TagTableColumnEnum constant. Column indexes become constants through values()[index], and a null
 * log yields no rows and no columns. setLog replaces the log after construction and fires the
 * change event that matches the swap.
 */
package br.com.galnotix.ecumanager.datalogger.tables.tabletag;

import br.com.galnotix.ecumanager.datalogger.data.Log;
import br.com.galnotix.ecumanager.datalogger.data.Tag;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import javax.swing.table.DefaultTableModel;

@SuppressWarnings("serial")
public class TagTableModel extends DefaultTableModel {

	
	private Log log;
	
	public TagTableModel(Log log) {
		this.log = log;
	}
	
	@Override
	public int getRowCount() {
		if (log == null) {
			return 0;
		}
		return log.getListaTags().size();
	}
	
	@Override
	public int getColumnCount() {
		if (log == null) {
			return 0;
		}
		
		return TagTableColumnEnum.values().length;
	}
	
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}
	
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		
		TagTableColumnEnum column = TagTableColumnEnum.values()[columnIndex];
		
		Class<?> type;
		
		switch (column) {
		case POSICAO:
			type = Float.class;
			break;
		case NOME:
			type = String.class;
			break;
		default:
			type = String.class;
			break;
		}
		return type;
	}
	
	@Override
	public String getColumnName(int column) {
		TagTableColumnEnum coluna = TagTableColumnEnum.values()[column];
		String titulo = "";
		switch (coluna) {
		case POSICAO:
			titulo = R.get("teladatalogger.tag.lista.posicao");
			break;
		case NOME:
			titulo = R.get("teladatalogger.tag.lista.nome");
			break;
		default:
			break;
		}
		return titulo;
	}
	
	/**
	 * Expects a non-null log, which always holds here because there are no rows without one.
	 */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		
		TagTableColumnEnum coluna = TagTableColumnEnum.values()[columnIndex];
		Tag tag = log.getListaTags().get(rowIndex);
		Object retorno = null;
		
		switch (coluna) {
		case POSICAO:
			// Formats with two decimals in the default locale, so a position of 3.14159 shows as
			// 3.14.
			retorno = String.format("%.02f", tag.getPosicao());
			break;
		case NOME:
			retorno = tag.getNome();
			break;
		default:
			break;
			
		}
		return retorno;
	}
	

	/**
	 * Swaps the log and notifies listeners so the table re-queries its rows; the columns are
	 * rebuilt only when the column count changes, to or from a null log.
	 */
	public void setLog(Log log) {
		// Replacing null with a log gives true != false, so the structure event fires. Swapping
		// one log for another gives false != false, so only the data event fires.
		boolean mudaColunas = (this.log == null) != (log == null);
		this.log = log;
		if (mudaColunas) {
			this.fireTableStructureChanged();
		} else {
			this.fireTableDataChanged();
		}
	}
	
}
