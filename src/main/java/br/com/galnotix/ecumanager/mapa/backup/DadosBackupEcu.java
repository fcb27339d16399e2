/*
 * Holds one decoded backup: carregarDadosBackup fills it and restaurarBackup reads it. The name
 * and map lists start empty, and the loader fills them through their getters with five entries
 * each, in map order, so index i belongs to map i+1.
 */
package br.com.galnotix.ecumanager.mapa.backup;

import br.com.galnotix.ecumanager.data.ModeloECU;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DadosBackupEcu {
  private ModeloECU modeloECU;
  private String numSerie;
  /**
   * Parsed from the header timestamp, which is precise to the minute.
   */
  private Date data;
  private String nomeModulo;
  private byte[] mapaComum;
  private List<String> nomesMapa = new ArrayList<>();
  /**
   * Each entry the loader adds is 2048 bytes.
   */
  private List<byte[]> mapas = new ArrayList<>();
  /**
   * Stays null when the data comes from a 175-line backup without sonda learn data.
   */
  private byte[] sondaLearn;

  public ModeloECU getModeloECU() {
    return modeloECU;
  }

  public void setModeloECU(ModeloECU modeloECU) {
    this.modeloECU = modeloECU;
  }

  public String getNumSerie() {
    return numSerie;
  }

  public void setNumSerie(String numSerie) {
    this.numSerie = numSerie;
  }

  public Date getData() {
    return data;
  }

  public void setData(Date data) {
    this.data = data;
  }

  public String getNomeModulo() {
    return nomeModulo;
  }

  public void setNomeModulo(String nomeModulo) {
    this.nomeModulo = nomeModulo;
  }

  public byte[] getMapaComum() {
    return mapaComum;
  }

  public void setMapaComum(byte[] mapaComum) {
    this.mapaComum = mapaComum;
  }

  public List<String> getNomesMapa() {
    return nomesMapa;
  }

  public void setNomesMapa(List<String> nomesMapa) {
    this.nomesMapa = nomesMapa;
  }

  public List<byte[]> getMapas() {
    return mapas;
  }

  public void setMapas(List<byte[]> mapas) {
    this.mapas = mapas;
  }

  public byte[] getSondaLearn() {
    return sondaLearn;
  }

  public void setSondaLearn(byte[] sondaLearn) {
    this.sondaLearn = sondaLearn;
  }
}
