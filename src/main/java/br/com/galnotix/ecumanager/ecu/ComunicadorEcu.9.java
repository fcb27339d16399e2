package br.com.galnotix.ecumanager.ecu;
import br.com.galnotix.ecumanager.data.DispositivoConectadoEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.ModuloCan;
import br.com.galnotix.ecumanager.ecu.comando.Comando;
import br.com.galnotix.ecumanager.ecu.comando.OpcaoRespostaEnum;
import br.com.galnotix.ecumanager.ecu.exception.EcuErrorResultException;
import br.com.galnotix.ecumanager.ecu.usb.DispositivoUsb;
import br.com.galnotix.ecumanager.util.ProgressoListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeoutException;

public class ComunicadorEcu {

	private DispositivoUsb dispositivo = null;

	private final BufferCircular buffer = new BufferCircular();

	private int mapaAtual;
	private String nomeMapa;
	private String nomeModulo;
	private ModeloECU modeloECU;
	private int versaoSoftwareEcu;
	private int versaoEdicaoMapa;
	private byte[] numSerie = new byte[4];
	private byte[] revisaoProcessador = new byte[4];
	private String numSerieFormatado;

	private boolean agendarGravacaoNaRam;
	private boolean agendarGravacaoNaRamPowerGrip;

	private boolean modoDtc;

	private DispositivoConectadoEnum dispositivoConectado;
	private List<ComunicadorEcuListener> listeners = new ArrayList<>();
	private ComunicadorEcuListener listenerPrioritario;
	private List<TransmissaoListener> transmissaoListeners = new ArrayList<>();
	/**
	 * Vector is used for these queues so that additions from other threads are synchronized. The
	 * getters below hand out these same lists, not copies.
	 */
	private List<byte[]> listaMapasGravar = new Vector<>();
	private List<byte[]> listaMapasGravarPowerGrip = new Vector<>();
	private boolean bootloaderConectado;
	private boolean ecuConectada;
	private boolean modoTempoReal;
	private boolean runProcessosInicias;
	private int contadorAlteracoes;
	private int contadorAlteracoesPowerGrip;
	private EcuIdentificacao ultimaIdentificacao;
	private EcuBootloaderIdentificacao ultimaIdentificacaoBootloader;
	private boolean pausarEnvioTempoReal;
	private int numMapaEnvio = 0;
	private boolean trocaMapaAtual = false;
	private boolean lendoMapaEcu;
	private boolean lendoMapaPowerGrip;
	private boolean lendoMapaSondaLearn;
	private boolean enviandoMapaEcu;
	private boolean enviandoMapaPowerGrip;
	private boolean enviandoMapaSondaLearn;
	private boolean gravandoMapaEcu;
	private boolean gravandoMapaPowerGrip;

	/**
	 * Asks one CAN module, addressed by product code and serial, to identify itself. Every frame
	 * here is 64 bytes: 'R','T', the product code, the serial high and low bytes, an operation
	 * letter, then four data bytes. Only the low 16 bits of the serial are sent, so 0x1234 goes
	 * out as 0x12 and 0x34.
	 */
	public DispositivoRedeCan redeCanIdentificarDispositivo(int codigoProduto, int numSerie) throws Exception {
		final byte[] resposta = new byte[64];
		final int numSerieHi = (numSerie >> 8) & 0x0FF;
		final int numSerieLo = (numSerie & 0x0FF);
		try {
			Comando cmd = new Comando(disp -> {
				byte[] comando = new byte[64];
				comando[0] = 'R';
				comando[1] = 'T';
				comando[2] = (byte) codigoProduto;
				comando[3] = (byte) numSerieHi;
				comando[4] = (byte) numSerieLo;
				comando[5] = 'A';
				comando[6] = 0;
				comando[7] = 0;
				comando[8] = 0;
				comando[9] = 0;
				disp.enviarComando(comando);
			}, resp -> {
				if (resp[0] == 'R' && //
						resp[1] == 'C' && //
						resp[5] == 'S') {
					// The lambda cannot assign a local variable, so the matching reply is copied
					// into the final array and read after enviar returns.
					System.arraycopy(resp, 0, resposta, 0, 64);
					return OpcaoRespostaEnum.LOCALIZADO;
				}
				return OpcaoRespostaEnum.NAO_LOCALIZADO;
			});
			cmd.enviar();
		} catch (TimeoutException ex) {
			throw new EcuErrorResultException("Falha na operação de Rede Can - Identificar dispositivo");
		}

		// Masking with 0x0FF turns the signed byte into 0..255, so a raw byte of -1 reads as 255.
		int idPlaca = resposta[6] & 0x0FF;
		int versaoSoftware = resposta[7] & 0x0FF;
		char bootloader = (char) resposta[8];
		char replicando = (char) resposta[9];

		DispositivoRedeCan disp = new DispositivoRedeCan();
		disp.setModuloCan(ModuloCan.getById(codigoProduto));
		disp.setNumSerieHi((byte) numSerieHi);
		disp.setNumSerieLo((byte) numSerieLo);
		disp.setIdPlaca(idPlaca);
		disp.setVersaoSofware(versaoSoftware);
		disp.setBootloader(bootloader);
		disp.setReplicando(replicando);

		return disp;
	}

