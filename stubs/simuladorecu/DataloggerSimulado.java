// Stand-in for the ECU's on-board datalogger (part of the ECU stand-in, see EcuSimulada): its log
// memory, recording, and the 'L' requests (list, paged download with checksum handshake, delete,
// format, status, renumbering) and the quick start/stop query, all answered from that memory.
package simuladorecu;

import br.com.galnotix.ecumanager.data.enuns.DataloggerEnum;
import br.com.galnotix.ecumanager.gui.monitoramento.data.MonitoramentoEnum;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

public class DataloggerSimulado {

	private static final int MEMORIA_TOTAL = 4 * 1024 * 1024;
	private static final int TOTAL_DIRETORIOS = 64;
	private static final int FREQUENCIA = 20;
	private static final int TAMANHO_PAGINA = 524;

	// Channels every log records: {datalogger channel id, monitoring channel it samples, bytes, divisor
	// from the monitoring scale to the one the program's datalogger converter reads}
	private static final Object[][] CANAIS = {
			{ DataloggerEnum.H_RPM, MonitoramentoEnum.F1_RPM, 2, 1 },
			{ DataloggerEnum.H_MAP, MonitoramentoEnum.F1_MAP, 2, 1 },
			{ DataloggerEnum.H_TPS, MonitoramentoEnum.F1_TPS, 1, 10 },
			{ DataloggerEnum.H_TEMP_MOTOR, MonitoramentoEnum.S1_TEMP_MOTOR, 1, 1 },
			{ DataloggerEnum.H_BATERIA, MonitoramentoEnum.F1_BAT, 1, 10 } };

	/** One log in the ECU memory. The content starts with the channel id of each sample byte. */
	public static class Log {
		public int numero;
		public int numFisico;
		public int bytesPorAmostra;
		public int qtdAmostras;
		public byte[] conteudo;
	}

	private final EcuSimulada ecu;
	private final List<Log> logs = new ArrayList<>();
	private int ultimoNumero;
	private boolean gravando;
	private long inicioGravacao;

	// Download in progress: the log, the page being sent and the packets accepted so far
	private Log leitura;
	private int pagina;
	private int pacotesAceitos;

	DataloggerSimulado(EcuSimulada ecu) {
		this.ecu = ecu;
	}

	void formatar(boolean reiniciarNumeracao) {
		logs.clear();
		gravando = false;
		leitura = null;
		if (reiniciarNumeracao) {
			ultimoNumero = 0;
		}
	}

	void cancelarLeitura() {
		leitura = null;
	}

	/** Records a log of the given number of samples from the current engine values. */
	void gravarLog(int qtdAmostras) {
		synchronized (ecu) {
			if (logs.size() >= TOTAL_DIRETORIOS) {
				return;
			}
			ByteArrayOutputStream conteudo = new ByteArrayOutputStream();
			for (Object[] canal : CANAIS) {
				for (int i = 0; i < (Integer) canal[2]; i++) {
					conteudo.write(((DataloggerEnum) canal[0]).getValue());
				}
			}
			int bytesPorAmostra = conteudo.size();
			for (int a = 0; a < qtdAmostras; a++) {
				for (Object[] canal : CANAIS) {
					Integer v = ecu.getValores().get(canal[1]);
					for (int i = 0; i < (Integer) canal[2]; i++) {
						conteudo.write((v == null ? 0 : v / (Integer) canal[3]) >> (8 * i));
					}
				}
			}
			Log log = new Log();
			log.numero = ++ultimoNumero;
			log.numFisico = numFisicoLivre();
			log.bytesPorAmostra = bytesPorAmostra;
			log.qtdAmostras = qtdAmostras;
			log.conteudo = conteudo.toByteArray();
			logs.add(log);
		}
	}

	private int numFisicoLivre() {
		for (int n = 0; ; n++) {
			final int candidato = n;
			if (logs.stream().noneMatch(l -> l.numFisico == candidato)) {
				return n;
			}
		}
	}

	public List<Log> getLogs() {
		synchronized (ecu) {
			return new ArrayList<>(logs);
		}
	}

	public boolean isGravando() {
		return gravando;
	}

	public int getUltimoNumero() {
		return ultimoNumero;
	}

	public int getDiretoriosLivres() {
		return TOTAL_DIRETORIOS - logs.size();
	}

	/** Memory in use, in tenths of a percent. */
	public int getPorcentagemOcupada() {
		return (int) ((MEMORIA_TOTAL - getMemoriaLivre()) * 1000L / MEMORIA_TOTAL);
	}

	private int getMemoriaLivre() {
		int usada = 0;
		for (Log log : logs) {
			usada += log.conteudo.length;
		}
		return MEMORIA_TOTAL - usada;
	}

	/** '?L': '0' starts or stops recording, '1' only asks; the reply says what is going on. */
	void comandoRapido(boolean alternar, byte[] r) {
		if (alternar) {
			if (gravando) {
				gravando = false;
				long amostras = (System.currentTimeMillis() - inicioGravacao) * FREQUENCIA / 1000;
				gravarLog((int) Math.max(1, Math.min(amostras, 20000)));
			} else if (getDiretoriosLivres() > 0) {
				gravando = true;
				inicioGravacao = System.currentTimeMillis();
			}
		}
		r[3] = (byte) (gravando ? 1 : 0);
		Log ultimo = logs.stream().filter(l -> l.numero == ultimoNumero).findFirst().orElse(null);
		EcuSimulada.escreverLE(r, 4, 2, gravando ? ultimoNumero + 1 : ultimoNumero);
		r[6] = (byte) (gravando ? numFisicoLivre() : ultimo != null ? ultimo.numFisico : 0);
	}

