// Stand-in for the purejavahidapi USB HID library (no registry serves it): receives the input
// reports of an open device. Only the member the program calls.
package purejavahidapi;

public interface InputReportListener {
	void onInputReport(HidDevice source, byte reportID, byte[] reportData, int reportLength);
}