	/**
	 * Broadcasts an identify request to every ModuloCan, using serial 0xFF 0xFF, and collects
	 * every reply that arrives until the 5000 ms timeout.
	 */
	public List<DispositivoRedeCan> redeCanListarDispositivos() throws Exception {
		List<DispositivoRedeCan> lista = new ArrayList<>();
		try {
			new Comando(disp -> {
				int qtdDispositivos = ModuloCan.values().length;
				for (int i = 0; i < qtdDispositivos; i++) {
					byte[] comando = new byte[64];
					comando[0] = 'R';
					comando[1] = 'T';
					comando[2] = (byte) ModuloCan.values()[i].getId();
					comando[3] = (byte) 0x0FF;
					comando[4] = (byte) 0x0FF;
					comando[5] = 'A';
					comando[6] = 0;
					comando[7] = 0;
					comando[8] = 0;
					comando[9] = 0;
					// A blank 64-byte frame goes out before each request, with a 30 ms pause after
					// it, so that requests to different modules reach the device separately.
					disp.enviarComando(new byte[64]);
					disp.enviarComando(comando);
					Thread.sleep(30);
				}
			}, resp -> {
				if (resp[0] == 'R' && //
						resp[1] == 'C' && //
						resp[5] == 'S') {
					int codigoProduto = resp[2] & 0x0FF;
					byte numSerieHi = resp[3];
					byte numSerieLo = resp[4];
					int idPlaca = resp[6] & 0x0FF;
					int versaoSoftware = resp[7] & 0x0FF;
					char bootloader = (char) resp[8];
					char replicando = (char) resp[9];

					DispositivoRedeCan disp = new DispositivoRedeCan();
					disp.setModuloCan(ModuloCan.getById(codigoProduto));
					disp.setNumSerieHi(numSerieHi);
					disp.setNumSerieLo(numSerieLo);
					disp.setIdPlaca(idPlaca);
					disp.setVersaoSofware(versaoSoftware);
					disp.setBootloader(bootloader);
					disp.setReplicando(replicando);

					// A module that answers more than once is listed only once, keyed by module
					// and serial.
					if (!lista.stream().anyMatch(atual -> //
					atual.getModuloCan() == disp.getModuloCan() && atual.getNumSerie() == disp.getNumSerie())) {
						lista.add(disp);
					}
					// CONTINUA keeps the command listening, so more than one device can reply to
					// the same broadcast.
					return OpcaoRespostaEnum.CONTINUA;

				}
				return OpcaoRespostaEnum.NAO_LOCALIZADO;
			}).timeout(5000).enviar();
		} catch (TimeoutException e) {
		}

		// Sorts by module id first and then by serial. The id difference is scaled by 100000,
		// which is larger than any 16-bit serial difference. For example, ids 2 and 1 with serials
		// 10 and 500 give 100000 - 490, which is positive, so the module id decides.
		lista.sort((d1, d2) -> //
		(d1.getModuloCan().getId() - d2.getModuloCan().getId()) * 100000 + //
				((d1.getNumSerie() - d2.getNumSerie())));

		return lista;
	}

