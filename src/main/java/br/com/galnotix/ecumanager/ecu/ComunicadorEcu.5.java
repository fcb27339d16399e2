package br.com.galnotix.ecumanager.ecu;

import br.com.galnotix.ecumanager.data.MotorMapaPowerGripFactory;
import br.com.galnotix.ecumanager.ecu.comando.Comando;
import br.com.galnotix.ecumanager.ecu.comando.OpcaoRespostaEnum;
import br.com.galnotix.ecumanager.ecu.exception.EcuEmEdicaoException;
import br.com.galnotix.ecumanager.ecu.exception.EcuErrorResultException;
import br.com.galnotix.ecumanager.ecu.exception.EcuMapaBloqueadoException;
import br.com.galnotix.ecumanager.ecu.exception.EcuMapaGravacaoException;
import br.com.galnotix.ecumanager.ecu.exception.IgnoreException;
import br.com.galnotix.ecumanager.gui.alertas.AlertaEnum;
import br.com.galnotix.ecumanager.gui.principal.TelaSenha;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class ComunicadorEcu {

	private boolean modoTempoReal;

	private boolean enviandoMapaPowerGrip;
	private boolean enviandoMapaSondaLearn;
	private int qtdTentativasGravarMapaPowerGrip = 0;
	private int qtdTentativasGravarMapaSondaLearn = 0;

	private byte[] numSerie = new byte[4];

	//Configuração Odômetro e Alertas
	
	public void setarOdometroTotal(double valor) throws Exception {
		byte[] resposta = new byte[64];
		// The value is sent in tenths and truncated, so 1234.56 km becomes 12345. Bytes go most
		// significant first in positions 3 to 6.
		int intValor = (int) (valor * 10);
		byte lo = (byte) (intValor & 0xFF);
		byte hi = (byte) ((intValor >> 8) & 0xFF);
		byte up = (byte) ((intValor >> 16) & 0xFF);
		byte up_hi = (byte) ((intValor >> 24) & 0xFF);
		
		try {		
			new Comando(disp -> {
				byte[] comando = new byte[64];
				comando[0] = '?';
				comando[1] = 'C';
				comando[2] = '3';
				comando[3] = up_hi;
				comando[4] = up;
				comando[5] = hi;
				comando[6] = lo;
				comando[63] = '/';
				disp.enviarComando(comando);
			}, resp -> {
				if(resp[0] == '/' && resp[1] == 'C' && resp[2] == '3') {
					System.arraycopy(resp, 0, resposta, 0, 64);						
					return OpcaoRespostaEnum.LOCALIZADO;
				}
				return OpcaoRespostaEnum.NAO_LOCALIZADO;
			}).enviar();
		} catch (TimeoutException ex) {
			throw new EcuErrorResultException("Não obteve resposta! Tente novamente...");
		}
		
		// A status byte of 0 means the ECU rejected the write; any other value is taken as
		// success.
		final int status = (resposta[3] & 0xFF);
		switch(status) {
			case 0: throw new EcuErrorResultException("Falha na operação."); 
		}
		
	}
	public void setarOdometroAlerta(boolean ativado, double km, double kmAntes) throws Exception {
		byte[] resposta = new byte[64];
		// Here the value is rounded rather than truncated: 1234.56 km becomes 12346 tenths.
		int intValor = (int) Math.round(km * 10);
		byte lo = (byte) (intValor & 0xFF);
		byte hi = (byte) ((intValor >> 8) & 0xFF);
		byte up = (byte) ((intValor >> 16) & 0xFF);
		byte up_hi = (byte) ((intValor >> 24) & 0xFF);
		
		// The early warning is sent in hundreds of km in a single byte, so 1500 km becomes 15.
		// Values above 25500 wrap, because only the low 8 bytes' worth is kept.
		intValor = (int) Math.round(kmAntes / 100);
		byte kmAntesByte = (byte) (intValor & 0xFF);
		
		try {		
			new Comando(disp -> {
				byte[] comando = new byte[64];
				comando[0] = '?';
				comando[1] = 'C';
				comando[2] = '4';
				comando[3] = (byte)(ativado ? 1 : 0);
				comando[4] = up_hi;
				comando[5] = up;
				comando[6] = hi;
				comando[7] = lo;
				comando[8] = kmAntesByte;
				comando[63] = '/';
				disp.enviarComando(comando);
			}, resp -> {
				if(resp[0] == '/' && resp[1] == 'C' && resp[2] == '4') {
					System.arraycopy(resp, 0, resposta, 0, 64);						
					return OpcaoRespostaEnum.LOCALIZADO;
				}
				return OpcaoRespostaEnum.NAO_LOCALIZADO;
			}).enviar();
		} catch (TimeoutException ex) {
			throw new EcuErrorResultException("Não obteve resposta! Tente novamente...");
		}
		
		final int status = (resposta[3] & 0xFF);
		switch(status) {
			case 0: throw new EcuErrorResultException("Falha na operação."); 
		}
	}

	// Alertas
	
	public byte[] receberAlertas() throws Exception {
		byte[] resposta = new byte[64];
		try {		
			new Comando(disp -> {
				byte[] comando = new byte[64];
				comando[0] = '?';
				comando[1] = 'A';
				comando[2] = '0';
				disp.enviarComando(comando);
			}, resp -> {
				// A reply starting with '#' is accepted as well as "/A"; either way the frame is
				// stored by armazenarRespostaSemComunicacao.
				if( (resp[0] == '/' && resp[1] == 'A') || resp[0] == '#') {
					System.arraycopy(resp, 0, resposta, 0, 64);						
					return OpcaoRespostaEnum.LOCALIZADO;
				}
				return OpcaoRespostaEnum.NAO_LOCALIZADO;
			}).timeout(800)
			.enviar();
		} catch (TimeoutException ex) {
			throw new EcuErrorResultException("Não foi possível receber os alertas. Tente novamente...");
		}
		armazenarRespostaSemComunicacao(resposta);
		return resposta;
	}
	public byte[] desbloquearAlertas() throws Exception {
		byte[] resposta = new byte[64];
		try {		
			new Comando(disp -> {
				byte[] comando = new byte[64];
				comando[0] = '?';
				comando[1] = 'A';
				comando[2] = '2';
				disp.enviarComando(comando);
			}, resp -> {
				if(resp[0] == '/') {
					System.arraycopy(resp, 0, resposta, 0, 64);						
					return OpcaoRespostaEnum.LOCALIZADO;
				}
				return OpcaoRespostaEnum.NAO_LOCALIZADO;
			}).enviar();
		} catch (TimeoutException ex) {
			throw new EcuErrorResultException("Não foi possível desbloquear os alertas. Tente novamente...");
		}
		
		// The matcher accepts any frame that starts with '/', so the second byte is checked here.
		if (resposta[0] != '/' || resposta[1] != 'A') {
			throw new EcuErrorResultException("Não foi possível desbloquear os alertas. Tente novamente...");
		}
		return resposta;
	}
	public void enviarAlerta(AlertaEnum alerta, boolean ativo) throws Exception {
		byte[] resposta = new byte[64];
		try {		
			new Comando(disp -> {
				byte[] comando = new byte[64];
				comando[0] = '?';
				comando[1] = 'A';
				comando[2] = '1';
				// The alert is identified by its enum ordinal, so reordering AlertaEnum changes
				// which alert the ECU sees.
				comando[3] = (byte)alerta.ordinal();
				comando[4] = (byte)(ativo ? 1 : 0);
				disp.enviarComando(comando);
			}, resp -> {
				if(resp[0] == '/') {
					System.arraycopy(resp, 0, resposta, 0, 64);					
					return OpcaoRespostaEnum.LOCALIZADO;
				}
				return OpcaoRespostaEnum.NAO_LOCALIZADO;
			}).timeout(3000)
			.enviar();
		} catch (TimeoutException ex) {
			throw new EcuErrorResultException("Não foi possivel notificar o alerta. Tente novamente...");
		}
		if (resposta[0] != '/' || resposta[1] != 'A') {
			throw new EcuErrorResultException("Não foi possivel notificar o alerta. Tente novamente...");
		}
	}
	
	public void zerarMinimosEMaximos() throws Exception {
		try {		
			new Comando(disp -> {
				byte[] comando = new byte[64];
				comando[0] = '?';
				comando[1] = 'Z';
				comando[2] = '0';
				disp.enviarComando(comando);
			}, resp -> {
				// Only a confirmed reply (status 1) ends the wait; a failure status is never
				// matched and ends in a timeout.
				if(resp[0] == '/' && resp[1] == 'Z' && (resp[3] & 0xFF) == 1) {
					return OpcaoRespostaEnum.LOCALIZADO;
				}
				return OpcaoRespostaEnum.NAO_LOCALIZADO;
			}).enviar();
		} catch (TimeoutException ex) {
			throw new EcuErrorResultException("Não foi possível zerar os mínimos e máximos. Tente novamente...");
		}
	}
	
	//Verificar e Configurar Senha
	
	public boolean[] verificarSenha() throws Exception {
		// Outside real-time mode the query must run inside edit mode, and edit mode is left again
		// before the result is read.
		if (!modoTempoReal) {
			entrarModoEdicao();
		}
		byte[] resposta = new byte[64];
		try {		
			new Comando(disp -> {
				byte[] comando = new byte[64];
				comando[0] = '?';
				comando[1] = 'X';
				comando[2] = '2';
				disp.enviarComando(comando);
			}, resp -> {
				if(resp[0] == 'E' && resp[1] == 'D') {
					throw new EcuEmEdicaoException();
				} else if(resp[0] == '/' && resp[1] == 'X' && resp[2] == '2') {
					System.arraycopy(resp, 0, resposta, 0, 64);					
					return OpcaoRespostaEnum.LOCALIZADO;
				}
				return OpcaoRespostaEnum.NAO_LOCALIZADO;
			}).enviar();
		} catch (TimeoutException ex) {
			throw new EcuErrorResultException("Não foi possível verificar status de senha do dispositivo. Tente novamente...");
		}
		if (!modoTempoReal) {
			sairModoEdicao();
		}
		
		boolean[] retorno = new boolean[2];
		// The two flags come from bytes 3 and 4 of the reply, and each is true only when its byte
		// equals 1.
		retorno[0] = (resposta[3] & 0xFF) == 1;
		retorno[1] = (resposta[4] & 0xFF) == 1;
		
		return retorno;
	}
	
	public void configurarSenha(boolean partida, boolean retirar, char[] senha) throws Exception {
		if (!modoTempoReal) {
			entrarModoEdicao();
		}
		byte[] resposta = new byte[64];
		try {		
			new Comando(disp -> {
				byte[] comando = new byte[64];
				comando[0] = '?';
				comando[1] = 'X';
				// The flags are sent as the characters '0' for true and '1' for false. Only the
				// first four characters of senha are sent, so it must have at least four.
				comando[2] = (partida ? (byte)'0' : (byte)'1');
				comando[3] = (retirar ? (byte)'0' : (byte)'1');
				comando[4] = (byte)senha[0];
				comando[5] = (byte)senha[1];
				comando[6] = (byte)senha[2];
				comando[7] = (byte)senha[3];
				disp.enviarComando(comando);
			}, resp -> {
				if(resp[0] == 'E' && resp[1] == 'D') {
					throw new EcuEmEdicaoException();
				} else if(resp[0] == '/' && resp[1] == 'X') {
					System.arraycopy(resp, 0, resposta, 0, 64);					
					return OpcaoRespostaEnum.LOCALIZADO;
				}
				return OpcaoRespostaEnum.NAO_LOCALIZADO;
			}).enviar();
		} catch (TimeoutException ex) {
			throw new EcuErrorResultException("Não foi possível configurar a senha do dispositivo. Tente novamente...");
		}
		if (!modoTempoReal) {
			sairModoEdicao();
		}
		
		// Success requires byte 8 of the reply to equal 1.
		if (resposta[0] != '/' || resposta[1] != 'X' || (resposta[8] & 0xFF) != 1) {
			throw new EcuErrorResultException("Não foi possível configurar a senha do dispositivo. Tente novamente...");
		}
	}
	
	//Comando Rápido Datalogger
	
	public EcuDataloggerComandoRapido processarComandoRapidoDatalogger(boolean consulta) throws Exception {
		byte[] resposta = new byte[64];
		// The loop busy-waits in 5 ms steps until the ECU is free, and it has no upper bound.
		while(isEcuOcupada()) {
			Thread.sleep(5);
		}
		try {
			new Comando(disp -> {
				byte[] comando = new byte[64];
				comando[0] = '?';
				comando[1] = 'L';
				comando[2] = consulta ? (byte)'1' : (byte)'0'; 
				disp.enviarComando(comando);
			}, resp -> {
				if((resp[0] == '/' && resp[1] == 'L') || resp[0] == '#') {
					System.arraycopy(resp, 0, resposta, 0, 64);						
					return OpcaoRespostaEnum.LOCALIZADO;
				}
				return OpcaoRespostaEnum.NAO_LOCALIZADO;
			}).timeout(800)
			.enviar();
		} catch (TimeoutException ex) {
			//Despreza, não precisa
			System.out.println("DL<<");
		}
		armazenarRespostaSemComunicacao(resposta);
		
		EcuDataloggerComandoRapido retorno = new EcuDataloggerComandoRapido();
		if (resposta[0] == '/' && resposta[1] == 'L') {
			final int status = (resposta[3] & 0xFF);
			switch(status) {
				case 0:
					retorno.setGravando(false);
					break;
				case 1:
					retorno.setGravando(true);
					break;
				case 2:
					retorno.setGravando(false);
					
					System.out.println("Não foi possível verificar o status do datalogger. (ECU retornou)");
					break;
			}
			
			// The log number is a 16-bit little-endian value; for example lo 0x34 and hi 0x12 give
			// 0x1234, which is 4660.
			final int lo = resposta[4] & 0xFF;
			final int hi = resposta[5] & 0xFF;
			int valor = hi;
			valor <<= 8;
			valor |= lo;
			retorno.setNumero(valor);
			retorno.setNumFisico(resposta[6]);
		} else {
			retorno.setGravando(false);
			
			System.out.println("Não foi possível verificar o status do datalogger.");
		}
		
		return retorno;
	}
	
	//Testar Saída

	public void testarSaida(int funcao, int numSaida) throws Exception {
		byte[] resposta = new byte[64];
		try {
			new Comando(disp -> {
				byte[] comando = new byte[64];
				comando[0] = '?';
				comando[1] = 'O';
				comando[2] = '0';
				comando[3] = (byte) funcao;
				comando[4] = (byte) numSaida;
				comando[63] = '/';
				disp.enviarComando(comando);
			}, resp -> {
				if(resp[0] == '/') {
					System.arraycopy(resp, 0, resposta, 0, 64);						
					return OpcaoRespostaEnum.LOCALIZADO;
				}
				return OpcaoRespostaEnum.NAO_LOCALIZADO;
			}).enviar();
		} catch (TimeoutException ex) {
			throw new EcuErrorResultException("Não foi possível testar a saída. Tente novamente...");
		}
		
		if (resposta[0] != '/' || resposta[1] != 'O') {
			throw new EcuErrorResultException("Não foi possível testar a saída. Tente novamente...");
		}
		// The result is in byte 5. A value of 0 means the output failed, and 2 means the engine
		// must be switched off first.
		final int status = (resposta[5] & 0xFF);
		switch(status) {
			case 0: throw new EcuErrorResultException("Falha ao acionar saída..."); 
			case 2: throw new EcuErrorResultException("Desligue o motor para testar essa funcão...");
		}
	}

	//Gravar MAPA Powergrip e Sonda Lambda Learn
	
	public void enviarMapaPowergripEcu(byte[] mapaPowergrip, byte[] numSerieOrigem) throws Exception{
		try {
			enviandoMapaPowerGrip = true;
			if (!validarNumSerieOrigem(MotorMapaPowerGripFactory.getInstance())) {
				throw new IgnoreException();
			}
			MotorMapaPowerGripFactory.getInstance().setNumSerieOrigem(numSerie);
			
			if (!modoTempoReal) {
				entrarModoEdicao();
			}
			
			AtomicBoolean pedeSenha = new AtomicBoolean(false);
			AtomicBoolean ecuOcupada = new AtomicBoolean(false);
			try {
				// Each map upload is a burst of 17 frames with a slot index counting up from 58;
				// frame 0 carries no data and frames 1 to 16 each carry 32 bytes of the map, so
				// mapaPowergrip must hold at least 512 bytes.
				new Comando(disp -> {
					int pos = 58;
					for(int i = 0; i < 17; i++) {
						byte[] comando = new byte[64];
						comando[0] = 'E';
						comando[1] = 'p';
						comando[2] = modoTempoReal ? (byte)'0' : (byte)'8'; 
						comando[3] = (byte)pos++;
						comando[63] = '/';
						if(i > 0) {
							System.arraycopy(mapaPowergrip, 32 * (i - 1), comando, 4, 32);
						}
						// Every data frame is preceded by an all-zero 64-byte frame, and the pair
						// is followed by a 1 ms pause before the next slot.
						disp.enviarComando(new byte[64]);
						disp.enviarComando(comando);
						Thread.sleep(1);
					}
				}, resp -> {
					// "ET" means the ECU is busy, "EI" means it requires a password, "Eo" means
					// the write is accepted; "ED" aborts with EcuEmEdicaoException.
					if(resp[0] == 'E' && resp[1] == 'T') {
						ecuOcupada.set(true);
						return OpcaoRespostaEnum.LOCALIZADO;
					} else if(resp[0] == 'E' && resp[1] == 'I') {
						pedeSenha.set(true);
						return OpcaoRespostaEnum.LOCALIZADO;
					} else if(resp[0] == 'E' && resp[1] == 'D') {
						throw new EcuEmEdicaoException();
					} else if(resp[0] == 'E' && resp[1] == 'o') {
						return OpcaoRespostaEnum.LOCALIZADO;
					}
					return OpcaoRespostaEnum.NAO_LOCALIZADO;
				}).timeout(5000)
				.enviar();
			} catch (TimeoutException ex) {
				// A timeout is retried up to three more times by recursion with the same map, so
				// there are at most four attempts in all; the counter is a field, so it carries
				// across the recursive calls and is reset on success or final failure.
				if (qtdTentativasGravarMapaPowerGrip < 3) {
					qtdTentativasGravarMapaPowerGrip++;
					// The flag is cleared before the recursive call, which sets it again at its
					// start.
					enviandoMapaPowerGrip = false;
					Thread.sleep(50);
					System.out.println("Reentry MP");
					enviarMapaPowergripEcu(mapaPowergrip, numSerieOrigem);
					return;
				}
				qtdTentativasGravarMapaPowerGrip = 0;
				throw new EcuMapaGravacaoException();
			}
			// A busy reply is retried like a timeout and shares the same attempt counter, but
			// waits 1 s between attempts instead of 50 ms.
			if (ecuOcupada.get()) {
				if (qtdTentativasGravarMapaPowerGrip < 3) {
					qtdTentativasGravarMapaPowerGrip++;
					enviandoMapaPowerGrip = false;
					Thread.sleep(1000);
					System.out.println("Reentry Deu ET MP");
					enviarMapaPowergripEcu(mapaPowergrip, numSerieOrigem);
					return;
				}
				qtdTentativasGravarMapaPowerGrip = 0;
				throw new EcuMapaGravacaoException();
			}
			qtdTentativasGravarMapaPowerGrip = 0;
			if (!modoTempoReal) {
				sairModoEdicao();
			}
			// Edit mode has already been left here, and the counter was reset, so the resend after
			// a correct password starts a fresh cycle. Cancelling the password screen raises
			// EcuMapaBloqueadoException.
			if (pedeSenha.get()) {
				if (!new TelaSenha().abrir()) {
					throw new EcuMapaBloqueadoException();
				}
				enviarMapaPowergripEcu(mapaPowergrip, numSerieOrigem);
			}
		} finally {
			enviandoMapaPowerGrip = false;
		}
	}

	public void enviarMapaSondaLearn(byte[] mapa) throws Exception {
		try {
			enviandoMapaSondaLearn = true;

			byte[] resposta = new byte[64];
			AtomicBoolean pedeSenha = new AtomicBoolean(false);
			AtomicBoolean ecuOcupada = new AtomicBoolean(false);
			
			if (!modoTempoReal) {
				entrarModoEdicao();
			}
			
			try {
				// Uses the same 17-frame layout as the PowerGrip upload, starting at slot 58, so
				// mapa must hold at least 512 bytes. The third byte is always '0' whatever the
				// real-time mode.
				new Comando(disp -> {
					int pos = 58;
					for(int i = 0; i < 17; i++) {
						byte[] comando = new byte[64];
						comando[0] = 'E';
						comando[1] = 'r';
						comando[2] = (byte)'0'; 
						comando[3] = (byte)pos++;
						comando[63] = '/';
						if(i > 0) {
							System.arraycopy(mapa, 32 * (i - 1), comando, 4, 32);
						}
						disp.enviarComando(new byte[64]);
						disp.enviarComando(comando);
						Thread.sleep(1);
					}
				}, resp -> {
					if(resp[0] == 'E' && resp[1] == 'T') {
						ecuOcupada.set(true);
						return OpcaoRespostaEnum.LOCALIZADO;
					} else if(resp[0] == 'E' && resp[1] == 'I') {
						pedeSenha.set(true);
						return OpcaoRespostaEnum.LOCALIZADO;
					} else if(resp[0] == 'E' && resp[1] == 'D') {
						throw new EcuEmEdicaoException();
					} else if(resp[0] == 'E' && resp[1] == 'd') {
						return OpcaoRespostaEnum.LOCALIZADO;
					}
					return OpcaoRespostaEnum.NAO_LOCALIZADO;
				}).timeout(5000)
				.enviar();
			} catch (TimeoutException ex) {
				if (qtdTentativasGravarMapaSondaLearn < 3) {
					qtdTentativasGravarMapaSondaLearn++;
					enviandoMapaSondaLearn = false;
					Thread.sleep(50);
					System.out.println("Reentry MSL");
					enviarMapaSondaLearn(mapa);
					return;
				}
				qtdTentativasGravarMapaSondaLearn = 0;
				throw new EcuMapaGravacaoException();
			}
			if (ecuOcupada.get()) {
				// A busy reply waits 200 ms between retries and shares the attempt counter with
				// timeouts.
				if (qtdTentativasGravarMapaSondaLearn < 3) {
					qtdTentativasGravarMapaSondaLearn++;
					enviandoMapaSondaLearn = false;
					Thread.sleep(200);
					System.out.println("Reentry Deu ET ML");
					enviarMapaSondaLearn(mapa);
					return;
				}
				qtdTentativasGravarMapaSondaLearn = 0;
				throw new EcuMapaGravacaoException();
			}
			qtdTentativasGravarMapaSondaLearn = 0;
			if (!modoTempoReal) {
				sairModoEdicao();
			}
			if (pedeSenha.get()) {
				if (!new TelaSenha().abrir()) {
					throw new EcuMapaBloqueadoException();
				}
				enviarMapaSondaLearn(mapa);
			}
		} finally {
			enviandoMapaSondaLearn = false;
		}
	}

}
