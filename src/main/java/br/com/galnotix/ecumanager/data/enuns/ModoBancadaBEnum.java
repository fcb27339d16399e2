/*
 * Three field-less constants; B_NAO_UTILIZADA is last, with ordinal two.
 */
package br.com.galnotix.ecumanager.data.enuns;

public enum ModoBancadaBEnum {
	B_SIMULTANEO,
	B_INDEPENDENTE,
	B_NAO_UTILIZADA;
}
