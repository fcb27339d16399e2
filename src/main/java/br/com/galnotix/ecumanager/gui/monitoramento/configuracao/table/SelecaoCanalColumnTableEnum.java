/*
 * Defines the two columns of the channel selection table, in display order.
 */
package br.com.galnotix.ecumanager.gui.monitoramento.configuracao.table;

public enum SelecaoCanalColumnTableEnum {
	DESCRICAO, UNIDADE_MEDIDA;
}
