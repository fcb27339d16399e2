/*
 * Keeps the latest monitoring data read from an ECU and decodes named channels out of it. A
 * background thread started in the constructor, gated by iniciarMonitoramento and
 * finalizarMonitoramento, sends read requests for each command at its own rate. Packets passed to
 * processarPacote are appended to a log file, and their payload is copied into that command's row
 * of mapa. Channels registered with add record a command, byte offset, size and converter. get and
 * getRaw read and decode those bytes under the row's lock.
 */
package br.com.galnotix.ecumanager.gui.monitoramento.data;

import br.com.galnotix.ecumanager.config.GerenciadorConfiguracao;
import br.com.galnotix.ecumanager.data.enuns.MonitoramentoComandoEnum;
import br.com.galnotix.ecumanager.datalogger.converter.IDataloggerConverter;
import br.com.galnotix.ecumanager.datalogger.converter.Int16Converter;
import br.com.galnotix.ecumanager.datalogger.converter.Int24Converter;
import br.com.galnotix.ecumanager.datalogger.converter.Int32Converter;
import br.com.galnotix.ecumanager.datalogger.converter.Int8Converter;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public class MotorMonitor {

	/**
	 * One 60-byte row per command, indexed by ordinal; each row is also the lock taken by
	 * popularDados, get and getRaw, so a reader never sees a half-copied payload.
	 */
	private byte[][] mapa;

	/**
	 * Channel layout in registration order; lookups by channel id take the first match, so a
	 * repeated id resolves to its first entry.
	 */
	private List<DescricaoItemMonitor> canais = new ArrayList<>();

	/**
	 * Command that add files new channels under; setComandoAtual must set it before each command's
	 * channels are added.
	 */
	private MonitoramentoComandoEnum comandoAtual;

	private Int8Converter int8Converter = new Int8Converter();
	private Int16Converter int16Converter = new Int16Converter();
	private Int24Converter int24Converter = new Int24Converter();
	private Int32Converter int32Converter = new Int32Converter();

	private static MotorMonitor instance;

	/**
	 * When set, the C commands are requested every second cycle instead of every fourth.
	 */
	private boolean acelerarContadores;
	private boolean processaMonitoramento;

	/**
	 * Time in ms of the previous log write; zero means nothing has been written yet, so the first
	 * line records an interval of 0.
	 */
	private long ultimaGravacao;

	private MotorMonitor() {
		mapa = new byte[MonitoramentoComandoEnum.values().length][60];
		// Every row starts at zero, so reads made before the first packet for a command decode
		// zero bytes.
		for (int i = 0; i < mapa.length; i++) {
			for (int j = 0; j < 60; j++) {
				mapa[i][j] = 0;
			}
		}
		
		// Polls the ECU: F commands every cycle, the others every few cycles according to their counters
		new Thread(new Runnable() {

			// Captured once when the thread is built and used for the loop's connection check,
			// while processar looks up the current instance on every call.
			private ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
			
			@Override
			public void run() {
				// With these starting values S, D and C fire on the first cycle and M first fires
				// on the fifth. After that M runs every 5 cycles, S every 11, D every 6 and C
				// every 4.
				int contadorM = 0, contadorS = 10, contadorD = 5, contadorC = 3;
				while (true) {
					if (processaMonitoramento) {
						try {
							// While the ECU is disconnected the loop rechecks every 500 ms and
							// leaves the counters untouched.
							if(!comunicadorEcu.isEcuConectada()) {
								Thread.sleep(500);
								continue;
							}
							// Four 25 ms pauses space the F requests apart, so an active cycle
							// lasts at least 100 ms plus the time of the requests.
							Thread.sleep(25);
							
							processar(MonitoramentoComandoEnum.COMANDO_F1);
							
							Thread.sleep(25);

							processar(MonitoramentoComandoEnum.COMANDO_F2);

							Thread.sleep(25);

							processar(MonitoramentoComandoEnum.COMANDO_F3);

							Thread.sleep(25);

							if (contadorM == 4) {
								processar(MonitoramentoComandoEnum.COMANDO_M1);
								contadorM = 0;
							} else {
								contadorM++;
							}

							if (contadorS == 10) {
								processar(MonitoramentoComandoEnum.COMANDO_S1);
								contadorS = 0;
							} else {
								contadorS++;
							}

							if (contadorD == 5) {
								processar(MonitoramentoComandoEnum.COMANDO_D1);
								processar(MonitoramentoComandoEnum.COMANDO_D2);
								processar(MonitoramentoComandoEnum.COMANDO_D3);
								contadorD = 0;
							} else {
								contadorD++;
							}

							// Example with acelerarContadores on: after firing, the counter is 0.
							// The next cycle raises it to 1, and the cycle after fires again, so C
							// runs every 2 cycles.
							if (contadorC == 3 || (acelerarContadores && contadorC == 1)) {
								processar(MonitoramentoComandoEnum.COMANDO_C1);
								processar(MonitoramentoComandoEnum.COMANDO_C2);
								contadorC = 0;
							} else {
								contadorC++;
							}
						} catch (Exception ex) {
							ex.printStackTrace();
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					} else {
						// Idle wait while monitoring is off; the thread keeps running and resumes
						// as soon as the flag is set.
						try {
							Thread.sleep(25);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

			}
		}).start();
	}

	/**
	 * Lazily creates the single instance, which starts its polling thread, then hands it to
	 * MotorMonitorVinculador; being synchronized, concurrent first calls build only one.
	 */
	public static synchronized MotorMonitor getInstance() {
		if (instance == null) {
			instance = new MotorMonitor();
			new MotorMonitorVinculador().vincular(instance);
		}
		return instance;
	}

	/**
	 * Logs the whole packet first, then copies the 60 bytes after the header into the command's
	 * row. Packets shorter than 64 bytes make arraycopy throw, leaving the row unchanged but the
	 * log line written.
	 */
	private void popularDados(MonitoramentoComandoEnum comando, byte[] dados) {
		if (dados == null) {
			return;
		}

		int pos = comando.ordinal();
		
		adicionarEmArquivo(dados);
		// Skips the 4-byte packet header
		synchronized (mapa[pos]) {
			System.arraycopy(dados, 4, mapa[pos], 0, 60);
		}
	}

	/**
	 * Each line is the elapsed ms since the previous write in at least four hex digits, then two
	 * hex digits per packet byte. For example, a packet 20 ms after the last, starting 2A 46 31,
	 * gives "00142A4631…". Intervals above 0xFFFF ms print more digits. Errors are printed, not
	 * thrown.
	 */
	private void adicionarEmArquivo(byte[] dados) {
		try {
			long atual = System.currentTimeMillis();
			if(ultimaGravacao == 0L) {
				ultimaGravacao = atual;
			}
			
			long diferenca = (atual - ultimaGravacao);
			ultimaGravacao = atual;
			
			StringBuilder sb = new StringBuilder();
			sb.append(String.format("%04X", diferenca));
			
			for (byte b : dados) {
				sb.append(String.format("%02X", b));
			}
			
			List<String> linhas = new ArrayList<>();
			linhas.add(sb.toString());
			
			File arq = new File(GerenciadorConfiguracao.getCurrentInstance().getLocalWork(), "monitoramento.txt");
			Files.write(arq.toPath(), linhas, StandardOpenOption.APPEND, StandardOpenOption.CREATE);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void add(MonitoramentoEnum canalId) {
		add(canalId, 1, null);
	}

	public void add(MonitoramentoEnum canalId, int tamanho) {
		add(canalId, tamanho, null);
	}

	public void add(MonitoramentoEnum canalId, IDataloggerConverter converter) {
		add(canalId, 1, converter);
	}

	/**
	 * Without an explicit converter, the size picks the plain 8, 16, 24 or 32-bit integer
	 * converter.
	 */
	public void add(MonitoramentoEnum canalId, int tamanho, IDataloggerConverter converter) {
		if (converter == null) {
			switch (tamanho) {
			case 1:
				converter = int8Converter;
				break;
			case 2:
				converter = int16Converter;
				break;
			case 3:
				converter = int24Converter;
				break;
			case 4:
				converter = int32Converter;
				break;
			}
		}

		// The new offset follows the highest-offset channel of the current command. With a 2-byte
		// channel at 0 and a 1-byte one at 2, it is 2 + 1 = 3; a command's first channel gets 0.
		int posicao = 0, qtdCanais = canais.size();
		if (qtdCanais > 0) {
			Optional<DescricaoItemMonitor> descUltimo = canais.stream().filter(d -> d.getComando() == comandoAtual)
					.sorted((d1, d2) -> Integer.compare(d2.getPosicao(), d1.getPosicao())).findFirst();
			if (descUltimo.isPresent()) {
				posicao = descUltimo.get().getPosicao() + descUltimo.get().getTamanho();
			}
		}
		
		DescricaoItemMonitor desc = new DescricaoItemMonitor();
		desc.setCanalId(canalId);
		desc.setComando(comandoAtual);
		desc.setTamanho(tamanho);
		desc.setPosicao(posicao);
		desc.setConverter(converter);

		canais.add(desc);
	}

	/**
	 * Returns the channel converter's float boxed as an Object, or null when the id was never
	 * registered.
	 */
	public Object get(MonitoramentoEnum canalId) {
		Optional<DescricaoItemMonitor> pesquisa = canais.stream().filter(d -> d.getCanalId() == canalId).findFirst();
		Object retorno = null;
		if (pesquisa.isPresent()) {
			DescricaoItemMonitor desc = pesquisa.get();
			MonitoramentoComandoEnum comando = desc.getComando();
			IDataloggerConverter converter = desc.getConverter();
			int from = desc.getPosicao();
			int to = desc.getPosicao() + desc.getTamanho();
			synchronized (mapa[comando.ordinal()]) {
				retorno = converter.convert(Arrays.copyOfRange(mapa[comando.ordinal()], from, to));
			}
		}
		return retorno;
	}

	/**
	 * Reads the same bytes as get but ignores the channel's converter, decoding them as a plain
	 * integer of the channel's size; sizes other than 1 to 4 give null.
	 */
	public Object getRaw(MonitoramentoEnum canalId) {
		Optional<DescricaoItemMonitor> pesquisa = canais.stream().filter(d -> d.getCanalId() == canalId).findFirst();
		Object retorno = null;
		if (pesquisa.isPresent()) {
			DescricaoItemMonitor desc = pesquisa.get();
			MonitoramentoComandoEnum comando = desc.getComando();
			IDataloggerConverter converter;
			int tamanho = desc.getTamanho();
			switch (tamanho) {
			case 1:
				converter = int8Converter;
				break;
			case 2:
				converter = int16Converter;
				break;
			case 3:
				converter = int24Converter;
				break;
			case 4:
				converter = int32Converter;
				break;
			default:
				return null;
			}
			
			int from = desc.getPosicao();
			int to = desc.getPosicao() + desc.getTamanho();
			synchronized (mapa[comando.ordinal()]) {
				retorno = converter.convert(Arrays.copyOfRange(mapa[comando.ordinal()], from, to));
			}
		}
		return retorno;
	}

	/**
	 * Sends one request outside the polling cycle, and like processar sends nothing while the ECU
	 * is disconnected.
	 */
	public void processarComandoEcuIndividual(MonitoramentoComandoEnum comando) throws Exception {
		processar(comando);
	}

	/**
	 * Example: bytes '*', 'D', '2' select COMANDO_D2. Unknown names are printed and dropped, and
	 * any other exception, such as from an empty array, is printed and swallowed.
	 */
	public void processarPacote(byte[] pacote) { 
		try {
			// Monitoring packets start with '*', followed by the two-character command name
			if (pacote != null && pacote[0] == 0x2A) {
				MonitoramentoComandoEnum comando = null;
				try {
					comando = MonitoramentoComandoEnum.valueOf(String.format("COMANDO_%c%c", pacote[1], pacote[2]));
				} catch (Exception ex) {
					System.out.println("Monitoramento nome inválido " + String.format("COMANDO_%c%c", pacote[1], pacote[2]));
				}
				if (comando != null) {
					popularDados(comando, pacote);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void iniciarMonitoramento() {
		processaMonitoramento = true;
	}
	
	/**
	 * Only issues the request when the communicator reports a connection; a disconnected ECU makes
	 * this a silent no-op.
	 */
	private void processar(MonitoramentoComandoEnum comando) throws Exception {
		ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
		if(comunicadorEcu.isEcuConectada()) {
			comunicadorEcu.lerMonitoramentoSemEspera(comando);	
		}
	}
	
	public void finalizarMonitoramento() {
		processaMonitoramento = false;
	}
	
	void setComandoAtual(MonitoramentoComandoEnum comandoAtual) {
		this.comandoAtual = comandoAtual;
	}

	public boolean isProcessaMonitoramento() {
		return processaMonitoramento;
	}
	
	public void setAcelerarContadores(boolean acelerarContadores) {
		this.acelerarContadores = acelerarContadores;
	}

	/**
	 * Returns the live array, not a copy; code reading a row should hold that row's lock as this
	 * class does.
	 */
	public byte[][] getMapa() {
		return mapa;
	}
}
