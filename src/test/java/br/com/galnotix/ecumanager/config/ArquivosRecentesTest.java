/*
 * Checks that a recent-file entry inserted through the configuration singleton comes back as the
 * last element of the list it returns, with the same name and path and the type letter "M".
 * user.home is pointed at a temporary folder so the test's file and configuration land there.
 */
package br.com.galnotix.ecumanager.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ArquivosRecentesTest {

	private static File home;

	@BeforeAll
	static void configurar() throws Exception {
		// Pasta de configuração do programa fora da pasta do usuário
		home = Files.createTempDirectory("recentes-home").toFile();
		// Set in @BeforeAll, so it is in place before this class first calls
		// GerenciadorConfiguracao.getCurrentInstance.
		System.setProperty("user.home", home.getAbsolutePath());
	}

	@Test
	void arquivoRecenteInseridoEListado() throws Exception {
		File mapa = new File(home, "Meu mapa.mpandoo");
		// One byte is written so the file really exists at the path stored in the entry.
		Files.write(mapa.toPath(), new byte[]{1});
		GerenciadorConfiguracao config = GerenciadorConfiguracao.getCurrentInstance();

		config.inserirArquivoRecente(new ArquivoRecenteItem("Meu mapa", new Date(), mapa.getAbsolutePath()));

		List<ArquivoRecenteItem> lista = config.getLista(true);
		// The new item is expected at index size - 1 rather than being searched for by name.
		ArquivoRecenteItem ultimo = lista.get(lista.size() - 1);
		assertEquals("Meu mapa", ultimo.getNome());
		assertEquals(mapa.getAbsolutePath(), ultimo.getEndereco());
		// "M" is the type expected for this entry, whose file ends in .mpandoo.
		assertEquals("M", ultimo.getTipo());
	}
}
