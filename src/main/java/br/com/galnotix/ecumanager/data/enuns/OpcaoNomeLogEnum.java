/*
 * Five field-less constants; VAZIO is last, with ordinal four.
 */
package br.com.galnotix.ecumanager.data.enuns;

public enum OpcaoNomeLogEnum {
	NOME_MODULO,
	NUMERO_MAPA,
	NOME_MAPA,
	NUMERO_LOG,
	VAZIO;
}
