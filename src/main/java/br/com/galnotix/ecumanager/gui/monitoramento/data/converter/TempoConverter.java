/*
 * Divides the 32-bit value by 10 and rounds half-up to one decimal through BigDecimal. For
 * example, 36000 gives 3600.0 and 15 gives 1.5.
 */
package br.com.galnotix.ecumanager.gui.monitoramento.data.converter;

import br.com.galnotix.ecumanager.datalogger.converter.IDataloggerConverter;
import br.com.galnotix.ecumanager.datalogger.converter.Int32Converter;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class TempoConverter implements IDataloggerConverter {

	private Int32Converter int32Converter = new Int32Converter();
	
	@Override
	public float convert(byte[] bytes) {
		float valor = int32Converter.convert(bytes);
		return round(valor / 10);
	}
	
	private float round(float valor) {
		return new BigDecimal(valor).setScale(1, RoundingMode.HALF_UP).floatValue();
	}

}
