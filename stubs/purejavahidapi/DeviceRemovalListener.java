// Stand-in for the purejavahidapi USB HID library (no registry serves it): told when an open
// device leaves the bus. Only the member the program calls.
package purejavahidapi;

public interface DeviceRemovalListener {
	void onDeviceRemoval(HidDevice source);
}
