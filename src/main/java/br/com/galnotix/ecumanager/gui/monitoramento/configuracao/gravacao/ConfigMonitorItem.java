package br.com.galnotix.ecumanager.gui.monitoramento.configuracao.gravacao;

import java.io.Serializable;

/**
 * Informações do painel com os <i>gauges</i>.
 * 
 */
public class ConfigMonitorItem implements Serializable {

    /**
     * Field names become XML element names through XStream, so they must stay stable for saved
     * files.
     */
    private int posicao;
    private int caixa;
    private int canal1;
    private int canal2;

    /**
     * @see ConfigMonitor#setItens(List)
     */
    public ConfigMonitorItem() {}

    /**
     * Arguments follow field order; all four are ints, so a swapped argument still compiles.
     */
    public ConfigMonitorItem(int posicao, int caixa, int canal1, int canal2) {

        this.posicao = posicao;
        this.caixa = caixa;
        this.canal1 = canal1;
        this.canal2 = canal2;
    }

    /**
     * Posição deste item no painel de <i>gauges</i>.
     */
    public int getPosicao() {
        return posicao;
    }

    /**
     * @see #getPosicao()
     */
    public void setPosicao(int posicao) {
        this.posicao = posicao;
    }

    /** Número da caixa em que o canal é exibido. */
    public int getCaixa() {
        return caixa;
    }

    /** 
     * @see #getCaixa()
     */
    public void setCaixa(int caixa) {
        this.caixa = caixa;
    }

    /**
     * Identificação do primeiro canal exibido no <i>gauge</i>.
     */
    public int getCanal1() {
        return canal1;
    }

    /**
     * @see #getCanal1()
     */
    public void setCanal1(int canal1) {
        this.canal1 = canal1;
    }

    /**
     * Identificação do segundo canal exibido no <i>gauge</i>.
     */
    public int getCanal2() {
        return canal2;
    }

    /**
     * @see #getCanal2()
     */
    public void setCanal2(int canal2) {
        this.canal2 = canal2;
    }
}
