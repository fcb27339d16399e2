package br.com.galnotix.ecumanager.datalogger;

/**
 * Notifies the panel that the user picked another log event.
 */
public interface ChangeDataloggerPanelListener {

    /**
     * Metodo responsavel por notificar a troca de evento
     * @param evento Indica o evento que o usuario selecionou
     */
    void changeLogEvent(int evento);
}
