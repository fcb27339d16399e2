/*
 * Holds a serializable snapshot of a datalogger log's configuration, with its information, tags,
 * control settings, channel list and sample count, but not the sample values.
 * LogConfiguracaoComparer fills it from a Log and serializes it to Base64, so two logs with the
 * same configuration give the same text. Every field is written by Java serialization, so the
 * objects reachable from the lists and LogInformacao must also be serializable. Otherwise
 * writeObject throws and the caller returns an empty string.
 */
package br.com.galnotix.ecumanager.datalogger.util.comparer;

import br.com.galnotix.ecumanager.datalogger.data.Canal;
import br.com.galnotix.ecumanager.datalogger.data.ControleLargadaItem;
import br.com.galnotix.ecumanager.datalogger.data.ControleTracaoMarcha;
import br.com.galnotix.ecumanager.datalogger.data.LogInformacao;
import br.com.galnotix.ecumanager.datalogger.data.Tag;

import java.io.Serializable;
import java.util.List;

/**
 * Adding or removing fields changes the serialized bytes, so text produced before and after such a
 * change will not compare equal.
 */
public class LogComparer implements Serializable {

    private LogInformacao informacao;
    private List<Tag> tags;
    private boolean acompanharPonteiro;
    private boolean controleLargadaHabilitado;
    private String tipoControle;
    private List<ControleLargadaItem> controleLargada;
    private List<ControleTracaoMarcha> controleTracao;
    private List<Canal> canais;
    /**
     * Taken from the length of the first channel's value array, and left at 0 when the log has no
     * data channels.
     */
    private int qtdAmostras;
    /**
     * Records only whether the log has a map object, not its contents, so two logs with different
     * maps still compare equal here.
     */
    private boolean mapa;
    /**
     * Like mapa, this is only a presence flag.
     */
    private boolean mapaPowerGrip;

    public LogInformacao getInformacao() {
        return informacao;
    }

    public void setInformacao(LogInformacao informacao) {
        this.informacao = informacao;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    public boolean isAcompanharPonteiro() {
        return acompanharPonteiro;
    }

    public void setAcompanharPonteiro(boolean acompanharPonteiro) {
        this.acompanharPonteiro = acompanharPonteiro;
    }

    public String getTipoControle() {
        return tipoControle;
    }

    public void setTipoControle(String tipoControle) {
        this.tipoControle = tipoControle;
    }

    public boolean isControleLargadaHabilitado() {
        return controleLargadaHabilitado;
    }

    public void setControleLargadaHabilitado(boolean controleLargadaHabilitado) {
        this.controleLargadaHabilitado = controleLargadaHabilitado;
    }

    public List<ControleLargadaItem> getControleLargada() {
        return controleLargada;
    }

    public void setControleLargada(List<ControleLargadaItem> controleLargada) {
        this.controleLargada = controleLargada;
    }

    public List<ControleTracaoMarcha> getControleTracao() {
        return controleTracao;
    }

    public void setControleTracao(List<ControleTracaoMarcha> controleTracao) {
        this.controleTracao = controleTracao;
    }

    public List<Canal> getCanais() {
        return canais;
    }

    public void setCanais(List<Canal> canais) {
        this.canais = canais;
    }

    public int getQtdAmostras() {
        return qtdAmostras;
    }

    public void setQtdAmostras(int qtdAmostras) {
        this.qtdAmostras = qtdAmostras;
    }

    public boolean isMapa() {
        return mapa;
    }

    public void setMapa(boolean mapa) {
        this.mapa = mapa;
    }

    public boolean isMapaPowerGrip() {
        return mapaPowerGrip;
    }

    public void setMapaPowerGrip(boolean mapaPowerGrip) {
        this.mapaPowerGrip = mapaPowerGrip;
    }

}
