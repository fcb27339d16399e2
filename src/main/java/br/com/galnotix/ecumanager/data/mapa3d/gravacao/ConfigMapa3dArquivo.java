/*
 * Serializable carrier for the 3D map settings in string form, which ConfigMapa3dGravacao writes
 * to and reads from XML. When built by ConfigMapa3d.getArq or ConfigMapa3dGravacao.lerPadrao, the
 * axis fields hold "MAP/TPS" or "RPM" and the order field holds "DECRESCENTE" or "CRESCENTE".
 */
package br.com.galnotix.ecumanager.data.mapa3d.gravacao;

import java.io.Serializable;

public class ConfigMapa3dArquivo implements Serializable {
    private String eixoHorizontal;
    private String eixoVertical;
    private String ordemEixoVertical;
    /**
     * Both flags stay false unless set, which is the value lerPadrao leaves them at.
     */
    private boolean seguirAlvo3d;
    private boolean exibirRastro3d;

    public String getEixoHorizontal() {
        return eixoHorizontal;
    }

    public void setEixoHorizontal(String eixoHorizontal) {
        this.eixoHorizontal = eixoHorizontal;
    }

    public String getEixoVertical() {
        return eixoVertical;
    }

    public void setEixoVertical(String eixoVertical) {
        this.eixoVertical = eixoVertical;
    }

    public String getOrdemEixoVertical() {
        return ordemEixoVertical;
    }

    public void setOrdemEixoVertical(String ordemEixoVertical) {
        this.ordemEixoVertical = ordemEixoVertical;
    }

    public boolean isSeguirAlvo3d() {
        return seguirAlvo3d;
    }

    public void setSeguirAlvo3d(boolean seguirAlvo3d) {
        this.seguirAlvo3d = seguirAlvo3d;
    }

    public boolean isExibirRastro3d() {
        return exibirRastro3d;
    }

    public void setExibirRastro3d(boolean exibirRastro3d) {
        this.exibirRastro3d = exibirRastro3d;
    }
}
