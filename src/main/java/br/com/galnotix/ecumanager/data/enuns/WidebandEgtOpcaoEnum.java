/*
 * Two options, WIDEBAD at ordinal zero and EGT at one.
 */
package br.com.galnotix.ecumanager.data.enuns;

public enum WidebandEgtOpcaoEnum {

	WIDEBAD,
	EGT;

}
