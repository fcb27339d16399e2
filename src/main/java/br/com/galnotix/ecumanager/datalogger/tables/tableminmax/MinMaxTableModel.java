/*
 * Adapts a Log for a read-only JTable, with one row per DataCanal in the log's data list and one
 * column per MinMaxTableColumnEnum constant. Each method turns a column index into a constant
 * through values()[index], so reordering the enum changes headers, column classes and cell values
 * together. The position columns turn a stored sample position into formatted time text by
 * indexing the TempoFrequencia times array.
 */
package br.com.galnotix.ecumanager.datalogger.tables.tableminmax;

import br.com.galnotix.ecumanager.datalogger.data.DataCanal;
import br.com.galnotix.ecumanager.datalogger.data.Log;
import br.com.galnotix.ecumanager.datalogger.data.TempoFrequencia;
import br.com.galnotix.ecumanager.datalogger.util.FormataTempo;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import java.awt.Color;

import javax.swing.table.DefaultTableModel;

public class MinMaxTableModel extends DefaultTableModel {

	/**
	 * Set only in the constructor; a null log makes the table report zero rows and zero columns.
	 */
	private Log log;
	/**
	 * Holds the times array that the POS_MIN and POS_MAX sample positions index into.
	 */
	private TempoFrequencia tempoFrequencia;
	
	public MinMaxTableModel(Log log, TempoFrequencia tempoFrequencia) {
		this.log = log;
		this.tempoFrequencia = tempoFrequencia;
	}
	
	@Override
	public int getRowCount() {
		if (log == null) {
			return 0;
		}
		
		return log.getListaDados().size();
	}
	
	@Override
	public int getColumnCount() {
		if (log == null) {
			return 0;
		}
		
		return MinMaxTableColumnEnum.values().length;
	}
	
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}
	
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		
		MinMaxTableColumnEnum column = MinMaxTableColumnEnum.values()[columnIndex];
		
		Class<?> type;
		
		switch (column) {
		case COR:
			type = Color.class;
			break;
		case CANAL:
			type = String.class;
			break;
		case UNIDADE:
			type = String.class;
			break;
		case VALOR_MIN:
			type = Float.class;
			break;
		case POS_MIN:
			type = Double.class;
			break;
		case VALOR_MAX:
			type = Float.class;
			break;
		case POS_MAX:
			type = Double.class;
			break;
		default:
			type = String.class;
			break;
		}
		return type;
	}
	
	/**
	 * COR and UNIDADE get blank headers; the other titles come from the R translation lookup.
	 */
	@Override
	public String getColumnName(int column) {
		MinMaxTableColumnEnum coluna = MinMaxTableColumnEnum.values()[column];
		String titulo = "";
		switch (coluna) {
		case COR:
			titulo = "";
			break;
		case CANAL:
			titulo = R.get("teladatalogerminmax.lista.canal");
			break;
		case UNIDADE:
			titulo = "";
			break;
		case VALOR_MIN:
			titulo = R.get("teladatalogerminmax.lista.valormin");
			break;
		case POS_MIN:
			titulo = R.get("teladatalogerminmax.lista.posmin");
			break;
		case VALOR_MAX:
			titulo = R.get("teladatalogerminmax.lista.valormax");
			break;
		case POS_MAX:
			titulo = R.get("teladatalogerminmax.lista.posmax");
			break;
		default:
			break;
		}
		return titulo;
	}
	
	/**
	 * Expects a non-null log and a row within the data list; the table asks for cells only after
	 * getRowCount reports rows.
	 */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		
		MinMaxTableColumnEnum coluna = MinMaxTableColumnEnum.values()[columnIndex];
		DataCanal dataCanal = log.getListaDados().get(rowIndex);
		Object retorno = null;
		
		switch (coluna) {
		case COR:
			retorno = dataCanal.getCanal().getCor();
			break;
		case CANAL:
			retorno = dataCanal.getCanal().getDescricao();
			break;
		case UNIDADE:
			retorno = dataCanal.getCanal().getUnidadeMedida();
			break;
		case VALOR_MIN:
			retorno = dataCanal.getValorMin();
			break;
		case POS_MIN:
			// The min position must be a valid index into the times array; the time found there
			// goes through the one-argument formatarTempo, so 3725.4 becomes 01 h 02 min 5.4 s.
			retorno = FormataTempo.formatarTempo(tempoFrequencia.getTempos()[dataCanal.getPosicaoValorMin()]);
			break;
		case VALOR_MAX:
			retorno = dataCanal.getValorMax();
			break;
		case POS_MAX:
			retorno = FormataTempo.formatarTempo(tempoFrequencia.getTempos()[dataCanal.getPosicaoValorMax()]);
			break;
		default:
			break;
			
		}
		return retorno;
	}

	/**
	 * Lets renderers reach the full DataCanal behind a row.
	 */
	public Log getLog() {
		return log;
	}
	
}
