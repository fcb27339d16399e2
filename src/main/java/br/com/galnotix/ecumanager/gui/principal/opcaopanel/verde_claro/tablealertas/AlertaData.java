/*
 * Mutable bean holding one row of the alerts table: the alert, its colour, a description and
 * whether it is active. Each getter returns what its setter last stored.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.verde_claro.tablealertas;

import br.com.galnotix.ecumanager.gui.alertas.AlertaEnum;

import java.awt.Color;

/**
 * Uma linha da tabela de alertas.
 */
public class AlertaData
{
	private AlertaEnum alerta;
	private Color cor;
	private String descricao;
	/**
	 * Starts false until setAtivo is called; the other three fields start null.
	 */
	private boolean ativo;

	public AlertaEnum getAlerta()
	{
		return alerta;
	}

	public void setAlerta(AlertaEnum alerta)
	{
		this.alerta = alerta;
	}

	public Color getCor()
	{
		return cor;
	}

	public void setCor(Color cor)
	{
		this.cor = cor;
	}

	public String getDescricao()
	{
		return descricao;
	}

	public void setDescricao(String descricao)
	{
		this.descricao = descricao;
	}

	public boolean isAtivo()
	{
		return ativo;
	}

	public void setAtivo(boolean ativo)
	{
		this.ativo = ativo;
	}
}
