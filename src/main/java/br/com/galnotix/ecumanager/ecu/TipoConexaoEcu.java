/*
 * Connection state: normal ECU, bootloader, or no device.
 */
package br.com.galnotix.ecumanager.ecu;

public enum TipoConexaoEcu {
    ECU,
    BOOTLOADER,
    NENHUM
}
