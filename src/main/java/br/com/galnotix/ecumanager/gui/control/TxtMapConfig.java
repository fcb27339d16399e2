/*
 * Decimal field for a 0.00–6.00 map value stepped by value-dependent tiers. In MODO_SIMPLES the
 * steps double, and tratarMinMax snaps to the even-position items of the BarLimiter list instead
 * of using the parent's rounding.
 */
package br.com.galnotix.ecumanager.gui.control;

import br.com.galnotix.ecumanager.data.enuns.ModoEdicaoEnum;
import br.com.galnotix.ecumanager.data.limiter.BarLimiter;
import br.com.galnotix.ecumanager.data.limiter.LimiterItem;

import java.util.List;

public class TxtMapConfig extends TxtDouble {

    private ModoEdicaoEnum modoEdicao = ModoEdicaoEnum.MODO_COMPLETO;
    private List<LimiterItem> itensMapaSimples;

    public TxtMapConfig() {
        super(1, 2);
        minMax(0.0, 6.0);
        setIncrDescr(0.1);
        format("0.00");
    }

    /**
     * The BarLimiter list is loaded once, the first time simple mode is chosen, and kept
     * afterwards.
     */
    public void setModoEdicao(ModoEdicaoEnum modoEdicao) {
        this.modoEdicao = modoEdicao;

        if (modoEdicao == ModoEdicaoEnum.MODO_SIMPLES) {
            if (itensMapaSimples == null) {
                itensMapaSimples = new BarLimiter().getTodosItens();
            }
        }
    }

    /**
     * Upward steps use >= at the tier limits while downward steps use >, so at exactly 3.0 an up
     * step is 0.2 but a down step is 0.1, and at 0.1 up is 0.1 but down is 0.05.
     */
    @Override
    protected double getIncremento(double value, boolean incrementar) {
        double valorIncremento;
        if (incrementar) {
            if (value >= 3.0) {
                valorIncremento = 0.2;
            } else if (value >= 0.1) {
                valorIncremento = 0.1;
            } else {
                valorIncremento = 0.05;
            }
        } else {
            if (value > 3.0) {
                valorIncremento = -0.2;
            } else if (value > 0.1) {
                valorIncremento = -0.1;
            } else {
                valorIncremento = -0.05;
            }
        }

        if (modoEdicao == ModoEdicaoEnum.MODO_SIMPLES) {
            valorIncremento *= 2;
        }

        return valorIncremento;
    }

    public double tratarMinMax(double value) {
        if (modoEdicao == ModoEdicaoEnum.MODO_COMPLETO) {
            return super.tratarMinMax(value);
        }

        // Simple mode: after clamping, picks the nearest item at an even position, ties going to
        // the lower one; odd-position items are skipped.
        if (value > maxValue) {
            value = maxValue;
        } else if (value < minValue) {
            value = minValue;
        }

        double valorAnterior = 0;
        double valorProximo = 0;

        for (LimiterItem item : itensMapaSimples) {
            if (item.getPosicao() % 2 != 0) {
                continue;
            }

            if (value <= item.getValor()) {
                valorProximo = item.getValor();
                break;
            }
            valorAnterior = item.getValor();
        }

        double diferencaValorAnterior = Math.abs(value - valorAnterior);
        double diferencaValorProximo = Math.abs(value - valorProximo);

        if (diferencaValorAnterior > diferencaValorProximo) {
            return valorProximo;
        }

        return valorAnterior;
    }
}
