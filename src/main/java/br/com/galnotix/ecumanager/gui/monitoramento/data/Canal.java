/*
 * Holds the display settings for one monitored channel: its MonitoramentoEnum identifiers, long
 * and short titles, unit, format string, progress bar flag, numeric range and colour, plus
 * optional text labels and alerts. Every field except the alerts is set only through the
 * constructors and read through getters. The alerts start null and are assigned only through
 * setAlertas.
 */
package br.com.galnotix.ecumanager.gui.monitoramento.data;

import br.com.galnotix.ecumanager.gui.alertas.AlertaEnum;

import java.awt.Color;

public class Canal {
	
	private MonitoramentoEnum id;
	private MonitoramentoEnum idValorMin;
	private MonitoramentoEnum idValorMax;
	private String titulo;
	private String tituloPequeno;
	private String unidadeMedida;
	private String formato;
	private boolean exibeBarraProgresso;
	/**
	 * The bounds are stored as given, and no constructor compares rangeMin with rangeMax.
	 */
	private float rangeMin;
	private float rangeMax;
	private Color cor;
	private String[] textos;
	private AlertaEnum[] alertas;
	
	/**
	 * Leaves every reference null, both floats zero and the flag false.
	 */
	public Canal() {
		
	}
	
	public Canal(MonitoramentoEnum id, MonitoramentoEnum idValorMin, MonitoramentoEnum idValorMax, String titulo,
			String tituloPequeno, String unidadeMedida, String formato, boolean exibeBarraProgresso, float rangeMin,
			float rangeMax, Color cor) {
		super();
		this.id = id;
		this.idValorMin = idValorMin;
		this.idValorMax = idValorMax;
		this.titulo = titulo;
		this.tituloPequeno = tituloPequeno;
		this.unidadeMedida = unidadeMedida;
		this.formato = formato;
		this.exibeBarraProgresso = exibeBarraProgresso;
		this.rangeMin = rangeMin;
		this.rangeMax = rangeMax;
		this.cor = cor;
	}
	
	/**
	 * Does what the eleven-argument constructor does, then stores the text array; the other
	 * constructors leave textos null.
	 */
	public Canal(MonitoramentoEnum id, MonitoramentoEnum idValorMin, MonitoramentoEnum idValorMax, String titulo,
			String tituloPequeno, String unidadeMedida, String formato, boolean exibeBarraProgresso, float rangeMin,
			float rangeMax, Color cor, String[] textos) {
		this(id,idValorMin,idValorMax,titulo,tituloPequeno, unidadeMedida,formato,exibeBarraProgresso,rangeMin,rangeMax,cor);
		this.textos = textos;
	}

	public MonitoramentoEnum getId() {
		return id;
	}

	public MonitoramentoEnum getIdValorMin() {
		return idValorMin;
	}

	public MonitoramentoEnum getIdValorMax() {
		return idValorMax;
	}

	public String getTitulo() {
		return titulo;
	}

	public String getTituloPequeno() {
		return tituloPequeno;
	}

	public String getUnidadeMedida() {
		return unidadeMedida;
	}

	public String getFormato() {
		return formato;
	}

	public boolean isExibeBarraProgresso() {
		return exibeBarraProgresso;
	}

	public float getRangeMin() {
		return rangeMin;
	}

	public float getRangeMax() {
		return rangeMax;
	}

	public Color getCor() {
		return cor;
	}

	/**
	 * Returns the held array itself, so changes to its elements also change this channel.
	 */
	public String[] getTextos() {
		return textos;
	}

	public AlertaEnum[] getAlertas() {
		return alertas;
	}

	public void setAlertas(AlertaEnum[] alertas) {
		this.alertas = alertas;
	}	
	
	
}
