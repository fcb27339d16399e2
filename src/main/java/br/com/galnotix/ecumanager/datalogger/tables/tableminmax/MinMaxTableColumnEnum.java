/*
 * Columns of the min/max table; their declaration order is the column index order used by
 * MinMaxTableModel.
 */
package br.com.galnotix.ecumanager.datalogger.tables.tableminmax;

public enum MinMaxTableColumnEnum {

	COR,
	CANAL,
	UNIDADE,
	VALOR_MIN,
	POS_MIN,
	VALOR_MAX,
	POS_MAX

}
