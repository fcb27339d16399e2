package br.com.galnotix.ecumanager.datalogger.tables.tableinfocanal;

import br.com.galnotix.ecumanager.data.enuns.DataloggerEnum;
import br.com.galnotix.ecumanager.datalogger.data.DataCanal;
import br.com.galnotix.ecumanager.datalogger.data.Log;
import br.com.galnotix.ecumanager.datalogger.draganddrop.Reorderable;
import br.com.galnotix.ecumanager.datalogger.tables.tableinfocanal.motivo_corte.MotivoCorteValores;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import java.awt.Color;

import javax.swing.table.AbstractTableModel;

public class CanalInfoTableModel extends AbstractTableModel implements Reorderable {

    private Log log = new Log();

    @Override
    public int getRowCount() {
        return log.getListaDados().size();
    }

    @Override
    public int getColumnCount() {
        return CanalInfoColumnEnum.values().length;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        CanalInfoColumnEnum column = CanalInfoColumnEnum.values()[columnIndex];
        return (column == CanalInfoColumnEnum.SELECIONA);
    }

    @Override
    public String getColumnName(int columnIndex) {
        CanalInfoColumnEnum column = CanalInfoColumnEnum.values()[columnIndex];

        String columnName;

        switch (column) {
        case SELECIONA:
            columnName = "";
            break;
        case COR:
            columnName = "";
            break;
        case DESCRICAO:
            columnName = R.get("teladatalogger.info.lista.canal");
            break;
        case VALOR:
            columnName = R.get("teladatalogger.info.lista.valor");
            break;
        case UNIDADE:
            columnName = "";
            break;
        default:
            columnName = "";
            break;
        }
        return columnName;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        CanalInfoColumnEnum column = CanalInfoColumnEnum.values()[columnIndex];

        Class<?> type;

        switch (column) {
        case SELECIONA:
            type = Boolean.class;
            break;
        case COR:
            type = Color.class;
            break;
        case DESCRICAO:
            type = CanalInfoDescricaoColumnType.class;
            break;
        case VALOR:
            type = Float.class;
            break;
        case UNIDADE:
            type = String.class;
            break;
        default:
            type = String.class;
            break;
        }

        return type;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        DataCanal dataCanal = log.getListaDados().get(rowIndex);

        CanalInfoColumnEnum column = CanalInfoColumnEnum.values()[columnIndex];

        Object value;

        switch (column) {
        case SELECIONA:
            value = dataCanal.isVisivel();
            break;
        case COR:
            value = dataCanal.getCanal().getCor();
            break;
        case DESCRICAO:
            if (dataCanal.getCanal().getId() == DataloggerEnum.H_MOTIVO_CORTE.getValue()) {
                value = MotivoCorteValores.get((int) dataCanal.getValorAtual()).getName();
            } else {
                value = dataCanal.getCanal().getDescricao();
            }
            break;
        case VALOR:
            value = dataCanal.getValorAtual();
            break;
        case UNIDADE:
            if (dataCanal.getCanal().getId() == DataloggerEnum.H_MOTIVO_CORTE.getValue()) {
                value = MotivoCorteValores.get((int) dataCanal.getValorAtual()).getUnit();
            } else {
                value = dataCanal.getCanal().getUnidadeMedida();
            }
            break;
        default:
            value = null;
            break;
        }

        return value;
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {

        CanalInfoColumnEnum column = CanalInfoColumnEnum.values()[columnIndex];

        if (column == CanalInfoColumnEnum.SELECIONA) {
            DataCanal dataCanal = log.getListaDados().get(rowIndex);
            dataCanal.setVisivel((boolean) aValue);
            fireTableCellUpdated(rowIndex, columnIndex);
        }
    }

    public void setLog(Log log) {
        this.log = log;
        fireTableDataChanged();
    }

    public Log getLog() {
        return log;
    }

    @Override
    public void reorder(int fromIndex, int toIndex) {
        if (fromIndex == toIndex) {
            return;
        }

        DataCanal dataCanal = log.getListaDados().get(fromIndex);

        log.getListaDados().add(toIndex, dataCanal);

        int indexRemove = fromIndex;
        if (fromIndex > toIndex) {
            indexRemove++;
        }

        log.getListaDados().remove(indexRemove);
    }

    public void marcarOuDesmarcarTodosChecks(boolean marcar) {
        int pos = 0;
        for (DataCanal dataCanal : log.getListaDados()) {
            dataCanal.setVisivel(marcar);
            fireTableCellUpdated(pos++, CanalInfoColumnEnum.SELECIONA.ordinal());
        }
    }

    public void selecionarCanal(int idCanal) {
        int pos = 0;
        for (DataCanal dataCanal : log.getListaDados()) {
            boolean valorAtual = dataCanal.isSelecionado();
            boolean novoValor = false;
            if (dataCanal.getCanal().getId() == idCanal) {
                novoValor = true;
            }
            if (valorAtual != novoValor) {
                dataCanal.setSelecionado(novoValor);
                fireTableRowsUpdated(pos, pos);
            }
            pos++;
        }
    }

    public void setPosicao(int posicao) {

        int pos = 0;
        for (DataCanal dataCanal : log.getListaDados()) {
            float[] valores = dataCanal.getValores();
            if (posicao < valores.length) {
                dataCanal.setValorAtual(dataCanal.getValores()[posicao]);
                fireTableCellUpdated(pos, CanalInfoColumnEnum.VALOR.ordinal());
            }
            if (dataCanal.getCanal().getId() == DataloggerEnum.H_MOTIVO_CORTE.getValue()) {
                fireTableCellUpdated(pos, CanalInfoColumnEnum.DESCRICAO.ordinal());
                fireTableCellUpdated(pos, CanalInfoColumnEnum.UNIDADE.ordinal());
            }
            pos++;
        }
    }
}
