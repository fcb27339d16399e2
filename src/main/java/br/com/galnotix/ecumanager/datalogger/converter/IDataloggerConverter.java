package br.com.galnotix.ecumanager.datalogger.converter;

/**
 * Contract for decoding the raw bytes of one logged channel into a float reading.
 */
public interface IDataloggerConverter {

	public float convert(byte[] bytes);
}
