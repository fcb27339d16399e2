/*
 * Adjustment kinds; each sets the dialog's field limits and option panel.
 */
package br.com.galnotix.ecumanager.gui.chart.linha.ajusterapido;

public enum TipoAjusteRapidoEnum {
    NENHUM,
    TEMPOS_INJ,
    PORCENTAGEM,
    GRAUS_APMS,
    GRAUS_APMS_CORRECAO,
    GRAUS_APMS_AVANCO_INJ;
}
