/*
 * Truncates the 8-bit value to an int, divides by 100 and rounds half-up to two decimals through
 * BigDecimal. For example, 98 gives 0.98.
 */
package br.com.galnotix.ecumanager.gui.monitoramento.data.converter;

import br.com.galnotix.ecumanager.datalogger.converter.IDataloggerConverter;
import br.com.galnotix.ecumanager.datalogger.converter.Int8Converter;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class SondaWideDigitalConverter implements IDataloggerConverter {

	private Int8Converter int8Converter = new Int8Converter();
	
	@Override
	public float convert(byte[] bytes) {
		int valor = (int)int8Converter.convert(bytes);
		return round(valor / 100f);
	}
	
	private float round(float valor) {
		return new BigDecimal(valor).setScale(2, RoundingMode.HALF_UP).floatValue();
	}


}
