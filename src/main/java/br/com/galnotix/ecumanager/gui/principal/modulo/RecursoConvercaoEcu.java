/*
 * Holds one convertible feature's display data: its title, the texts shown when a model has or
 * lacks it, the list of ECU models that have it, and two candidate actions for enabling and
 * disabling it. The table model later copies one of the two candidates into acao and stores in
 * executarAcao whether that action can run. Until that filtering runs, acao is null and
 * executarAcao is true. Every other field is set through the constructor and read through plain
 * getters and setters.
 */
package br.com.galnotix.ecumanager.gui.principal.modulo;

import br.com.galnotix.ecumanager.data.ModeloECU;

import java.util.List;

public class RecursoConvercaoEcu {

	private String titulo;
	private String textoDisponivel;
	private String textoIndisponivel;
	/**
	 * Availability is tested with contains, so a model counts as having the feature only if it
	 * appears in this list; a null list makes the table model's filtering throw.
	 */
	private List<ModeloECU> disponivelEcus;
	private RecursoModeloEcuAcao acaoAtivar;
	private RecursoModeloEcuAcao acaoDesativar;
	/**
	 * Defaults to true until filtering overwrites it with the chosen action's podeExecutar result.
	 */
	private boolean executarAcao = true;
	private RecursoModeloEcuAcao acao;
	
	public RecursoConvercaoEcu(
			String titulo, 
			String textoDisponivel, 
			String textoIndisponivel,
			List<ModeloECU> disponivelEcus,
			RecursoModeloEcuAcao acaoAtivar,
			RecursoModeloEcuAcao acaoDesativar) {
		this.titulo = titulo;
		this.textoDisponivel = textoDisponivel;
		this.textoIndisponivel = textoIndisponivel;
		this.disponivelEcus = disponivelEcus;
		this.acaoAtivar = acaoAtivar;
		this.acaoDesativar = acaoDesativar;
	}

	public String getTitulo() {
		return titulo;
	}

	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}

	public String getTextoDisponivel() {
		return textoDisponivel;
	}

	public void setTextoDisponivel(String textoDisponivel) {
		this.textoDisponivel = textoDisponivel;
	}

	public String getTextoIndisponivel() {
		return textoIndisponivel;
	}

	public void setTextoIndisponivel(String textoIndisponivel) {
		this.textoIndisponivel = textoIndisponivel;
	}

	public List<ModeloECU> getDisponivelEcus() {
		return disponivelEcus;
	}
	
	public void setDisponivelEcus(List<ModeloECU> disponivelEcus) {
		this.disponivelEcus = disponivelEcus;
	}
	
	public RecursoModeloEcuAcao getAcaoAtivar() {
		return acaoAtivar;
	}

	public void setAcaoAtivar(RecursoModeloEcuAcao acaoAtivar) {
		this.acaoAtivar = acaoAtivar;
	}
	
	public RecursoModeloEcuAcao getAcaoDesativar() {
		return acaoDesativar;
	}

	public void setAcaoDesativar(RecursoModeloEcuAcao acaoDesativar) {
		this.acaoDesativar = acaoDesativar;
	}

	public boolean isExecutarAcao() {
		return executarAcao;
	}

	public void setExecutarAcao(boolean executarAcao) {
		this.executarAcao = executarAcao;
	}

	public RecursoModeloEcuAcao getAcao() {
		return acao;
	}

	public void setAcao(RecursoModeloEcuAcao acao) {
		this.acao = acao;
	}

}
