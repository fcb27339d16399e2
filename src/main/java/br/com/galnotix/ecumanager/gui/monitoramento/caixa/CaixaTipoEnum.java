/*
 * Box kinds; CaixaGrande, CaixaDupla and CaixaSonda each report theirs from getTipo.
 */
package br.com.galnotix.ecumanager.gui.monitoramento.caixa;

public enum CaixaTipoEnum {
    VAZIO, CAIXA_GRANDE, CAIXA_DUPLA, CAIXA_SONDA, CAIXA_GRAFICO
}
