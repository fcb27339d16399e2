/*
 * Exercises reading and writing map files through GravadorMapaFormato. A full round trip keeps
 * every field, and the bundled example map loads into the motor unchanged. An older XML file
 * lacking version, model, serial and learn table reads with defaults, and a map of the wrong size
 * is rejected with EcuArquivoCorrompidoException.
 */
package br.com.galnotix.ecumanager.mapa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.galnotix.ecumanager.config.GerenciadorConfiguracao;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.ecu.exception.EcuArquivoCorrompidoException;
import br.com.galnotix.ecumanager.internacionalizacao.IdiomaEnum;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GravadorMapaFormatoTest {

	@TempDir
	Path pasta;

	/**
	 * Fills the buffer with i*7 truncated to a byte, so contents vary and wrap (i = 37 gives 259,
	 * stored as 3), letting array comparisons catch shifted or zeroed data.
	 */
	private static byte[] bytes(int tamanho) {
		byte[] retorno = new byte[tamanho];
		for (int i = 0; i < tamanho; i++) {
			retorno[i] = (byte) (i * 7);
		}
		return retorno;
	}

	@Test
	void mapaGravadoEReabertoIgual() throws Exception {
		MapaFormato mapa = new MapaFormato();
		mapa.setMapa(bytes(2048));
		mapa.setNomeMapa("Turbo 1.8");
		// The name carries & and <, so the round trip shows that these characters survive the
		// file's XML.
		mapa.setNomeModulo("Gol & Cia <1>");
		mapa.setModeloECU(ModeloECU.BOX_INJECT);
		// 0xA0 is a negative byte in Java, so a sign-handling error in the serial would show in
		// the comparison.
		mapa.setNumSerieOrigem(new byte[]{0x29, 0x01, 0x02, (byte) 0xA0});
		mapa.setSondaLearn(bytes(256));
		File arquivo = pasta.resolve("mapa.mpandoo").toFile();

		GravadorMapaFormato.gravarMapa(mapa, arquivo);
		MapaFormato lido = GravadorMapaFormato.lerMapa(arquivo);

		assertArrayEquals(mapa.getMapa(), lido.getMapa());
		assertEquals("Turbo 1.8", lido.getNomeMapa());
		assertEquals("Gol & Cia <1>", lido.getNomeModulo());
		assertEquals(ModeloECU.BOX_INJECT, lido.getModeloECU());
		assertArrayEquals(mapa.getNumSerieOrigem(), lido.getNumSerieOrigem());
		assertArrayEquals(mapa.getSondaLearn(), lido.getSondaLearn());
		// No version was set on mapa, yet the reread map reports VERSAO_ATUAL, so writing stamps
		// the current version.
		assertEquals(MapaFormato.VERSAO_ATUAL, lido.getVersaoMapa());
	}

	@Test
	void mapaExemploAbreSemConversao() throws Exception {
		R.carregar(IdiomaEnum.PORTUGUES);
		// The example file is read from the configured maps folder, so this test needs that folder
		// and file to exist where it runs.
		File arquivo = new File(GerenciadorConfiguracao.getCurrentInstance().getLocalMapas(), "Exemplo Mapa BOXINJECT.mpandoo");
		MapaFormato mapa = GravadorMapaFormato.lerMapa(arquivo);
		MotorMapa motor = MotorMapaFactory.getInstance();
		// Aberto como o programa abre: o arquivo não traz modelo e a tela propõe Box Inject.
		motor.setModeloECU(ModeloECU.BOX_INJECT);
		motor.setMapa(mapa.getMapa(), true);

		// ValoresOperacionais mantém tudo: sem lista "Mapa convertido" nem pedido para salvar.
		assertArrayEquals(mapa.getMapa(), motor.getMapa());
	}

	@Test
	void arquivoAntigoSemModeloAbreComVersaoZero() throws Exception {
		File arquivo = pasta.resolve("antigo.mpandoo").toFile();
		// Hand-built XML with only mapa (2048 bytes in Base64) and nomeMapa stands for a file
		// written without version, model, serial or learn table.
		String xml = "<mapaEcu>\n  <mapa>" + Base64.getEncoder().encodeToString(bytes(2048)) + "</mapa>\n"
				+ "  <nomeMapa>Antigo</nomeMapa>\n</mapaEcu>";
		Files.write(arquivo.toPath(), xml.getBytes(StandardCharsets.UTF_8));

		MapaFormato lido = GravadorMapaFormato.lerMapa(arquivo);

		assertEquals(0, lido.getVersaoMapa());
		assertEquals(null, lido.getModeloECU());
		assertEquals("Antigo", lido.getNomeMapa());
		// Sem aprendizado gravado: tabela neutra (125) e origem criada no aplicativo.
		assertEquals(256, lido.getSondaLearn().length);
		assertEquals(125, lido.getSondaLearn()[0]);
		assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF}, lido.getNumSerieOrigem());
	}

	@Test
	void mapaDeTamanhoErradoRecusado() throws Exception {
		File arquivo = pasta.resolve("curto.mpandoo").toFile();
		// The map holds 512 bytes instead of the 2048 used elsewhere; reading must refuse it
		// rather than accept a short map.
		Files.write(arquivo.toPath(), ("<mapaEcu><mapa>" + Base64.getEncoder().encodeToString(bytes(512))
				+ "</mapa></mapaEcu>").getBytes(StandardCharsets.UTF_8));

		assertThrows(EcuArquivoCorrompidoException.class, () -> GravadorMapaFormato.lerMapa(arquivo));
	}
}
