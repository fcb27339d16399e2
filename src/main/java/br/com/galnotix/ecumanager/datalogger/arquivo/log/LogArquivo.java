package br.com.galnotix.ecumanager.datalogger.arquivo.log;

import br.com.galnotix.ecumanager.datalogger.data.ControleLargadaItem;
import br.com.galnotix.ecumanager.datalogger.data.ControleTracaoMarcha;
import br.com.galnotix.ecumanager.datalogger.data.LogInformacao;
import br.com.galnotix.ecumanager.datalogger.data.Tag;

import java.util.List;

/**
 * Conteúdo do arquivo de log (.lpandoo), gravado em XML pelo XStream. Os nomes dos campos são os
 * nomes dos elementos do XML.
 */
public class LogArquivo
{
	/**
	 * Versão do formato do arquivo
	 */
	private String versao;
	/**
	 * XStream writes fields in declaration order, so new fields must go before chave. Renaming a
	 * field changes its element name, and files written before no longer match.
	 */
	private LogInformacao informacao;
	private Tag[] tags;
	private boolean acompanharPonteiro;
	private String tipoControle;
	private boolean controleLargadaHabilitado;
	private String controleLargadaModo;
	private List<ControleLargadaItem> controleLargada;
	private List<ControleTracaoMarcha> controleTracao;
	private List<LogArquivoCanal> canais;
	/**
	 * Texto do arquivo do mapa da ECU gravado junto com o log
	 */
	private String mapa;
	/**
	 * Texto do arquivo do mapa PowerGrip gravado junto com o log
	 */
	private String mapaPowerGrip;
	/**
	 * Assinatura SHA-1 do arquivo. Deve ser o último campo: na leitura, a penúltima linha do
	 * arquivo é trocada pela chave provisória para recalcular a assinatura.
	 */
	private String chave;

	public String getVersao()
	{
		return versao;
	}

	public void setVersao(String versao)
	{
		this.versao = versao;
	}

	public LogInformacao getInformacao()
	{
		return informacao;
	}

	public void setInformacao(LogInformacao informacao)
	{
		this.informacao = informacao;
	}

	public Tag[] getTags()
	{
		return tags;
	}

	public void setTags(Tag[] tags)
	{
		this.tags = tags;
	}

	public boolean isAcompanharPonteiro()
	{
		return acompanharPonteiro;
	}

	public void setAcompanharPonteiro(boolean acompanharPonteiro)
	{
		this.acompanharPonteiro = acompanharPonteiro;
	}

	public String getTipoControle()
	{
		return tipoControle;
	}

	public void setTipoControle(String tipoControle)
	{
		this.tipoControle = tipoControle;
	}

	public boolean isControleLargadaHabilitado()
	{
		return controleLargadaHabilitado;
	}

	public void setControleLargadaHabilitado(boolean controleLargadaHabilitado)
	{
		this.controleLargadaHabilitado = controleLargadaHabilitado;
	}

	public String getControleLargadaModo()
	{
		return controleLargadaModo;
	}

	public void setControleLargadaModo(String controleLargadaModo)
	{
		this.controleLargadaModo = controleLargadaModo;
	}

	public List<ControleLargadaItem> getControleLargada()
	{
		return controleLargada;
	}

	public void setControleLargada(List<ControleLargadaItem> controleLargada)
	{
		this.controleLargada = controleLargada;
	}

	public List<ControleTracaoMarcha> getControleTracao()
	{
		return controleTracao;
	}

	public void setControleTracao(List<ControleTracaoMarcha> controleTracao)
	{
		this.controleTracao = controleTracao;
	}

	public List<LogArquivoCanal> getCanais()
	{
		return canais;
	}

	public void setCanais(List<LogArquivoCanal> canais)
	{
		this.canais = canais;
	}

	public String getMapa()
	{
		return mapa;
	}

	public void setMapa(String mapa)
	{
		this.mapa = mapa;
	}

	public String getMapaPowerGrip()
	{
		return mapaPowerGrip;
	}

	public void setMapaPowerGrip(String mapaPowerGrip)
	{
		this.mapaPowerGrip = mapaPowerGrip;
	}

	public String getChave()
	{
		return chave;
	}

	public void setChave(String chave)
	{
		this.chave = chave;
	}
}
