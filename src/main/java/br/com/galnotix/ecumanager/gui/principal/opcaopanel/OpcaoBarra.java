/*
 * Pairs a JPanel with an integer position in a mutable holder; the getters and setters store and
 * return the values as given, without checks.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel;

import javax.swing.JPanel;

public class OpcaoBarra {

    private JPanel panel;
    private int posicao;

    public OpcaoBarra(JPanel panel, int posicao) {
        this.panel = panel;
        this.posicao = posicao;
    }

    public JPanel getPanel() {
        return panel;
    }

    public void setPanel(JPanel panel) {
        this.panel = panel;
    }

    public int getPosicao() {
        return posicao;
    }

    public void setPosicao(int posicao) {
        this.posicao = posicao;
    }

}
