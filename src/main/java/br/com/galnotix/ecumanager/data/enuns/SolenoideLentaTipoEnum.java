/*
 * Two type constants; reordering them would swap their ordinal values.
 */
package br.com.galnotix.ecumanager.data.enuns;

public enum SolenoideLentaTipoEnum
{
	LENTA_TIPO_PWM,
	LENTA_TIPO_ABRE_FECHA;
}
