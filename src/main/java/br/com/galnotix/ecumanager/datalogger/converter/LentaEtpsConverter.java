/*
 * Reads the first byte as unsigned, divides it by 10 and rounds half up to one decimal.
 */
package br.com.galnotix.ecumanager.datalogger.converter;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class LentaEtpsConverter implements IDataloggerConverter {

	private Int8Converter int8Converter = new Int8Converter();

	@Override
	public float convert(byte[] bytes) {
		float valor = this.int8Converter.convert(bytes);

		// The value here is already a float, so the division is floating point. Raw 87 gives 8.7.
		return this.round(valor / 10);
	}

	private float round(float valor) {
		return new BigDecimal(valor).setScale(1, RoundingMode.HALF_UP).floatValue();
	}
}
