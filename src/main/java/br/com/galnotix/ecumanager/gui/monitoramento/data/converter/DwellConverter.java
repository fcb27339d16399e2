/*
 * Divides the 16-bit value by 10 and rounds half-up to two decimals through BigDecimal. For
 * example, 37 gives 3.7 and 125 gives 12.5.
 */
package br.com.galnotix.ecumanager.gui.monitoramento.data.converter;

import br.com.galnotix.ecumanager.datalogger.converter.IDataloggerConverter;
import br.com.galnotix.ecumanager.datalogger.converter.Int16Converter;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DwellConverter implements IDataloggerConverter {

	private Int16Converter int16Converter = new Int16Converter();
	
	@Override
	public float convert(byte[] bytes) {
		float valor = int16Converter.convert(bytes);
		return round(valor / 10);
	}

	private float round(float valor) {
		return new BigDecimal(valor).setScale(2, RoundingMode.HALF_UP).floatValue();
	}

}
