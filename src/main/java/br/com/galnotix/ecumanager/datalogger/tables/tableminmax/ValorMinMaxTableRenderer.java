/*
 * Renders a min/max cell as right-aligned text, formatted with the number pattern of the channel
 * in that row and Brazilian Portuguese symbols.
 */
package br.com.galnotix.ecumanager.datalogger.tables.tableminmax;

import br.com.galnotix.ecumanager.datalogger.data.DataCanal;

import java.awt.Component;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

@SuppressWarnings("serial")
public class ValorMinMaxTableRenderer extends DefaultTableCellRenderer {

	/**
	 * The value must be a Number, because DecimalFormat.format rejects other types; with the
	 * pattern 0.00, a value of 12.5 shows as 12,50 because pt-BR uses a comma as the decimal
	 * separator.
	 */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		
		// The superclass call applies the selection and focus colours; only the text and alignment
		// are replaced afterwards.
		JLabel component = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		
		// Recupera o model de dados
		MinMaxTableModel model = (MinMaxTableModel) table.getModel();
		
		// Recupera a linha completa
		DataCanal dataCanal = model.getLog().getListaDados().get(row);
		
		// Obtem o formatador com base no canal da linha
		DecimalFormat decimalFormat = new DecimalFormat(dataCanal.getCanal().getFormato(), new DecimalFormatSymbols(new Locale("pt", "BR")));
		
		// Formata o texto
		component.setText(decimalFormat.format(value));
		component.setHorizontalTextPosition(JLabel.RIGHT);
		component.setHorizontalAlignment(JLabel.RIGHT);
		
		return component;
	}
	
}
