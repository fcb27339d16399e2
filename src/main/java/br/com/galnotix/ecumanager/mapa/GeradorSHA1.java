package br.com.galnotix.ecumanager.mapa;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 em hexadecimal (40 caracteres, maiúsculos, dois dígitos por byte como no backup).
 */
public class GeradorSHA1 {

  /**
   * SHA-1 do texto codificado em UTF-8.
   */
  public static String getSHA1(String texto) throws NoSuchAlgorithmException {
    // Digest of the UTF-8 bytes, so the same text gives the same hash on any platform default
    // charset. A null texto throws NullPointerException.
    MessageDigest md = MessageDigest.getInstance("SHA-1");
    return paraHex(md.digest(texto.getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * SHA-1 do conteúdo do arquivo, lido em blocos.
   */
  public static String getSHA1FromFile(File arquivo) throws IOException, NoSuchAlgorithmException {
    MessageDigest md = MessageDigest.getInstance("SHA-1");
    try (InputStream in = new FileInputStream(arquivo)) {
      // Reading in 8192-byte blocks keeps memory use fixed whatever the file size.
      byte[] bloco = new byte[8192];
      int lidos;
      while ((lidos = in.read(bloco)) != -1) {
        md.update(bloco, 0, lidos);
      }
    }
    return paraHex(md.digest());
  }

  private static String paraHex(byte[] hash) {
    StringBuilder sb = new StringBuilder();
    for (byte b : hash) {
      // For a byte, %02X prints its unsigned value in two digits. For example, 10 becomes "0A" and
      // -1 becomes "FF", so 20 bytes always make 40 characters.
      sb.append(String.format("%02X", b));
    }
    return sb.toString();
  }
}
