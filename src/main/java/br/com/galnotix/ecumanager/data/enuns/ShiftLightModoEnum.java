/*
 * Three mode constants; ordinals follow declaration order, starting at zero.
 */
package br.com.galnotix.ecumanager.data.enuns;

public enum ShiftLightModoEnum
{
	VALOR_UNICO,
	MARCHA_RPM,
	MARCHA_VELOCIDADE;
}
