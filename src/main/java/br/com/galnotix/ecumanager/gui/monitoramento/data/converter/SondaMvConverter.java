/*
 * Rounds the 16-bit value to the nearest int and multiplies by 5, with no further rounding. For
 * example, 90 gives 450.
 */
package br.com.galnotix.ecumanager.gui.monitoramento.data.converter;

import br.com.galnotix.ecumanager.datalogger.converter.IDataloggerConverter;
import br.com.galnotix.ecumanager.datalogger.converter.Int16Converter;

public class SondaMvConverter implements IDataloggerConverter {

	Int16Converter int16Converter = new Int16Converter();
	
	@Override
	public float convert(byte[] bytes) {
		int valor = Math.round(int16Converter.convert(bytes));
		return valor * 5;
	}

}
