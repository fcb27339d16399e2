/*
 * Saves a log through LogArquivoGravacao and reads it back, checking that channels, samples, tags,
 * launch points, information and both embedded maps survive the round trip. It then checks that a
 * saved file is refused with EcuException after its sample text or its version tag is edited.
 * Finally it opens every example log in the configured log folder and expects eight launch points
 * in each, plus distance and no-traction channels in the TURBO ones. user.home is set to a
 * temporary folder and Portuguese strings are loaded once for the class.
 */
package br.com.galnotix.ecumanager.datalogger.arquivo.log;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.galnotix.ecumanager.config.GerenciadorConfiguracao;
import br.com.galnotix.ecumanager.data.enuns.DataloggerEnum;
import br.com.galnotix.ecumanager.datalogger.data.CanalProvider;
import br.com.galnotix.ecumanager.datalogger.data.ControleLargadaItem;
import br.com.galnotix.ecumanager.datalogger.data.DataCanal;
import br.com.galnotix.ecumanager.datalogger.data.Log;
import br.com.galnotix.ecumanager.datalogger.data.LogInformacao;
import br.com.galnotix.ecumanager.datalogger.data.Tag;
import br.com.galnotix.ecumanager.ecu.exception.EcuException;
import br.com.galnotix.ecumanager.internacionalizacao.IdiomaEnum;
import br.com.galnotix.ecumanager.internacionalizacao.R;
import br.com.galnotix.ecumanager.mapa.MapaFormato;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogArquivoGravacaoTest {

	/**
	 * Notifier that ignores progress and never cancels, so lerArquivo always reads the whole file.
	 */
	private static final LogLoadingNotifier NOTIFIER = new LogLoadingNotifier() {
		@Override
		public void nofity(long bytesLidos, long total) {
		}

		@Override
		public boolean isCanceled() {
			return false;
		}
	};

	/**
	 * JUnit gives each test its own folder, so both tests can write teste.lpandoo without
	 * clashing.
	 */
	@TempDir
	Path pasta;

	@BeforeAll
	static void configurar() throws Exception {
		// Pasta de configuração do programa fora da pasta do usuário
		System.setProperty("user.home", Files.createTempDirectory("dl-home").toString());
		R.carregar(IdiomaEnum.PORTUGUES);
	}

	/**
	 * Builds a log with two three-sample channels (RPM and MAP), one tag at position 0.05 and one
	 * launch point (1.0, 10, 3500). It also embeds a 2048-byte ECU map with byte 100 set to 42 and
	 * a 512-byte PowerGrip map with byte 7 set to 9. The marked bytes let the reading test tell
	 * each map from a zero-filled array.
	 */
	private static Log criarLog() {
		CanalProvider provider = CanalProvider.getInstance();
		Log log = new Log();
		LogInformacao info = new LogInformacao();
		info.setNomeLog("Teste");
		info.setFrequencia(20);
		info.setNumSerieEcu("0B000001");
		log.setInformacao(info);
		log.getListaDados().add(new DataCanal(provider.procurar(DataloggerEnum.H_RPM.getValue()), new float[] { 1000, 2500, 6800 }));
		log.getListaDados().add(new DataCanal(provider.procurar(DataloggerEnum.H_MAP.getValue()), new float[] { -0.5f, 1.25f, 2.5f }));
		Tag tag = new Tag();
		tag.setNome("Troca");
		tag.setPosicao(0.05f);
		log.getListaTags().add(tag);
		log.getControleLargada().add(new ControleLargadaItem(1.0f, 10, 3500));

		// 2048 and 512 are the sizes GravadorMapaFormato and GravadorMapaFormatoPowerGrip accept
		// when they read a map.
		byte[] bytesMapa = new byte[2048];
		bytesMapa[100] = 42;
		MapaFormato mapa = new MapaFormato();
		mapa.setNomeMapa("Mapa log");
		mapa.setMapa(bytesMapa);
		log.setMapa(mapa);
		byte[] bytesPowerGrip = new byte[512];
		bytesPowerGrip[7] = 9;
		MapaFormato mapaPowerGrip = new MapaFormato();
		mapaPowerGrip.setMapa(bytesPowerGrip);
		log.setMapaPowerGrip(mapaPowerGrip);
		return log;
	}

	@Test
	void logSalvoEAbertoMantemCanaisAmostrasTagsEMapas() throws Exception {
		File arq = pasta.resolve("teste.lpandoo").toFile();
		LogArquivoGravacao gravacao = new LogArquivoGravacao();
		gravacao.salvarArquivo(criarLog(), arq);

		Log lido = gravacao.lerArquivo(arq, NOTIFIER);

		assertEquals(2, lido.getListaDados().size());
		// Channels are looked up by id, not by list position, so the order in which they are read
		// back does not matter.
		DataCanal rpm = lido.getListaDados().stream().filter(d -> d.getCanal().getId() == DataloggerEnum.H_RPM.getValue()).findFirst().get();
		DataCanal map = lido.getListaDados().stream().filter(d -> d.getCanal().getId() == DataloggerEnum.H_MAP.getValue()).findFirst().get();
		assertArrayEquals(new float[] { 1000, 2500, 6800 }, rpm.getValores());
		assertArrayEquals(new float[] { -0.5f, 1.25f, 2.5f }, map.getValores());
		assertEquals("Troca", lido.getListaTags().get(0).getNome());
		assertEquals(0.05f, lido.getListaTags().get(0).getPosicao());
		assertEquals(3500, lido.getControleLargada().get(0).getRpm());
		assertEquals(20, lido.getInformacao().getFrequencia());
		// criarLog never sets a model, yet 11 is expected after reading.
		assertEquals(11, lido.getInformacao().getModeloEcu());
		assertEquals(42, lido.getMapa().getMapa()[100]);
		assertEquals(9, lido.getMapaPowerGrip().getMapa()[7]);
		assertEquals(arq.getAbsolutePath(), lido.getEnderecoArquivo());
		// A log that has just been opened must not report a changed configuration.
		assertFalse(lido.verificarAlteracaoConfiguracao());
	}

	@Test
	void arquivoAlteradoOuDeVersaoDesconhecidaERecusado() throws Exception {
		File arq = pasta.resolve("teste.lpandoo").toFile();
		LogArquivoGravacao gravacao = new LogArquivoGravacao();
		gravacao.salvarArquivo(criarLog(), arq);
		String xml = new String(Files.readAllBytes(arq.toPath()), StandardCharsets.UTF_8);

		// Changing the last RPM sample in the saved XML from 6800 to 9800 must make reading fail,
		// even though the XML still parses.
		Files.write(arq.toPath(), xml.replace("<v>6800.0</v>", "<v>9800.0</v>").getBytes(StandardCharsets.UTF_8));
		assertThrows(EcuException.class, () -> gravacao.lerArquivo(arq, NOTIFIER));

		// Starting again from the untouched XML, only the version tag is raised from 10 to 11, and
		// that file must be refused too.
		Files.write(arq.toPath(), xml.replace("<versao>10</versao>", "<versao>11</versao>").getBytes(StandardCharsets.UTF_8));
		assertThrows(EcuException.class, () -> gravacao.lerArquivo(arq, NOTIFIER));
	}

	@Test
	void logsExemploTrazemControleLargadaEOsTurboDistanciaEVelocidade() throws Exception {
		// Lists the configured log folder, which must hold exactly five example files.
		File[] logs = GerenciadorConfiguracao.getCurrentInstance().getLocalLog().listFiles();
		assertEquals(5, logs.length);
		for (File arq : logs) {
			Log log = new LogArquivoGravacao().lerArquivo(arq, NOTIFIER);
			// Sem os 8 pontos, LogControleLargadaPanel os cria ao abrir e o log intocado pede para ser salvo
			assertEquals(8, log.getControleLargada().size(), arq.getName());
			// In TURBO logs, the last distance sample must pass 402.5 and a no-traction channel
			// must be present.
			if (arq.getName().contains("TURBO")) {
				DataCanal distancia = log.getListaDados().stream().filter(d -> d.getCanal().getId() == DataloggerEnum.H_TRACTION_DISTANCIA.getValue()).findFirst().get();
				assertTrue(distancia.getValores()[distancia.getValores().length - 1] > 402.5f, arq.getName());
				assertTrue(log.getListaDados().stream().anyMatch(d -> d.getCanal().getId() == DataloggerEnum.H_TRACTION_SEM_TRACAO.getValue()), arq.getName());
			}
		}
	}
}
