/*
 * Translates an unsigned byte through a table that is built once in the constructor. The table has
 * 256 entries, with byte 125 as 0. The constructor fills it outward from that point: in steps of
 * 0.5 up to ±30, then in steps of 1. The float overload runs the other way, from a value back to
 * its byte position.
 */
package br.com.galnotix.ecumanager.datalogger.converter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

public class PorcentagemConverter implements IDataloggerConverter {

	private Int8Converter int8Converter = new Int8Converter();
	private static final int ZERO = 125;
	private HashMap<Byte, Float> mapValor = new HashMap<Byte, Float>();

	public PorcentagemConverter() {
		float valor = 0f;
		double decremento;
		// Counting down from 125, byte 65 reaches -30.0. From then on each step is -1, so byte 64
		// is -31 and byte 0 is -95.
		for (int parcela = 124; parcela >= 0; parcela--) {
			if (valor <= -30d) {
				decremento = 1d;
			}
			else {
				decremento = 0.5;
			}
			valor = this.round(valor - decremento);
			this.add(parcela, valor);
		}
		valor = 0f;
		this.add(125, valor);

		double incremento;
		// Byte 185 reaches 30.0. After that the steps are 1, so byte 186 is 31 and byte 255 is
		// 100.
		for (int parcela = 126; parcela <= 255; parcela++) {
			if (valor >= 30f) {
				incremento = 1d;
			}
			else {
				incremento = 0.5;
			}
			valor = this.round(valor + incremento);
			this.add(parcela, valor);
		}
	}

	private void add(int parcela, float valor) {
		// Positions 128 to 255 are stored under negative byte keys. The lookup applies the same
		// cast, so the keys still match.
		this.mapValor.put((byte)parcela, valor);
	}

	@Override
	public float convert(byte[] bytes) {
		int parcela = (int) this.int8Converter.convert(bytes);

		return this.mapValor.get((byte)parcela).floatValue();
	} 

	/**
	 * The table values rise strictly with their position, so counting the entries below the given
	 * value finds its position. For example, 0f gives 125, and anything above 100 gives 256.
	 */
	public int convert(float valor) {
		int parcela = 0;
		for (float v: this.mapValor.values()) {
			if (v < valor) {
				parcela++;
			}
		}

		return parcela;
	}

	private float round(double valor) {
		return new BigDecimal(valor).setScale(1, RoundingMode.HALF_UP).floatValue();
	}
}
