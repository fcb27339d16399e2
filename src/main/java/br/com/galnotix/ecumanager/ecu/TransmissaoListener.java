/*
 * Observer receiving each transmitted and received byte frame.
 */
package br.com.galnotix.ecumanager.ecu;

public interface TransmissaoListener {
    void tx(byte[] tx);

    void rx(byte[] rx);
}
