/*
 * Decodes four little-endian bytes into an unsigned value from 0 to 4294967295.
 */
package br.com.galnotix.ecumanager.datalogger.converter;

public class Int32Converter implements IDataloggerConverter {

	@Override
	public float convert(byte[] bytes) {
		int lo = bytes[0] & 0xFF;
		int hi = bytes[1] & 0xFF;
		int up_lo = bytes[2] & 0xFF;
		int up_hi = bytes[3] & 0xFF;

		// The value is built in a long, so a high top byte cannot turn it negative.
		long valor = up_hi;
		valor <<= 8;
		valor |= up_lo;
		valor <<= 8;
		valor |= hi;
		valor <<= 8;
		valor |= lo;

		return valor;
	}
}
