// Stand-in for the ECU device itself (there is no ECU on this machine). It keeps real state (five
// map slots of 2048 bytes with names, the working map, PowerGrip, lambda-learn and common maps,
// passwords, odometer, alerts, engine values, on-board logs, flash and image bank) and answers each
// 64-byte request from that state, as ComunicadorEcu expects.
// The purejavahidapi stand-in lists it on the bus and carries its requests and replies.
package simuladorecu;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;
import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.ModoBancadaBEnum;
import br.com.galnotix.ecumanager.data.enuns.MonitoramentoComandoEnum;
import br.com.galnotix.ecumanager.datalogger.converter.PorcentagemConverter;
import br.com.galnotix.ecumanager.gui.monitoramento.data.DescricaoItemMonitor;
import br.com.galnotix.ecumanager.gui.monitoramento.data.MonitoramentoEnum;
import br.com.galnotix.ecumanager.gui.monitoramento.data.MotorMonitor;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class EcuSimulada {

	private static final short PID_ECU = (short) 0x2711;
	private static final short PID_BOOTLOADER = (short) 0xFFFE;
	private static final int TEMPO_REENUMERACAO = 1000;
	/** Lambda-learn byte for "no correction" (0 %), as the program encodes it. */
	private static final byte SEM_CORRECAO = 125;

	private static EcuSimulada instance;

	/** One map as the ECU stores it: 2048 bytes (512 for the small maps), names and origin serial. */
	public static class Mapa {
		public byte[] dados;
		public String nome;
		public String modulo;
		public byte[] serieOrigem = new byte[4];

		Mapa(byte[] dados, String nome, String modulo) {
			this.dados = dados;
			this.nome = nome;
			this.modulo = modulo;
		}

		Mapa copia() {
			Mapa m = new Mapa(dados.clone(), nome, modulo);
			m.serieOrigem = serieOrigem.clone();
			return m;
		}
	}

	// Bus presence
	private volatile long foraDoBarramentoAte;
	private final List<Runnable> aoSairDoBarramento = new CopyOnWriteArrayList<>();

	// Identity and firmware
	private byte[] numSerie;
	private int versaoSoftware;
	private int versaoEdicaoMapa;
	private byte[] revisaoProcessador;
	private int diasFabricacao;
	private int diasAtualizacao;
	private boolean modoDtc;
	private volatile boolean bootloader;
	private TreeMap<Integer, Byte> flash;
	private boolean modoImagem;
	private Map<Integer, byte[]> bancoImagens;
	private byte[] paginaImagem = new byte[512];

	// Maps
	private Mapa[] slots;
	private Mapa ram;
	private int mapaAtual;
	private byte[] mapaPowerGrip;
	private byte[] mapaSondaLearn;
	private byte[] mapaComum;
	private final Map<Character, byte[][]> recepcoes = new HashMap<>();

	// Passwords
	private String senhaMapa;
	private String senhaPartida;
	private boolean desbloqueado;
	private int tentativasMapa;
	private int tentativasPartida;
	private long bloqueadaAte;

	// Odometer (tenths of km) and alerts
	private boolean odometroHabilitado;
	private long odometroTotal;
	private long odometroBaseParcial;
	private boolean odometroAlertaHabilitado;
	private long odometroAlertaKm;
	private int odometroAlertaAntes;
	private byte[] alertas;

	// Engine, sensors and calibrations
	private boolean motorLigado;
	private long ultimaPartida;
	private int passosPartida;
	private boolean acaoPartidaLigar;
	private int passosCalibracaoEtps;
	private boolean ignicaoFixa;
	private long ligadaEm;
	private long motorLigadoEm;
	private final Map<MonitoramentoEnum, Integer> valores = new EnumMap<>(MonitoramentoEnum.class);

	private final DataloggerSimulado datalogger = new DataloggerSimulado(this);
	private final RedeCanSimulada redeCan = new RedeCanSimulada();

	private EcuSimulada() {
		iniciarEstado();
	}

	public static synchronized EcuSimulada getInstance() {
		if (instance == null) {
			instance = new EcuSimulada();
		}
		return instance;
	}

	/**
	 * Starting state: slots 1 and 2 hold a configured map, slot 1 is current, no password, engine
	 * off, one recorded log, three CAN modules. The model is a Box Inject unless the JVM option
	 * simuladorecu.modelo names another ModeloECU constant (e.g. PRO_INJECT).
	 */
	public synchronized void iniciarEstado() {
		ModeloECU modelo = ModeloECU.valueOf(System.getProperty("simuladorecu.modelo", ModeloECU.BOX_INJECT.name()));
		numSerie = new byte[] { 0x34, 0x12, 0x01, (byte) modelo.getId() };
		versaoSoftware = 65;
		versaoEdicaoMapa = 30;
		revisaoProcessador = new byte[] { 0x01, 0x00, 0x00, 0x00 };
		diasFabricacao = 3000;
		diasAtualizacao = 4000;
		modoDtc = false;
		bootloader = false;
		flash = new TreeMap<>();
		modoImagem = false;
		bancoImagens = new HashMap<>();
		resetarMemoria();
		for (int i = 0; i < 2; i++) {
			configurarMapa(slots[i].dados);
		}
		ram = slots[0].copia();
		datalogger.gravarLog(100);
		redeCan.iniciarEstado();
		ligadaEm = System.currentTimeMillis();
	}

	/** What a factory reset leaves: blank maps, no passwords, zeroed counters, empty logger memory. */
	private void resetarMemoria() {
		slots = new Mapa[5];
		for (int i = 0; i < slots.length; i++) {
			slots[i] = new Mapa(mapaEmBranco(), "Mapa " + (i + 1), "ECU Simulada");
		}
		ram = slots[0].copia();
		mapaAtual = 1;
		mapaPowerGrip = lerRecurso("/mapa_novo_powergrip.bin", 512);
		mapaSondaLearn = new byte[512];
		Arrays.fill(mapaSondaLearn, SEM_CORRECAO);
		mapaComum = new byte[512];
		recepcoes.clear();
		senhaMapa = null;
		senhaPartida = null;
		desbloqueado = false;
		tentativasMapa = 3;
		tentativasPartida = 3;
		bloqueadaAte = 0;
		odometroHabilitado = true;
		odometroTotal = 0;
		odometroBaseParcial = 0;
		odometroAlertaHabilitado = false;
		odometroAlertaKm = 0;
		odometroAlertaAntes = 0;
		alertas = new byte[10];
		motorLigado = false;
		ignicaoFixa = false;
		valores.clear();
		atualizarValoresMotor();
		zerarMinimosEMaximos();
		datalogger.formatar(true);
	}

	// ---------------------------------------------------------------------------------------------
	// Bus

	public boolean isNoBarramento() {
		return System.currentTimeMillis() >= foraDoBarramentoAte;
	}

	public short getProductId() {
		return bootloader ? PID_BOOTLOADER : PID_ECU;
	}

	public boolean isBootloader() {
		return bootloader;
	}

	public List<Runnable> getAoSairDoBarramento() {
		return aoSairDoBarramento;
	}

	/**
	 * The device resets: every open handle sees the removal, and it is listed again (with the PID
	 * of its new mode) after the given time. A reset also ends the session's unlock.
	 */
	private void sairDoBarramento(long tempo) {
		foraDoBarramentoAte = System.currentTimeMillis() + tempo;
		desbloqueado = false;
		modoImagem = false;
		datalogger.cancelarLeitura();
		for (Runnable r : aoSairDoBarramento) {
			r.run();
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Dispatch

	/**
	 * Answers one request: every reply goes to saida, in order. All-zero separators and unknown
	 * requests get no answer.
	 */
	public synchronized void processar(byte[] p, Consumer<byte[]> saida) {
		if (isZerado(p)) {
			return;
		}
		if (bootloader) {
			processarBootloader(p, saida);
			return;
		}
		switch (p[0]) {
			case 'D':
				if (p[1] == 'M') {
					saida.accept(identificacao());
				}
				break;
			case 'B':
				if (p[1] == 'R') {
					saida.accept(identificacaoBootloaderPelaEcu());
				} else if (comeca(p, "BOOTLOADER") && crcValido(p) && Arrays.equals(Arrays.copyOfRange(p, 10, 14), numSerie)) {
					bootloader = true;
					sairDoBarramento(TEMPO_REENUMERACAO);
				}
				break;
			case 'E':
				processarEdicao(p, saida);
				break;
			case '?':
				processarConsulta(p, saida);
				break;
			case '$':
				processarMonitoramento(p, saida);
				break;
			case '!':
				if (comeca(p, "! DTC=")) {
					modoDtc = p[6] == '1';
					saida.accept(quadro("!DTCOK"));
				}
				break;
			case 'F':
				if (comeca(p, "FABRICA")) {
					processarResetFabrica(p, saida);
				}
				break;
			case 'L':
				datalogger.processar(p, saida);
				break;
			case 'M':
				processarBancoImagem(p, saida);
				break;
			case 'R':
				if (p[1] == 'T') {
					redeCan.processar(p, saida);
				}
				break;
			default:
				break;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Identification

	private byte[] identificacao() {
		byte[] r = quadro("DH");
		System.arraycopy(numSerie, 0, r, 11, 4);
		r[15] = (byte) versaoSoftware;
		escreverTexto(r, 16, ram.modulo, 16);
		r[34] = (byte) versaoEdicaoMapa;
		System.arraycopy(revisaoProcessador, 0, r, 35, 4);
		r[39] = (byte) (modoDtc ? 1 : 0);
		r[40] = numSerie[3];
		r[41] = (byte) mapaAtual;
		escreverTexto(r, 42, ram.nome, 14);
		return r;
	}

	private byte[] identificacaoBootloaderPelaEcu() {
		byte[] r = quadro("Bv");
		System.arraycopy(numSerie, 0, r, 10, 4);
		escreverLE(r, 22, 2, diasFabricacao);
		r[30] = (byte) versaoSoftware;
		escreverLE(r, 32, 2, diasAtualizacao);
		return r;
	}

	// ---------------------------------------------------------------------------------------------
	// Edit mode, maps and password ('E' requests)

	private void processarEdicao(byte[] p, Consumer<byte[]> saida) {
		char digito = (char) p[2];
		switch (p[1]) {
			case 'A':
				saida.accept(quadro(isBloqueada() ? "EI" : "EO"));
				return;
			case 'Q':
				saida.accept(quadro("EZ"));
				return;
			case 'h':
				saida.accept(quadro("Ei"));
				return;
			case 'P':
				saida.accept(conferirSenha(new String(p, 2, 4, StandardCharsets.ISO_8859_1)));
				return;
			default:
				break;
		}
		if (isBloqueada()) {
			// A locked map answers the first line of an upload only once the whole upload is in.
			if ("RMpr".indexOf(p[1]) < 0 || ultimaLinha(p)) {
				saida.accept(quadro("EI"));
			}
			return;
		}
		switch (p[1]) {
			case 'S': {
				Mapa m = mapaDoDigito(digito);
				if (m != null) {
					byte[] linha0 = new byte[64];
					escreverTexto(linha0, 4, m.nome, 14);
					System.arraycopy(m.serieOrigem, 0, linha0, 18, 4);
					escreverTexto(linha0, 22, m.modulo, 16);
					enviarLinhas("EE", p[2], m.dados, 65, linha0, saida);
				}
				break;
			}
			case 'R': {
				byte[][] linhas = receber(p, 65);
				if (linhas != null) {
					Mapa m = mapaDoDigito(digito);
					if (m == null) {
						break;
					}
					m.nome = lerTexto(linhas[0], 4, 14);
					m.modulo = lerTexto(linhas[0], 18, 16);
					m.serieOrigem = Arrays.copyOfRange(linhas[0], 34, 38);
					for (int i = 1; i < 65; i++) {
						System.arraycopy(linhas[i], 4, m.dados, 32 * (i - 1), 32);
					}
					if (m != ram && digito - '0' == mapaAtual) {
						ram = m.copia();
					}
					saida.accept(quadro("EK"));
				} else if (ultimaLinha(p)) {
					saida.accept(quadro("ET"));
				}
				break;
			}
			case 'G':
				slots[mapaAtual - 1] = ram.copia();
				saida.accept(quadro("EL"));
				break;
			case 'C':
				enviarLinhas("EU", p[2], mapaComum, 17, new byte[64], saida);
				break;
			case 'M':
				receberMapa512(p, mapaComum, "EF", saida);
				break;
			case 'V':
				enviarLinhas("EY", p[2], mapaPowerGrip, 17, new byte[64], saida);
				break;
			case 'p':
				receberMapa512(p, mapaPowerGrip, "Eo", saida);
				break;
			case 'g':
				saida.accept(quadro("Ek"));
				break;
			case 'l':
				enviarLinhas("Es", p[2], mapaSondaLearn, 17, new byte[64], saida);
				break;
			case 'r':
				receberMapa512(p, mapaSondaLearn, "Ed", saida);
				break;
			case 'z':
				Arrays.fill(mapaSondaLearn, SEM_CORRECAO);
				saida.accept(quadro("Ec"));
				break;
			case 'a':
				// The learned corrections are taken into the working map by the ECU, which starts
				// learning again from no correction.
				aplicarSondaLearn(ram.dados);
				Arrays.fill(mapaSondaLearn, SEM_CORRECAO);
				saida.accept(quadro("Eb"));
				break;
			default:
				break;
		}
	}

	/**
	 * Each cell of the 3D injection table of bank A, and of bank B when bank B runs independently,
	 * times (1 + learned % of the same 16 x 16 cell / 100), to three decimals, as the program's
	 * offline "Aplicar" computes it. Bank B's 100 cells are the 10 x 10 corner from row and column 6.
	 */
	private void aplicarSondaLearn(byte[] mapa) {
		PorcentagemConverter porcentagem = new PorcentagemConverter();
		MapaEnum[] campos = { MapaEnum.B0_INJ_3D_A1, MapaEnum.B1_INJ_3D_A2, MapaEnum.B2_INJ_3D_A3 };
		int[] inicios = { 0, 175, 220 };
		for (int celula = 0; celula < 256; celula++) {
			int parte = celula < 175 ? 0 : celula < 220 ? 1 : 2;
			corrigir(mapa, campos[parte], celula - inicios[parte], celula, porcentagem);
		}
		if (mapa[posicao(MapaEnum.B0_CONFIG_MODO_BANCADA_B)] == ModoBancadaBEnum.B_INDEPENDENTE.ordinal()) {
			for (int p = 0; p < 100; p++) {
				corrigir(mapa, MapaEnum.B3_INJ_3D_B1, p, (p / 10 + 6) * 16 + p % 10 + 6, porcentagem);
			}
		}
	}

	private void corrigir(byte[] mapa, MapaEnum campo, int indice, int celula, PorcentagemConverter porcentagem) {
		DescricaoItemMapa d = MotorMapaFactory.getBasedMapa().getDescricoes().get(campo);
		double ti = (Double) d.getConverter().get(mapa, d, indice);
		double corr = porcentagem.convert(new byte[] { mapaSondaLearn[celula] });
		d.getConverter().set(mapa, d, new BigDecimal(ti * (1 + (corr / 100))).setScale(3, RoundingMode.HALF_UP).doubleValue(), indice);
	}

	/** Map '0' is the working map, '1'..'5' the stored slots. */
	private Mapa mapaDoDigito(char digito) {
		if (digito == '0') {
			return ram;
		} else if (digito >= '1' && digito <= '5') {
			return slots[digito - '1'];
		}
		return null;
	}

	/** Collects the numbered lines (58 onwards) of an upload; returns them once the last is in. */
	private byte[][] receber(byte[] p, int qtdLinhas) {
		int pos = (p[3] & 0xFF) - 58;
		if (pos < 0 || pos >= qtdLinhas) {
			return null;
		}
		char chave = (char) p[1];
		if (pos == 0) {
			recepcoes.put(chave, new byte[qtdLinhas][]);
		}
		byte[][] linhas = recepcoes.get(chave);
		if (linhas == null) {
			return null;
		}
		linhas[pos] = p.clone();
		if (pos < qtdLinhas - 1) {
			return null;
		}
		recepcoes.remove(chave);
		for (byte[] linha : linhas) {
			if (linha == null) {
				return null;
			}
		}
		return linhas;
	}

	private void receberMapa512(byte[] p, byte[] destino, String ok, Consumer<byte[]> saida) {
		byte[][] linhas = receber(p, 17);
		if (linhas != null) {
			for (int i = 1; i < 17; i++) {
				System.arraycopy(linhas[i], 4, destino, 32 * (i - 1), 32);
			}
			saida.accept(quadro(ok));
		} else if (ultimaLinha(p)) {
			saida.accept(quadro("ET"));
		}
	}

	private boolean ultimaLinha(byte[] p) {
		int linhas = p[1] == 'R' ? 65 : 17;
		return (p[3] & 0xFF) == 58 + linhas - 1;
	}

	private void enviarLinhas(String cabecalho, byte digito, byte[] dados, int qtdLinhas, byte[] linha0, Consumer<byte[]> saida) {
		for (int i = 0; i < qtdLinhas; i++) {
			byte[] r = i == 0 ? linha0.clone() : new byte[64];
			r[0] = (byte) cabecalho.charAt(0);
			r[1] = (byte) cabecalho.charAt(1);
			r[2] = digito;
			r[3] = (byte) (58 + i);
			if (i > 0) {
				System.arraycopy(dados, 32 * (i - 1), r, 4, 32);
			}
			saida.accept(r);
		}
	}

	boolean isBloqueada() {
		return senhaMapa != null && !desbloqueado;
	}

	private byte[] conferirSenha(String senha) {
		long agora = System.currentTimeMillis();
		byte[] r;
		if (agora < bloqueadaAte) {
			r = quadro("EH");
		} else {
			if (bloqueadaAte != 0) {
				bloqueadaAte = 0;
				tentativasMapa = 3;
			}
			if (senhaMapa == null || senhaMapa.equals(senha)) {
				desbloqueado = true;
				tentativasMapa = 3;
				r = quadro("EW");
			} else if (--tentativasMapa > 0) {
				r = quadro("EN");
			} else {
				bloqueadaAte = agora + 60000;
				r = quadro("EH");
			}
		}
		r[2] = (byte) tentativasMapa;
		r[3] = (byte) tentativasPartida;
		return r;
	}

	// ---------------------------------------------------------------------------------------------
	// Queries and settings ('?' requests)

	private void processarConsulta(byte[] p, Consumer<byte[]> saida) {
		byte[] r = quadro("/");
		r[1] = p[1];
		r[2] = p[2];
		switch (p[1]) {
			case 'N':
				if (p[2] == '0') {
					if (isBloqueada()) {
						r = quadro("EI");
						break;
					}
					r[4] = (byte) mapaAtual;
					for (int i = 0; i < slots.length; i++) {
						if (isConfigurado(slots[i].dados)) {
							r[5] |= (byte) (1 << i);
						}
					}
				} else {
					Mapa m = mapaDoDigito((char) p[3]);
					if (m == null || m == ram) {
						return;
					}
					r[3] = p[3];
					escreverTexto(r, 4, m.nome, 14);
				}
				break;
			case 'V': {
				int n = p[3] - '0';
				if (n < 1 || n > 5) {
					r[4] = 0;
				} else if (motorLigado && n != mapaAtual) {
					r[4] = 2;
				} else {
					mapaAtual = n;
					ram = slots[n - 1].copia();
					r[4] = 1;
				}
				break;
			}
			case 'W': {
				if (isBloqueada()) {
					r = quadro("EI");
					break;
				}
				int n = p[3] - '0';
				if (n >= 1 && n <= 5) {
					slots[n - 1] = ram.copia();
					r[4] = 1;
				}
				break;
			}
			case 'R':
				if (motorLigado) {
					r[3] = 2;
				} else {
					slots[mapaAtual - 1] = new Mapa(mapaEmBranco(), "Mapa " + mapaAtual, ram.modulo);
					ram = slots[mapaAtual - 1].copia();
					r[3] = 1;
				}
				break;
			case 'T':
				calibrarTps(p[2] - '0', r);
				break;
			case 'I':
				// Fixed timing, for checking it with a timing light, needs the engine running.
				ignicaoFixa = p[3] == '1' && motorLigado;
				r[3] = (byte) (p[3] == '1' && !motorLigado ? 0 : 1);
				atualizarValoresMotor();
				break;
			case 'P':
				r[3] = (byte) (motorLigado ? 2 : 1);
				break;
			case 'D':
			case 'S':
				// Both calibrations run on the PowerGrip module; the gear lever one shows in F2.
				r[3] = (byte) (redeCan.temModulo(61) ? 1 : 2);
				if (r[3] == 1 && p[1] == 'S') {
					valores.put(MonitoramentoEnum.F2_GEAR_CALIBRADO, p[2] == '0' ? 2 : 1);
				}
				break;
			case 'Y':
				if (p[63] == '/') {
					r[3] = (byte) (redeCan.getModuloWideband(p[2] - '0') != null ? 1 : 0);
				} else {
					r[3] = (byte) (redeCan.getModuloWideband(1) != null || p[3] == 0 ? 1 : 0);
				}
				break;
			case 'O':
				r[3] = p[3];
				r[4] = p[4];
				if (motorLigado) {
					r[5] = 2;
				} else if (p[4] != 0) {
					r[5] = 1;
				}
				break;
			case 'C':
				processarOdometro(p, r);
				break;
			case 'A':
				if (p[2] == '0') {
					System.arraycopy(alertas, 0, r, 3, alertas.length);
				} else if (p[2] == '1') {
					setAlertaAtivo(p[3], p[4] != 0);
				} else if (p[2] == '2') {
					Arrays.fill(alertas, (byte) 0);
				}
				break;
			case 'Z':
				zerarMinimosEMaximos();
				r[3] = 1;
				break;
			case 'X':
				processarSenha(p, r);
				break;
			case 'L':
				datalogger.comandoRapido(p[2] == '0', r);
				break;
			case 'E':
				r[3] = (byte) partida();
				break;
			default:
				return;
		}
		saida.accept(r);
	}

	private void calibrarTps(int operacao, byte[] r) {
		r[3] = 1;
		boolean temEtps = redeCan.temModulo(71);
		if (operacao == 1) {
			passosCalibracaoEtps = temEtps ? 3 : 0;
		}
		int etps = temEtps ? 1 : 0;
		if (operacao > 0 && passosCalibracaoEtps > 0) {
			passosCalibracaoEtps--;
			etps = 5;
		}
		r[4] = (byte) etps;
		r[5] = 0;
	}

	private void processarOdometro(byte[] p, byte[] r) {
		switch (p[2]) {
			case '0':
				odometroBaseParcial = odometroTotal;
				break;
			case '1':
				r[4] = (byte) (odometroHabilitado ? 1 : 0);
				escreverBE(r, 5, 4, odometroTotal);
				escreverBE(r, 9, 4, odometroBaseParcial);
				r[13] = (byte) (odometroAlertaHabilitado ? 1 : 0);
				escreverBE(r, 14, 4, odometroAlertaKm);
				r[18] = (byte) odometroAlertaAntes;
				break;
			case '2':
				odometroHabilitado = p[3] == 1;
				break;
			case '3':
				odometroTotal = lerBE(p, 3, 4);
				odometroBaseParcial = Math.min(odometroBaseParcial, odometroTotal);
				break;
			case '4':
				odometroAlertaHabilitado = p[3] == 1;
				odometroAlertaKm = lerBE(p, 4, 4);
				odometroAlertaAntes = p[8] & 0xFF;
				break;
			default:
				return;
		}
		r[3] = 1;
	}

	private void processarSenha(byte[] p, byte[] r) {
		if (p[2] == '2') {
			r[3] = (byte) (senhaPartida != null ? 1 : 0);
			r[4] = (byte) (senhaMapa != null ? 1 : 0);
			return;
		}
		boolean partida = p[2] == '0';
		boolean retirar = p[3] == '0';
		String senha = new String(p, 4, 4, StandardCharsets.ISO_8859_1);
		String atual = partida ? senhaPartida : senhaMapa;
		if (retirar) {
			if (atual == null || !atual.equals(senha)) {
				return;
			}
			senha = null;
		}
		if (partida) {
			senhaPartida = senha;
		} else {
			senhaMapa = senha;
			desbloqueado = true;
		}
		r[8] = 1;
	}

	/**
	 * Remote start, polled while the button is held: a poll after a pause starts a new press,
	 * which cranks a stopped engine (it runs after a few polls) or stops a running one.
	 */
	private int partida() {
		long agora = System.currentTimeMillis();
		if (agora - ultimaPartida > 300) {
			acaoPartidaLigar = !motorLigado;
			passosPartida = 0;
		}
		ultimaPartida = agora;
		if (acaoPartidaLigar) {
			if (motorLigado) {
				return 0;
			}
			if (++passosPartida >= 5) {
				setMotorLigado(true);
			}
			return 1;
		}
		if (motorLigado) {
			setMotorLigado(false);
			return 2;
		}
		return 0;
	}

	private void processarResetFabrica(byte[] p, Consumer<byte[]> saida) {
		if (isBloqueada()) {
			saida.accept(quadro("EI"));
			return;
		}
		boolean serieConfere = p[7] == numSerie[3] && p[8] == numSerie[2] && p[9] == numSerie[1] && p[10] == numSerie[0];
		if (serieConfere) {
			resetarMemoria();
		}
		saida.accept(quadro(serieConfere ? "FABRIOK" : "FABRINO"));
	}

	// ---------------------------------------------------------------------------------------------
	// Engine values and monitoring ('$' requests)

	public synchronized void setMotorLigado(boolean ligado) {
		if (ligado && !motorLigado) {
			motorLigadoEm = System.currentTimeMillis();
		}
		motorLigado = ligado;
		ignicaoFixa = ignicaoFixa && ligado;
		atualizarValoresMotor();
	}

	public boolean isMotorLigado() {
		return motorLigado;
	}

	/** Raw values of the monitoring channels, as the ECU sends them (a test may change them). */
	public Map<MonitoramentoEnum, Integer> getValores() {
		return valores;
	}

	/** Engine values in the raw units the monitoring layout gives (see MotorMonitorVinculador). */
	private void atualizarValoresMotor() {
		valores.put(MonitoramentoEnum.F1_RPM, motorLigado ? 950 : 0);
		valores.put(MonitoramentoEnum.F1_MAP, motorLigado ? 40 : 100);
		valores.put(MonitoramentoEnum.F1_TPS, 0);
		valores.put(MonitoramentoEnum.F1_BAT, motorLigado ? 1420 : 1260);
		valores.put(MonitoramentoEnum.F1_AVANCO, motorLigado ? (ignicaoFixa ? 1500 : 3000) : 1500);
		valores.put(MonitoramentoEnum.F1_DWELL, motorLigado ? 30 : 0);
		valores.put(MonitoramentoEnum.F1_TI_A, motorLigado ? 2500 : 0);
		valores.put(MonitoramentoEnum.F1_FATOR_INJ_CORR_SONDA, 1000);
		valores.put(MonitoramentoEnum.F2_WIDE_DIGITAL_1, motorLigado ? 100 : 0);
		valores.putIfAbsent(MonitoramentoEnum.S1_TEMP_MOTOR, 35);
		valores.putIfAbsent(MonitoramentoEnum.S1_TEMP_AR, 35);
		valores.putIfAbsent(MonitoramentoEnum.C1_AD_MAP, 3300);
		valores.putIfAbsent(MonitoramentoEnum.C1_AD_TPS, 400);
		atualizarMinimosEMaximos();
	}

	// Memory of extremes: {memory channel, source channel, +1 keeps the maximum / -1 the minimum}
	private static final Object[][] MINIMOS_MAXIMOS = {
			{ MonitoramentoEnum.D1_DD_RPM_MAX, MonitoramentoEnum.F1_RPM, 1 },
			{ MonitoramentoEnum.D1_DD_MAP_MAX, MonitoramentoEnum.F1_MAP, 1 },
			{ MonitoramentoEnum.D2_DD_TPS_MAX, MonitoramentoEnum.F1_TPS, 1 },
			{ MonitoramentoEnum.D2_DD_PONTO_MAX, MonitoramentoEnum.F1_AVANCO, 1 },
			{ MonitoramentoEnum.D2_DD_PONTO_MIN, MonitoramentoEnum.F1_AVANCO, -1 },
			{ MonitoramentoEnum.D2_DD_BAT_MAX, MonitoramentoEnum.F1_BAT, 1 },
			{ MonitoramentoEnum.D2_DD_BAT_MIN, MonitoramentoEnum.F1_BAT, -1 },
			{ MonitoramentoEnum.D2_DD_TEMP_MOTOR_MAX, MonitoramentoEnum.S1_TEMP_MOTOR, 1 },
			{ MonitoramentoEnum.D2_DD_TEMP_MOTOR_MIN, MonitoramentoEnum.S1_TEMP_MOTOR, -1 },
			{ MonitoramentoEnum.D2_DD_TEMP_AR_MAX, MonitoramentoEnum.S1_TEMP_AR, 1 },
			{ MonitoramentoEnum.D2_DD_TEMP_AR_MIN, MonitoramentoEnum.S1_TEMP_AR, -1 } };

	private void atualizarMinimosEMaximos() {
		for (Object[] item : MINIMOS_MAXIMOS) {
			int atual = valor((MonitoramentoEnum) item[1]);
			Integer memoria = valores.get(item[0]);
			if (memoria == null || (Integer) item[2] * Integer.compare(atual, memoria) > 0) {
				valores.put((MonitoramentoEnum) item[0], atual);
			}
		}
	}

	private void zerarMinimosEMaximos() {
		for (Object[] item : MINIMOS_MAXIMOS) {
			valores.put((MonitoramentoEnum) item[0], valor((MonitoramentoEnum) item[1]));
		}
	}

	private int valor(MonitoramentoEnum canal) {
		long agora = System.currentTimeMillis();
		switch (canal) {
			case S1_TEMPO_INICIALIZACAO:
				return (int) ((agora - ligadaEm) / 100);
			case S1_TEMPO_MOTOR_LIGADO:
				return motorLigado ? (int) ((agora - motorLigadoEm) / 100) : 0;
			case S1_DTL_OPERANDO:
				return datalogger.isGravando() ? 1 : 0;
			case S1_DTL_NUMERO_LOG:
				return datalogger.getUltimoNumero();
			case S1_DTL_QTDE_DIR_LIVRE:
				return datalogger.getDiretoriosLivres();
			case S1_PORCENTAGEM_DTL:
				return datalogger.getPorcentagemOcupada();
			default:
				break;
		}
		if (canal.name().startsWith("N")) {
			return redeCan.valorMonitoramento(canal.name());
		}
		Integer v = valores.get(canal);
		return v == null ? 0 : v;
	}

	private void processarMonitoramento(byte[] p, Consumer<byte[]> saida) {
		MonitoramentoComandoEnum comando;
		try {
			comando = MonitoramentoComandoEnum.valueOf(String.format("COMANDO_%c%c", p[1], p[2]));
		} catch (IllegalArgumentException ex) {
			return;
		}
		byte[] r = quadro("*");
		r[1] = p[1];
		r[2] = p[2];
		for (DescricaoItemMonitor d : layoutMonitoramento()) {
			if (d.getComando() == comando) {
				escreverLE(r, 4 + d.getPosicao(), d.getTamanho(), valor(d.getCanalId()));
			}
		}
		saida.accept(r);
	}

	/**
	 * The channel layout of the monitoring payloads is the one MotorMonitorVinculador (project
	 * code) registers in MotorMonitor, read back from the monitor so both sides agree.
	 */
	@SuppressWarnings("unchecked")
	private List<DescricaoItemMonitor> layoutMonitoramento() {
		try {
			Field canais = MotorMonitor.class.getDeclaredField("canais");
			canais.setAccessible(true);
			return (List<DescricaoItemMonitor>) canais.get(MotorMonitor.getInstance());
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** Raises or clears an alert, as the ECU does when a limit is crossed. */
	public synchronized void setAlertaAtivo(int bit, boolean ativo) {
		if (bit < 0 || bit >= alertas.length * 8) {
			return;
		}
		if (ativo) {
			alertas[bit / 8] |= (byte) (1 << (bit % 8));
		} else {
			alertas[bit / 8] &= (byte) ~(1 << (bit % 8));
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Bootloader ('B' requests with CRC, PID 0xFFFE) and image bank ('M' requests)

	private void processarBootloader(byte[] p, Consumer<byte[]> saida) {
		if (p[0] != 'B' || !crcValido(p)) {
			return;
		}
		byte[] r = new byte[64];
		r[0] = 'r';
		switch (p[1]) {
			case 'R':
				System.arraycopy(numSerie, 0, r, 1, 4);
				escreverLE(r, 7, 2, diasFabricacao);
				r[9] = (byte) versaoSoftware;
				escreverLE(r, 11, 2, diasAtualizacao);
				escreverLE(r, 13, 4, getMasterChecksum());
				break;
			case 'E':
				flash.clear();
				break;
			case 'F':
				versaoSoftware = p[2] & 0xFF;
				diasAtualizacao = (int) lerLE(p, 4, 2);
				break;
			case 'J':
				bootloader = false;
				sairDoBarramento(TEMPO_REENUMERACAO);
				return;
			default:
				if (p[1] < 1 || p[1] > 14) {
					return;
				}
				int endereco = (int) lerLE(p, 2, 3);
				for (int i = 0; i < 4 * p[1]; i++) {
					flash.put(endereco + i, p[5 + i]);
				}
				r[60] = 'W';
				calcularCrc(r);
				saida.accept(r);
				return;
		}
		r[60] = p[1];
		calcularCrc(r);
		saida.accept(r);
	}

	/** Plain byte sum of the programmed flash. */
	private long getMasterChecksum() {
		long soma = 0;
		for (byte b : flash.values()) {
			soma += b & 0xFF;
		}
		return soma;
	}

	private void processarBancoImagem(byte[] p, Consumer<byte[]> saida) {
		if (p[1] == 'I' || p[1] == 'F') {
			modoImagem = p[1] == 'I';
			saida.accept(quadro("MO"));
			return;
		}
		int quadroPagina = p[1] - '0';
		if (!modoImagem || quadroPagina < 1 || quadroPagina > 9) {
			return;
		}
		if (quadroPagina < 9) {
			System.arraycopy(p, 2, paginaImagem, (quadroPagina - 1) * 62, 62);
			saida.accept(quadro("MO"));
			return;
		}
		System.arraycopy(p, 2, paginaImagem, 8 * 62, 512 - 8 * 62);
		long soma = 0;
		for (byte b : paginaImagem) {
			soma += b & 0xFF;
		}
		if ((soma & 0xFFFFFF) == lerBE(p, 59, 3)) {
			bancoImagens.put((int) lerBE(p, 62, 2), paginaImagem.clone());
			saida.accept(quadro("MO"));
			saida.accept(quadro("MW"));
		} else {
			saida.accept(quadro("ME"));
		}
	}

	public synchronized byte[] getPaginaImagem(int pagina) {
		return bancoImagens.get(pagina);
	}

	// ---------------------------------------------------------------------------------------------
	// State a test may set up or check

	public synchronized Mapa getSlot(int numero) {
		return slots[numero - 1];
	}

	public synchronized Mapa getMapaTrabalho() {
		return ram;
	}

	public synchronized int getMapaAtual() {
		return mapaAtual;
	}

	public synchronized byte[] getMapaSondaLearn() {
		return mapaSondaLearn;
	}

	public synchronized void setSenhaMapa(String senha) {
		senhaMapa = senha;
		desbloqueado = false;
	}

	public synchronized String getSenhaMapa() {
		return senhaMapa;
	}

	public synchronized byte[] getAlertas() {
		return alertas;
	}

	public DataloggerSimulado getDatalogger() {
		return datalogger;
	}

	public RedeCanSimulada getRedeCan() {
		return redeCan;
	}

	// ---------------------------------------------------------------------------------------------
	// Blank map and frame helpers

	/** The program's blank map, as a new ECU holds it (not configured). */
	private byte[] mapaEmBranco() {
		byte[] mapa = lerRecurso("/mapa_novo.bin", 2048);
		for (int i = 511; i < 2048; i += 512) {
			if (mapa[i] == 0) {
				mapa[i] = (byte) 0xAA;
			}
		}
		return mapa;
	}

	/** Marks a map as configured with its set-up finished, at the offsets the map layout gives. */
	private void configurarMapa(byte[] mapa) {
		mapa[posicao(MapaEnum.B0_CHECK_MAPA_CONFIGURADO)] = (byte) MotorMapaFactory.MAPA_CONFIGURADO;
		mapa[posicao(MapaEnum.B2_STEP_CONFIG_PRODUTO)] = 0;
	}

	private boolean isConfigurado(byte[] mapa) {
		return (mapa[posicao(MapaEnum.B0_CHECK_MAPA_CONFIGURADO)] & 0xFF) == MotorMapaFactory.MAPA_CONFIGURADO;
	}

	private int posicao(MapaEnum item) {
		return MotorMapaFactory.getBasedMapa().getDescricoes().get(item).getPosicao();
	}

	private byte[] lerRecurso(String recurso, int tamanho) {
		byte[] dados = new byte[tamanho];
		try (InputStream in = EcuSimulada.class.getResourceAsStream(recurso)) {
			if (in != null) {
				byte[] lido = in.readAllBytes();
				System.arraycopy(lido, 0, dados, 0, Math.min(lido.length, tamanho));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return dados;
	}

	static byte[] quadro(String inicio) {
		byte[] r = new byte[64];
		for (int i = 0; i < inicio.length(); i++) {
			r[i] = (byte) inicio.charAt(i);
		}
		return r;
	}

	static boolean comeca(byte[] p, String texto) {
		for (int i = 0; i < texto.length(); i++) {
			if (p[i] != (byte) texto.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	private static boolean isZerado(byte[] p) {
		for (byte b : p) {
			if (b != 0) {
				return false;
			}
		}
		return true;
	}

	static void escreverTexto(byte[] r, int pos, String texto, int tamanho) {
		for (int i = 0; i < tamanho; i++) {
			r[pos + i] = (byte) (texto != null && i < texto.length() ? texto.charAt(i) : ' ');
		}
	}

	static String lerTexto(byte[] p, int pos, int tamanho) {
		return new String(p, pos, tamanho, StandardCharsets.ISO_8859_1).trim();
	}

	static void escreverLE(byte[] r, int pos, int tamanho, long valor) {
		for (int i = 0; i < tamanho; i++) {
			r[pos + i] = (byte) (valor >> (8 * i));
		}
	}

	static long lerLE(byte[] p, int pos, int tamanho) {
		long valor = 0;
		for (int i = tamanho - 1; i >= 0; i--) {
			valor = (valor << 8) | (p[pos + i] & 0xFF);
		}
		return valor;
	}

	static void escreverBE(byte[] r, int pos, int tamanho, long valor) {
		for (int i = 0; i < tamanho; i++) {
			r[pos + i] = (byte) (valor >> (8 * (tamanho - 1 - i)));
		}
	}

	static long lerBE(byte[] p, int pos, int tamanho) {
		long valor = 0;
		for (int i = 0; i < tamanho; i++) {
			valor = (valor << 8) | (p[pos + i] & 0xFF);
		}
		return valor;
	}

	/** Bootloader frame check: sum over bytes 0..60 of (v + p + v*p), p from 1, in bytes 61..63. */
	private static int somaCrc(byte[] q) {
		int crc = 0;
		for (int p = 1; p <= 61; p++) {
			int v = q[p - 1] & 0xFF;
			crc += v + p + v * p;
		}
		return crc;
	}

	private static void calcularCrc(byte[] q) {
		escreverLE(q, 61, 3, somaCrc(q));
	}

	private static boolean crcValido(byte[] q) {
		return lerLE(q, 61, 3) == somaCrc(q);
	}
}
