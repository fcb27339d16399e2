/*
 * Declares four constants, with no fields or methods, naming 3D map types.
 */
package br.com.galnotix.ecumanager.gui.principal.mapa3d;

public enum TipoMapa3dEnum {
	INJECAO_BANCADA_A,
	INJECAO_BANCADA_B,
	IGNICAO,
	SONDA_LEARN	
}
