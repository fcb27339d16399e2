/*
 * Returns the first byte as an unsigned value from 0 to 255. Any later bytes are ignored.
 */
package br.com.galnotix.ecumanager.datalogger.converter;

public class Int8Converter implements IDataloggerConverter {

	@Override
	public float convert(byte[] bytes) {
		return bytes[0] & 0xFF;
	}
}
