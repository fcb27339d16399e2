/*
 * Three levels whose trailing comments record ordinals zero through two.
 */
package br.com.galnotix.ecumanager.data.enuns;

public enum TaxaCompressaoMotorEnum
{
	ALTA,//0
	MEDIA,//1
	BAIXA;//2
}
