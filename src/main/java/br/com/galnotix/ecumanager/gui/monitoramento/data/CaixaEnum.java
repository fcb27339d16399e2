/*
 * Declares an enum with no constants, so it has no values.
 */
package br.com.galnotix.ecumanager.gui.monitoramento.data;

public enum CaixaEnum {
	
}
