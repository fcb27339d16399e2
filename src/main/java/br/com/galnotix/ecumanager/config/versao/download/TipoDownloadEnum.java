/*
 * The three update kinds the download dialog fetches and installs.
 */
package br.com.galnotix.ecumanager.config.versao.download;

public enum TipoDownloadEnum {
    ECU_MANAGER,
    FIRMWARE,
    FIRMWARE_CAN
}