	/**
	 * Writes conteudo to flash in 64-byte blocks. conteudo is indexed by absolute address,
	 * starting at enderecoInicial, so it must be at least enderecoFinal + 1 long. Only whole
	 * blocks are sent: addresses 0..199 give 200 bytes, which is 3 blocks, and the last 8 bytes
	 * are not written.
	 */
	public void redeCanGravarDadosMemoriaFlash( //
			int codigoProduto, //
			int numSerie, //
			int enderecoInicial, //
			int enderecoFinal, //
			byte[] conteudo, //
			ProgressoListener progressoListener) throws Exception {
		int numSerieHi = (numSerie >> 8) & 0x0FF;
		int numSerieLo = (numSerie & 0x0FF);
		int qtdBytes = enderecoFinal - enderecoInicial + 1;
		int qtdBlocos64 = qtdBytes / 64;
		int enderecoInicialBloco = enderecoInicial;
		int cont = enderecoInicial;
		int crcBloco = 0;
		final byte[] resposta = new byte[64];
		for (int b = 0; b < qtdBlocos64; b++) {
			// Sixteen packets, 'a' through 'p', each carrying 4 bytes, make up one 64-byte block.
			// The reply must echo the same letter.
			for (char pos = 'a'; pos <= 'p'; pos++) {
				byte[] comando = new byte[64];
				comando[0] = 'R';
				comando[1] = 'T';
				comando[2] = (byte) codigoProduto;
				comando[3] = (byte) numSerieHi;
				comando[4] = (byte) numSerieLo;
				comando[5] = (byte) pos;
				comando[6] = conteudo[cont++];
				comando[7] = conteudo[cont++];
				comando[8] = conteudo[cont++];
				comando[9] = conteudo[cont++];
				try {
					final char finalPos = pos;
					// A 3 ms pause comes before each packet.
					Thread.sleep(3);
					Comando cmd = new Comando(disp -> {
						disp.enviarComando(comando);
					}, resp -> {
						if (resp[0] == 'R' && //
								resp[1] == 'C' && //
								resp[5] == finalPos) {
							System.arraycopy(resp, 0, resposta, 0, 64);
							return OpcaoRespostaEnum.LOCALIZADO;
						}
						return OpcaoRespostaEnum.NAO_LOCALIZADO;
					});
					cmd.enviar();
				} catch (TimeoutException ex) {
					throw new EcuErrorResultException("Falha na operação de Rede Can - Gravar dados memória flash");
				}
				// This progress is relative to the start address. With 256 bytes, the first packet
				// reports 4 bytes and 1%.
				int progresso = (cont - enderecoInicial) * 100 / qtdBytes;
				progressoListener.registrarProgresso(cont - enderecoInicial, qtdBytes, progresso);
				// The block checksum is a plain sum of unsigned bytes. Its maximum is 64 * 255 =
				// 16320, so it always fits in the two bytes sent below.
				crcBloco += comando[6] & 0x0FF;
				crcBloco += comando[7] & 0x0FF;
				crcBloco += comando[8] & 0x0FF;
				crcBloco += comando[9] & 0x0FF;
			}
			int enderecoInicialBlocoLo = enderecoInicialBloco & 0x0FF;
			int enderecoInicialBlocoHi = (enderecoInicialBloco >> 8) & 0x0FF;
			int crcBlocoLo = crcBloco & 0x0FF;
			int crcBlocoHi = (crcBloco >> 8) & 0x0FF;
			// After the 16 packets, 'W' commits the block, giving its 16-bit start address and the
			// checksum. Any reply other than 'Y' aborts the whole write. This enviar is outside
			// the try, so a timeout here reaches the caller as TimeoutException rather than
			// EcuErrorResultException.
			Comando cmd = new Comando(disp -> {
				byte[] comando = new byte[64];
				comando[0] = 'R';
				comando[1] = 'T';
				comando[2] = (byte) codigoProduto;
				comando[3] = (byte) numSerieHi;
				comando[4] = (byte) numSerieLo;
				comando[5] = (byte) 'W';
				comando[6] = (byte) enderecoInicialBlocoHi;
				comando[7] = (byte) enderecoInicialBlocoLo;
				comando[8] = (byte) crcBlocoHi;
				comando[9] = (byte) crcBlocoLo;
				disp.enviarComando(comando);
			}, resp -> {
				if (resp[0] == 'R' && //
						resp[1] == 'C') {
					System.arraycopy(resp, 0, resposta, 0, 64);
					return OpcaoRespostaEnum.LOCALIZADO;
				}
				return OpcaoRespostaEnum.NAO_LOCALIZADO;
			});
			cmd.enviar();
			if (resposta[0] != 'R' || resposta[1] != 'C' || resposta[5] != 'Y') {
				throw new EcuErrorResultException("Falha na operação de Rede Can - Gravar dados memória flash W");
			}
			// The checksum is reset and the next block starts at the address that follows the
			// bytes already sent.
			crcBloco = 0;
			enderecoInicialBloco = cont;
		}

	}

