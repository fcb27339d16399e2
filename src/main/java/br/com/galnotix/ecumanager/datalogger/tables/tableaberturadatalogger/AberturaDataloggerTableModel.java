/*
 * Swing table model that lists ECU logs beside a checkbox column so the user can pick several of
 * them. Two parallel lists back it: the logs and one Boolean flag per log. setLogs rebuilds both
 * lists, removerItem drops the same index from both, and every read assumes the two lists stay the
 * same length. Each cell is resolved by mapping the column index to an enum constant; only the
 * checkbox cell can be edited, and getLogsSelecionados collects the ticked logs.
 */
package br.com.galnotix.ecumanager.datalogger.tables.tableaberturadatalogger;

import br.com.galnotix.ecumanager.datalogger.util.FormataTempo;
import br.com.galnotix.ecumanager.ecu.datalogger.LogEcu;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class AberturaDataloggerTableModel extends AbstractTableModel {

    /**
     * Selection flag for each row, kept index-aligned with logs and refilled with false by
     * setLogs.
     */
    private List<Boolean> logsSelecao = new ArrayList<>();

    private List<LogEcu> logs = new ArrayList<>();

    @Override
    public int getRowCount() {
        return logs.size();
    }

    @Override
    public int getColumnCount() {
        return AberturaDataloggerTableColumnEnum.values().length;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Only the checkbox column accepts edits, so setValueAt ignores every other column.
        return columnIndex == AberturaDataloggerTableColumnEnum.SELECAO.ordinal();
    }

    @Override
    public String getColumnName(int column) {
        // SELECAO has no case below, so the checkbox column's header stays the empty string.
        AberturaDataloggerTableColumnEnum coluna = AberturaDataloggerTableColumnEnum.values()[column];
        String titulo = "";
        switch (coluna) {
            case LOG:
                titulo = R.get("telaaberturadatalogger.lista.log");
                break;
            case FREQUENCIA:
                titulo = R.get("telaaberturadatalogger.lista.frequencia");
                break;
            case CANAIS:
                titulo = R.get("telaaberturadatalogger.lista.canais");
                break;
            case TEMPO:
                titulo = R.get("telaaberturadatalogger.lista.tempo");
                break;
        }
        return titulo;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        if (columnIndex == AberturaDataloggerTableColumnEnum.SELECAO.ordinal()) {
            // Declaring Boolean makes JTable draw and edit this column as a checkbox.
            return Boolean.class;
        }
        return super.getColumnClass(columnIndex);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        AberturaDataloggerTableColumnEnum coluna = AberturaDataloggerTableColumnEnum.values()[columnIndex];
        LogEcu log = logs.get(rowIndex);
        Object retorno = null;
        switch (coluna) {
            case LOG:
                // A log numbered 3 shows as "#3", and a frequency of 50 shows as "50 Hz".
                retorno = "#" + log.getNumLog();
                break;
            case FREQUENCIA:
                retorno = log.getFrequencia() + " Hz";
                break;
            case CANAIS:
                retorno = log.getNumeroCanais();
                break;
            case TEMPO:
                // Recording duration is derived from the sampling frequency and the sample count.
                retorno = FormataTempo.formatarTempo(log.getFrequencia(), log.getQtdAmostras());
                break;
            case SELECAO:
                retorno = logsSelecao.get(rowIndex);
                break;
        }
        return retorno;
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        if (columnIndex == AberturaDataloggerTableColumnEnum.SELECAO.ordinal()) {
            // The cast holds because the column class is Boolean, so the editor supplies a
            // Boolean.
            logsSelecao.set(rowIndex, (Boolean) aValue);
        }
    }

    public void setLogs(List<LogEcu> logs) {
        // The list is kept by reference, so removerItem also removes entries from the caller's
        // list.
        this.logs = logs;
        this.logsSelecao = new ArrayList<>();
        // Every new row starts unselected.
        for (LogEcu log : logs) {
            this.logsSelecao.add(false);
        }
        fireTableDataChanged();
    }

    public void removerItem(int indexItem) {
        logs.remove(indexItem);
        logsSelecao.remove(indexItem);
        // Both lists lose the same index before the table is told, which keeps rows and flags
        // aligned.
        fireTableRowsDeleted(indexItem, indexItem);
    }

    // Selects every row if any is unselected, otherwise clears all; returns the new state.
    public boolean selecionarTodos() {
        boolean temNaoSelecionado = false;
        for (boolean valSelecao : logsSelecao) {
            if (!valSelecao) {
                temNaoSelecionado = true;
                break;
            }
        }
        // For flags [true, false], one unset flag sets both to true and returns true; for [true,
        // true], both become false. An empty table returns false and fires no events.
        for (int i = 0; i < logsSelecao.size(); i++) {
            logsSelecao.set(i, temNaoSelecionado);
            fireTableCellUpdated(i, AberturaDataloggerTableColumnEnum.SELECAO.ordinal());
        }
        return temNaoSelecionado;
    }

    public List<LogEcu> getLogsSelecionados() {
        List<LogEcu> retorno = new ArrayList<>();
        for (int i = 0; i < logs.size(); i++) {
            // A row is included only if its flag is true.
            if (logsSelecao.get(i)) {
                retorno.add(logs.get(i));
            }
        }
        return retorno;
    }

}
