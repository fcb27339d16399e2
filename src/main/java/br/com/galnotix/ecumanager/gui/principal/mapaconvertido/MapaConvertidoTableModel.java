/*
 * Presents a list of EventoAlteracaoItem as a read-only Swing table, one row per list entry and
 * one column per MapaConvertidoColumnEnum constant. Each column index is the constant's ordinal,
 * so the enum's declaration order sets the column order. JTable asks for names, classes and cell
 * values on demand, and each request is answered from the list at that moment. Listeners are not
 * kept and no change events are sent.
 */
package br.com.galnotix.ecumanager.gui.principal.mapaconvertido;

import br.com.galnotix.ecumanager.data.checkvaloresoperacionais.alteracao.EventoAlteracaoItem;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import java.util.List;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * TableModel para a lista de alterações do mapa convertido.
 */
public class MapaConvertidoTableModel implements TableModel {

    /**
     * Kept as passed in, so row i always reads lista.get(i).
     */
    private List<EventoAlteracaoItem> lista;

    public MapaConvertidoTableModel(final List<EventoAlteracaoItem> lista) {
        this.lista = lista;
    }

    @Override
    public int getRowCount() {
        return lista.size();
    }

    @Override
    public int getColumnCount() {
        // Adding an enum constant adds a column here. The switches below must also get a case for
        // it, or their defaults are used.
        return MapaConvertidoColumnEnum.values().length;
    }

    @Override
    public String getColumnName(final int columnIndex) {
        // columnIndex must lie in 0..values().length-1, or the array lookup throws.
        final MapaConvertidoColumnEnum col = MapaConvertidoColumnEnum.values()[columnIndex];
        String nome;
        switch (col) {
            case CAMPO: {
                nome = R.get("mapaconvertidodetalhes.campo");
                break;
            }
            case OLD_VALUE: {
                nome = R.get("mapaconvertidodetalhes.oldvalue");
                break;
            }
            case NEW_VALUE: {
                nome = R.get("mapaconvertidodetalhes.newvalue");
                break;
            }
            default: {
                nome = "";
                break;
            }
        }
        return nome;
    }

    @Override
    public Class<?> getColumnClass(final int columnIndex) {
        final MapaConvertidoColumnEnum col = MapaConvertidoColumnEnum.values()[columnIndex];
        Class<?> clazz;
        switch (col) {
            case CAMPO: {
                clazz = String.class;
                break;
            }
            case OLD_VALUE:
            case NEW_VALUE: {
                // A numeric class lets JTable pick its number renderer for the old and new values.
                clazz = Integer.class;
                break;
            }
            default: {
                clazz = Object.class;
                break;
            }
        }
        return clazz;
    }

    @Override
    public boolean isCellEditable(final int rowIndex, final int columnIndex) {
        return false;
    }

    @Override
    public Object getValueAt(final int rowIndex, final int columnIndex) {
        final MapaConvertidoColumnEnum col = MapaConvertidoColumnEnum.values()[columnIndex];

        final EventoAlteracaoItem item = lista.get(rowIndex);

        Object retorno;
        switch (col) {
            case CAMPO: {
                // Joins the field's enum name with its index. For example, a name "ABC" with index
                // 2 shows as "ABC[2]".
                retorno = String.format("%s[%d]", item.getCampo().name(), item.getIndex());
                break;
            }
            case OLD_VALUE: {
                retorno = item.getOldValue();
                break;
            }
            case NEW_VALUE: {
                retorno = item.getNewValue();
                break;
            }
            default: {
                retorno = null;
                break;
            }
        }
        return retorno;
    }

    /**
     * Left empty because isCellEditable always returns false, so edits are never requested.
     */
    @Override
    public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex) {
    }

    @Override
    public void addTableModelListener(final TableModelListener l) {
    }

    @Override
    public void removeTableModelListener(final TableModelListener l) {
    }
}
