package br.com.galnotix.ecumanager.datalogger.arquivo.config;

import br.com.galnotix.ecumanager.datalogger.data.Canal;

import java.util.ArrayList;
import java.util.List;

/**
 * Classe da configuração do datalogger.
 */
public class ArquivoConfigDatalogger
{
	/**
	 * Stays 0 when never set, including for a config created because no file exists.
	 */
	private int idCanalPadrao;
	private String nomeLogPadrao;
	/**
	 * Both lists start empty so a new config can be used at once. The getters return these same
	 * lists, so changes made through them are kept until the next save.
	 */
	private List<Canal> canais = new ArrayList<>();
	private List<Integer> ordemCanais = new ArrayList<>();

	/**
	 * @return o iD do canal que será selecionado quando o programa for iniciado
	 */
	public int getIdCanalPadrao()
	{
		return idCanalPadrao;
	}

	/**
	 * Seta o ID do canal padrão
	 * 
	 * @param idCanalPadrao
	 *            o id do canal padrão
	 */
	public void setIdCanalPadrao(int idCanalPadrao)
	{
		this.idCanalPadrao = idCanalPadrao;
	}

	/**
	 * @return o nome base do log que será utilizado ao salvar o arquivo
	 */
	public String getNomeLogPadrao()
	{
		return nomeLogPadrao;
	}

	/**
	 * Seta o nome padrão a ser usado quando o log for salvo
	 * 
	 * @param nomeLogPadrao
	 *            o nome padrão
	 */
	public void setNomeLogPadrao(String nomeLogPadrao)
	{
		this.nomeLogPadrao = nomeLogPadrao;
	}

	/**
	 * @return a configuração dos canais utilizados no datalogger
	 */
	public List<Canal> getCanais()
	{
		return canais;
	}

	/**
	 * Seta a configuração dos canais do datalogger
	 * 
	 * @param canais
	 *            a lista de configuração dos canais
	 */
	public void setCanais(List<Canal> canais)
	{
		this.canais = canais;
	}

	/**
	 * @return a lista com a ordem e inclusão dos canais carregados na grade
	 */
	public List<Integer> getOrdemCanais()
	{
		return ordemCanais;
	}

	/**
	 * Seta a ordem e inclusão dos canais carregados na grade
	 * 
	 * @param ordemCanais
	 *            a lista de ordem e inclusão
	 */
	public void setOrdemCanais(List<Integer> ordemCanais)
	{
		this.ordemCanais = ordemCanais;
	}
}
