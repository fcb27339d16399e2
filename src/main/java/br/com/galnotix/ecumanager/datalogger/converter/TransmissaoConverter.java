/*
 * Reads a two-byte little-endian unsigned value, divides it by 1000 and keeps three decimals.
 */
package br.com.galnotix.ecumanager.datalogger.converter;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class TransmissaoConverter implements IDataloggerConverter {

	private Int16Converter int16Converter = new Int16Converter();

	@Override
	public float convert(byte[] bytes) {
		int valor = (int) this.int16Converter.convert(bytes);

		// Raw 3450 gives 3.450.
		return this.round(valor / 1000f);
	}

	private float round(float valor) {
		return new BigDecimal(valor).setScale(3, RoundingMode.HALF_UP).floatValue();
	}
}
