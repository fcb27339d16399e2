/*
 * Five plain constants; CONCLUIDO comes first, so its ordinal is zero.
 */
package br.com.galnotix.ecumanager.data.enuns;

public enum PassosAssistenteProgramacaoEnum {
	CONCLUIDO,
	CONFIG_INICIAL,
	GERAR_MAPA_BASICO,
	CALIBRAR_TPS,
	FALHA_TPS
}
