/*
 * Fourteen field-less constants, COMANDO_F1 through COMANDO_N4, carrying only a name and an
 * ordinal.
 */
package br.com.galnotix.ecumanager.data.enuns;

public enum MonitoramentoComandoEnum {
	COMANDO_F1,
	COMANDO_F2,
	COMANDO_F3,
	COMANDO_M1,
	COMANDO_S1,
	COMANDO_D1,
	COMANDO_D2,
	COMANDO_D3,
	COMANDO_C1,
	COMANDO_C2,
	COMANDO_N1,
	COMANDO_N2,
	COMANDO_N3,
	COMANDO_N4;
}
