package br.com.galnotix.ecumanager.gui.principal.assistente;

/**
 * Estagios em que o assistente de programação esta.
 *
 */
public enum EstagioAssistenteProgramacaoEnum {

	/**
	 * Each XXX_PASSO value is what Opcao_AssistenteProg_Passo.configurar maps to a row index; the
	 * non-PASSO values fall through its switch and show the welcome text.
	 */
	BEM_VINDO,
	NOME_MODULO, NOME_MODULO_PASSO,
	CONFIGURACOES_INICIAIS, CONFIGURACOES_INICIAIS_PASSO,
	GERAR_MAPA, GERAR_MAPA_PASSO,
	CALIBRAR_TPS, CALIBRAR_TPS_PASSO,
	ENTRADAS, ENTRADAS_PASSO,
	SAIDAS, SAIDAS_PASSO,
	NOME_MAPA, NOME_MAPA_PASSO;

}
