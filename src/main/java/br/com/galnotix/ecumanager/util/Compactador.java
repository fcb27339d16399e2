package br.com.galnotix.ecumanager.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Compacta um arquivo em um zip de uma única entrada.
 */
public class Compactador {

	/**
	 * Substitui zipSaida, se existir, por um zip com arquivoEntrada (entrada com o mesmo nome);
	 * se arquivoEntrada ainda não existir, a entrada fica vazia.
	 */
	public static void compactarParaZip(File zipSaida, File arquivoEntrada) throws IOException {
		// The FileOutputStream replaces any existing zipSaida, or creates it.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipSaida))) {
			// Only the file name goes into the entry, with no folders, so the zip always unpacks
			// flat.
			zip.putNextEntry(new ZipEntry(arquivoEntrada.getName()));
			// A missing input still yields a valid zip holding one empty entry.
			if (arquivoEntrada.exists()) {
				Files.copy(arquivoEntrada.toPath(), zip);
			}
			zip.closeEntry();
		}
	}
}
