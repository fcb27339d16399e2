/*
 * Three mode constants; appending new ones keeps existing ordinals unchanged.
 */
package br.com.galnotix.ecumanager.data.enuns;

public enum SolenoideBoosterModoEnum
{
	POR_BOTAO_CORTE,
	POR_TEMPO,
	POR_VELOCIDADE;
}
