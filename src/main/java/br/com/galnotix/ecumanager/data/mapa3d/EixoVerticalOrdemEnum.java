/*
 * Declares two constants, CRESCENTE and DECRESCENTE, for the vertical axis order.
 */
package br.com.galnotix.ecumanager.data.mapa3d;

public enum EixoVerticalOrdemEnum {
    CRESCENTE, DECRESCENTE
}
