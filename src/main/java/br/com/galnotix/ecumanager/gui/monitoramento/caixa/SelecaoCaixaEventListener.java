/*
 * Callback through which boxes report user actions: selecting a box or its channel, adding, moving
 * up or down, removing a box, and voltarPadrao.
 */
package br.com.galnotix.ecumanager.gui.monitoramento.caixa;

import br.com.galnotix.ecumanager.gui.monitoramento.caixa.implementacao.Caixa;

public interface SelecaoCaixaEventListener {
    void eventoSelecao(Caixa caixaSelecionada);

    void selecionarCanalCaixa(Caixa caixa);

    void adicionarNovaCaixa(CaixaTipoEnum tipo, ICaixaMonitor caixa);

    void moverParaCima(ICaixaMonitor caixaParaCima);

    void moverParaBaixo(ICaixaMonitor caixaParaBaixo);

    void removerCaixa(Caixa caixa, ICaixaMonitor caixaParaRemover);

    void voltarPadrao();
}
