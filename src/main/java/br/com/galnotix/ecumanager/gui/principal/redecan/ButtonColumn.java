package br.com.galnotix.ecumanager.gui.principal.redecan;

import javax.swing.Action;
import javax.swing.JTable;

/**
 * Coluna de botões da tabela de dispositivos da rede CAN; a mesma coluna usada na tabela de alertas.
 */
public class ButtonColumn extends br.com.galnotix.ecumanager.gui.principal.opcaopanel.verde_claro.tablealertas.ButtonColumn {

    /**
     * Adds nothing: it only makes the same column behavior available under this package.
     */
    public ButtonColumn(JTable table, Action action, int column) {
        super(table, action, column);
    }
}
