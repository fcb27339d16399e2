/*
 * Plain holder of datalogger status: a status code, total and available memory, total and free
 * directory counts, the current map number, module and map names, and the sequence of the last
 * log. It has no logic of its own; int fields read zero and the names read null until their
 * setters are called.
 */
package br.com.galnotix.ecumanager.ecu.datalogger;

public class StatusDataloggerEcu {

	private int status;
	private int qtdTotalMemoria;
	private int qtdMemoriaDisponivel;
	private int qtdTotalDiretorios;
	private int qtdDiretoriosLivres;
	private int mapaAtual;
	private String nomeModulo;
	private String nomeMapa;
	private int seqUltimoLog;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getQtdTotalMemoria() {
		return qtdTotalMemoria;
	}

	public void setQtdTotalMemoria(int qtdTotalMemoria) {
		this.qtdTotalMemoria = qtdTotalMemoria;
	}

	public int getQtdMemoriaDisponivel() {
		return qtdMemoriaDisponivel;
	}

	public void setQtdMemoriaDisponivel(int qtdMemoriaDisponivel) {
		this.qtdMemoriaDisponivel = qtdMemoriaDisponivel;
	}

	public int getQtdTotalDiretorios() {
		return qtdTotalDiretorios;
	}

	public void setQtdTotalDiretorios(int qtdTotalDiretorios) {
		this.qtdTotalDiretorios = qtdTotalDiretorios;
	}

	public int getQtdDiretoriosLivres() {
		return qtdDiretoriosLivres;
	}

	public void setQtdDiretoriosLivres(int qtdDiretoriosLivres) {
		this.qtdDiretoriosLivres = qtdDiretoriosLivres;
	}

	public int getMapaAtual() {
		return mapaAtual;
	}

	public void setMapaAtual(int mapaAtual) {
		this.mapaAtual = mapaAtual;
	}

	public String getNomeModulo() {
		return nomeModulo;
	}

	public void setNomeModulo(String nomeModulo) {
		this.nomeModulo = nomeModulo;
	}

	public String getNomeMapa() {
		return nomeMapa;
	}

	public void setNomeMapa(String nomeMapa) {
		this.nomeMapa = nomeMapa;
	}

	public int getSeqUltimoLog() {
		return seqUltimoLog;
	}

	public void setSeqUltimoLog(int seqUltimoLog) {
		this.seqUltimoLog = seqUltimoLog;
	}

}
