/*
 * Builds fifteen values from 8.0 to 15.0 in 0.5 steps, labelled with one decimal. getItens only
 * drops odd positions in simple edit mode, and findLimitPosition ignores its argument and returns
 * the last position.
 */
package br.com.galnotix.ecumanager.data.limiter;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.ModoEdicaoEnum;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class TensaoBateriaLimiter implements LimiterBase {

    private MotorMapa motor = MotorMapaFactory.getInstance();

    private List<LimiterItem> itens = new ArrayList<>();

    public TensaoBateriaLimiter() {
        // The decimal separator follows the default locale, so 12.5 may appear as 12,5.
        DecimalFormat df = new DecimalFormat("0.0");
        double i;
        int posicao = 0;
        // o valor arredondado passa a ser a base do proximo passo
        for (i=8; i<15.1; i = i + 0.5) {
            // Halves are exact in binary, so here the rounding leaves each value unchanged; the
            // 15.1 bound admits 15.0 and stops before 15.5.
            double valorArredondado =  new BigDecimal(i).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
            i = valorArredondado;
            itens.add(new LimiterItem(valorArredondado, df.format(valorArredondado), posicao));
            posicao++;
        }
    }

    @Override
    public List<LimiterItem> getItens() {
        ModoEdicaoEnum modoEdicao = ModoEdicaoEnum.values()[(int)motor.get(MapaEnum.B0_CONFIG_MODO_EDICAO)];
        List<LimiterItem> retorno = new ArrayList<>();

        for(LimiterItem item : itens) {
            // Even positions hold the whole numbers, so simple mode shows 8.0, 9.0 ... 15.0.
            if(modoEdicao == ModoEdicaoEnum.MODO_SIMPLES && item.getPosicao() % 2 > 0) {
                continue;
            }
            retorno.add(item);
        }
        return retorno;
    }

    @Override
    public List<LimiterItem> getTodosItens() {
        return itens;
    }

    @Override
    public int findLimitPosition(double valorEncontrado) {
        return itens.size()-1;
    }

    @Override
    public int getFinalPosition() {
        return itens.size()-1;
    }

}
