/*
 * Decodes a 16-bit value as value / 819, rounded half-up to two decimals through BigDecimal. For
 * example, 2048 gives 2.5006…, returned as 2.5.
 */
package br.com.galnotix.ecumanager.gui.monitoramento.data.converter;

import br.com.galnotix.ecumanager.datalogger.converter.IDataloggerConverter;
import br.com.galnotix.ecumanager.datalogger.converter.Int16Converter;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class ADConverter implements IDataloggerConverter {

	private Int16Converter int16Converter = new Int16Converter();
	
	@Override
	public float convert(byte[] bytes) {
		float valor = int16Converter.convert(bytes);
		return round(valor / 819);
	}
	
	private float round(float valor) {
		return new BigDecimal(valor).setScale(2, RoundingMode.HALF_UP).floatValue();
	}

}
