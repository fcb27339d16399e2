package br.com.galnotix.ecumanager.datalogger.data;

import java.io.Serializable;

/**
 * Cabeçalho do log: identificação, dados do evento e marcações de início e fim da largada.
 */
public class LogInformacao implements Serializable {

	private int idLog;
	private String nomeLog;
	/** Frequência de gravação em Hz */
	private int frequencia;
	/** Data do download, no formato dd/MM/yyyy HH:mm */
	private String dataDownload;
	/** Id do ModeloECU */
	private int modeloEcu;
	/** Número de série em hexadecimal; os 2 primeiros caracteres são o modelo */
	private String numSerieEcu;
	private String evento;
	private String piloto;
	private String dataEvento;
	private String preparador;
	private String observacao;
	/** Início da largada, em segundos desde a primeira amostra */
	private float pontoInicial;
	/** Fim da largada, em segundos */
	private float pontoFinal;

	public int getIdLog() {
		return idLog;
	}

	public void setIdLog(int idLog) {
		this.idLog = idLog;
	}

	public String getNomeLog() {
		return nomeLog;
	}

	public void setNomeLog(String nomeLog) {
		this.nomeLog = nomeLog;
	}

	public int getFrequencia() {
		return frequencia;
	}

	public void setFrequencia(int frequencia) {
		this.frequencia = frequencia;
	}

	public String getDataDownload() {
		return dataDownload;
	}

	public void setDataDownload(String dataDownload) {
		this.dataDownload = dataDownload;
	}

	public int getModeloEcu() {
		return modeloEcu;
	}

	public void setModeloEcu(int modeloEcu) {
		this.modeloEcu = modeloEcu;
	}

	public String getNumSerieEcu() {
		return numSerieEcu;
	}

	public void setNumSerieEcu(String numSerieEcu) {
		this.numSerieEcu = numSerieEcu;
	}

	public String getEvento() {
		return evento;
	}

	public void setEvento(String evento) {
		this.evento = evento;
	}

	public String getPiloto() {
		return piloto;
	}

	public void setPiloto(String piloto) {
		this.piloto = piloto;
	}

	public String getDataEvento() {
		return dataEvento;
	}

	public void setDataEvento(String dataEvento) {
		this.dataEvento = dataEvento;
	}

	public String getPreparador() {
		return preparador;
	}

	public void setPreparador(String preparador) {
		this.preparador = preparador;
	}

	public String getObservacao() {
		return observacao;
	}

	public void setObservacao(String observacao) {
		this.observacao = observacao;
	}

	public float getPontoInicial() {
		return pontoInicial;
	}

	public void setPontoInicial(float pontoInicial) {
		this.pontoInicial = pontoInicial;
	}

	public float getPontoFinal() {
		return pontoFinal;
	}

	public void setPontoFinal(float pontoFinal) {
		this.pontoFinal = pontoFinal;
	}
}