	void processar(byte[] p, Consumer<byte[]> saida) {
		if (p[1] == 'W') {
			return;
		}
		if (ecu.isBloqueada() && "DRABMN".indexOf(p[1]) >= 0) {
			saida.accept(EcuSimulada.quadro("EI"));
			return;
		}
		switch (p[1]) {
			case 'D': {
				List<Log> ordenados = new ArrayList<>(logs);
				ordenados.sort(Comparator.comparingInt(l -> l.numFisico));
				for (Log log : ordenados) {
					saida.accept(descricao("LL", log));
				}
				byte[] fim = EcuSimulada.quadro("LE");
				fim[2] = (byte) logs.size();
				saida.accept(fim);
				break;
			}
			case 'R': {
				Log log = procurar(p);
				if (log == null) {
					saida.accept(EcuSimulada.quadro("LP"));
					break;
				}
				leitura = log;
				pagina = 0;
				pacotesAceitos = 0;
				saida.accept(descricao("LV", log));
				enviarPagina(saida);
				break;
			}
			case 'p':
			case 'a':
				if (leitura == null) {
					break;
				}
				if (p[1] == 'p') {
					pacotesAceitos += pacotesDaPagina(pagina);
					pagina++;
				}
				if (pagina * TAMANHO_PAGINA < leitura.conteudo.length) {
					enviarPagina(saida);
				} else {
					saida.accept(fimLeitura(true));
				}
				break;
			case 'Q':
				saida.accept(fimLeitura(false));
				break;
			case 'A': {
				Log log = procurar(p);
				byte[] r = EcuSimulada.quadro("LX");
				System.arraycopy(p, 2, r, 2, 3);
				r[5] = (byte) (log != null && logs.remove(log) ? 'S' : 'N');
				saida.accept(r);
				break;
			}
			case 'B': {
				formatar(p[2] == 'S');
				byte[] r = EcuSimulada.quadro("LI");
				r[3] = 'S';
				saida.accept(r);
				break;
			}
			case 'M':
				saida.accept(status());
				break;
			case 'N': {
				int sequencia = (int) EcuSimulada.lerLE(p, 2, 2);
				byte[] r = EcuSimulada.quadro("LO");
				r[4] = (byte) (sequencia > 0 ? 'S' : 'N');
				if (sequencia > 0) {
					ultimoNumero = sequencia - 1;
				}
				saida.accept(r);
				break;
			}
			default:
				break;
		}
	}

	private Log procurar(byte[] p) {
		int numero = (int) EcuSimulada.lerLE(p, 2, 2);
		int numFisico = p[4] & 0xFF;
		return logs.stream().filter(l -> l.numero == numero && l.numFisico == numFisico).findFirst().orElse(null);
	}

	private byte[] descricao(String cabecalho, Log log) {
		byte[] r = EcuSimulada.quadro(cabecalho);
		EcuSimulada.escreverLE(r, 2, 2, log.numero);
		r[4] = (byte) FREQUENCIA;
		r[5] = (byte) log.bytesPorAmostra;
		EcuSimulada.escreverLE(r, 6, 3, log.qtdAmostras);
		r[9] = (byte) CANAIS.length;
		r[10] = (byte) log.numFisico;
		return r;
	}

	private int pacotesDaPagina(int numPagina) {
		int bytes = Math.min(TAMANHO_PAGINA, leitura.conteudo.length - numPagina * TAMANHO_PAGINA);
		return (bytes + 59) / 60;
	}

	/** One page: 'LZ' packets of up to 60 bytes numbered 1..k, then 'Lc' with the page checksum. */
	private void enviarPagina(Consumer<byte[]> saida) {
		int inicio = pagina * TAMANHO_PAGINA;
		int fim = Math.min(inicio + TAMANHO_PAGINA, leitura.conteudo.length);
		long checksum = 0;
		int posicao = 0;
		for (int i = inicio; i < fim; i += 60) {
			int n = Math.min(60, fim - i);
			byte[] r = EcuSimulada.quadro("LZ");
			System.arraycopy(leitura.conteudo, i, r, 2, n);
			r[62] = (byte) n;
			r[63] = (byte) ++posicao;
			for (int j = 0; j < n; j++) {
				checksum += ((r[2 + j] & 0xFF) + 1) * posicao;
			}
			saida.accept(r);
		}
		byte[] c = EcuSimulada.quadro("Lc");
		EcuSimulada.escreverLE(c, 2, 3, checksum);
		saida.accept(c);
	}

	private byte[] fimLeitura(boolean completo) {
		byte[] r = EcuSimulada.quadro("LF");
		EcuSimulada.escreverLE(r, 5, 3, pacotesAceitos);
		r[8] = (byte) (completo ? 'S' : 'N');
		leitura = null;
		return r;
	}

	private byte[] status() {
		byte[] r = EcuSimulada.quadro("LH");
		r[2] = (byte) (gravando ? 1 : 0);
		EcuSimulada.escreverLE(r, 3, 3, MEMORIA_TOTAL);
		EcuSimulada.escreverLE(r, 6, 3, getMemoriaLivre());
		r[9] = (byte) TOTAL_DIRETORIOS;
		r[10] = (byte) getDiretoriosLivres();
		EcuSimulada.escreverTexto(r, 16, ecu.getMapaTrabalho().modulo, 16);
		EcuSimulada.escreverLE(r, 32, 2, ultimoNumero);
		r[41] = (byte) ecu.getMapaAtual();
		EcuSimulada.escreverTexto(r, 42, ecu.getMapaTrabalho().nome, 14);
		return r;
	}
}
