/*
 * Three outcome constants; their order fixes each ordinal value.
 */
package br.com.galnotix.ecumanager.data.enuns;

public enum SenhaEnum {
	
	ACERTOU_SENHA,
	ERROU_SENHA,
	BLOQUEADO_TEMPO
	
}
