package br.com.galnotix.ecumanager.gui.principal.mapaconvertido;

/**
 * Lista de colunas da tabela de detalhes do mapa convertido.
 */
public enum MapaConvertidoColumnEnum {
    /**
     * Declaration order is the column order; the table model indexes values() by column number and
     * the details screen uses ordinal() for CAMPO's width.
     */
    CAMPO,
    OLD_VALUE,
    NEW_VALUE;

}
