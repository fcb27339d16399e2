/*
 * Callback asked to move a row from a start position to an end position.
 */
package br.com.galnotix.ecumanager.datalogger.draganddrop;

public interface RowTransfererEventListner {

    public void reorder(int posicaoInicial, int posicaoFinal);

}
