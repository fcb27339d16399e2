/*
 * Four behaviour constants, with ordinals zero to three in declared order.
 */
package br.com.galnotix.ecumanager.data.enuns;

public enum SondaCorteEnum
{
	ZERAR_DURANTE,
	CONTINAR,
	PARAR_ZERAR,
	CONGELAR_DURANTE;
}
