package br.com.galnotix.ecumanager.ecu;

import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.MotorMapaPowerGripFactory;
import br.com.galnotix.ecumanager.data.mapa3d.MotorSondaLearn;
import br.com.galnotix.ecumanager.ecu.comando.Comando;
import br.com.galnotix.ecumanager.ecu.comando.OpcaoRespostaEnum;
import br.com.galnotix.ecumanager.ecu.exception.EcuEmEdicaoException;
import br.com.galnotix.ecumanager.ecu.exception.EcuErrorResultException;
import br.com.galnotix.ecumanager.ecu.exception.EcuException;
import br.com.galnotix.ecumanager.ecu.exception.EcuMapaBloqueadoException;
import br.com.galnotix.ecumanager.ecu.exception.EcuMapaGravacaoException;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.principal.TelaSenha;
import br.com.galnotix.ecumanager.util.NomesUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class ComunicadorEcu {
	private String nomeMapa;
	private String nomeModulo;

	private int qtdTentativasLeituraMapaComum = 0;
	private int qtdTentativasLeituraMapaPowerGrip = 0;
	private int qtdTentativasLeituraMapaSondaLearn = 0;
	private int qtdTentativasGravarMapaSondaLearn = 0;

	private boolean agendarGravacaoNaRam;

	private boolean agendarGravacaoNaRamPowerGrip;
	/**
	 * Vector is used because these queues are filled by callers and drained by the worker loops on
	 * other threads.
	 */
	private List<byte[]> listaMapasGravar = new Vector<byte[]>();
	private List<byte[]> listaMapasGravarPowerGrip = new Vector<byte[]>();

	private boolean modoTempoReal;

	private int numMapaEnvio = 0;
	private boolean trocaMapaAtual = false;

	private boolean lendoMapaPowerGrip;
	private boolean lendoMapaSondaLearn;

	public byte[] lerMapaComum() throws Exception {
		entrarModoEdicao();

		travarVersaoSoftwareEcu();

		byte[] mapa = new byte[512];

		byte[] comando = new byte[64];
		comando[0] = 69;
		comando[1] = 67;
		comando[2] = 57;
		comando[63] = '/';
		byte[][] resposta = new byte[17][];
		try {
			new Comando(disp -> disp.enviarComando(comando), (byte[] resp) -> {
				if (resp[0] == 69 &&
						resp[1] == 73) {
					resposta[0] = resp;
					return OpcaoRespostaEnum.LOCALIZADO;
				} else if (resp[0] == 69 &&
						resp[1] == 68) {
					resposta[0] = resp;
					return OpcaoRespostaEnum.LOCALIZADO;
				} else if (resp[0] == 69 && resp[1] == 85) {
					// The fourth byte carries the row index offset by 58, so 58 fills slot 0 and
					// 74 fills slot 16. The read is complete only when all 17 slots hold a reply.
					int pos1 = resp[3] - 58;
					if (pos1 < resposta.length) {
						resposta[pos1] = resp;

						boolean completado = true;
						for (byte[] item : resposta) {
							if (item == null) {
								completado = false;
								break;
							}
						}
						if (completado) {
							return OpcaoRespostaEnum.LOCALIZADO;
						} else {
							return OpcaoRespostaEnum.CONTINUA;
						}
					}
				}
				return OpcaoRespostaEnum.NAO_LOCALIZADO;
			}).enviar();
		} catch (Exception e) {
			System.out.println(">>MCL");
			// Any exception during the read is retried. The fifth consecutive failure resets the
			// counter and gives up with EcuErrorResultException.
			if (qtdTentativasLeituraMapaComum >= 4) {
				qtdTentativasLeituraMapaComum = 0;
				throw new EcuErrorResultException();
			}
			qtdTentativasLeituraMapaComum++;
			return lerMapaComum();
		}

		sairModoEdicao();

		if (resposta[0][0] == 69 &&
				resposta[0][1] == 73) {
			// A blocked map asks for the password. On success the whole read starts again,
			// including edit mode and the version lock.
			if (new TelaSenha().abrir()) {
				return lerMapaComum();
			} else {
				throw new EcuMapaBloqueadoException();
			}
		} else if (resposta[0][0] == 69 &&
				resposta[0][1] == 68) {
			throw new EcuEmEdicaoException();
		}

		// Slot 0 is skipped (pos 0). Rows 1 to 16 each give 32 bytes starting at offset 4. Row 1
		// lands at 0 and row 16 at 480, filling all 512 bytes.
		for (byte[] linha : resposta) {
			int pos = linha[3] - 58;
			if (pos > 0) {
				System.arraycopy(linha, 4, mapa, pos * 32 - 32, 32);
			}
		}
		return mapa;
	}

	public byte[] lerMapaPowergrip() throws Exception {
		try {
			lendoMapaPowerGrip = true;

			// In real-time mode the ECU is never put into edit mode; each exchange is closed with
			// notificarTempoReal() instead of sairModoEdicao().
			if (!modoTempoReal) {
				entrarModoEdicao();
			}

			travarVersaoSoftwareEcu();

			byte[] mapa = new byte[512];
			byte[][] resposta = new byte[17][];
			byte[] comando = new byte[64];
			comando[0] = 69;
			comando[1] = 86;
			comando[2] = 56;
			comando[63] = '/';

			try {
				new Comando(disp -> disp.enviarComando(comando), (byte[] resp) -> {
					if (resp[0] == 69 &&
							resp[1] == 73) {
						resposta[0] = resp;
						return OpcaoRespostaEnum.LOCALIZADO;
					} else if (resp[0] == 69 &&
							resp[1] == 68) {
						resposta[0] = resp;
						return OpcaoRespostaEnum.LOCALIZADO;
					} else if (resp[0] == 69 && resp[1] == 89) {
						int pos1 = resp[3] - 58;
						if (pos1 < resposta.length) {
							resposta[pos1] = resp;

							boolean completado = true;
							for (byte[] item : resposta) {
								if (item == null) {
									completado = false;
									break;
								}
							}
							if (completado) {
								return OpcaoRespostaEnum.LOCALIZADO;
							} else {
								return OpcaoRespostaEnum.CONTINUA;
							}
						}
					}
					return OpcaoRespostaEnum.NAO_LOCALIZADO;
				}).enviar();
			} catch (TimeoutException e) {
				System.out.println(">>MPL");
				// Only timeouts are retried here; other exceptions propagate. The buffers are
				// flushed before the last retry (count 3) and again before giving up on the fifth
				// failure.
				if (qtdTentativasLeituraMapaPowerGrip >= 4) {
					qtdTentativasLeituraMapaPowerGrip = 0;
					esvaziarBuffers();
					throw new EcuErrorResultException();
				}
				if (qtdTentativasLeituraMapaPowerGrip == 3) {
					esvaziarBuffers();
				}
				qtdTentativasLeituraMapaPowerGrip++;
				return lerMapaPowergrip();
			}

			if (!modoTempoReal) {
				sairModoEdicao();
			} else {
				notificarTempoReal();
			}

			if (resposta[0][0] == 69 &&
					resposta[0][1] == 73) {
				if (new TelaSenha().abrir()) {
					return lerMapaPowergrip();
				} else {
					throw new EcuMapaBloqueadoException();
				}
			} else if (resposta[0][0] == 69 &&
					resposta[0][1] == 68) {
				throw new EcuEmEdicaoException();
			}

			// Reads the map again and only accepts it when a second reading matches
			boolean iguais = false;
			for (int t = 0; t < 3; t++) {
				Thread.sleep(15);
				if (!modoTempoReal) {
					entrarModoEdicao();
				}
				byte[][] respostaConfirmacao = new byte[17][];

				try {
					new Comando(disp -> disp.enviarComando(comando), (byte[] resp) -> {
						if (resp[0] == 69 && resp[1] == 89) {
							int pos1 = resp[3] - 58;
							if (pos1 < respostaConfirmacao.length) {
								respostaConfirmacao[pos1] = resp;

								boolean completado = true;
								for (byte[] item : respostaConfirmacao) {
									if (item == null) {
										completado = false;
										break;
									}
								}
								if (completado) {
									return OpcaoRespostaEnum.LOCALIZADO;
								} else {
									return OpcaoRespostaEnum.CONTINUA;
								}
							}
						}

						return OpcaoRespostaEnum.NAO_LOCALIZADO;
					}).enviar();
				} catch (TimeoutException e) {
					System.out.println(">>MPL2");
				}

				if (!modoTempoReal) {
					sairModoEdicao();
				} else {
					notificarTempoReal();
				}

				boolean comparacao = true;
				for (int i = 0; i < resposta.length; i++) {
					if (!Arrays.equals(resposta[i], respostaConfirmacao[i])) {
						comparacao = false;
						break;
					}
				}
				if (comparacao) {
					iguais = true;
					break;
				}
			}

			// Three mismatching rereads flush the buffers and reject the map, even though the
			// first read was complete.
			if (!iguais) {
				esvaziarBuffers();
				throw new EcuErrorResultException();
			}

			for (byte[] linha : resposta) {
				int pos = linha[3] - 58;
				if (pos > 0) {
					System.arraycopy(linha, 4, mapa, pos * 32 - 32, 32);
				}
			}
			return mapa;
		} finally {
			lendoMapaPowerGrip = false;
		}
	}

	public byte[] lerMapaSondaLearn() throws Exception {
		// Returns null rather than waiting when the ECU is busy, so callers must handle a null
		// map.
		if (isEcuOcupada()) {
			return null;
		}

		try {
			lendoMapaSondaLearn = true;

			if (!modoTempoReal) {
				entrarModoEdicao();
			}

			travarVersaoSoftwareEcu();

			byte[] mapa = new byte[512];
			byte[][] resposta = new byte[17][];

			byte[] comando = new byte[64];
			comando[0] = 69;
			comando[1] = 108;
			comando[2] = 48;
			comando[63] = '/';

			// Set when the ECU answers that it is busy. That reply ends the read with nothing
			// stored, so it is checked before slot 0 is inspected.
			AtomicBoolean ecuOcupada = new AtomicBoolean(false);

			try {
				new Comando(disp -> disp.enviarComando(comando), (byte[] resp) -> {
					if (resp[0] == 69 &&
							resp[1] == 84) {
						ecuOcupada.set(true);
						return OpcaoRespostaEnum.LOCALIZADO;
					} else if (resp[0] == 69 &&
							resp[1] == 73) {
						resposta[0] = resp;
						return OpcaoRespostaEnum.LOCALIZADO;
					} else if (resp[0] == 69 &&
							resp[1] == 68) {
						resposta[0] = resp;
						return OpcaoRespostaEnum.LOCALIZADO;
					} else if (resp[0] == 69 && resp[1] == 115) {
						int pos1 = resp[3] - 58;
						if (pos1 < resposta.length) {
							resposta[pos1] = resp;

							boolean completado = true;
							for (byte[] item : resposta) {
								if (item == null) {
									completado = false;
									break;
								}
							}
							if (completado) {
								return OpcaoRespostaEnum.LOCALIZADO;
							} else {
								return OpcaoRespostaEnum.CONTINUA;
							}
						}
					}
					return OpcaoRespostaEnum.NAO_LOCALIZADO;
				}).enviar();
			} catch (TimeoutException e) {
				System.out.println(">>MSL");
				if (qtdTentativasLeituraMapaSondaLearn >= 4) {
					qtdTentativasLeituraMapaSondaLearn = 0;
					esvaziarBuffers();
					throw new EcuErrorResultException();
				}
				if (qtdTentativasLeituraMapaSondaLearn == 3) {
					esvaziarBuffers();
				}
				qtdTentativasLeituraMapaSondaLearn++;
				return lerMapaSondaLearn();
			}

			lendoMapaSondaLearn = false;

			// Busy replies share the timeout retry counter. They wait 1 s between attempts and
			// stop with EcuMapaGravacaoException once the counter reaches 3.
			if (ecuOcupada.get()) {
				if (qtdTentativasLeituraMapaSondaLearn < 3) {
					qtdTentativasLeituraMapaSondaLearn++;
					Thread.sleep(1000);
					System.out.println("Reentry Deu ET LSL");
					return lerMapaSondaLearn();
				} else {
					qtdTentativasLeituraMapaSondaLearn = 0;
					throw new EcuMapaGravacaoException();
				}
			}

			if (!modoTempoReal) {
				sairModoEdicao();
			} else {
				notificarTempoReal();
			}

			if (resposta[0][0] == 69 &&
					resposta[0][1] == 73) {
				if (new TelaSenha().abrir()) {
					return lerMapaSondaLearn();
				} else {
					throw new EcuMapaBloqueadoException();
				}
			} else if (resposta[0][0] == 69 &&
					resposta[0][1] == 68) {
				throw new EcuEmEdicaoException();
			}

			// Reads the map again and only accepts it when a second reading matches
			boolean iguais = false;
			for (int t = 0; t < 3; t++) {
				Thread.sleep(15);
				if (!modoTempoReal) {
					entrarModoEdicao();
				}
				byte[][] respostaConfirmacao = new byte[17][];

				// The flag is raised only around the exchange itself, so isEcuOcupada() is not
				// held across the 15 ms pauses.
				lendoMapaSondaLearn = true;

				try {
					new Comando(disp -> disp.enviarComando(comando), (byte[] resp) -> {
						if (resp[0] == 69 && resp[1] == 115) {
							int pos1 = resp[3] - 58;
							if (pos1 < respostaConfirmacao.length) {
								respostaConfirmacao[pos1] = resp;

								boolean completado = true;
								for (byte[] item : respostaConfirmacao) {
									if (item == null) {
										completado = false;
										break;
									}
								}
								if (completado) {
									return OpcaoRespostaEnum.LOCALIZADO;
								} else {
									return OpcaoRespostaEnum.CONTINUA;
								}
							}
						}

						return OpcaoRespostaEnum.NAO_LOCALIZADO;
					}).timeout(4000L).enviar();
				} catch (TimeoutException e) {
					System.out.println(">>MSL2 " + qtdTentativasGravarMapaSondaLearn);
				}

				lendoMapaSondaLearn = false;

				if (!modoTempoReal) {
					sairModoEdicao();
				} else {
					notificarTempoReal();
				}

				boolean comparacao = true;
				for (int i = 0; i < resposta.length; i++) {
					if (!Arrays.equals(resposta[i], respostaConfirmacao[i])) {
						comparacao = false;
						break;
					}
				}
				if (comparacao) {
					iguais = true;
					break;
				}
			}

			if (!iguais) {
				esvaziarBuffers();
				throw new EcuErrorResultException();
			}

			for (byte[] linha : resposta) {
				int pos = linha[3] - 58;
				if (pos > 0) {
					System.arraycopy(linha, 4, mapa, pos * 32 - 32, 32);
				}
			}
			return mapa;
		} finally {
			lendoMapaSondaLearn = false;
		}
	}

	/**
	 * Bytes 4 to 17 (14 characters) hold the map name and bytes 22 to 37 (16 characters) hold the
	 * module name. Each byte is cast straight to a char.
	 */
	private void extrairNomeMapa(byte[] resposta) {
		StringBuilder sb = new StringBuilder();
		for (int i = 4; i < 18; i++) {
			sb.append((char) resposta[i]);
		}
		nomeMapa = NomesUtil.tratarNomeMapa(sb.toString());

		sb = new StringBuilder();
		for (int i = 22; i < 38; i++) {
			sb.append((char) resposta[i]);
		}
		nomeModulo = NomesUtil.tratarNomeModulo(sb.toString());
	}

	public void gravarMapa(byte[] mapa) throws EcuException {
		gravarMapa(mapa, 0, false);
	}

	/**
	 * Only queues the map; the worker loop sends it. numMapaEnvio and trocaMapaAtual are shared
	 * fields, so the last call sets them for every map still queued.
	 */
	public void gravarMapa(byte[] mapa, int numMapaEnvio, boolean trocaMapaAtual) throws EcuException {
		travarVersaoSoftwareEcu();

		this.numMapaEnvio = numMapaEnvio;
		this.trocaMapaAtual = trocaMapaAtual;

		listaMapasGravar.add(mapa);
	}

	public void gravarMapaPowerGrip(byte[] mapa) throws EcuException {
		travarVersaoSoftwareEcu();

		listaMapasGravarPowerGrip.add(mapa);
	}

	private void processarGravacaoMapa() {
		List<byte[]> mapasRemoverLista;
		// Worker loop that never returns. Errors are reported and the loop continues after a 1 s
		// pause.
		while (true) {
			mapasRemoverLista = new ArrayList<byte[]>();

			try {
				while (isEcuOcupada()) {
					Thread.sleep(10);
				}

				// Works on a snapshot, so maps queued during sending stay in the list for the next
				// pass.
				List<byte[]> listaProcessamento = new ArrayList<byte[]>(listaMapasGravar);

				if (!modoTempoReal) {
					for (byte[] mapa : listaProcessamento) {
						mapasRemoverLista.add(mapa);
						String nomeMapa = MotorMapaFactory.getInstance().getNomeMapa();
						String nomeModulo = MotorMapaFactory.getInstance().getNomeModulo();
						byte[] numSerieOrigem = MotorMapaFactory.getInstance().getNumSerieOrigem();

						enviarMapaEcu(numMapaEnvio, mapa, nomeMapa, nomeModulo, numSerieOrigem);

						try {
							if (numMapaEnvio > 0) {
								// A target slot above 0 is only written to RAM when it also
								// becomes the current map. Slot 0 is always written to RAM.
								if (trocaMapaAtual) {
									trocarMapaAtual(numMapaEnvio);
									entrarModoEdicao();
									gravarMapaRam();
								}
							} else {
								gravarMapaRam();
							}

							// Sonda Learn data is resent only when the current map changed.
							if (numMapaEnvio == 0 || trocaMapaAtual) {
								MotorSondaLearn motorSondaLearn = MotorSondaLearn.getInstance();
								motorSondaLearn.enviarMapaEcu();
							}

						} finally {
							// Reset after the first map, so later maps in the same batch go to
							// slot 0.
							numMapaEnvio = 0;
							trocaMapaAtual = false;
						}
					}
				} else {
					// In real-time mode only the newest queued map is sent; older ones are
					// discarded with it.
					int qtdMapas = listaProcessamento.size();
					if (qtdMapas > 0) {
						mapasRemoverLista.addAll(listaProcessamento);

						// Sent to slot 0 regardless of numMapaEnvio.
						byte[] mapa = listaProcessamento.get(qtdMapas - 1);

						String nomeMapa = MotorMapaFactory.getInstance().getNomeMapa();
						String nomeModulo = MotorMapaFactory.getInstance().getNomeModulo();
						byte[] numSerieOrigem = MotorMapaFactory.getInstance().getNumSerieOrigem();

						enviarMapaEcu(0, mapa, nomeMapa, nomeModulo, numSerieOrigem);

						// A RAM write happens only when one has been scheduled, and at most once
						// per scheduling.
						if (agendarGravacaoNaRam) {
							gravarMapaRam();
							agendarGravacaoNaRam = false;
						}

						System.out.println("E: " + qtdMapas);
					}
				}
			} catch (Exception e) {
				try {
					if (e instanceof EcuException) {
						TrataErro.tratar(e);
					} else {
						e.printStackTrace();
						TrataErro.gravarLog(e);
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			} finally {
				// Removal runs even after a failure, so a map that failed to send is dropped
				// rather than retried.
				try {
					for (byte[] mapa : mapasRemoverLista) {
						listaMapasGravar.remove(mapa);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void processarGravacaoMapaPowerGrip() {
		List<byte[]> mapasRemoverLista;
		while (true) {
			mapasRemoverLista = new ArrayList<byte[]>();

			try {
				while (isEcuOcupada()) {
					Thread.sleep(20);
				}

				List<byte[]> listaProcessamento = new ArrayList<byte[]>(listaMapasGravarPowerGrip);

				// Outside real-time mode every queued PowerGrip map is sent and written to RAM, in
				// order.
				if (!modoTempoReal) {
					for (byte[] mapa : listaProcessamento) {
						mapasRemoverLista.add(mapa);
						enviarMapaPowergripEcu(mapa, MotorMapaPowerGripFactory.getInstance().getNumSerieOrigem());
						gravarMapaRamPowerGrip();
					}
				} else {
					int qtdMapas = listaProcessamento.size();
					if (qtdMapas > 0) {
						mapasRemoverLista.addAll(listaProcessamento);
						byte[] mapa = listaProcessamento.get(qtdMapas - 1);
						enviarMapaPowergripEcu(mapa, MotorMapaPowerGripFactory.getInstance().getNumSerieOrigem());

						if (agendarGravacaoNaRamPowerGrip) {
							gravarMapaRamPowerGrip();
							agendarGravacaoNaRamPowerGrip = false;
						}

						System.out.println("P: " + qtdMapas);
					}
				}
			} catch (Exception e) {
				try {
					if (e instanceof EcuException) {
						TrataErro.tratar(e);
					} else {
						e.printStackTrace();
						TrataErro.gravarLog(e);
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			} finally {
				// Failed PowerGrip maps are also dropped. Unlike the main queue, an error in this
				// removal escapes the loop.
				for (byte[] mapa : mapasRemoverLista) {
					listaMapasGravarPowerGrip.remove(mapa);
				}
			}

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
