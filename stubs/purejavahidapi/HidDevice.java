// Stand-in for the purejavahidapi USB HID library (no registry serves it): an open handle on the
// ECU stand-in. setOutputReport queues the 64-byte request and returns at once; one device thread
// takes the requests in order, lets the ECU stand-in answer each from its state and hands every
// reply to the input listener. close() ends the handle; the removal listener is called when the
// device leaves the bus (unplugged, or re-enumerating into or out of its bootloader).
package purejavahidapi;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import simuladorecu.EcuSimulada;

public class HidDevice {

	private final HidDeviceInfo info;
	private final EcuSimulada ecu;
	private final BlockingQueue<byte[]> pedidos = new LinkedBlockingQueue<>();
	private final Runnable aoSairDoBarramento = this::remover;
	private volatile InputReportListener inputReportListener;
	private volatile DeviceRemovalListener deviceRemovalListener;
	private volatile boolean aberto = true;

	HidDevice(HidDeviceInfo info, EcuSimulada ecu) {
		this.info = info;
		this.ecu = ecu;
		ecu.getAoSairDoBarramento().add(aoSairDoBarramento);
		Thread thread = new Thread(this::atender, "HidDevice " + info.getPath());
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Returns the number of bytes queued, or -1 once the handle is closed or the device has gone.
	 */
	public int setOutputReport(byte reportId, byte[] data, int length) {
		if (!aberto) {
			return -1;
		}
		pedidos.add(Arrays.copyOf(data, 64));
		return length;
	}

	public void setInputReportListener(InputReportListener listener) {
		this.inputReportListener = listener;
	}

	public void setDeviceRemovalListener(DeviceRemovalListener listener) {
		this.deviceRemovalListener = listener;
	}

	public void close() {
		aberto = false;
		ecu.getAoSairDoBarramento().remove(aoSairDoBarramento);
	}

	private void atender() {
		while (aberto) {
			try {
				byte[] pedido = pedidos.poll(100, TimeUnit.MILLISECONDS);
				if (pedido != null && aberto) {
					ecu.processar(pedido, this::entregar);
				}
			} catch (InterruptedException e) {
				return;
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	private void entregar(byte[] resposta) {
		InputReportListener listener = inputReportListener;
		if (aberto && listener != null) {
			listener.onInputReport(this, (byte) 0, resposta, resposta.length);
		}
	}

	private void remover() {
		if (!aberto) {
			return;
		}
		aberto = false;
		ecu.getAoSairDoBarramento().remove(aoSairDoBarramento);
		DeviceRemovalListener listener = deviceRemovalListener;
		if (listener != null) {
			new Thread(() -> listener.onDeviceRemoval(this), "HidDevice removido " + info.getPath()).start();
		}
	}
}
