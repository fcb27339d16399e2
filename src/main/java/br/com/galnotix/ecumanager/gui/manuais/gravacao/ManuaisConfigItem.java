/*
 * Serializable entry pairing one manual with the download URL last recorded for it, stored by
 * ManuaisConfigGravacao as a manual element.
 */
package br.com.galnotix.ecumanager.gui.manuais.gravacao;

import br.com.galnotix.ecumanager.gui.manuais.ManuaisEnum;

import java.io.Serializable;

public class ManuaisConfigItem implements Serializable {

    ManuaisEnum manual;
    String url;

    public ManuaisEnum getManual() {
        return manual;
    }

    public void setManual(ManuaisEnum manual) {
        this.manual = manual;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
