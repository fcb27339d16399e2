package br.com.galnotix.ecumanager.data;

import br.com.galnotix.ecumanager.data.converter.Converter;

import java.util.ArrayList;
import java.util.List;

/**
 * Posição, tamanho, tipo e conversor de um item dentro do mapa em bytes.
 * Para itens FLAG, posicao é o índice do bit dentro da região de flags.
 */
public class DescricaoItemMapa {

	private TipoItemMotorMapaEnum tipo;
	private Converter converter;
	private int posicao;
	private int tamanho;
	/**
	 * For FLAG items, the region holding the bit that posicao indexes.
	 */
	private DescricaoItemMapa flagRegion;
	private List<ChangeEventMotorMapa> listeners = new ArrayList<>();

	public TipoItemMotorMapaEnum getTipo() {
		return tipo;
	}

	public void setTipo(TipoItemMotorMapaEnum tipo) {
		this.tipo = tipo;
	}

	public Converter getConverter() {
		return converter;
	}

	public void setConverter(Converter converter) {
		this.converter = converter;
	}

	public int getPosicao() {
		return posicao;
	}

	public void setPosicao(int posicao) {
		this.posicao = posicao;
	}

	public void setTamanho(int tamanho) {
		this.tamanho = tamanho;
	}

	public DescricaoItemMapa getFlagRegion() {
		return flagRegion;
	}

	public void setFlagRegion(DescricaoItemMapa flagRegion) {
		this.flagRegion = flagRegion;
	}

	/**
	 * Returns this list itself, so listeners are added and removed through it.
	 */
	public List<ChangeEventMotorMapa> getListeners() {
		return listeners;
	}
}
