/*
 * Declares an empty class with no fields or methods.
 */
package br.com.galnotix.ecumanager.gui.monitoramento.caixa;

public class CaixaGrafico {
}
