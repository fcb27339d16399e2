/*
 * Table model for the alert list. It keeps one AlertaData row for each displayed alert, and its
 * columns follow AlertaColumnEnum in declaration order. adicionar appends a row when an alert
 * turns on and marks the existing rows inactive when it turns off, firing the matching table
 * events. limpar empties the list, and getByIndice returns the data behind a row.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.verde_claro.tablealertas;

import br.com.galnotix.ecumanager.gui.alertas.AlertaEnum;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.table.AbstractTableModel;

public class AlertaTableModel extends AbstractTableModel
{
	/**
	 * A row's index is its position in this list, which the fire calls rely on.
	 */
	private List<AlertaData> lista = new ArrayList<>();

	@Override
	public int getRowCount()
	{
		return lista.size();
	}

	@Override
	public int getColumnCount()
	{
		return AlertaColumnEnum.values().length;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		// Only the confirm column accepts edits; every other cell is read-only.
		return columnIndex == AlertaColumnEnum.CONFIRMA.ordinal();
	}

	@Override
	public Class<?> getColumnClass(int columnIndex)
	{
		// values()[columnIndex] throws ArrayIndexOutOfBoundsException for any index outside 0 to
		// 3.
		AlertaColumnEnum columnEnum = AlertaColumnEnum.values()[columnIndex];
		
		Class clazz;
		
		switch(columnEnum)
		{
			case COR:
				clazz=Color.class;
				break;
			case DESCRICAO:
				clazz=String.class;
				break;
			case ATIVO:
				clazz=Boolean.class;
				break;
			case CONFIRMA:
				clazz=Icon.class;
				break;
			default:
				clazz=String.class;
				break;
		}
		
		return clazz;
	}
	
	@Override
	public String getColumnName(int column)
	{
		AlertaColumnEnum columnEnum = AlertaColumnEnum.values()[column];
		
		String retorno;
		
		// Only the description column gets a localized header; the colour, active and confirm
		// columns have blank headers.
		switch(columnEnum)
		{
			case COR:
				retorno="";
				break;
			case DESCRICAO:
				retorno=R.get("op.verdeclaro.alertas.alertas");
				break;
			case ATIVO:
				retorno="";
				break;
			case CONFIRMA:
				retorno="";
				break;
			default:
				retorno="";
				break;
		}
		
		return retorno;
	}
	
	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		AlertaColumnEnum columnEnum = AlertaColumnEnum.values()[columnIndex];
		AlertaData item=lista.get(rowIndex);
		
		Object retorno;
		
		switch(columnEnum)
		{
			case COR:
				retorno=item.getCor();
				break;
			case DESCRICAO:
				retorno=item.getDescricao();
				break;
			case ATIVO:
				retorno=item.isAtivo();
				break;
			// The confirm cell shows the same localized OK text on every row, whatever the alert.
			case CONFIRMA:
				retorno=R.get("op.verdeclaro.alertas.ok");
				break;
			default:
				retorno="";
				break;
		}
		
		return retorno;
	}
	
	public void adicionar(AlertaEnum alerta,boolean ativo)
	{
		// Alerts whose isExibir is false are ignored for both activation and deactivation.
		if(!alerta.isExibir())
			return;
		
		// Activation always appends a new row, even when that alert is already listed, so one
		// alert can appear in several rows.
		if(ativo)
		{
			AlertaData item=new AlertaData();
			item.setAlerta(alerta);
			item.setCor(alerta.getCor());
			item.setDescricao(alerta.getTexto());
			item.setAtivo(true);
			
			lista.add(item);
			
			// index of the row just appended
			int pos=lista.size()-1;
			
			fireTableRowsInserted(pos,pos);
		}
		else
		{
			// Deactivation keeps the rows: each row for this alert is flagged inactive in place
			// and reported as updated. pos tracks the row index because the for-each loop does not
			// supply one.
			int pos=0;
			for(AlertaData item : lista)
			{
				if(item.getAlerta()==alerta)
				{
					item.setAtivo(false);
					fireTableRowsUpdated(pos,pos);
				}
				pos++;
			}
		}
	}

	public void limpar()
	{
		lista.clear();
		// fireTableDataChanged makes the view reread the list, which is now empty.
		fireTableDataChanged();
	}

	public AlertaData getByIndice(int indice)
	{
		return lista.get(indice);
	}

}
