package br.com.galnotix.ecumanager.datalogger;

/**
 * Receives a sample index (not a time) to select on the graph.
 */
public interface SelecaoPosicaoEventListener {

    // seleciona a posição do gráfico
    void eventSelecionaPosicao(int posicao);
}
