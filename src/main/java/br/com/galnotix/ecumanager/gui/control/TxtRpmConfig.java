/*
 * RPM field from 2000 to 16000 shown with grouping, stepped and snapped along a list built by
 * setModoEdicao, which must run before either, since both read the list.
 */
package br.com.galnotix.ecumanager.gui.control;

import br.com.galnotix.ecumanager.data.enuns.ModoEdicaoEnum;

import java.util.ArrayList;
import java.util.List;

public class TxtRpmConfig extends TxtInt {

    private List<Integer> valores = new ArrayList<>();

	public TxtRpmConfig() {
		super(5);

		minMax(2000, 16000);
		setIncrDescr(100);
		format("#,##0");
	}

	/**
	 * Complete mode: 0 to 2000 by 100, then 2200 to 16000 by 200; simple mode doubles both
	 * spacings, so the upper part runs from 2400 to 16000 by 400.
	 */
	public void setModoEdicao(ModoEdicaoEnum modoEdicao) {
		valores.clear();

		int fator = (modoEdicao == ModoEdicaoEnum.MODO_SIMPLES ? 200 : 100);
		for (int rpm = 0; rpm <= 2000; rpm += fator) {
            valores.add(rpm);
        }

		fator = (modoEdicao == ModoEdicaoEnum.MODO_SIMPLES ? 400 : 200);
		for (int rpm = 2000 + fator; rpm <= 16000; rpm += fator) {
            valores.add(rpm);
        }
	}

	@Override
	protected int getIncremento(int value, boolean incrementar) {
		int incremento = 0;

		if (incrementar) {
			for (int valor : valores) {
				if (valor > value) {
					incremento = valor - value;
					break;
				}
			}
		} else {
			// The i == 0 fallback returns the first entry minus value, so stepping down from the
			// lowest entry gives 0.
			for (int i = valores.size() - 1; i >= 0; i--) {
				if (valores.get(i) < value || i == 0) {
					incremento = valores.get(i) - value;
					break;
				}
			}
		}
		
		return incremento;
	}
	
    /**
     * Snaps to the nearest list entry, ties going to the lower one; in complete mode 2300 gives
     * 2200.
     */
    public int tratarMinMax(int value) {
        if (value > maxValue) {
            value = maxValue;
        } else if (value < minValue) {
            value = minValue;
        }

        int valorAnterior = 0;
        int valorProximo = 0;

        for (Integer item : valores) {
            if (value <= item) {
                valorProximo = item;
                break;
            }
            valorAnterior = item;
        }

        int diferencaValorAnterior = Math.abs(value - valorAnterior);
        int diferencaValorProximo = Math.abs(value - valorProximo);

        if (diferencaValorAnterior > diferencaValorProximo) {
            return valorProximo;
        }

        return valorAnterior;
    }
}
