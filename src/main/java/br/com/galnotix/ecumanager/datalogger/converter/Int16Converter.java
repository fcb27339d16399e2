/*
 * Decodes bytes[0] as the low byte and bytes[1] as the high byte into an unsigned value from 0 to
 * 65535. The array needs at least two elements.
 */
package br.com.galnotix.ecumanager.datalogger.converter;

public class Int16Converter implements IDataloggerConverter {

	@Override
	public float convert(byte[] bytes) {
		int lo = bytes[0] & 0xFF;
		int hi = bytes[1] & 0xFF;

		int valor   = hi; 
		valor <<= 8; 
		valor |= lo;

		return valor;
	}
}
