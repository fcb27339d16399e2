/*
 * Reads the first byte as unsigned, clamps it and divides by 100, giving two decimals.
 */
package br.com.galnotix.ecumanager.datalogger.converter;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class SondaWideDigitalConverter implements IDataloggerConverter {

	private Int8Converter int8Converter = new Int8Converter();

	@Override
	public float convert(byte[] bytes) {
		int valor = (int) this.int8Converter.convert(bytes);

		// Raw values below 59 report 0.58 and raw values above 130 report 1.31. Each sits one step
		// outside the range 0.59 to 1.30.
		if (valor < 59) {
			valor = 58;
		}
		else if (valor > 130) {
			valor = 131;
		}

		return this.round(valor / 100f);
	}

	private float round(float valor) {
		return new BigDecimal(valor).setScale(2, RoundingMode.HALF_UP).floatValue();
	}
}
