/*
 * Lets a criterion write and read bytes and control a reset-timeout flag.
 */
package br.com.galnotix.ecumanager.ecu;

public interface ComandoEcuCriterioParametro {
    void escrever(byte[] tx) throws Exception;

    byte[] ler() throws Exception;

    void setResetarTimeout(boolean resetarTimeout);

    boolean getResetarTimeout();
}
