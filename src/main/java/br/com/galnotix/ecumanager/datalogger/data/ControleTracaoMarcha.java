package br.com.galnotix.ecumanager.datalogger.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Curva do controle de tração de uma marcha, deslocada no tempo pelo gap da troca de marcha.
 */
public class ControleTracaoMarcha implements Serializable {

	private int marcha;
	private boolean habilitado;
	/** Tempo, em segundos, em que a marcha começa */
	private float tempoGap;
	/**
	 * Created empty, with no setter. Callers fill this same list through getItens, so changes made
	 * there are kept.
	 */
	private List<ControleTracaoItem> itens = new ArrayList<>();

	public int getMarcha() {
		return marcha;
	}

	public void setMarcha(int marcha) {
		this.marcha = marcha;
	}

	public boolean isHabilitado() {
		return habilitado;
	}

	public void setHabilitado(boolean habilitado) {
		this.habilitado = habilitado;
	}

	public float getTempoGap() {
		return tempoGap;
	}

	public void setTempoGap(float tempoGap) {
		this.tempoGap = tempoGap;
	}

	public List<ControleTracaoItem> getItens() {
		return itens;
	}
}
