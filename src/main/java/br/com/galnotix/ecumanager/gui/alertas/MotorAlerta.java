/*
 * Keeps a ten-byte bit map of ECU alerts, one bit per AlertaEnum ordinal, and reports changed bits
 * to registered listeners. iniciarMonitoramento starts a polling thread. While the ECU is in
 * real-time mode and not busy, it reads the alerts about every 400 ms and passes them to setMapa.
 * A second thread toggles a blink flag. finalizarMonitoramento stops both loops, zeroes the map
 * and tells listeners to clear.
 */
package br.com.galnotix.ecumanager.gui.alertas;

import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.ecu.exception.EcuErrorResultException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Monitora periodicamente o mapa de alertas da ECU (um bit por alerta) e avisa os listeners quando algum alerta muda.
 */
public class MotorAlerta {

	private static final int LENGTH_MAPA = 10;

	public static MotorAlerta getInstance() {
		if (instance == null) {
			instance = new MotorAlerta();
		}
		return instance;
	}

	private static MotorAlerta instance;

	private MotorAlerta() {}

	private byte[] mapa = new byte[LENGTH_MAPA];
	private byte[] mapaCopia = new byte[LENGTH_MAPA];
	private List<AlertaEventListener> listeners = new ArrayList<>();
	private boolean monitorar;
	private boolean primeiraVezExecutando;

	public boolean get(AlertaEnum alerta) {
		int pos = alerta.ordinal();
		return get(mapa, pos);
	}

	/**
	 * Bit pos sits in byte pos/8 at bit pos%8, least significant first: ordinal 10 reads byte 1,
	 * bit 2.
	 */
	private boolean get(byte[] mapa, int pos) {
		int idArray = pos / 8;
		int idBit = pos % 8;
		return ((mapa[idArray] >> idBit & 1) == 1);
	}

	/**
	 * Edits one bit without notifying listeners; the next setMapa compares against this edited
	 * map.
	 */
	public void set(AlertaEnum alerta, boolean ativo) {
		int pos = alerta.ordinal();
		int idArray = pos / 8;
		int idBit = pos % 8;
		if (ativo) {
			mapa[idArray] |= (1 << idBit);
		} else {
			mapa[idArray] &= ~(1 << idBit);
		}

	}

	/**
	 * Needs at least ten bytes and takes only the first ten. Listeners get one eventoTransicao per
	 * changed bit, in enum order, with the new value.
	 */
	public void setMapa(byte[] mapa) {

		// Adiciona uma cópia em mapaCopia para verificar se alterou
		System.arraycopy(this.mapa, 0, mapaCopia, 0, LENGTH_MAPA);

		System.arraycopy(mapa, 0, this.mapa, 0, LENGTH_MAPA);

		for (AlertaEnum alerta : AlertaEnum.values()) {
			int pos = alerta.ordinal();
			boolean valorNovo = get(this.mapa, pos);
			boolean valorAntigo = get(mapaCopia, pos);
			if (valorNovo != valorAntigo) {
				for (AlertaEventListener listener : listeners) {
					listener.eventoTransicao(alerta, valorNovo);
				}
			}
		}

	}

	/**
	 * Returns the live array, so the caller's writes change the state that setMapa compares
	 * against.
	 */
	public byte[] getMapa() {
		return mapa;
	}

	/**
	 * Zeroes the map without events, so the next poll reports each active alert as a transition to
	 * true. The polling loop checks the flag and skips a read while it is set.
	 */
	public void habilitarPrimeiraVez() {
		try {
			primeiraVezExecutando = true;
			for (int i = 0; i < mapa.length; i++) {
				mapa[i] = 0x00;
			}
		} finally {
			primeiraVezExecutando = false;
		}
	}

	public void iniciarMonitoramento() {

		// A second call while monitoring returns without starting more threads.
		if (monitorar) {
			return;
		}

		monitorar = true;
		habilitarPrimeiraVez();

		Thread monitor = new Thread(() -> {

			ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();

			while (monitorar) {
				try {

					if (comunicadorEcu.isModoTempoReal()) {
						if (!comunicadorEcu.isEcuOcupada()) {
							if (!primeiraVezExecutando) {

								try {
									byte[] retorno = comunicadorEcu.receberAlertas();
									// Bytes 3 to 12 of the reply form the map; copyOfRange
									// zero-pads a reply shorter than 13 bytes.
									byte[] mapa = Arrays.copyOfRange(retorno, 3, 13);
									setMapa(mapa);
								} catch (EcuErrorResultException ex) {
									System.out.println("AL<<");
									// An ECU error result adds one second to the usual 400 ms
									// wait.
									Thread.sleep(1000);
								}

							}
						}
					}

					Thread.sleep(400);
				} catch (Exception ex) {
					ex.printStackTrace();
					try {
						// Any other failure pauses two seconds before the loop retries.
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		monitor.start();

		// Alterna a flag de piscar a cada 100 ms
		Thread monitorPiscar = new Thread(() -> {
			while (monitorar) {
				try {
					// Each state lasts 100 ms, giving a 200 ms blink cycle read through
					// isFlagAlerta.
					flagAlerta = !flagAlerta;

					Thread.sleep(100);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		monitorPiscar.start();
	}

	public void finalizarMonitoramento() {
		// The loops see this only at their next check, so a poll already under way can still
		// finish.
		monitorar = false;
		habilitarPrimeiraVez();

		for (AlertaEventListener listener : listeners) {
			listener.eventoLimpar();
		}
	}

	public List<AlertaEventListener> getListeners() {
		return listeners;
	}

	// Para piscar
	private boolean flagAlerta;

	public boolean isFlagAlerta() {
		return flagAlerta;
	}

}
