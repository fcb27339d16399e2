// Stand-in for the purejavahidapi USB HID library (no registry serves it): describes one device
// found on the bus. Only the members the program calls; the ids are short, as in the library.
package purejavahidapi;

public class HidDeviceInfo {

	private final short vendorId;
	private final short productId;
	private final String path;
	private final String manufacturerString;
	private final String productString;

	HidDeviceInfo(short vendorId, short productId, String path, String manufacturerString, String productString) {
		this.vendorId = vendorId;
		this.productId = productId;
		this.path = path;
		this.manufacturerString = manufacturerString;
		this.productString = productString;
	}

	public short getVendorId() {
		return vendorId;
	}

	public short getProductId() {
		return productId;
	}

	public String getPath() {
		return path;
	}

	public String getManufacturerString() {
		return manufacturerString;
	}

	public String getProductString() {
		return productString;
	}
}
