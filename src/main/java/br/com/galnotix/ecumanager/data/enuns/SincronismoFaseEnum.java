/*
 * Two constants, ANTES_PMS_1 at ordinal 0 and APOS_PMS_1 at 1.
 */
package br.com.galnotix.ecumanager.data.enuns;

public enum SincronismoFaseEnum
{
	ANTES_PMS_1,
	APOS_PMS_1;
}
