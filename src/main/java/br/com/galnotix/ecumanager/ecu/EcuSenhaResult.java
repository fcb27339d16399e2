/*
 * Holds the result of a password check as a SenhaEnum, along with attempt counters for start and
 * for maps.
 */
package br.com.galnotix.ecumanager.ecu;

import br.com.galnotix.ecumanager.data.enuns.SenhaEnum;

public class EcuSenhaResult {
    /**
     * Stays null until set, so readers must handle a missing result.
     */
    private SenhaEnum retorno;
    private int qtdTentativasPartida;
    private int qtdTentativasMapas;

    public SenhaEnum getRetorno() {
        return retorno;
    }

    public void setRetorno(SenhaEnum retorno) {
        this.retorno = retorno;
    }

    public int getQtdTentativasPartida() {
        return qtdTentativasPartida;
    }

    public void setQtdTentativasPartida(int qtdTentativasPartida) {
        this.qtdTentativasPartida = qtdTentativasPartida;
    }

    public int getQtdTentativasMapas() {
        return qtdTentativasMapas;
    }

    public void setQtdTentativasMapas(int qtdTentativasMapas) {
        this.qtdTentativasMapas = qtdTentativasMapas;
    }
}
