/*
 * Columns of the tag table, in the index order TagTableModel uses.
 */
package br.com.galnotix.ecumanager.datalogger.tables.tabletag;

public enum TagTableColumnEnum {

	POSICAO,
	NOME
	
}