	/**
	 * Reads the 1024-byte EEPROM one byte per request ('D' with a 16-bit address), taking the
	 * value from reply position 8. A timeout on any single byte aborts the whole read.
	 */
	public byte[] redeCanLerMemoriaEEProm( //
			int codigoProduto, //
			int numSerie, //
			ProgressoListener progressoListener) throws Exception {
		int numSerieHi = (numSerie >> 8) & 0x0FF;
		int numSerieLo = (numSerie & 0x0FF);
		byte[] retorno = new byte[1024];
		for (int i = 0; i < retorno.length; i++) {
			int lo = i & 0x0FF;
			int hi = (i >> 8) & 0x0FF;
			final byte[] resposta = new byte[64];
			try {
				Comando cmd = new Comando(disp -> {
					byte[] comando = new byte[64];
					comando[0] = 'R';
					comando[1] = 'T';
					comando[2] = (byte) codigoProduto;
					comando[3] = (byte) numSerieHi;
					comando[4] = (byte) numSerieLo;
					comando[5] = 'D';
					comando[6] = (byte) hi;
					comando[7] = (byte) lo;
					comando[8] = 0;
					comando[9] = 0;
					disp.enviarComando(comando);
				}, resp -> {
					if (resp[0] == 'R' && //
							resp[1] == 'C' && //
							resp[5] == 'T') {
						System.arraycopy(resp, 0, resposta, 0, 64);
						return OpcaoRespostaEnum.LOCALIZADO;
					}
					return OpcaoRespostaEnum.NAO_LOCALIZADO;
				});
				cmd.enviar();
			} catch (TimeoutException ex) {
				throw new EcuErrorResultException("Falha na operação de Rede Can - Ler memóriaflash D");
			}

			retorno[i] = resposta[8];
			int progresso = i * 100 / retorno.length;
			progressoListener.registrarProgresso(i, 1024.0, progresso);
		}
		return retorno;
	}

	/**
	 * Writes one EEPROM byte ('E'). Only the low 8 bits of valor and the low 16 bits of posicao
	 * are sent.
	 */
	public void redeCanGravarEEprom( //
			int codigoProduto, //
			int numSerie, //
			int posicao, //
			int valor) throws Exception {
		try {
			new Comando(disp -> {
				int numSerieHi = (numSerie >> 8) & 0x0FF;
				int numSerieLo = (numSerie & 0x0FF);
				int posHi = (posicao >> 8) & 0x0FF;
				int posLo = (posicao & 0x0FF);
				byte[] comando = new byte[64];
				comando[0] = 'R';
				comando[1] = 'T';
				comando[2] = (byte) codigoProduto;
				comando[3] = (byte) numSerieHi;
				comando[4] = (byte) numSerieLo;
				comando[5] = 'E';
				comando[6] = (byte) posHi;
				comando[7] = (byte) posLo;
				comando[8] = (byte) valor;
				comando[9] = 0;
				disp.enviarComando(comando);
			}, resp -> {
				if (resp[0] == 'R' && //
						resp[1] == 'C' && //
						resp[9] == 'S') {
					return OpcaoRespostaEnum.LOCALIZADO;
				}
				return OpcaoRespostaEnum.NAO_LOCALIZADO;
			}).enviar();
		} catch (TimeoutException ex) {
			throw new EcuErrorResultException("Falha na operação de Rede Can - Gravar EEpom");
		}
	}

