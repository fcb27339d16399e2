/*
 * Reads the first byte as unsigned and scales it by 0.02, rounded to two decimals, so the range
 * runs from 0.00 to 5.10.
 */
package br.com.galnotix.ecumanager.datalogger.converter;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BarWastegateConverter implements IDataloggerConverter {

	private Int8Converter int8Converter = new Int8Converter();

	@Override
	public float convert(byte[] bytes) {
		int valor = (int) this.int8Converter.convert(bytes);

		// Raw 75 gives 150 / 100 = 1.50.
		return this.round((valor * 2) / 100f);
	}

	private float round(float valor) {
		return new BigDecimal(valor).setScale(2, RoundingMode.HALF_UP).floatValue();
	}
}
