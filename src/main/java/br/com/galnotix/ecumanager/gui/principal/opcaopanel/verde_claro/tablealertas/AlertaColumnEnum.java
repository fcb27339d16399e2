/*
 * Table columns for the alert list; each ordinal is a column index.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.verde_claro.tablealertas;

public enum AlertaColumnEnum
{
	COR,
	DESCRICAO,
	ATIVO,
	CONFIRMA
}
