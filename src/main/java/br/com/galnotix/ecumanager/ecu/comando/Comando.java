/*
 * Sends one command to the current ECU device and blocks until its reply is recognized, an error
 * is recorded or the timeout passes. The constructor takes the buffer and device from
 * ComunicadorEcu.getCurrentInstance(), so that instance must exist first. enviar registers this
 * object with the device, runs the ComandoEnvio handler, then polls flags that observar sets as
 * packets are passed to it. A CONTINUA verdict restarts the timeout clock, so a multi-packet reply
 * can outlast the nominal timeout. processarResposta instead scans a circular buffer of 8000 slots
 * directly.
 */
package br.com.galnotix.ecumanager.ecu.comando;

import br.com.galnotix.ecumanager.ecu.BufferCircular;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.ecu.usb.DispositivoUsb;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeoutException;

public class Comando {
	private ComunicadorEcu comunicadorEcu;
	private BufferCircular buffer;
	private DispositivoUsb dispositivo;
	private ComandoEnvio envioHandler;
	private ComandoResposta respostaHandler;
	private static ThreadPoolExecutor executor;
	private int indiceInicio;
	private long inicio;
	private long timeout;

	static {
		executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
	}
	
	/**
	 * Shared by every instance; processarResposta calls pause then look on it whenever the device
	 * is not a datalogger.
	 */
	public static final Pauser PAUSER = new Pauser();
	
	public final Object lockResposta = new Object();
	/**
	 * Set by observar and read by the polling loop in enviar; once true, later packets are
	 * ignored.
	 */
	private boolean respostaLocalizada = false;
	/**
	 * Exception thrown by the response handler inside observar, kept here so enviar rethrows it on
	 * its own thread.
	 */
	private Exception erroGerado;
	private long start;

	public Comando(ComandoEnvio envioHandler, ComandoResposta respostaHandler) {
		super();
		this.envioHandler = envioHandler;
		this.respostaHandler = respostaHandler;	
		this.comunicadorEcu = ComunicadorEcu.getCurrentInstance();
		this.buffer = comunicadorEcu.getBuffer();
		this.dispositivo = comunicadorEcu.getDispositivo();
		// Default wait of 3000 ms, measured from inicio.
		this.timeout = 3000l;
	}
	
	/**
	 * Returns this for chaining, e.g. new Comando(envio, resposta).timeout(5000).enviar().
	 */
	public Comando timeout(long timeout) {
		this.timeout = timeout;
		return this;
	}

	/**
	 * Exceptions are stored rather than thrown, so a failing handler never propagates into the
	 * caller that feeds packets.
	 */
	public void observar(byte[] pacote) {
		try {
			if (respostaLocalizada) {
				return;
			}
			OpcaoRespostaEnum opcao = respostaHandler.verificarResposta(pacote);

			switch (opcao) {
			case LOCALIZADO:
				respostaLocalizada = true;
				break;
			case CONTINUA:
				inicio = System.currentTimeMillis();
				break;
			default:
				break;
			}
		} catch (Exception ex) {
			erroGerado = ex;
		}
	}
	
	private void processarResposta() throws Exception {
		int indice = indiceInicio;
		boolean localizado = false;
		int interacoes = 0;		
		
		do {
			// aborta espera se o dispositivo foi desconectado
			if (!dispositivo.isConectado()){
				throw new TimeoutException("Dispositivo desconectado.");
			}
			// se dispositivo não é datalogger pausa start no buffer
			if (!dispositivo.isDatalogger()) {
				PAUSER.pause();
				PAUSER.look();
			}
			
			// One past the current write position, wrapped: position 7999 gives target 0, so the
			// scan stops after slot 7999.
			int indiceAlvo = (buffer.getPosicao() + 1) % 8000;

			while (indice != indiceAlvo) {
				byte[] pacote = buffer.get(indice);

				OpcaoRespostaEnum opcao = respostaHandler.verificarResposta(pacote);

				switch (opcao) {
				case LOCALIZADO:
					localizado = true;
					break;
				case CONTINUA:
					inicio = System.currentTimeMillis();
					break;
				default:
					break;
				}

				if (localizado) {
					break;
				}
				indice = (indice + 1) % 8000;				
			}
			interacoes++;
			
			// retorna assim que localizar resposta
			if (localizado) {			
				return;
			}			

			// aborta espera por timeout
			if (System.currentTimeMillis() - inicio > timeout) {				
				throw new TimeoutException("Timeout");
			}
			
			// aborta espera de desconexao do dispositivo
			if (!dispositivo.isConectado()){
				throw new Exception("Disposito desconectado");
			}
			
		} while(true);	
	}

	/**
	 * Registration happens before the send, so the command is already registered when the first
	 * reply can arrive.
	 */
	public synchronized void enviar() throws Exception {
		try {
			if (respostaHandler != null) {
				dispositivo.addComando(this);
			}
			if (envioHandler != null) {
				if (!dispositivo.isConectado()){
					throw new Exception("Disposito desconectado");
				}
				envioHandler.enviarComando(dispositivo);
			}

			if (respostaHandler != null) {
				inicio = System.currentTimeMillis();
				start = inicio;

				if (!dispositivo.isConectado()){
					throw new Exception("Disposito desconectado");
				}				
				
				// Waits until #observar finds the response, an error is raised or the timeout expires.
				while (!respostaLocalizada || erroGerado != null) {
					if (!dispositivo.isConectado()){
						throw new Exception("Disposito desconectado");
					}
					
					if (erroGerado != null) {
						Thread.dumpStack();
						throw erroGerado;
					} else {
						// Remaining milliseconds: timeout 3000 with 3200 elapsed gives -200 and a
						// TimeoutException; toIntExact throws ArithmeticException if the
						// difference leaves int range.
						int tempoEspera = Math.toIntExact(timeout - (System.currentTimeMillis() - inicio));
						if (tempoEspera < 0) {
							// Timeout
							Thread.dumpStack();
							throw new TimeoutException("Timeout");
						}
						Thread.sleep(0, 500000); // sleep for 500 microseconds
					}
				}

			}
		} finally {
			// Runs on success, timeout and error alike, and also when respostaHandler is null and
			// nothing was added.
			dispositivo.removeComando(this);
		}

	}

	
}
