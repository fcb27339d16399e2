/*
 * Reads a two-byte little-endian unsigned value, divides it by 10 and rounds half up to one
 * decimal.
 */
package br.com.galnotix.ecumanager.datalogger.converter;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class TractionDestracConverter implements IDataloggerConverter {

	private Int16Converter int16Converter = new Int16Converter();

	@Override
	public float convert(byte[] bytes) {
		int valor = (int) this.int16Converter.convert(bytes);

		// Raw 125 gives 12.5.
		return this.round(valor / 10f);
	}

	private float round(float valor) {
		return new BigDecimal(valor).setScale(1, RoundingMode.HALF_UP).floatValue();
	}
}
