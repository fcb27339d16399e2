package br.com.galnotix.ecumanager.mapa;

import br.com.galnotix.ecumanager.data.ModeloECU;

/**
 * Conteúdo de um arquivo de mapa: .mpandoo (ECU, 2048 bytes, com nomes e aprendizado da sonda) ou
 * .ppandoo (PowerGrip, 512 bytes). versaoMapa 0 indica um arquivo antigo, sem modelo de ECU.
 */
public class MapaFormato {

  /**
   * Default for objects created in code; GravadorMapaFormato.ler sets 0 when a file has no modelo.
   */
  public static final int VERSAO_ATUAL = 30;

  /**
   * Length must be 2048 for the ECU or 512 for the other format, or reading the file fails.
   */
  private byte[] mapa;
  private String nomeMapa;
  private String nomeModulo;
  /** FF FF FF FF: criado no aplicativo; 00 00 00 00: sem verificação de origem. */
  private byte[] numSerieOrigem;
  private ModeloECU modeloECU;
  /**
   * 256 bytes when the ECU reader creates it, each 125 with no correction.
   */
  private byte[] sondaLearn;
  private int versaoMapa = VERSAO_ATUAL;

  public byte[] getMapa() {
    return mapa;
  }

  public void setMapa(byte[] mapa) {
    this.mapa = mapa;
  }

  public String getNomeMapa() {
    return nomeMapa;
  }

  public void setNomeMapa(String nomeMapa) {
    this.nomeMapa = nomeMapa;
  }

  public String getNomeModulo() {
    return nomeModulo;
  }

  public void setNomeModulo(String nomeModulo) {
    this.nomeModulo = nomeModulo;
  }

  public byte[] getNumSerieOrigem() {
    return numSerieOrigem;
  }

  public void setNumSerieOrigem(byte[] numSerieOrigem) {
    this.numSerieOrigem = numSerieOrigem;
  }

  public ModeloECU getModeloECU() {
    return modeloECU;
  }

  public void setModeloECU(ModeloECU modeloECU) {
    this.modeloECU = modeloECU;
  }

  public byte[] getSondaLearn() {
    return sondaLearn;
  }

  public void setSondaLearn(byte[] sondaLearn) {
    this.sondaLearn = sondaLearn;
  }

  public int getVersaoMapa() {
    return versaoMapa;
  }

  public void setVersaoMapa(int versaoMapa) {
    this.versaoMapa = versaoMapa;
  }
}
