package br.com.galnotix.ecumanager.datalogger.converter;

/**
 * Reads the first byte as unsigned and subtracts 125, so the range runs from -125 to 130 with 125
 * as zero.
 */
public class PowergearForcaConverter implements IDataloggerConverter {
	
	private Int8Converter int8Converter = new Int8Converter();
	
	@Override
	public float convert(byte[] bytes) {
		int valor = (int) this.int8Converter.convert(bytes);
		
		return valor - 125f;
	}
}
