/*
 * Free-text field whose change check compares the current text with a stored initial value.
 */
package br.com.galnotix.ecumanager.gui.control;

import java.util.Objects;

public class TxtTexto extends TxtCampo {

    private String valorInicial;

    public void setValorInicial(String valorInicial) {
        this.valorInicial = valorInicial;
    }

    /**
     * Objects.equals makes a null initial value match only a null text.
     */
    @Override
    protected boolean verificarValorInicial() {
        return Objects.equals(valorInicial, getText());
    }

    public void executarTratamentoAlteracaoValor(){
        criarTratamentoValorAlteradoComAlteracao();
    }
}
