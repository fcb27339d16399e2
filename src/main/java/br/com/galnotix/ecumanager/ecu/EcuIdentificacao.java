/*
 * Holds the identification read from a connected ECU: model, serial, software and map-edition
 * versions, processor revision and a DTC-mode flag. Versions are kept as strings exactly as set,
 * with no parsing or formatting here.
 */
package br.com.galnotix.ecumanager.ecu;

import br.com.galnotix.ecumanager.data.ModeloECU;

public class EcuIdentificacao {
    private ModeloECU modelo;
    private String serial;
    private String versaoSoftware;
    private String versaoEdicaoMapa;
    private String revisaoProcessador;
    /**
     * Starts false until a caller sets it.
     */
    private boolean modoDtc;

    public ModeloECU getModelo() {
        return modelo;
    }

    public void setModelo(ModeloECU modelo) {
        this.modelo = modelo;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getVersaoSoftware() {
        return versaoSoftware;
    }

    public void setVersaoSoftware(String versaoSoftware) {
        this.versaoSoftware = versaoSoftware;
    }

    public String getVersaoEdicaoMapa() {
        return versaoEdicaoMapa;
    }

    public void setVersaoEdicaoMapa(String versaoEdicaoMapa) {
        this.versaoEdicaoMapa = versaoEdicaoMapa;
    }

    public String getRevisaoProcessador() {
        return revisaoProcessador;
    }

    public void setRevisaoProcessador(String revisaoProcessador) {
        this.revisaoProcessador = revisaoProcessador;
    }

    public boolean isModoDtc() {
        return modoDtc;
    }

    public void setModoDtc(boolean modoDtc) {
        this.modoDtc = modoDtc;
    }
}
