/*
 * Divides the 16-bit value by 10 and rounds half-up to one decimal through BigDecimal. For
 * example, 905 gives 90.5 and 7 gives 0.7.
 */
package br.com.galnotix.ecumanager.gui.monitoramento.data.converter;

import br.com.galnotix.ecumanager.datalogger.converter.IDataloggerConverter;
import br.com.galnotix.ecumanager.datalogger.converter.Int16Converter;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Int16DivididoPor10Converter implements IDataloggerConverter {

	private Int16Converter int16Converter = new Int16Converter();
	
	@Override
	public float convert(byte[] bytes) {
		float valor = int16Converter.convert(bytes);
		return round(valor / 10);
	}
	
	private float round(float valor) {
		return new BigDecimal(valor).setScale(1, RoundingMode.HALF_UP).floatValue();
	}

}
