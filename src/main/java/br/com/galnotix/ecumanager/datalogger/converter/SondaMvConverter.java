/*
 * Multiplies the unsigned first byte by 5, so the range runs from 0 to 1275.
 */
package br.com.galnotix.ecumanager.datalogger.converter;

public class SondaMvConverter implements IDataloggerConverter {
	
	@Override
	public float convert(byte[] bytes) {
		int valor = bytes[0] & 0xFF;
		return valor * 5;
	}
}
