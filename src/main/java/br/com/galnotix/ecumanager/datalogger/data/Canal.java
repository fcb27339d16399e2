package br.com.galnotix.ecumanager.datalogger.data;

import java.awt.Color;
import java.io.Serializable;

/**
 * Definição de um canal do datalogger: descrição, formato e aparência no gráfico. É gravada no
 * arquivo de configuração e dentro dos arquivos de log (XStream) e copiada com
 * BeanUtils.cloneBean, por isso todo campo tem getter e setter.
 */
public class Canal implements Serializable {

	private int id;
	private boolean habilitado;
	private String descricao;
	private String unidadeMedida;
	/** Padrão do DecimalFormat usado para exibir os valores */
	private String formato;
	/**
	 * cloneBean copies this reference, so clones share the same Color object.
	 */
	private Color cor;
	private float espessuraLinha;
	/** True quando o formato não tem casas decimais */
	private boolean valorInteiro;
	private float rangeMin;
	private float rangeMax;
	private boolean autoRangeMin;
	private boolean autoRangeMax;
	/** Percentual do eixo reservado abaixo dos dados */
	private float fatorMin;
	/** Percentual do eixo reservado acima dos dados */
	private float fatorMax;
	/** Valor convertido que indica sensor desconectado; null quando o canal não tem */
	private Float desconectado;

	/**
	 * BeanUtils.cloneBean needs this constructor to create the copy before copying properties.
	 */
	public Canal() {
	}

	/**
	 * Several float and boolean parameters sit next to each other, so swapped arguments still
	 * compile.
	 */
	public Canal(int id, boolean habilitado, String descricao, String unidadeMedida, String formato, Color cor,
			float espessuraLinha, boolean valorInteiro, float rangeMin, float rangeMax, boolean autoRangeMin,
			boolean autoRangeMax, float fatorMin, float fatorMax, Float desconectado) {
		this.id = id;
		this.habilitado = habilitado;
		this.descricao = descricao;
		this.unidadeMedida = unidadeMedida;
		this.formato = formato;
		this.cor = cor;
		this.espessuraLinha = espessuraLinha;
		this.valorInteiro = valorInteiro;
		this.rangeMin = rangeMin;
		this.rangeMax = rangeMax;
		this.autoRangeMin = autoRangeMin;
		this.autoRangeMax = autoRangeMax;
		this.fatorMin = fatorMin;
		this.fatorMax = fatorMax;
		this.desconectado = desconectado;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public boolean isHabilitado() {
		return habilitado;
	}

	public void setHabilitado(boolean habilitado) {
		this.habilitado = habilitado;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public String getUnidadeMedida() {
		return unidadeMedida;
	}

	public void setUnidadeMedida(String unidadeMedida) {
		this.unidadeMedida = unidadeMedida;
	}

	public String getFormato() {
		return formato;
	}

	/**
	 * valorInteiro is not updated here and must be set to match the new pattern.
	 */
	public void setFormato(String formato) {
		this.formato = formato;
	}

	public Color getCor() {
		return cor;
	}

	public void setCor(Color cor) {
		this.cor = cor;
	}

	public float getEspessuraLinha() {
		return espessuraLinha;
	}

	public void setEspessuraLinha(float espessuraLinha) {
		this.espessuraLinha = espessuraLinha;
	}

	public boolean isValorInteiro() {
		return valorInteiro;
	}

	public void setValorInteiro(boolean valorInteiro) {
		this.valorInteiro = valorInteiro;
	}

	public float getRangeMin() {
		return rangeMin;
	}

	public void setRangeMin(float rangeMin) {
		this.rangeMin = rangeMin;
	}

	public float getRangeMax() {
		return rangeMax;
	}

	public void setRangeMax(float rangeMax) {
		this.rangeMax = rangeMax;
	}

	public boolean isAutoRangeMin() {
		return autoRangeMin;
	}

	public void setAutoRangeMin(boolean autoRangeMin) {
		this.autoRangeMin = autoRangeMin;
	}

	public boolean isAutoRangeMax() {
		return autoRangeMax;
	}

	public void setAutoRangeMax(boolean autoRangeMax) {
		this.autoRangeMax = autoRangeMax;
	}

	public float getFatorMin() {
		return fatorMin;
	}

	public void setFatorMin(float fatorMin) {
		this.fatorMin = fatorMin;
	}

	public float getFatorMax() {
		return fatorMax;
	}

	public void setFatorMax(float fatorMax) {
		this.fatorMax = fatorMax;
	}

	/**
	 * Null when the canal has no disconnected value. Unboxing it without a check throws
	 * NullPointerException.
	 */
	public Float getDesconectado() {
		return desconectado;
	}

	public void setDesconectado(Float desconectado) {
		this.desconectado = desconectado;
	}
}
