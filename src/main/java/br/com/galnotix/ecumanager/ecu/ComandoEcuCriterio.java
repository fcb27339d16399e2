/*
 * Decides whether a received packet satisfies a command's condition, with access to the
 * parameter's I/O.
 */
package br.com.galnotix.ecumanager.ecu;

public interface ComandoEcuCriterio {
    boolean verificar(byte[] pacote, ComandoEcuCriterioParametro parametro);
}
