package br.com.galnotix.ecumanager.datalogger;

/**
 * Callbacks raised by the channel controls of the datalogger graph.
 */
public interface SelecaoCanalEventListener {

    // trata a seleção do canal
    void eventSelecionaCanal(int indexCanal, int vlrLimite);

    // esconde ou exibe o canal
    void eventExibeOcultaCanal();

    // abre a configuração dos canais
    void configurarCanais();

    // dispara um evento para todos os canais acompanhar a posição do ponteiro
    void acompanharPonteiro(boolean acompanharPonteiro);

}
