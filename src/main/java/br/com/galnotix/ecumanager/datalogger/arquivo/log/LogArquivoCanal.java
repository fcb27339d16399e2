package br.com.galnotix.ecumanager.datalogger.arquivo.log;

import br.com.galnotix.ecumanager.datalogger.data.Canal;

/**
 * Canal gravado no arquivo de log: a configuração do canal e as suas amostras.
 */
public class LogArquivoCanal
{
	private Canal configuracaoCanal;
	/**
	 * Holds one float per sample. The setter keeps the caller's array, not a copy.
	 */
	private float[] valores;

	public Canal getConfiguracaoCanal()
	{
		return configuracaoCanal;
	}

	public void setConfiguracaoCanal(Canal configuracaoCanal)
	{
		this.configuracaoCanal = configuracaoCanal;
	}

	public float[] getValores()
	{
		return valores;
	}

	public void setValores(float[] valores)
	{
		this.valores = valores;
	}
}
