/*
 * Declares three constants for map axis configuration choices, with no fields or behavior.
 */
package br.com.galnotix.ecumanager.data.mapa3d;

public enum ConfigEixoMapaEnum {
    EIXO_RPM,
    EIXO_MAP_TPS,
    EIXO_OPCOES;
}
