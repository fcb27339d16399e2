/*
 * Declares six item kinds: INT8, INT16, MATRIZ8, MATRIZ16, FLAG, FLAG_REGION.
 */
package br.com.galnotix.ecumanager.data;

public enum TipoItemMotorMapaEnum {INT8,INT16,MATRIZ8,MATRIZ16,FLAG,FLAG_REGION}
