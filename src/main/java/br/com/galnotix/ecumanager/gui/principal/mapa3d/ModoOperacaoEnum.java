package br.com.galnotix.ecumanager.gui.principal.mapa3d;

/**
 * Modo de operação usado no mapa 3d.
 */
public enum ModoOperacaoEnum {
    /**
     * Constant order is used as the ordinal of the value read from the ECU; do not reorder.
     */
    ASPIRADO_TPS,
    ASPIRADO_MAP,
    TURBO_MAP
}
