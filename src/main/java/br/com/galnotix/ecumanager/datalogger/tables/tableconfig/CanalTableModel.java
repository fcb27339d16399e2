package br.com.galnotix.ecumanager.datalogger.tables.tableconfig;

import br.com.galnotix.ecumanager.datalogger.data.Canal;
import br.com.galnotix.ecumanager.datalogger.draganddrop.Reorderable;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class CanalTableModel extends AbstractTableModel implements Reorderable {

	private ArrayList<Canal> canais = new ArrayList<Canal>();

	public CanalTableModel(final Canal[] canais) {
		Collections.addAll(this.canais, canais);
	}

	@Override
	public int getRowCount() {
		return canais.size();
	}

	@Override
	public int getColumnCount() {
		return CanalTableColumnEnum.values().length;
	}

	@Override
	public String getColumnName(int columnIndex) {
		CanalTableColumnEnum coluna = CanalTableColumnEnum.values()[columnIndex];

		String titulo = "";

		switch (coluna) {
		case HABILITADO:
			titulo = "Habilitado";
			break;
		case ID_CANAL:
			titulo = "ID do canal";
			break;
		case CANAL:
			titulo = "Canal";
			break;
		case COR:
			titulo = "Cor";
			break;
		case ESPESSURA_LINHA:
			titulo = "Espessura Linha";
			break;
		case RANGE_MIN:
			titulo = "Range mínimo";
			break;
		case RANGE_MAX:
			titulo = "Range máximo";
			break;
		case AUTO_MIN:
			titulo = "Auto mínimo";
			break;
		case AUTO_MAX:
			titulo = "Auto máximo";
			break;
		case FATOR_MIN:
			titulo = "% Fator mínimo";
			break;
		case FATOR_MAX:
			titulo = "% Fator máximo";
			break;
		default:
			break;
		}
		return titulo;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		CanalTableColumnEnum coluna = CanalTableColumnEnum.values()[columnIndex];

		Class<?> tipo = String.class;

		switch (coluna) {
		case HABILITADO:
			tipo = Boolean.class;
			break;
		case ID_CANAL:
			tipo = Integer.class;
			break;
		case CANAL:
			tipo = String.class;
			break;
		case COR:
			tipo = Color.class;
			break;
		case ESPESSURA_LINHA:
			tipo = Integer.class;
			break;
		case RANGE_MIN:
			tipo = Double.class;
			break;
		case RANGE_MAX:
			tipo = Double.class;
			break;
		case AUTO_MIN:
			tipo = Boolean.class;
			break;
		case AUTO_MAX:
			tipo = Boolean.class;
			break;
		case FATOR_MIN:
			tipo = Float.class;
			break;
		case FATOR_MAX:
			tipo = Float.class;
			break;
		default:
			break;
		}
		return tipo;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return true;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		CanalTableColumnEnum coluna = CanalTableColumnEnum.values()[columnIndex];

		Canal canal = canais.get(rowIndex);

		Object retorno = null;

		switch (coluna) {
		case HABILITADO:
			retorno = canal.isHabilitado();
			break;
		case ID_CANAL:
			retorno = canal.getId();
			break;
		case CANAL:
			retorno = canal.getDescricao();
			break;
		case COR:
			retorno = canal.getCor();
			break;
		case ESPESSURA_LINHA:
			retorno = canal.getEspessuraLinha();
			break;
		case RANGE_MIN:
			retorno = canal.getRangeMin();
			break;
		case RANGE_MAX:
			retorno = canal.getRangeMax();
			break;
		case AUTO_MIN:
			retorno = canal.isAutoRangeMin();
			break;
		case AUTO_MAX:
			retorno = canal.isAutoRangeMax();
			break;
		case FATOR_MIN:
			retorno = canal.getFatorMin();
			break;
		case FATOR_MAX:
			retorno = canal.getFatorMax();
			break;
		default:
			break;
		}
		return retorno;
	}

	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		CanalTableColumnEnum coluna = CanalTableColumnEnum.values()[columnIndex];

		Canal canal = canais.get(rowIndex);

		switch (coluna) {
		case HABILITADO:
			canal.setHabilitado((boolean) value);
			break;
		case ID_CANAL:
			canal.setId((int) value);
			break;
		case CANAL:
			canal.setDescricao((String) value);
			break;
		case COR:
			canal.setCor((Color) value);
			break;
		case ESPESSURA_LINHA:
			canal.setEspessuraLinha(((Number) value).floatValue());
			break;
		case RANGE_MIN:
			canal.setRangeMin(((Number) value).floatValue());
			break;
		case RANGE_MAX:
			canal.setRangeMax(((Number) value).floatValue());
			break;
		case AUTO_MIN:
			canal.setAutoRangeMin((boolean) value);
			break;
		case AUTO_MAX:
			canal.setAutoRangeMax((boolean) value);
			break;
		case FATOR_MIN:
			canal.setFatorMin((float) value);
			break;
		case FATOR_MAX:
			canal.setFatorMax((float) value);
			break;
		default:
			break;
		}
	}

	@Override
	public void reorder(int fromIndex, int toIndex) {
		if (fromIndex == toIndex) {
		    return;
        }

		Canal canal = canais.get(fromIndex);

		canais.add(toIndex, canal);

		int indexRemove = fromIndex;
		if (fromIndex > toIndex) {
		    indexRemove++;
        }

		canais.remove(indexRemove);
	}

	public List<Canal> getCanais() {
		return canais;
	}
}
