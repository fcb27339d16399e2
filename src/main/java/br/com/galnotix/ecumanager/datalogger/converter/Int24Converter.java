/*
 * Decodes three little-endian bytes into an unsigned value from 0 to 16777215. Every value in this
 * range fits exactly in a float.
 */
package br.com.galnotix.ecumanager.datalogger.converter;

public class Int24Converter implements IDataloggerConverter {

	@Override
	public float convert(byte[] bytes) {
		int lo = bytes[0] & 0xFF;
		int hi = bytes[1] & 0xFF;
		int up = bytes[2] & 0xFF;

		int valor   = up; 
		valor <<= 8; 
		valor |= hi;
		valor <<= 8; 
		valor |= lo;

		return valor;
	}
}
