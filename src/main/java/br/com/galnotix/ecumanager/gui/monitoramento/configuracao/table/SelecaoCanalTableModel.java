/*
 * Read-only Swing table model that lists the monitoring channels from the CanalMonitorProvider
 * singleton, one row per channel. Column indexes map to SelecaoCanalColumnTableEnum by ordinal, so
 * column 0 shows each channel's title and column 1 its unit of measure, and the headers are looked
 * up through R.
 */
package br.com.galnotix.ecumanager.gui.monitoramento.configuracao.table;

import br.com.galnotix.ecumanager.gui.monitoramento.data.Canal;
import br.com.galnotix.ecumanager.gui.monitoramento.data.CanalMonitorProvider;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class SelecaoCanalTableModel extends AbstractTableModel {

	private List<Canal> canais = new ArrayList<>();
	
	public SelecaoCanalTableModel() {
		// Carrega todos os canais definidos
		CanalMonitorProvider provider = CanalMonitorProvider.getInstance();
		// The list is kept as returned, and the row count and cell values read it on every call;
		// this model fires no change events of its own.
		canais = provider.getLista();

	}

	@Override
	public int getRowCount() {
		return canais.size();
	}

	@Override
	public int getColumnCount() {
		return SelecaoCanalColumnTableEnum.values().length;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}
	
	@Override
	public String getColumnName(int column) {
		// A column index outside 0 to 1 throws ArrayIndexOutOfBoundsException here, before the
		// switch.
		SelecaoCanalColumnTableEnum columnEnum = SelecaoCanalColumnTableEnum.values()[column];
		String columnName;
		switch (columnEnum) {
		case DESCRICAO:
			columnName = R.get("telaselecionarcanalmonitor.table.descricao");
			break;
		case UNIDADE_MEDIDA:
			columnName = R.get("telaselecionarcanalmonitor.table.unidade");
			break;
		default:
			columnName = "";
			break;
		}
		return columnName;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		Canal canal = canais.get(rowIndex);
		SelecaoCanalColumnTableEnum columnEnum = SelecaoCanalColumnTableEnum.values()[columnIndex];
		Object value;
		switch (columnEnum) {
		case DESCRICAO:
			value = canal.getTitulo();
			break;
		case UNIDADE_MEDIDA:
			value = canal.getUnidadeMedida();
			break;
		default:
			value = "";
			break;
		}
		return value;
	}
	
	/**
	 * The argument is used as a list position that matches the row index of getValueAt, not the
	 * channel's MonitoramentoEnum id.
	 */
	public Canal getCanalById(int id) {
		return this.canais.get(id);
	}

}
