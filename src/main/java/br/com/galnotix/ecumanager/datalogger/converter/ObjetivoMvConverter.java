/*
 * Maps the unsigned first byte linearly: raw * 5 + 50. Raw 0 gives 50 and raw 255 gives 1325.
 */
package br.com.galnotix.ecumanager.datalogger.converter;

public class ObjetivoMvConverter implements IDataloggerConverter  {
	
	@Override
	public float convert(byte[] bytes) {
		int valor = bytes[0] & 0xFF;
		return (valor * 5) + 50;
	}
}
