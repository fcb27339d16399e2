/*
 * Turns a two-byte little-endian unsigned reading into a value with one decimal: it subtracts 10
 * and divides by 10.
 */
package br.com.galnotix.ecumanager.datalogger.converter;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class AvancoInjecaoConverter implements IDataloggerConverter {

	private Int16Converter int16Converter = new Int16Converter();

	@Override
	public float convert(byte[] bytes) {
		int valor = (int) this.int16Converter.convert(bytes);

		// Raw 110 gives (110 - 10) / 10 = 10.0, and raw 0 gives -1.0.
		return this.round((valor - 10) / 10f);
	}

	private float round(float valor) {
		return new BigDecimal(valor).setScale(1, RoundingMode.HALF_UP).floatValue();
	}
}
