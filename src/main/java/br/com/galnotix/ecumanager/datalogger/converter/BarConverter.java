/*
 * Turns a two-byte little-endian unsigned reading into a signed value with two decimals: it
 * subtracts 100 and divides by 100.
 */
package br.com.galnotix.ecumanager.datalogger.converter;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BarConverter implements IDataloggerConverter {

	private Int16Converter int16Converter = new Int16Converter();

	@Override
	public float convert(byte[] bytes) {
		int valor = (int) this.int16Converter.convert(bytes);

		// Raw 100 gives 0.00, raw 0 gives -1.00 and raw 250 gives 1.50.
		return this.round((valor - 100) / 100f);
	}

	private float round(float valor) {
		return new BigDecimal(valor).setScale(2, RoundingMode.HALF_UP).floatValue();
	}
}
