/*
 * Two mode constants, LENTA_MODO_RPM first with ordinal zero.
 */
package br.com.galnotix.ecumanager.data.enuns;

public enum SolenoideLentaModoEnum
{
	LENTA_MODO_RPM,
	LENTA_MODO_TEMP_MOTOR;
}
