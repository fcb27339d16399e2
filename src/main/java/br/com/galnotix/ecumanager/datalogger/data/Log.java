package br.com.galnotix.ecumanager.datalogger.data;

import br.com.galnotix.ecumanager.datalogger.util.comparer.LogConfiguracaoComparer;
import br.com.galnotix.ecumanager.mapa.MapaFormato;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Log aberto em memória. É copiado de/para LogArquivo por LogArquivoGravacao; campos ausentes no
 * arquivo chegam como null, por isso os setters do tipo e das listas de controle trocam null
 * pelos valores iniciais.
 */
public class Log {

	private LogInformacao informacao;
	/**
	 * setListaDados and setListaTags store null as given, unlike the control setters.
	 */
	private List<DataCanal> listaDados = new ArrayList<>();
	private List<Tag> listaTags = new ArrayList<>();
	private boolean acompanharPonteiro;
	/** "L" = controle de largada, "T" = controle de tração */
	private String tipoControle = "L";
	private boolean controleLargadaHabilitado;
	/** "V" = por velocidade, "T" = por tempo */
	private String controleLargadaModo;
	private List<ControleLargadaItem> controleLargada = new ArrayList<>();
	/** Índice 0 = primeira marcha */
	private List<ControleTracaoMarcha> controleTracao = new ArrayList<>();
	private MapaFormato mapa;
	private MapaFormato mapaPowerGrip;
	/** Endereço do arquivo; null quando o log nunca foi salvo */
	private String enderecoArquivo;
	/** Canal exibido no gráfico de barras (não é gravado) */
	private int idCanalExibicao;
	/** Texto comparativo da configuração no momento em que o log foi aberto ou salvo */
	private String resumo;

	/**
	 * @return true quando a configuração mudou desde que o log foi aberto ou salvo (sempre true
	 *         para um log baixado da ECU e ainda não salvo)
	 */
	public boolean verificarAlteracaoConfiguracao() {
		// resumo stays null until setResumo is called. Until then this returns true unless the
		// generated text is also null.
		return !Objects.equals(resumo, LogConfiguracaoComparer.gerarTextoComparativo(this));
	}

	public LogInformacao getInformacao() {
		return informacao;
	}

	public void setInformacao(LogInformacao informacao) {
		this.informacao = informacao;
	}

	public List<DataCanal> getListaDados() {
		return listaDados;
	}

	public void setListaDados(List<DataCanal> listaDados) {
		this.listaDados = listaDados;
	}

	public List<Tag> getListaTags() {
		return listaTags;
	}

	public void setListaTags(List<Tag> listaTags) {
		this.listaTags = listaTags;
	}

	public boolean isAcompanharPonteiro() {
		return acompanharPonteiro;
	}

	public void setAcompanharPonteiro(boolean acompanharPonteiro) {
		this.acompanharPonteiro = acompanharPonteiro;
	}

	public String getTipoControle() {
		return tipoControle;
	}

	public void setTipoControle(String tipoControle) {
		// A null read from the file becomes "L", so getTipoControle never returns null.
		this.tipoControle = tipoControle != null ? tipoControle : "L";
	}

	public boolean isControleLargadaHabilitado() {
		return controleLargadaHabilitado;
	}

	public void setControleLargadaHabilitado(boolean controleLargadaHabilitado) {
		this.controleLargadaHabilitado = controleLargadaHabilitado;
	}

	public String getControleLargadaModo() {
		return controleLargadaModo;
	}

	public void setControleLargadaModo(String controleLargadaModo) {
		this.controleLargadaModo = controleLargadaModo;
	}

	public List<ControleLargadaItem> getControleLargada() {
		return controleLargada;
	}

	public void setControleLargada(List<ControleLargadaItem> controleLargada) {
		// A null becomes a new empty list, so getControleLargada never returns null.
		this.controleLargada = controleLargada != null ? controleLargada : new ArrayList<>();
	}

	public List<ControleTracaoMarcha> getControleTracao() {
		return controleTracao;
	}

	public void setControleTracao(List<ControleTracaoMarcha> controleTracao) {
		this.controleTracao = controleTracao != null ? controleTracao : new ArrayList<>();
	}

	public MapaFormato getMapa() {
		return mapa;
	}

	public void setMapa(MapaFormato mapa) {
		this.mapa = mapa;
	}

	public MapaFormato getMapaPowerGrip() {
		return mapaPowerGrip;
	}

	public void setMapaPowerGrip(MapaFormato mapaPowerGrip) {
		this.mapaPowerGrip = mapaPowerGrip;
	}

	public String getEnderecoArquivo() {
		return enderecoArquivo;
	}

	public void setEnderecoArquivo(String enderecoArquivo) {
		this.enderecoArquivo = enderecoArquivo;
	}

	public int getIdCanalExibicao() {
		return idCanalExibicao;
	}

	public void setIdCanalExibicao(int idCanalExibicao) {
		this.idCanalExibicao = idCanalExibicao;
	}

	/**
	 * There is no getter; only verificarAlteracaoConfiguracao reads this. Set it after every
	 * compared field is loaded, or the baseline will not match later comparisons.
	 */
	public void setResumo(String resumo) {
		this.resumo = resumo;
	}
}
