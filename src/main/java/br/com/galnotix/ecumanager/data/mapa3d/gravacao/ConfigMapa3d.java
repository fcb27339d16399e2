/*
 * Holds the 3D map view settings as enums and converts them to and from ConfigMapa3dArquivo, the
 * string form that is stored on disk. getArq and setArq work as a pair. Each axis and the vertical
 * order map to one fixed string, and any other value, including null, falls to the else branch. So
 * a round trip can turn an unset field into a concrete choice.
 */
package br.com.galnotix.ecumanager.data.mapa3d.gravacao;

import br.com.galnotix.ecumanager.data.mapa3d.ConfigEixoMapaEnum;
import br.com.galnotix.ecumanager.data.mapa3d.EixoVerticalOrdemEnum;

import java.util.Objects;

public class ConfigMapa3d {
    private ConfigEixoMapaEnum eixoHorizontal;
    private ConfigEixoMapaEnum eixoVertical;
    private EixoVerticalOrdemEnum ordemEixoVertical;
    private boolean seguirAlvo3d;
    private boolean exibirRastro3d;

    public ConfigEixoMapaEnum getEixoHorizontal() {
        return eixoHorizontal;
    }

    public void setEixoHorizontal(ConfigEixoMapaEnum eixoHorizontal) {
        this.eixoHorizontal = eixoHorizontal;
    }

    public ConfigEixoMapaEnum getEixoVertical() {
        return eixoVertical;
    }

    public void setEixoVertical(ConfigEixoMapaEnum eixoVertical) {
        this.eixoVertical = eixoVertical;
    }

    public EixoVerticalOrdemEnum getOrdemEixoVertical() {
        return ordemEixoVertical;
    }

    public void setOrdemEixoVertical(EixoVerticalOrdemEnum ordemEixoVertical) {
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

    public ConfigMapa3dArquivo getArq() {
        ConfigMapa3dArquivo config = new ConfigMapa3dArquivo();
        // Only EIXO_MAP_TPS yields "MAP/TPS"; any other value, null included, is written as "RPM".
        if(this.eixoHorizontal == ConfigEixoMapaEnum.EIXO_MAP_TPS) {
            config.setEixoHorizontal("MAP/TPS");
        }
        else {
            config.setEixoHorizontal("RPM");
        }

        // The vertical axis defaults the other way: only EIXO_RPM yields "RPM", and everything
        // else, null included, becomes "MAP/TPS".
        if(this.eixoVertical == ConfigEixoMapaEnum.EIXO_RPM) {
            config.setEixoVertical("RPM");
        }
        else {
            config.setEixoVertical("MAP/TPS");
        }

        if(this.ordemEixoVertical == EixoVerticalOrdemEnum.DECRESCENTE) {
            config.setOrdemEixoVertical("DECRESCENTE");
        }
        else {
            config.setOrdemEixoVertical("CRESCENTE");
        }
        config.setSeguirAlvo3d(this.seguirAlvo3d);
        config.setExibirRastro3d(this.exibirRastro3d);
        return config;
    }

    /**
     * Matching is exact and case-sensitive, so a missing or unrecognised string selects the else
     * branch. For example, "rpm" stored for the horizontal axis still loads as EIXO_RPM, while
     * "rpm" stored for the vertical axis loads as EIXO_MAP_TPS. The argument must not be null, or
     * the first getter call throws NullPointerException.
     */
    public void setArq(ConfigMapa3dArquivo config) {
        if(Objects.equals(config.getEixoHorizontal(), "MAP/TPS")) {
            this.eixoHorizontal = ConfigEixoMapaEnum.EIXO_MAP_TPS;
        }
        else {
            this.eixoHorizontal = ConfigEixoMapaEnum.EIXO_RPM;
        }

        if(Objects.equals(config.getEixoVertical(), "RPM")) {
            this.eixoVertical = ConfigEixoMapaEnum.EIXO_RPM;
        }
        else {
            this.eixoVertical = ConfigEixoMapaEnum.EIXO_MAP_TPS;
        }

        if(Objects.equals(config.getOrdemEixoVertical(), "DECRESCENTE")) {
            this.ordemEixoVertical = EixoVerticalOrdemEnum.DECRESCENTE;
        }
        else {
            this.ordemEixoVertical = EixoVerticalOrdemEnum.CRESCENTE;
        }
        this.seguirAlvo3d = config.isSeguirAlvo3d();
        this.exibirRastro3d = config.isExibirRastro3d();
    }

}
