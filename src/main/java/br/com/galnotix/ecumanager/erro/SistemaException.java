/*
 * Checked exception type with no fields or constructors of its own.
 */
package br.com.galnotix.ecumanager.erro;

public class SistemaException extends Exception {}
