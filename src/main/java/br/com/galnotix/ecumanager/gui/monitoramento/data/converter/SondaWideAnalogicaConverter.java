/*
 * Truncates the 16-bit value to an int, divides by 1000 and rounds half-up to three decimals. For
 * example, 1020 gives 1.02 and 875 gives 0.875.
 */
package br.com.galnotix.ecumanager.gui.monitoramento.data.converter;

import br.com.galnotix.ecumanager.datalogger.converter.IDataloggerConverter;
import br.com.galnotix.ecumanager.datalogger.converter.Int16Converter;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class SondaWideAnalogicaConverter implements IDataloggerConverter {

	private Int16Converter int16Converter = new Int16Converter();
	
	@Override
	public float convert(byte[] bytes) {
		int valor = (int)int16Converter.convert(bytes);
		return round(valor / 1000f);
	}
	
	private float round(float valor) {
		return new BigDecimal(valor).setScale(3, RoundingMode.HALF_UP).floatValue();
	}

}
