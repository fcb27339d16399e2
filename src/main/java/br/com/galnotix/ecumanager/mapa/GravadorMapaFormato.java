package br.com.galnotix.ecumanager.mapa;

import br.com.galnotix.ecumanager.ecu.exception.EcuArquivoCorrompidoException;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Lê e grava o arquivo de mapa da ECU (.mpandoo) em XML. O formato é texto porque o log embute o
 * arquivo do mapa como texto.
 */
public class GravadorMapaFormato {

  /**
   * Both the ECU map size checked on read and the size of the sonda learn block created for files
   * that have none.
   */
  private static final int TAMANHO_MAPA = 2048;
  private static final int TAMANHO_SONDA_LEARN = 256;
  /** Valor do aprendizado da sonda sem correção (MotorSondaLearn). */
  private static final byte SONDA_LEARN_ZERO = 125;

  public static MapaFormato lerMapa(File arquivo) throws IOException, EcuArquivoCorrompidoException {
    MapaFormato mapa = ler(arquivo, "mapaEcu", TAMANHO_MAPA);
    // Only the ECU reader fills this in. The other reader leaves sondaLearn null when the file has
    // none.
    if (mapa.getSondaLearn() == null) {
      // 256 bytes, all 125: a file without learn data opens as uncorrected.
      byte[] sondaLearn = new byte[TAMANHO_SONDA_LEARN];
      Arrays.fill(sondaLearn, SONDA_LEARN_ZERO);
      mapa.setSondaLearn(sondaLearn);
    }
    return mapa;
  }

  public static void gravarMapa(MapaFormato mapa, File arquivo) throws IOException {
    gravar(mapa, arquivo, "mapaEcu");
  }

  /**
   * Recusa o arquivo ilegível ou com mapa de tamanho diferente. Um arquivo sem modelo de ECU é de
   * versão 0; a tela pede o modelo ao abrir.
   */
  static MapaFormato ler(File arquivo, String alias, int tamanhoMapa) throws IOException, EcuArquivoCorrompidoException {
    MapaFormato mapa;
    // Read as UTF-8 to match gravar; a different charset would alter non-ASCII names.
    try (Reader reader = new BufferedReader(new InputStreamReader(new FileInputStream(arquivo), StandardCharsets.UTF_8))) {
      mapa = (MapaFormato) criarXStream(alias).fromXML(reader);
    } catch (XStreamException ex) {
      throw new EcuArquivoCorrompidoException("Arquivo de mapa corrompido ou inválido: " + arquivo.getName());
    }

    // A missing map and a map of the wrong length are both refused. A 512-byte map read with the
    // 2048 size is refused here.
    if (mapa.getMapa() == null || mapa.getMapa().length != tamanhoMapa) {
      throw new EcuArquivoCorrompidoException("Tamanho do mapa inválido no arquivo: " + arquivo.getName());
    }
    if (mapa.getModeloECU() == null) {
      mapa.setVersaoMapa(0);
    }
    if (mapa.getNumSerieOrigem() == null) {
      // A file with no origin serial reads as created in the application, all four bytes 0xFF.
      mapa.setNumSerieOrigem(new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
    }
    // Empty names replace nulls so callers can read the names without a null check.
    if (mapa.getNomeMapa() == null) {
      mapa.setNomeMapa("");
    }
    if (mapa.getNomeModulo() == null) {
      mapa.setNomeModulo("");
    }
    return mapa;
  }

  /**
   * Campos nulos não são gravados (o modelo ausente faz o arquivo abrir como versão 0).
   */
  static void gravar(MapaFormato mapa, File arquivo, String alias) throws IOException {
    // Opening the stream truncates an existing file before the XML is written.
    try (Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(arquivo), StandardCharsets.UTF_8))) {
      criarXStream(alias).toXML(mapa, writer);
    }
  }

  /**
   * The alias names the root element on write and is expected on read, so both sides must pass the
   * same one.
   */
  private static XStream criarXStream(String alias) {
    XStream xstream = new XStream();
    // Somente MapaFormato pode ser criado a partir do arquivo.
    XStream.setupDefaultSecurity(xstream);
    // Applied on every read and write, so no other class can be built from the XML.
    xstream.allowTypes(new Class[]{MapaFormato.class});
    xstream.alias(alias, MapaFormato.class);
    return xstream;
  }
}