	/**
	 * Sends 'C' and waits for an 'R' reply. A timeout becomes EcuErrorResultException.
	 */
	public void redeCanResetFabrica( //
			int codigoProduto, //
			int numSerie) throws Exception {
		try {
			new Comando(disp -> {
				int numSerieHi = (numSerie >> 8) & 0x0FF;
				int numSerieLo = (numSerie & 0x0FF);
				byte[] comando = new byte[64];
				comando[0] = 'R';
				comando[1] = 'T';
				comando[2] = (byte) codigoProduto;
				comando[3] = (byte) numSerieHi;
				comando[4] = (byte) numSerieLo;
				comando[5] = 'C';
				comando[6] = 0;
				comando[7] = 0;
				comando[8] = 0;
				comando[9] = 0;
				disp.enviarComando(comando);
			}, resp -> {
				if (resp[0] == 'R' && //
						resp[1] == 'C' && //
						resp[5] == 'R') {
					return OpcaoRespostaEnum.LOCALIZADO;
				}
				return OpcaoRespostaEnum.NAO_LOCALIZADO;
			}).enviar();
		} catch (TimeoutException ex) {
			throw new EcuErrorResultException("Falha na operação de Rede Can - Reset de Fabrica");
		}
	}

	/**
	 * Sends 'N' with the new serial in bytes 6 and 7. The device must answer 'O'. After this the
	 * module has to be addressed with numSerieNovo.
	 */
	public void redeCanGravarNumSerie( //
			int codigoProduto, //
			int numSerie, //
			int numSerieNovo) throws Exception {
		try {
			new Comando(disp -> {
				int numSerieHi = (numSerie >> 8) & 0x0FF;
				int numSerieLo = (numSerie & 0x0FF);
				int numSerieNovoHi = (numSerieNovo >> 8) & 0x0FF;
				int numSerieNovoLo = (numSerieNovo & 0x0FF);
				byte[] comando = new byte[64];
				comando[0] = 'R';
				comando[1] = 'T';
				comando[2] = (byte) codigoProduto;
				comando[3] = (byte) numSerieHi;
				comando[4] = (byte) numSerieLo;
				comando[5] = 'N';
				comando[6] = (byte) numSerieNovoHi;
				comando[7] = (byte) numSerieNovoLo;
				comando[8] = 0;
				comando[9] = 0;
				disp.enviarComando(comando);
			}, resp -> {
				if (resp[0] == 'R' && //
						resp[1] == 'C' && //
						resp[5] == 'O') {
					return OpcaoRespostaEnum.LOCALIZADO;
				}
				return OpcaoRespostaEnum.NAO_LOCALIZADO;
			}).enviar();
		} catch (TimeoutException ex) {
			throw new EcuErrorResultException("Falha na operação de Rede Can - Gravando numero de serie");
		}
	}

	public void liberarDispositivo() {
	}

	public void marcarErro() {
	}

	public boolean isModoTempoReal() {
		return modoTempoReal;
	}

	/**
	 * Queued maps are dropped only when the mode actually changes. Entering real-time mode also
	 * restarts the send index at map 0.
	 */
	public void setModoTempoReal(boolean modoTempoReal) {
		if (this.modoTempoReal != modoTempoReal) {
			limparFilaMapas();
		}
		this.modoTempoReal = modoTempoReal;
		if (modoTempoReal) {
			numMapaEnvio = 0;
			trocaMapaAtual = false;
		}
	}

	public BufferCircular getBuffer() {
		return buffer;
	}

	public DispositivoUsb getDispositivo() {
		return dispositivo;
	}

	public int getContadorAlteracoes() {
		return contadorAlteracoes;
	}

	public void setContadorAlteracoes(int contadorAlteracoes) {
		this.contadorAlteracoes = contadorAlteracoes;
	}

	public int getContadorAlteracoesPowerGrip() {
		return contadorAlteracoesPowerGrip;
	}

