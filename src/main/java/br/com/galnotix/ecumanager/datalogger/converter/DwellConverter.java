/*
 * Reads the first byte as unsigned, divides it by 10 and rounds half up to one decimal, so the
 * range runs from 0.0 to 25.5.
 */
package br.com.galnotix.ecumanager.datalogger.converter;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DwellConverter implements IDataloggerConverter {

	private Int8Converter int8Converter = new Int8Converter();

	@Override
	public float convert(byte[] bytes) {
		int valor = (int) this.int8Converter.convert(bytes);

		// Raw 32 gives 3.2.
		return this.round(valor / 10f);
	}

	private float round(float valor) {
		return new BigDecimal(valor).setScale(1, RoundingMode.HALF_UP).floatValue();
	}
}
