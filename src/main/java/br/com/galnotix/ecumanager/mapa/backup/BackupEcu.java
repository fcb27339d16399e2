/*
 * Reads the connected ECU's five maps with their names, the common map and the sonda learn map,
 * and turns them into a text backup of hex lines ending in a SHA-1 line; gravarBackup writes that
 * text to disk. carregarDadosBackup reads such a file back, checks its line count, line lengths
 * and hash, and decodes it into DadosBackupEcu, which restaurarBackup sends to the ECU. Progress
 * goes to the optional BackupListener. The shared dateFormat both writes and parses the header
 * timestamp, so writing and loading must keep the same pattern.
 */
package br.com.galnotix.ecumanager.mapa.backup;

import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.mapa3d.MotorSondaLearn;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.ecu.exception.EcuArquivoCorrompidoException;
import br.com.galnotix.ecumanager.mapa.GeradorSHA1;
import br.com.galnotix.ecumanager.util.NomesUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class BackupEcu {
  /**
   * The pattern yields 15 characters (4+1+2+1+2+1+4), which the loader reads back as header
   * characters 10 to 24.
   */
  private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HHmm");
  private BackupListener backupListener;

  /**
   * Returns the backup text without writing it. The text is the header, the 5 name lines, the map
   * lines, the common map lines, the sonda learn lines and the hash, joined by CRLF. It reports
   * progress 16 to 80, and gravarBackup reports the final 100.
   */
  public String executarBackup() throws Exception {
    byte[][] mapas = new byte[5][];
    String[] nomesMapa = new String[5];
    ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
    MotorSondaLearn motorSondaLearn = MotorSondaLearn.getInstance();

    final byte[] mapaComum = comunicadorEcu.lerMapaComum();
    motorSondaLearn.lerMapaEcu();
    final byte[] sondaLearn = motorSondaLearn.getMapa();
    for (int i = 0; i < 5; i++) {
      mapas[i] = comunicadorEcu.lerMapa(i + 1);
      nomesMapa[i] = comunicadorEcu.getNomeMapa();
      // Pause between reads. Progress after map i is 16*(i+1), so 16 after the first map and 80
      // after the fifth.
      Thread.sleep(200);
      logBackup(16 * (i + 1));
    }

    StringBuilder dadosBackup = new StringBuilder();
    // The loader reads the ordinal as one digit at character 0 and the serial number at characters
    // 1 to 9. With the 15-character date, that makes 1+9+15 = 25 characters before the module
    // name.
    dadosBackup.append(comunicadorEcu.getModeloECU().ordinal());
    dadosBackup.append(comunicadorEcu.getNumSerieFormatado());
    dadosBackup.append(dateFormat.format(new Date()));
    // rightPad pads but never truncates. A 16-character name gives 32 hex digits and a
    // 57-character header, and a longer name gives a header length the loader rejects.
    String nomeModulo = StringUtils.rightPad(comunicadorEcu.getNomeModulo(), 16);
    for (char c : nomeModulo.toCharArray()) {
      // Each char becomes two hex digits of its low byte. Formatter prints a negative Byte as
      // unsigned, so every char still takes exactly two digits.
      dadosBackup.append(String.format("%02X", (byte) c));
    }

    StringBuilder corpoMapa = new StringBuilder();
    int pos = 0;
    // All five maps share one counter, so a break comes every 64 bytes across map boundaries. The
    // loader assumes each map is 2048 bytes and so fills exactly 32 lines.
    for (int m = 0; m < 5; m++) {
      for (byte b : mapas[m]) {
        if (pos > 0 && pos % 64 == 0) {
          corpoMapa.append("\r\n");
        }
        corpoMapa.append(String.format("%02X", b));
        pos++;
      }
    }

    StringBuilder corpoNomesMapa = new StringBuilder();
    for (int n = 0; n < 5; n++) {
      if (n > 0) {
        corpoNomesMapa.append("\r\n");
      }
      // Padded to 14 chars, which is 28 hex digits, the most the loader allows on a name line.
      String nomeMapa = StringUtils.rightPad(nomesMapa[n], 14);
      for (char c : nomeMapa.toCharArray()) {
        corpoNomesMapa.append(String.format("%02X", (byte) c));
      }
    }

    // Same 64-bytes-per-line layout. The loader expects 8 lines here (512 bytes).
    StringBuilder corpoMapaComum = new StringBuilder();
    pos = 0;
    for (byte b : mapaComum) {
      if (pos > 0 && pos % 64 == 0) {
        corpoMapaComum.append("\r\n");
      }
      corpoMapaComum.append(String.format("%02X", b));
      pos++;
    }

    // The loader expects 4 lines here (256 bytes).
    StringBuilder corpoSondaLearn = new StringBuilder();
    pos = 0;
    for (byte b : sondaLearn) {
      if (pos > 0 && pos % 64 == 0) {
        corpoSondaLearn.append("\r\n");
      }
      corpoSondaLearn.append(String.format("%02X", b));
      pos++;
    }

    // The hash input puts the sections in the order maps, header, names, common map, sonda learn,
    // which differs from the file order, and uses CRLF only inside sections. carregarDadosBackup
    // rebuilds exactly this string, so changing either side breaks every existing backup.
    String hashMapa = GeradorSHA1.getSHA1(corpoMapa.toString() + dadosBackup.toString() +
        corpoNomesMapa.toString() + corpoMapaComum.toString() + corpoSondaLearn.toString());

    return dadosBackup.toString() + "\r\n" + corpoNomesMapa.toString() + "\r\n" +
        corpoMapa.toString() + "\r\n" + corpoMapaComum.toString() + "\r\n" + corpoSondaLearn.toString() +
        "\r\n" + hashMapa;
  }

  /**
   * Writes the content unchanged, creating or replacing the file, then reports 100% progress.
   */
  public void gravarBackup(String conteudo, File arquivo) throws IOException {
    Path path = FileSystems.getDefault().getPath(arquivo.getAbsolutePath());
    try (BufferedWriter writer = Files.newBufferedWriter(path)) {
      writer.write(conteudo, 0, conteudo.length());
    }
    logBackup(100);
  }

  public DadosBackupEcu carregarDadosBackup(File arquivo) throws Exception {
    int TAM_LIN_BK = 175;
    final int TAM_LIN_WSL_BK = 179;
    List<String> linhas = new ArrayList<>();
    try (BufferedReader reader = new BufferedReader(new FileReader(arquivo))) {
      String linha;
      while ((linha = reader.readLine()) != null) {
        linhas.add(linha);
      }
    }

    if (linhas.size() != TAM_LIN_BK) {
      if (linhas.size() != TAM_LIN_WSL_BK) {
        throw new EcuArquivoCorrompidoException("Número de linhas do arquivo inválido");
      }
      // Not final because a 179-line file switches it here, which moves POS_HASH from 174 to 178.
      TAM_LIN_BK = TAM_LIN_WSL_BK;
    }

    final int POS_DADOS_BK = 0;
    final int POS_NOMES_MAPAS = 1;
    final int POS_CORPO_MAPAS = 6;
    final int POS_MAPA_COMUM = 166;
    final int POS_CORPO_SONDA_LEARN = 174;
    final int POS_HASH = TAM_LIN_BK - 1;

    // 25 characters is a header without the module name, and 57 adds the name's 32 hex digits.
    if (!(linhas.get(POS_DADOS_BK).length() == (16 + 5 + 4) ||
          linhas.get(POS_DADOS_BK).length() == (25 + 16 + 16))) {
      throw new EcuArquivoCorrompidoException("Número de caracteres nos dados do backup inválido");
    }

    for (int i = POS_NOMES_MAPAS; i < POS_CORPO_MAPAS ; i++) {
      if (linhas.get(i).length() > (14 * 2)) {
        throw new EcuArquivoCorrompidoException("Número de caracteres no nome do mapa inválido");
      }
    }

    // Only the map lines get a length check here: 160 lines of 128 hex digits each.
    for (int i = POS_CORPO_MAPAS; i < POS_MAPA_COMUM ; i++) {
      if (linhas.get(i).length() != 64 * 2) {
        throw new EcuArquivoCorrompidoException("Número de caracteres no corpo do mapa inválido");
      }
    }

    StringBuilder corpoNomesMapa = new StringBuilder();
    // readLine stripped the CRLF terminators. Rejoining with CRLF rebuilds the text that
    // executarBackup hashed.
    for (int i = POS_NOMES_MAPAS; i < POS_CORPO_MAPAS; i++) {
      if (i != POS_NOMES_MAPAS) {
        corpoNomesMapa.append("\r\n");
      }
      corpoNomesMapa.append(linhas.get(i));
    }

    StringBuilder corpoMapa = new StringBuilder();
    for (int i = POS_CORPO_MAPAS; i < POS_MAPA_COMUM; i++) {
      if (i != POS_CORPO_MAPAS) {
        corpoMapa.append("\r\n");
      }
      corpoMapa.append(linhas.get(i));
    }

    StringBuilder corpoMapaComum = new StringBuilder();
    for (int i = POS_MAPA_COMUM; i < POS_CORPO_SONDA_LEARN; i++) {
      if (i != POS_MAPA_COMUM) {
        corpoMapaComum.append("\r\n");
      }
      corpoMapaComum.append(linhas.get(i));
    }

    StringBuilder corpoSondaLearn = new StringBuilder();
    // In a 175-line file this stays empty, so the hash covers only the other sections.
    if (TAM_LIN_BK == TAM_LIN_WSL_BK) {
      for (int i = POS_CORPO_SONDA_LEARN; i < POS_HASH; i++) {
        if (i != POS_CORPO_SONDA_LEARN) {
          corpoSondaLearn.append("\r\n");
        }
        corpoSondaLearn.append(linhas.get(i));
      }
    }

    String hashNoArquivo = linhas.get(POS_HASH);
    String hashGerado = GeradorSHA1.getSHA1(corpoMapa.toString() + linhas.get(POS_DADOS_BK) +
        corpoNomesMapa + corpoMapaComum.toString() + corpoSondaLearn.toString());
    if (!hashGerado.equals(hashNoArquivo)) {
      throw new EcuArquivoCorrompidoException("Arquivo do backup está corrompido ou foi alterado manualmente");
    }

    DadosBackupEcu dados = new DadosBackupEcu();
    String linha = linhas.get(POS_DADOS_BK);
    // The first character is a single decimal digit used as an index into ModeloECU.values().
    dados.setModeloECU(ModeloECU.values()[Integer.parseInt(linha.substring(0, 1))]);
    dados.setNumSerie(linha.substring(1, 10));
    dados.setData(dateFormat.parse(linha.substring(10, 25)));
    dados.setNomeModulo(lerNomeModulo(linha));
    for (int i = POS_NOMES_MAPAS; i < POS_CORPO_MAPAS; i++) {
      StringBuilder nomesMapas = new StringBuilder();
      linha = linhas.get(i);
      char[] letras = linha.toCharArray();
      for (int l = 0; l < letras.length; l+=2) {
        int valor = Integer.parseInt(letras[l] + String.valueOf(letras[l + 1]), 16);
        nomesMapas.append((char) valor);
      }
      dados.getNomesMapa().add(NomesUtil.tratarNomeMapa(nomesMapas.toString()));
    }

    for (int m = 0 ; m < 5; m++) {
      int pos = 0;
      byte[] mapa = new byte[64 * 2 * 16]; // 2048
      for (int l = 1; l <= 32; l++) {
        char[] letras = linhas.get(POS_CORPO_MAPAS - 1 + l + (m * 32)).toCharArray();
        for (int i = 0; i < letras.length; i+=2) {
          int valor = Integer.parseInt(letras[i] + String.valueOf(letras[i + 1]), 16);
          mapa[pos++] = (byte) valor;
        }
      }
      dados.getMapas().add(mapa);
    }

    byte[] mapaComum = new byte[64 * 2 * 4]; // 512
    int pos = 0;
    for (int i = POS_MAPA_COMUM; i < POS_CORPO_SONDA_LEARN; i++) {
      char[] letras = linhas.get(i).toCharArray();
      for (int l = 0; l < letras.length; l+=2) {
        int valor = Integer.parseInt(letras[l] + String.valueOf(letras[l + 1]), 16);
        mapaComum[pos++] = (byte) valor;
      }
    }
    dados.setMapaComum(mapaComum);

    if (TAM_LIN_BK == TAM_LIN_WSL_BK) {
      // Only 179-line files set sondaLearn. Otherwise it stays null in dados.
      byte[] sondaLearn = new byte[64 * 2 * 2]; // 256
      pos = 0;
      for (int i = POS_CORPO_SONDA_LEARN; i < POS_HASH; i++) {
        char[] letras = linhas.get(i).toCharArray();
        for (int l = 0; l < letras.length; l += 2) {
          int valor = Integer.parseInt(letras[l] + String.valueOf(letras[l + 1]), 16);
          sondaLearn[pos++] = (byte) valor;
        }
      }
      dados.setSondaLearn(sondaLearn);
    }

    return dados;
  }

  private static String lerNomeModulo(String linha) {
    char[] letras = linha.toCharArray();
    StringBuilder nomeModulo = new StringBuilder();
    // Characters 25 to 56 hold 16 hex-encoded chars. A 25-character header leaves the name empty
    // before tratarNomeModulo.
    if (linha.length() >= (25 + 16 + 16)) {
      for (int l = 25; l < 57; l+=2) {
        int valor = Integer.parseInt(letras[l] + String.valueOf(letras[l + 1]), 16);
        char letra = (char) valor;
        nomeModulo.append(letra);
      }
    }

    return NomesUtil.tratarNomeModulo(nomeModulo.toString());
  }

  /**
   * Sends the common map first, then maps 1 to 5, then the sonda learn data. The model comes from
   * the connected ECU, not from dados. The origin serial and the last enviarMapaEcu argument are
   * four zero bytes. Each map passes through MotorMapa.setMapa and getMapa before it is sent.
   */
  public void restaurarBackup(DadosBackupEcu dados) throws Exception {
    ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
    comunicadorEcu.enviarMapaComumEcu(dados.getMapaComum());
    Thread.sleep(300);
    MotorMapa motorMapa = MotorMapaFactory.getInstance();
    motorMapa.setModeloECU(comunicadorEcu.getModeloECU());
    motorMapa.setNumSerieOrigem(new byte[]{0, 0, 0, 0});
    for (int i = 1; i <= 5; i++) {
      motorMapa.setMapa(dados.getMapas().get(i - 1), false);
      comunicadorEcu.enviarMapaEcu(i, motorMapa.getMapa(), dados.getNomesMapa().get(i - 1),
          dados.getNomeModulo(), new byte[]{0, 0, 0, 0});
      Thread.sleep(200);
      // Progress is 20*(i+1), which gives 40 after the first map.
      logRestore(20 * (i + 1));
    }
    MotorSondaLearn motorSondaLearn = MotorSondaLearn.getInstance();
    motorSondaLearn.setMapa(dados.getSondaLearn());
    motorSondaLearn.enviarMapaEcu();
  }

  /**
   * Does nothing when no listener is set.
   */
  private void logBackup(int progresso) {
    if (backupListener != null) {
      backupListener.progressoBackup(progresso);
    }
  }

  private void logRestore(int progresso) {
    if (backupListener != null) {
      backupListener.progressoRestore(progresso);
    }
  }

  public void setBackupListener(BackupListener backupListener) {
    this.backupListener = backupListener;
  }
}
