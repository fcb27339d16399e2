/*
 * Defines the device table's columns; each constant's ordinal is its column index.
 */
package br.com.galnotix.ecumanager.gui.principal.redecan;

public enum DispositivoRedeCanTableEnum {
    IMAGEM,
    NOME_PRODUTO,
    NUMERO_SERIE,
    VERSAO_SOFTWARE,
    VERSAO_DISPONIVEL,
    ATUALIZADO,
    BOOTLOADER,
    BOTAO;
}
