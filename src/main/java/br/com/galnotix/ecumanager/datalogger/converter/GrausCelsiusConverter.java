/*
 * Reads the first byte as unsigned and subtracts 10, so the range runs from -10 to 245.
 */
package br.com.galnotix.ecumanager.datalogger.converter;

public class GrausCelsiusConverter implements IDataloggerConverter {

	@Override
	public float convert(byte[] bytes) {
		int valor = bytes[0] & 0xFF;
		return valor - 10;
	}
}
