package br.com.galnotix.ecumanager.datalogger.data;

import java.io.Serializable;

/**
 * Ponto do controle de largada: o corte de rotação a partir de um tempo (ou velocidade).
 */
public class ControleLargadaItem implements Serializable {

	private float tempo;
	/**
	 * Stays 0 when the two-argument constructor is used. Only the three-argument constructor sets
	 * it.
	 */
	private int velocidade;
	private int rpm;

	public ControleLargadaItem(float tempo, int rpm) {
		this.tempo = tempo;
		this.rpm = rpm;
	}

	public ControleLargadaItem(float tempo, int velocidade, int rpm) {
		this.tempo = tempo;
		this.velocidade = velocidade;
		this.rpm = rpm;
	}

	public float getTempo() {
		return tempo;
	}

	public void setTempo(float tempo) {
		this.tempo = tempo;
	}

	public int getVelocidade() {
		return velocidade;
	}

	public void setVelocidade(int velocidade) {
		this.velocidade = velocidade;
	}

	public int getRpm() {
		return rpm;
	}

	public void setRpm(int rpm) {
		this.rpm = rpm;
	}
}
