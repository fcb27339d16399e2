/*
 * Enumerates three connected-device kinds: ECU, MONITOR_CAN and OUTRO.
 */
package br.com.galnotix.ecumanager.data;

public enum DispositivoConectadoEnum {
    ECU,
    MONITOR_CAN,
    OUTRO
}
