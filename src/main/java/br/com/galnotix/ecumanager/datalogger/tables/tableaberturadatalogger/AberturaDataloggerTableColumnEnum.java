/*
 * Columns of the log-selection table in display order; each ordinal is a column index.
 */
package br.com.galnotix.ecumanager.datalogger.tables.tableaberturadatalogger;

public enum AberturaDataloggerTableColumnEnum {
    SELECAO,
    LOG,
    FREQUENCIA,
    CANAIS,
    TEMPO
}
