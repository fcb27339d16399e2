/*
 * Checks that CanalProvider hands out copies of its channels, and that atualizarCanais saves a
 * changed channel to the file that ArquivoConfigDataloggerGravacao reads back.
 */
package br.com.galnotix.ecumanager.datalogger.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import br.com.galnotix.ecumanager.data.enuns.DataloggerEnum;
import br.com.galnotix.ecumanager.datalogger.arquivo.config.ArquivoConfigDataloggerGravacao;
import br.com.galnotix.ecumanager.internacionalizacao.IdiomaEnum;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import java.awt.Color;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CanalProviderTest {

	@BeforeAll
	static void configurar() throws Exception {
		// Pasta de configuração do programa fora da pasta do usuário
		System.setProperty("user.home", Files.createTempDirectory("dl-home").toString());
		// Loads the Portuguese texts once for the class, before any channel is looked up.
		R.carregar(IdiomaEnum.PORTUGUES);
	}

	@Test
	void canalConfiguradoEGravadoECopiaNaoAlteraOCanalGuardado() throws Exception {
		int id = DataloggerEnum.H_TEMP_MOTOR.getValue();
		CanalProvider provider = CanalProvider.getInstance();

		Canal canal = provider.procurar(id);
		// A cópia leva todas as propriedades, inclusive o valor de desconectado do conversor
		assertEquals("#,##0", canal.getFormato());
		assertEquals(245f, canal.getDesconectado());

		canal.setCor(Color.MAGENTA);
		// A fresh procurar still returns the old colour, so the magenta set on the copy never
		// reached the channel the provider keeps.
		assertNotEquals(Color.MAGENTA, provider.procurar(id).getCor());

		provider.atualizarCanais(canal);
		// Reading the file again from disk finds magenta only if atualizarCanais wrote the changed
		// channel out.
		Canal gravado = new ArquivoConfigDataloggerGravacao().lerArquivo().getCanais().stream()
				.filter(c -> c.getId() == id).findFirst().get();
		assertEquals(Color.MAGENTA, gravado.getCor());
	}
}
