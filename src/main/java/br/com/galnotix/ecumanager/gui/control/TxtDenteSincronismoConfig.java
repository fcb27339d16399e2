/*
 * An integer field of up to two digits whose value is limited to the synchronism teeth allowed for
 * a phonic wheel and cylinder count. setRodaFonica must run before any step or clamp, because both
 * read dentesDisponiveis.
 */
package br.com.galnotix.ecumanager.gui.control;

import br.com.galnotix.ecumanager.data.DenteSincronismoRodaFonica;
import br.com.galnotix.ecumanager.data.enuns.RodaFonicaEnum;

import java.util.List;

/**
 * Configuração dente do sincronismo
 */
public class TxtDenteSincronismoConfig extends TxtInt {

	/**
	 * Dentes disponíveis
	 */
	private Integer[] dentesDisponiveis;

	/**
	 * Fator de calibração
	 */
	private float fatorCalibracao;

	public TxtDenteSincronismoConfig() {
		super(2);
		minMax(1, 60);
		setIncrDescr(1);
		format("0");
	}

	/**
	 * Informar roda fônica válida
	 * 
	 * @param rodaFonica
	 * @param numCilindros
	 */
	public void setRodaFonica(RodaFonicaEnum rodaFonica, int numCilindros) {
		DenteSincronismoRodaFonica denteSincronismoRodaFonica = new DenteSincronismoRodaFonica();
		List<Integer> lista = denteSincronismoRodaFonica.retornarDentesDisponiveis(
				rodaFonica, numCilindros);
		this.dentesDisponiveis = lista.toArray(new Integer[lista.size()]);
		this.fatorCalibracao = denteSincronismoRodaFonica
				.calcularFatorCalibracao(rodaFonica, numCilindros);
	}

	@Override
	protected int getIncremento(int value, boolean incrementar) {
		int valorIncremento = 0;
		for (int i = 0; i < this.dentesDisponiveis.length; i++) {
			// Walks the list upward when incrementing and downward otherwise, returning the offset
			// to the first tooth past value, e.g. {1,4,7} at 4 going up gives 3; returns 0 when
			// none exists.
			int dente = this.dentesDisponiveis[incrementar ? i : this.dentesDisponiveis.length - 1 - i];
			if (incrementar) {
				if (dente > value) {
					valorIncremento = dente - value;
					break;
				}
			} else {
				if (dente < value) {
					valorIncremento = dente - value;
					break;
				}
			}
		}
		return valorIncremento;
	}

	@Override
	public int tratarMinMax(int value) {
		if (value > this.maxValue) {
			value = this.maxValue;
		} else if (value < this.minValue) {
			value = this.minValue;
		}
		// After clamping to 1..60, snaps to the nearest listed tooth, ties going to the lower:
		// {1,4,7} with 5 gives 4 (diffs 1 and 2). Requires a non-empty list.
		int valorAnterior = this.dentesDisponiveis[0];
		int valorProximo = this.dentesDisponiveis[0];
		for (int dente : this.dentesDisponiveis) {
			if (value <= dente) {
				valorProximo = dente;
				break;
			} else {
				valorAnterior = dente;
			}
		}
		int diferencaValorAnterior = Math.abs(value - valorAnterior);
		int diferencaValorProximo = Math.abs(value - valorProximo);
		if (diferencaValorAnterior > diferencaValorProximo) {
			return valorProximo;
		} else {
			return valorAnterior;
		}
	}

	public Integer[] getDentesDisponiveis() {
		return dentesDisponiveis;
	}

	public float getFatorCalibracao() {
		return fatorCalibracao;
	}

}
