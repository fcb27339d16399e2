/*
 * Contract for moving one row between positions and counting rows.
 */
package br.com.galnotix.ecumanager.datalogger.draganddrop;

public interface Reorderable {

    public void reorder(int posicaoInicial, int posicaoFinal);

    public int getRowCount();
}
