/*
 * Three TIPO_BOBINA constants, with ordinals zero to two in declared order.
 */
package br.com.galnotix.ecumanager.data.enuns;

public enum TipoBobinaEnum
{
	TIPO_BOBINA_SIMPLES,
	TIPO_BOBINA_DUPLA,
	TIPO_BOBINA_INDIVIDUAL;

}
