/*
 * Holds the identification read from an ECU in bootloader mode: serial, manufacture and
 * last-update dates, master checksum, model and software version. It is plain state with getters
 * and setters and derives nothing.
 */
package br.com.galnotix.ecumanager.ecu;

import br.com.galnotix.ecumanager.data.ModeloECU;

import java.util.Date;

public class EcuBootloaderIdentificacao {
    private String numSerie;
    /**
     * The setters store the given Date reference, so changing that Date afterwards also changes
     * what this object reports.
     */
    private Date dataFabricacao;
    private Date ultimaAtualizacao;
    /**
     * Kept as a long, so checksum values above the int range fit.
     */
    private long masterChecksum;
    private ModeloECU modelo;
    /**
     * The numeric and formatted versions are set separately; setting one does not update the
     * other, so the caller must keep them consistent.
     */
    private int versaoSoftware;
    private String versaoSoftwareFormatado;

    public String getNumSerie() {
        return this.numSerie;
    }

    public void setNumSerie(String numSerie) {
        this.numSerie = numSerie;
    }

    public Date getDataFabricacao() {
        return this.dataFabricacao;
    }

    public void setDataFabricacao(Date dataFabricacao) {
        this.dataFabricacao = dataFabricacao;
    }

    public Date getUltimaAtualizacao() {
        return this.ultimaAtualizacao;
    }

    public void setUltimaAtualizacao(Date ultimaAtualizacao) {
        this.ultimaAtualizacao = ultimaAtualizacao;
    }

    public long getMasterChecksum() {
        return this.masterChecksum;
    }

    public void setMasterChecksum(long masterChecksum) {
        this.masterChecksum = masterChecksum;
    }

    public ModeloECU getModelo() {
        return modelo;
    }

    public void setModelo(ModeloECU modelo) {
        this.modelo = modelo;
    }

    public int getVersaoSoftware() {
        return versaoSoftware;
    }

    public void setVersaoSoftware(int versaoSoftware) {
        this.versaoSoftware = versaoSoftware;
    }

    public String getVersaoSoftwareFormatado() {
        return versaoSoftwareFormatado;
    }

    public void setVersaoSoftwareFormatado(String versaoSoftwareFormatado) {
        this.versaoSoftwareFormatado = versaoSoftwareFormatado;
    }
}
