// Stand-in for the purejavahidapi USB HID library (no registry serves it). The only device on this
// bus is the ECU stand-in of the simuladorecu package: it is listed with VID 0xFFFE and PID 0x2711,
// or PID 0xFFFE while it runs its bootloader, and it is absent while unplugged or re-enumerating.
package purejavahidapi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import simuladorecu.EcuSimulada;

public class PureJavaHidApi {

	private static final short VENDOR_ID = (short) 0xFFFE;

	public static List<HidDeviceInfo> enumerateDevices() {
		List<HidDeviceInfo> lista = new ArrayList<>();
		EcuSimulada ecu = EcuSimulada.getInstance();
		if (ecu.isNoBarramento()) {
			lista.add(new HidDeviceInfo(VENDOR_ID, ecu.getProductId(), "simulada:" + Integer.toHexString(ecu.getProductId() & 0xFFFF),
					"ECU simulada", ecu.isBootloader() ? "Bootloader" : "ECU"));
		}
		return lista;
	}

	/**
	 * Opens the listed device; fails when it has left the bus or re-enumerated with another PID
	 * since the listing.
	 */
	public static HidDevice openDevice(HidDeviceInfo info) throws IOException {
		EcuSimulada ecu = EcuSimulada.getInstance();
		if (!ecu.isNoBarramento() || ecu.getProductId() != info.getProductId()) {
			throw new IOException("Dispositivo não encontrado: " + info.getPath());
		}
		return new HidDevice(info, ecu);
	}
}