	public void setContadorAlteracoesPowerGrip(int contadorAlteracoesPowerGrip) {
		this.contadorAlteracoesPowerGrip = contadorAlteracoesPowerGrip;
	}

	public void esvaziarBuffers() {
	}

	public void limparFilaMapas() {
		listaMapasGravar.clear();
		listaMapasGravarPowerGrip.clear();
	}

	public int getMapaAtual() {
		return mapaAtual;
	}

	public String getNomeMapa() {
		return nomeMapa;
	}

	public String getNomeModulo() {
		return nomeModulo;
	}

	public byte[] getNumSerie() {
		return numSerie;
	}

	public String getNumSerieFormatado() {
		return numSerieFormatado;
	}

	public ModeloECU getModeloECU() {
		return modeloECU;
	}

	public boolean isModoDtc() {
		return modoDtc;
	}

	public DispositivoConectadoEnum getDispositivoConectado() {
		return dispositivoConectado;
	}

	/**
	 * The ECU counts as busy while any map read, send or RAM write is in progress.
	 */
	public boolean isEcuOcupada() {
		return lendoMapaEcu ||
				lendoMapaPowerGrip ||
				lendoMapaSondaLearn ||
				enviandoMapaEcu ||
				enviandoMapaPowerGrip ||
				enviandoMapaSondaLearn ||
				gravandoMapaEcu ||
				gravandoMapaPowerGrip;
	}

	public int getVersaoEdicaoMapa() {
		return versaoEdicaoMapa;
	}

	public byte[] getRevisaoProcessador() {
		return revisaoProcessador;
	}

	public int getVersaoSoftwareEcu() {
		return versaoSoftwareEcu;
	}

	public boolean isDispositivoEstaConectado() {
		return dispositivo.isConectado();
	}

	public boolean isEcuConectada() {
		return ecuConectada;
	}

	public boolean isBootloaderConectado() {
		return bootloaderConectado;
	}

	public boolean isRunProcessosInicias() {
		return runProcessosInicias;
	}

	public List<ComunicadorEcuListener> getListeners() {
		return listeners;
	}

	public List<TransmissaoListener> getTransmissaoListeners() {
		return transmissaoListeners;
	}

	public void setListenerPrioritario(ComunicadorEcuListener listenerPrioritario) {
		this.listenerPrioritario = listenerPrioritario;
	}

	/**
	 * When the queue is empty the RAM write runs at once and the flag is cleared. Otherwise the
	 * flag stays set and the write remains scheduled. If gravarMapaRam throws, the flag stays
	 * true.
	 */
	public void setAgendarGravacaoNaRam(boolean agendarGravacaoNaRam) throws Exception {
		this.agendarGravacaoNaRam = agendarGravacaoNaRam;
		if (agendarGravacaoNaRam && listaMapasGravar.size() == 0) {
			gravarMapaRam();
			this.agendarGravacaoNaRam = false;
		}
	}

	/**
	 * This follows the same rule as agendarGravacaoNaRam, but for the PowerGrip queue.
	 */
	public void setAgendarGravacaoNaRamPowerGrip(boolean agendarGravacaoNaRamPowerGrip) throws Exception {
		this.agendarGravacaoNaRamPowerGrip = agendarGravacaoNaRamPowerGrip;
		if (agendarGravacaoNaRamPowerGrip && listaMapasGravarPowerGrip.size() == 0) {
			gravarMapaRamPowerGrip();
			this.agendarGravacaoNaRamPowerGrip = false;
		}
	}

	public List<byte[]> getListaMapasGravar() {
		return listaMapasGravar;
	}

	public List<byte[]> getListaMapasGravarPowerGrip() {
		return listaMapasGravarPowerGrip;
	}

	public void setPausarEnvioTempoReal(boolean pausarEnvioTempoReal) {
		this.pausarEnvioTempoReal = pausarEnvioTempoReal;
	}

	public EcuIdentificacao getUltimaIdentificacao() {
		return ultimaIdentificacao;
	}

	public EcuBootloaderIdentificacao getUltimaIdentificacaoBootloader() {
		return ultimaIdentificacaoBootloader;
	}
}
