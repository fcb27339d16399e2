/*
 * Holds one recorded engine sample and renders it as HTML text with rpm, MAP, TPS and a decoded
 * oxygen sensor reading. The sonda int packs the sensor type in bits 12 to 15 and the reading in
 * the low 12 bits; processarSonda decodes it and chooses the range checks and unit for the type.
 */
package br.com.galnotix.ecumanager.data.mapa3d.rastro;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class RastroMapa3d {

	private int			rpm;
	private double		map;
	private double		tps;
	private int			tpsRaw;
	private int			sonda;

	/**
	 * Built once on the first getValorExibicao call and then reused; setters called afterwards do
	 * not rebuild it.
	 */
	private String		valorExibicao	= null;

	public int getRpm() {
		return rpm;
	}

	public void setRpm(int rpm) {
		this.rpm = rpm;
	}

	public double getMap() {
		return map;
	}

	public void setMap(double map) {
		this.map = map;
	}

	public double getTps() {
		return tps;
	}

	public void setTps(double tps) {
		this.tps = tps;
	}

	public int getTpsRaw() {
		return tpsRaw;
	}

	public void setTpsRaw(int tpsRaw) {
		this.tpsRaw = tpsRaw;
	}

	public int getSonda() {
		return sonda;
	}

	public void setSonda(int sonda) {
		this.sonda = sonda;
	}

	public String getValorExibicao() {
		if (valorExibicao == null) {
			// tpsRaw 0xFFFF shows "---" instead of a TPS number; %,d and %,.02f group digits by
			// the default locale.
			valorExibicao = "<html>RPM: <b>" + String.format("%,d", rpm) + " rpm</b>" + "<br/>MAP: <b>" + String.format("%,.02f", map) + " bar</b>"
					+ "<br/>TPS: <b>" + (tpsRaw == 0xFFFF ? "---" : String.format("%.01f", tps)) + "%</b>" + "<br/>Sonda: <b>" + processarSonda() + "</b></html>";
		}
		return valorExibicao;
	}

	/**
	 * Tipo da sonda nos 4 bits altos: 0 = lambda wideband analógica, <br>
	 * 1 a 8 = lambda wideband digital, 15 = lambda narrow. <br>
	 * processar valores vindos da sonda.
	 */
	private String processarSonda() {
		boolean sondaWidebandAnalogica = false;
		boolean sondaWidebandDigital = false;
		boolean sondaNarrowband = false;

		int valorInt = sonda;
		// Example: sonda 0x1384 gives type 1 (digital wideband) and reading 0x384 = 900, shown as
		// 0.90 λ.
		int tipo = (valorInt >> 12) & 0xF;
		switch (tipo) {
		case 0:
			sondaWidebandAnalogica = true;
			break;
		case 15:
			sondaNarrowband = true;
			break;
		default:
			// Types 9 to 14 are not decoded and show "---" with no unit.
			if (tipo >= 0x1 && tipo <= 0x8) {
				sondaWidebandDigital = true;
				break;
			}
			return "---";
		}

		valorInt = valorInt & 0xFFF;

		float valor;
		float rangeMin, rangeMax;
		String formato;
		String unidadeMedida;
		if (sondaNarrowband) {
			rangeMin = 0;
			rangeMax = 1000;
			// Narrowband counts are 5 mV each, e.g. 100 gives 500 mV; no range check is applied to
			// this type.
			valor = valorInt * 5;
			formato = "#,##0";
			unidadeMedida = "mV";
		} else {
			if (sondaWidebandDigital) {
				rangeMin = 0.58f;
				rangeMax = 1.31f;
			} else {

				rangeMin = 0.64f;
				rangeMax = 1.31f;
			}
			// Wideband counts are thousandths of lambda, rounded to two places.
			valor = round(valorInt / 1000.0f);
			formato = "#,##0.00";
			unidadeMedida = "λ";
		}
		DecimalFormat format = new DecimalFormat(formato);
		String valorStr = "";
		if (!sondaWidebandAnalogica && !sondaWidebandDigital) {
			valorStr = format.format(valor);
		} else {

			// Out of range: zero on an analog sensor shows "---"; 0.2 or more shows "...."; below
			// 0.2 shows an error code in hundredths, e.g. a digital reading of 0 gives E00 and
			// 0.05 gives E05.
			if (valor < rangeMin || valor > rangeMax) {
				if (valor == 0 && sondaWidebandAnalogica) {
					valorStr = "---";
					unidadeMedida = "";
				} else if (valor >= 0.2f) {
					valorStr = "....";
				} else {
					int valorRound = Math.round(valor * 100);
					valorStr = String.format("E%02d", valorRound);
					unidadeMedida = "";
				}
			} else {

				// Inside the range the reading can equal rangeMax at most, so "Hi" means exactly
				// 1.31 and "Lo" exactly the lower limit.
				if (valor == rangeMin) {
					valorStr = "Lo";
					unidadeMedida = "";
				} else if (valor >= rangeMax) {
					valorStr = "Hi";
					unidadeMedida = "";
				} else {
					valorStr = format.format(valor);

				}
			}
		}
		// The space is always added, so outputs with an emptied unit end in a trailing space.
		return valorStr + " " + unidadeMedida;
	}

	private float round(float valor) {
		return new BigDecimal(valor).setScale(2, RoundingMode.HALF_UP).floatValue();
	}

}
