package br.com.galnotix.ecumanager.datalogger.data;

import java.io.Serializable;

/**
 * Ponto da curva de controle de tração de uma marcha: a rotação em um tempo.
 */
public class ControleTracaoItem implements Serializable {

	private float tempo;
	/**
	 * No range check. Any tempo or rpm is stored as given.
	 */
	private int rpm;

	public ControleTracaoItem(float tempo, int rpm) {
		this.tempo = tempo;
		this.rpm = rpm;
	}

	public float getTempo() {
		return tempo;
	}

	public void setTempo(float tempo) {
		this.tempo = tempo;
	}

	public int getRpm() {
		return rpm;
	}

	public void setRpm(int rpm) {
		this.rpm = rpm;
	}
}
