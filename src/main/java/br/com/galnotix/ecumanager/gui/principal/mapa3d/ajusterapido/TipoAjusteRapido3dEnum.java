/*
 * Four constants; TelaAjusteRapido3d switches on INJ_BANCADA_A, INJ_BANCADA_B and IGNICAO.
 */
package br.com.galnotix.ecumanager.gui.principal.mapa3d.ajusterapido;

public enum TipoAjusteRapido3dEnum {
	NENHUM,
	INJ_BANCADA_A,
	INJ_BANCADA_B,
	IGNICAO,
}
