/*
 * Divides the 8-bit value by 10 and rounds half-up to one decimal through BigDecimal. For example,
 * 25 gives 2.5 and 100 gives 10.0.
 */
package br.com.galnotix.ecumanager.gui.monitoramento.data.converter;

import br.com.galnotix.ecumanager.datalogger.converter.IDataloggerConverter;
import br.com.galnotix.ecumanager.datalogger.converter.Int8Converter;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Tempo10Converter implements IDataloggerConverter {

	private Int8Converter int8Converter = new Int8Converter();
	
	@Override
	public float convert(byte[] bytes) {
		float valor = int8Converter.convert(bytes);
		return round(valor / 10);
	}
	
	private float round(float valor) {
		return new BigDecimal(valor).setScale(1, RoundingMode.HALF_UP).floatValue();
	}

}
