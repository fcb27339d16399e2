/*
 * Names six application modules as plain constants with no data or methods.
 */
package br.com.galnotix.ecumanager.gui.principal;

public enum ModuloEnum {
	ECUMANAGER,
	POWERGRIP,
	DATALOGGER,
	IMAGENS,
	MANUAIS,
	SUPORTE
}
