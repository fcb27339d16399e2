/*
 * Holds the index of the active map and a per-map configured flag.
 */
package br.com.galnotix.ecumanager.ecu;

public class EcuMapaAtual {

    private int mapaAtual;
    /**
     * The getter and setter share the array reference, so writes made through it are seen by every
     * holder.
     */
    private boolean[] mapaConfigurado;

    public int getMapaAtual() {
        return this.mapaAtual;
    }

    public void setMapaAtual(int mapaAtual) {
        this.mapaAtual = mapaAtual;
    }

    public boolean[] getMapaConfigurado() {
        return this.mapaConfigurado;
    }

    public void setMapaConfigurado(boolean[] mapaConfigurado) {
        this.mapaConfigurado = mapaConfigurado;
    }

}
