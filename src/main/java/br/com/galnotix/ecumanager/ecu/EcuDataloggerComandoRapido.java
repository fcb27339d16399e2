/*
 * Holds the state of a quick datalogger command: a recording flag, a number and a physical number
 * byte.
 */
package br.com.galnotix.ecumanager.ecu;

public class EcuDataloggerComandoRapido {
    private boolean gravando;
    private int numero;
    /**
     * This field is package-private, unlike the others, so classes in this package can read it
     * without the getter.
     */
    byte numFisico;

    public boolean isGravando() {
        return gravando;
    }

    public void setGravando(boolean gravando) {
        this.gravando = gravando;
    }

    public int getNumero() {
        return numero;
    }

    public void setNumero(int numero) {
        this.numero = numero;
    }

    public byte getNumFisico() {
        return numFisico;
    }

    public void setNumFisico(byte numFisico) {
        this.numFisico = numFisico;
    }

}
