/*
 * Callback notified when a device connects or disconnects, with its connection type.
 */
package br.com.galnotix.ecumanager.ecu;

public interface ComunicadorEcuListener {
    void dispositivoConectado(TipoConexaoEcu tipoConexao);

    void dispositivoDesconectado(TipoConexaoEcu tipoConexao);
}
