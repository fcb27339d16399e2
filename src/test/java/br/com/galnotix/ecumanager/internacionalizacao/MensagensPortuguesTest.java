/*
 * Checks the Portuguese message bundle loaded through R, in two ways. One test scans every Java
 * source under src/main/java for literal R.get and R.getChar keys, adds the keys assembled at run
 * time, and requires each key to resolve to non-empty text or a non-space char. The other formats
 * each listed pattern with sample arguments and requires that the pattern consumes every argument.
 * Both tests rely on the bundle that carregar loads once before any test runs.
 */
package br.com.galnotix.ecumanager.internacionalizacao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingFormatArgumentException;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Mensagens em português carregadas por {@link R}: toda chave usada no código existe e os textos
 * usados com String.format aceitam os argumentos que os chamadores passam.
 */
class MensagensPortuguesTest {

	/**
	 * Matches R.get("key") or R.getChar("key"), allowing whitespace around the dot and inside the
	 * parentheses. Group 1 is set only for getChar, and group 2 is the literal key. Calls whose
	 * argument is not a single string literal (a variable or a concatenation) are not matched, so
	 * those keys must come from chavesDinamicas.
	 */
	private static final Pattern CHAMADA = Pattern.compile("\\bR\\s*\\.\\s*get(Char)?\\(\\s*\"([^\"]+)\"\\s*\\)");

	@BeforeAll
	static void carregar() {
		R.carregar(IdiomaEnum.PORTUGUES);
	}

	@Test
	void todaChaveUsadaNoCodigoExiste() throws IOException {
		TreeSet<String> chaves = new TreeSet<>();
		TreeSet<String> chavesChar = new TreeSet<>();
		// The path is relative to the working directory, so the test must run from the project
		// root. The try-with-resources closes the walk stream.
		try (Stream<Path> arquivos = Files.walk(Paths.get("src/main/java"))) {
			// The cast turns the filtered stream into an Iterable so that the IOException from
			// readAllBytes can propagate from a plain for loop instead of being trapped inside a
			// lambda.
			for (Path arq : (Iterable<Path>) arquivos.filter(p -> p.toString().endsWith(".java"))::iterator) {
				Matcher m = CHAMADA.matcher(new String(Files.readAllBytes(arq), StandardCharsets.UTF_8));
				// Each match goes to chavesChar when group 1 ("Char") was captured, otherwise to
				// chaves; the TreeSets drop keys used more than once.
				while (m.find()) {
					(m.group(1) != null ? chavesChar : chaves).add(m.group(2));
				}
			}
		}
		// Dynamic keys are all plain text keys, so they join chaves and not chavesChar.
		chaves.addAll(chavesDinamicas());
		// The lower bound stops the check from passing vacuously when the scan finds almost
		// nothing, for example from a wrong working directory or a regex that no longer matches.
		assertTrue(chaves.size() > 2000, "poucas chaves encontradas: " + chaves.size());

		List<String> faltando = new ArrayList<>();
		for (String chave : chaves) {
			// An empty string counts as missing, the same as null.
			if (R.get(chave) == null || R.get(chave).isEmpty()) {
				faltando.add(chave);
			}
		}
		for (String chave : chavesChar) {
			// For char keys, the test treats a returned space as a missing entry.
			if (R.getChar(chave) == ' ') {
				faltando.add(chave);
			}
		}
		// Comparing with an empty list makes a failure print every missing key at once instead of
		// stopping at the first one.
		assertEquals(List.of(), faltando);
	}

	@Test
	void textosDeFormatoAceitamOsArgumentosDosChamadores() {
		for (Map.Entry<String, Object[]> e : formatos().entrySet()) {
			String padrao = R.get(e.getKey());
			assertNotNull(padrao, e.getKey());
			Object[] args = e.getValue();
			// Formatting with the full argument set must not throw; for example, a %d marker given
			// a String would raise IllegalFormatConversionException.
			assertNotNull(String.format(padrao, args));
			// Com um argumento a menos falta valor para um marcador: o texto usa todos os argumentos.
			assertThrows(MissingFormatArgumentException.class,
					() -> String.format(padrao, Arrays.copyOf(args, args.length - 1)), e.getKey());
		}
	}

	/** Chaves montadas em tempo de execução (Shiftlight, EixoMapTps3d, Mapa3dTablePanel). */
	private static List<String> chavesDinamicas() {
		// The loops mirror the concatenations the callers build. For example, incrementar,
		// passorapido and apms give op.azul.mapa3d.incrementar.passorapidoapms. That makes 6 gear
		// keys, 2 axis keys and 2×3×2 = 12 map keys, 20 in all.
		List<String> chaves = new ArrayList<>();
		for (int marcha = 1; marcha <= 6; marcha++) {
			chaves.add("op.laranja.shiftlight.marcha" + marcha);
		}
		chaves.add("op.violeta.eixomaptps3d.tps");
		chaves.add("op.violeta.eixomaptps3d.map");
		for (String operacao : new String[] { "incrementar", "decrementar" }) {
			for (String passo : new String[] { "normal", "passoreduzido", "passorapido" }) {
				for (String unidade : new String[] { "ms", "apms" }) {
					chaves.add("op.azul.mapa3d." + operacao + "." + passo + unidade);
				}
			}
		}
		return chaves;
	}

