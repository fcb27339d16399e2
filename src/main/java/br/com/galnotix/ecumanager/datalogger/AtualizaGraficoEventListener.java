package br.com.galnotix.ecumanager.datalogger;

/**
 * Callbacks the datalogger uses to redraw sensor tags and the launch and traction control
 * indicators.
 */
public interface AtualizaGraficoEventListener {

    //======================================================================
    // TAGS
    //----------------------------------------------------------------------
    /**
     * Atualiza o desenho das tags dos sensores
     */
    void atualizaTags();

    //======================================================================
    // CONTROLE DE LARGADA
    //----------------------------------------------------------------------
    /**
     * Metodo responsavel por atualizar o grafico das barras do controle de largada
     */
    void atualizaControleLargada();

    /**
     * Metodo responsavel por desenhar o estado habilitado do controle de largada
     */
    void habilitarEstadoControleLargada();

    /**
     * Metodo responsavel por desenhar o estado desabilitado do controle de largada
     */
    void desabilitarEstadoControleLargada();

    //======================================================================
    // CONTROLE DE TRACAO
    //----------------------------------------------------------------------
    /**
     * Metodo responsavel por atualizar o grafico das barras do controle de tracao
     */
    void atualizaControleTracao();

    /**
     * Metodo responsavel por desenhar o estado habilitado do controle de tracao
     * @param nivel Indica o nivel de controle no momento (para acesso ao drawable)
     */
    void habilitarEstadoControleTracao(int nivel);

    /**
     * Metodo responsavel por desenhar o estado desabilitado do controle de tracao
     */
    void desabilitarEstadoControleTracao();
}
