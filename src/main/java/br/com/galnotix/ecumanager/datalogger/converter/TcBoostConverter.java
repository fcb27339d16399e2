/*
 * Reads a two-byte little-endian unsigned value, subtracts 600 and divides by 100, rounding half
 * up to two decimals.
 */
package br.com.galnotix.ecumanager.datalogger.converter;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class TcBoostConverter implements IDataloggerConverter {

	private Int16Converter int16Converter = new Int16Converter();

	@Override
	public float convert(byte[] bytes) {
		int valor = (int) this.int16Converter.convert(bytes);

		// Raw 0 gives -6.00, raw 600 gives 0.00 and raw 750 gives 1.50.
		return this.round((valor - 600) / 100f);
	}

	private float round(float valor) {
		return new BigDecimal(valor).setScale(2, RoundingMode.HALF_UP).floatValue();
	}
}