	/** Chave usada com String.format e exemplo dos argumentos, nos tipos que os chamadores passam. */
	private static Map<String, Object[]> formatos() {
		// LinkedHashMap keeps insertion order, so the first failing key reported is the first one
		// listed here.
		Map<String, Object[]> f = new LinkedHashMap<>();
		f.put("barrastatus.dadosecu", new Object[] { "PRO INJECT", "12345", 120, 3, "B" });
		f.put("barrastatus.dadosmonitor", new Object[] { "MONITOR CAN", 12345, "1.20" });
		f.put("firingorder.cilindro", new Object[] { 1 });
		f.put("firingorder.cilindros", new Object[] { 1, 4 });
		f.put("mapaconvertidodetalhes.qtdregistros", new Object[] { 3 });
		f.put("monitoramento.sonda.msgerro", new Object[] { 1, 4, "Sonda desconectada" });
		f.put("op.azul.correcaosonda.referencia.widebanddigital", new Object[] { 1 });
		f.put("op.laranja.solenoidesbooster.booster", new Object[] { 1 });
		f.put("op.violeta.entrdassaidas.rpmaux.pulsos", new Object[] { 60, 3000 });
		f.put("op.violeta.entrdassaidas.sensorfase.pulsossincronismoprotecao", new Object[] { 4, 1, 0 });
		f.put("op.violeta.entrdassaidas.sensorrotaao.pulsosprotecao", new Object[] { 58, 0 });
		f.put("op.violeta.entrdassaidas.sensorrotaao.pulsossincronismoprotecao", new Object[] { 58, 1, 0 });
		// The float values exercise decimal markers; an Integer in their place would raise
		// IllegalFormatConversionException if the pattern uses %f.
		f.put("op.violeta.entrdassaidas.velociaderoda.pulsos", new Object[] { 20, 35.5f, 120.0f });
		f.put("powergrip.op.setup.entrada.pulsos.arrasto", new Object[] { 20, 35.5f, 120.0f });
		f.put("powergrip.op.setup.entrada.pulsos.tracao", new Object[] { 20, 35.5f });
		f.put("telaabertura.botaoatualizarecu", new Object[] { "1.23" });
		f.put("telaabertura.botaoidioma_tip", new Object[] { "inglês" });
		f.put("telaabertura.msgmudaridioma", new Object[] { "inglês" });
		f.put("telaabertura.titulo", new Object[] { "5.0.1" });
		f.put("telaaberturadatalogger.msgdesejaremoverlog", new Object[] { 7 });
		f.put("telaajusterapido.opcaoparafrente", new Object[] { "2000", "rpm", "8000", "rpm" });
		f.put("telaajusterapido.opcaoparatras", new Object[] { "500", "rpm", "2000", "rpm" });
		f.put("telaajusterapido.opcaotudo", new Object[] { "500", "rpm", "8000", "rpm" });
		f.put("telabakcup.msgbkpcriadosucesso", new Object[] { "/tmp/backup.txt" });
		f.put("teladatalogger.info.distancia", new Object[] { 1.5f, 20.0f });
		f.put("teladatalogger.msgsalvaralteracoeslog", new Object[] { "Log 1" });
		f.put("teladatalogger.msgsalvarlog", new Object[] { "Log 1" });
		f.put("teladataloggerloadingecu.progresso", new Object[] { 3, 10 });
		f.put("telaenvioimagens.envio.enviandoimagem", new Object[] { 2 });
		f.put("telaerro.errocriarpasta", new Object[] { "/tmp/x" });
		f.put("telaimagens.msgerroexluirarquivo", new Object[] { "/tmp/_0.png" });
		f.put("telaimagens.msgvoltarpadrao", new Object[] { 1 });
		f.put("telainserirsenha.cabecalho", new Object[] { "partida" });
		f.put("telainserirsenha.titulo", new Object[] { "mapas" });
		f.put("telamanuais.salvar.arquivo", new Object[] { "PRO INJECT" });
		f.put("telanomelog.msgdadosexemplo", new Object[] { "Modulo Exemplo", "1", "Mapa 1", "#002" });
		f.put("telanovidadesversao.titulo", new Object[] { "1.23" });
		f.put("telapowergrip.msgerrocriarpasta", new Object[] { "/tmp/x" });
		f.put("telaprincipal.barrastatus", new Object[] { "5.0.1" });
		f.put("telaprincipal.msgarquivonaoexiste", new Object[] { "/tmp/mapa.mpandoo" });
		f.put("telaprincipal.msgerrocriarpasta", new Object[] { "/tmp/x" });
		f.put("telaprincipal.msgerroexcluirarquivo", new Object[] { "/tmp/x" });
		f.put("telaprincipal.titulo", new Object[] { "5.0.1" });
		f.put("telareconfigurewideband.msgconectedispositivo", new Object[] { 2 });
		f.put("telaremoversenha.cabecalho", new Object[] { "partida" });
		f.put("telaremoversenha.titulo", new Object[] { "mapas" });
		f.put("telaupdatecan.procura.fimpesquisa", new Object[] { 2 });
		f.put("telaupdatecan.procura.localizado", new Object[] { "WIDEBAND", "00123", "1.05" });
		f.put("telaupdatecan.update.iniciandoprocessoatualizacao", new Object[] { "WIDEBAND", "00123" });
		f.put("telaupdateecu.firmwareatual", new Object[] { "1.20" });
		f.put("telaupdateecu.firmwaredisponivel", new Object[] { "1.23" });
		return f;
	}
}
