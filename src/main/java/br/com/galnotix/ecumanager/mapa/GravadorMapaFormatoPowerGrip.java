package br.com.galnotix.ecumanager.mapa;

import br.com.galnotix.ecumanager.ecu.exception.EcuArquivoCorrompidoException;

import java.io.File;
import java.io.IOException;

/**
 * Lê e grava o arquivo de mapa do PowerGrip (.ppandoo): mesmo formato do mapa da ECU, com 512
 * bytes, sem nomes nem aprendizado da sonda.
 */
public class GravadorMapaFormatoPowerGrip {

  /**
   * Checked on read: a file whose map is not exactly 512 bytes is refused as corrupted.
   */
  private static final int TAMANHO_MAPA = 512;

  public static MapaFormato lerMapa(File arquivo) throws IOException, EcuArquivoCorrompidoException {
    // Calls ler directly, so missing sonda learn data stays null here and is not filled with 125.
    return GravadorMapaFormato.ler(arquivo, "mapaPowerGrip", TAMANHO_MAPA);
  }

  public static void gravarMapa(MapaFormato mapa, File arquivo) throws IOException {
    GravadorMapaFormato.gravar(mapa, arquivo, "mapaPowerGrip");
  }
}
