/*
 * Turns an unsigned byte count into a signed value in steps of 0.25. A zero point is fixed at
 * construction, and counts above it are positive while counts below it are negative.
 */
package br.com.galnotix.ecumanager.datalogger.converter;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class GrausApmsConverter implements IDataloggerConverter {

	private Int8Converter int8Converter = new Int8Converter();
	private static final float INCREMENTO = 0.25f;
	private boolean correcao;
	private int zero;

	/**
	 * The flag picks the zero point: 60 when true and 80 when false. It cannot change afterwards.
	 */
	public GrausApmsConverter(boolean principal) {
		if (principal) {
			zero = 60;
		}
		else {
			zero = 80;
		}
	}

	@Override
	public float convert(byte[] bytes) {
		int parcelas = (int) this.int8Converter.convert(bytes);
		float retorno;
		// With zero 60, raw 64 gives 4 * 0.25 = 1.0. Raw 56 takes the next branch and gives -1.0.
		if (parcelas > zero) {
			retorno = (parcelas - zero) * INCREMENTO;
		}
		else if (parcelas < zero) {
			retorno = INCREMENTO * (zero - parcelas) * -1f;
		}
		else {
			retorno = 0f;
		}

		return this.round(retorno);
	}

	private float round(float valor) {
		return new BigDecimal(valor).setScale(2, RoundingMode.HALF_UP).floatValue();
	}
}
