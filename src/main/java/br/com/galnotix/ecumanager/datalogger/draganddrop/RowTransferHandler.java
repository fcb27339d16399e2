/*
 * Lets the user drag a row of one JTable to a new position. createTransferable stores the selected
 * row index as an Integer when the drag starts; on drop, importData reads that index back, has the
 * Reorderable model move the row, passes the source and final index to the listener, refreshes the
 * table and selects the moved row. Drops are accepted only on the same table, and MOVE is the only
 * source action offered.
 */
package br.com.galnotix.ecumanager.datalogger.draganddrop;

import java.awt.Cursor;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.table.AbstractTableModel;

/**
 * Permite reordenar as linhas de uma tabela arrastando-as. O modelo faz a troca e o listener é
 * avisado com a posição final da linha movida.
 */
public class RowTransferHandler extends TransferHandler {

    /**
     * The helper converts the checked ClassNotFoundException from the DataFlavor constructor into
     * an IllegalStateException during class initialisation.
     */
    private static final DataFlavor FLAVOR_LINHA = criarFlavorLinha();

    private final JTable table;
    private final Reorderable model;
    private final RowTransfererEventListner listener;

    public RowTransferHandler(JTable table, Reorderable model, RowTransfererEventListner listener) {
        this.table = table;
        this.model = model;
        this.listener = listener;
    }

    private static DataFlavor criarFlavorLinha() {
        try {
            return new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=java.lang.Integer");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
        // Captured when the drag starts; -1 when no row is selected, which importData then treats
        // as nothing to move.
        final Integer linha = table.getSelectedRow();
        return new Transferable() {

            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] { FLAVOR_LINHA };
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return FLAVOR_LINHA.equals(flavor);
            }

            @Override
            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
                if (!isDataFlavorSupported(flavor)) {
                    throw new UnsupportedFlavorException(flavor);
                }
                return linha;
            }
        };
    }

    @Override
    public boolean canImport(TransferHandler.TransferSupport info) {
        return info.getComponent() == table && info.isDrop() && info.isDataFlavorSupported(FLAVOR_LINHA);
    }

    @Override
    public int getSourceActions(JComponent c) {
        return TransferHandler.MOVE;
    }

    @Override
    public boolean importData(TransferHandler.TransferSupport info) {
        if (!canImport(info)) {
            return false;
        }
        JTable.DropLocation dropLocation = (JTable.DropLocation) info.getDropLocation();
        int to = dropLocation.getRow();
        int max = model.getRowCount();
        // A drop row that is negative or past the model is clamped to the end; with 5 rows, to = 5
        // means after the last row.
        if (to < 0 || to > max) {
            to = max;
        }
        try {
            int from = (Integer) info.getTransferable().getTransferData(FLAVOR_LINHA);
            if (from != -1 && from != to) {
                model.reorder(from, to);
                // A linha foi inserida antes da posição de destino, que andou uma casa
                if (to > from) {
                    to--;
                }
                // Trace with 5 rows, from 1 and to 4: the model moves row 1, to becomes 3, the
                // listener gets (1, 3) and row 3 is selected. When from equals to, nothing changes
                // and the drop returns false.
                listener.reorder(from, to);
                // Only an AbstractTableModel is refreshed here; any other Reorderable has to
                // notify the table itself.
                if (model instanceof AbstractTableModel) {
                    ((AbstractTableModel) model).fireTableDataChanged();
                }
                // The selection is set after the refresh, because JTable clears its selection when
                // it receives a full data-change event.
                table.getSelectionModel().setSelectionInterval(to, to);
                return true;
            }
        } catch (Exception e) {
            // Any failure, such as an unsupported flavor or a bad cast, is printed and the drop
            // reports false.
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void exportDone(JComponent c, Transferable t, int act) {
        // Restores the default cursor when the drag ends, whether or not the drop succeeded.
        table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
}
