/*
 * Four field-less constants; MAX_MODULO_IGNICAO is last, with ordinal three.
 */
package br.com.galnotix.ecumanager.data.enuns;

public enum ModuloIgnicaoEnum {
	BOBINA_IGN_INTERNA,
	POWERSPARK,
	MSD,
	MAX_MODULO_IGNICAO
}
