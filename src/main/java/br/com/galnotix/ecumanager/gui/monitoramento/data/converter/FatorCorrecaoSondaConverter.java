/*
 * Subtracts 1000 from the 16-bit value, divides by 10 and rounds half-up to one decimal. For
 * example, 1050 gives 5.0 and 950 gives -5.0.
 */
package br.com.galnotix.ecumanager.gui.monitoramento.data.converter;

import br.com.galnotix.ecumanager.datalogger.converter.IDataloggerConverter;
import br.com.galnotix.ecumanager.datalogger.converter.Int16Converter;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class FatorCorrecaoSondaConverter implements IDataloggerConverter {

	private Int16Converter int16Converter = new Int16Converter();
	
	@Override
	public float convert(byte[] bytes) {
		float valor = int16Converter.convert(bytes);
		return round((valor - 1000) / 10);
	}
	
	private float round(float valor) {
		return new BigDecimal(valor).setScale(1, RoundingMode.HALF_UP).floatValue();
	}

}
