/*
 * Builds a fixed ascending grid of decimal values, each with a two-decimal label and a running
 * position. getItens trims the grid to the map limit read from the shared MotorMapa and, in simple
 * edit mode, to even positions. findLimitPosition maps a value back to a grid position.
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

public class BarLimiter implements LimiterBase {

    private MotorMapa motor = MotorMapaFactory.getInstance();

    private List<LimiterItem> itens = new ArrayList<>();

    public BarLimiter() {
        DecimalFormat df = new DecimalFormat("0.00");
        double i;
        int posicao = 0;
        // o valor arredondado passa a ser a base do proximo passo
        for (i=-0.9; i<=0.15; i = i + 0.05) {
            // new BigDecimal(double) keeps the exact binary sum, so half-up rounding to two places
            // removes the drift that repeated 0.05 additions would build up.
            double valorArredondado =  new BigDecimal(i).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            i = valorArredondado;
            itens.add(new LimiterItem(valorArredondado, df.format(valorArredondado), posicao));
            posicao++;
        }
        for (i=0.20; i<3.1; i = i + 0.1) {
            // Example: 0.2 + 0.1 gives 0.30000000000000004; rounding yields 0.3, which is stored
            // and becomes i.
            double valorArredondado =  new BigDecimal(i).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            i = valorArredondado;
            itens.add(new LimiterItem(valorArredondado, df.format(valorArredondado), posicao));
            posicao++;
        }
        for (i=3.20; i<6.1; i = i + 0.2) {
            double valorArredondado =  new BigDecimal(i).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            i = valorArredondado;
            itens.add(new LimiterItem(valorArredondado, df.format(valorArredondado), posicao));
            posicao++;
        }
    }

    @Override
    public List<LimiterItem> getItens() {
        ModoEdicaoEnum modoEdicao = ModoEdicaoEnum.values()[(int)motor.get(MapaEnum.B0_CONFIG_MODO_EDICAO)];
        double limiteMapa = (double)motor.get(MapaEnum.B0_CONFIG_LIMITE_MAPA_MAP_FLASH);

        List<LimiterItem> retorno = new ArrayList<>();

        for(LimiterItem item : itens) {
            if(item.getValor() <= limiteMapa) {
                // Parity uses the item's position in the whole grid, so simple mode keeps every
                // other entry regardless of which segment it came from.
                if(modoEdicao == ModoEdicaoEnum.MODO_SIMPLES && item.getPosicao() % 2 > 0) {
                    continue;
                }
                retorno.add(item);
            } else {
                // The grid ascends, so the first value above the limit ends the scan.
                break;
            }
        }

        return retorno;
    }

    @Override
    public List<LimiterItem> getTodosItens() {
        return itens;
    }

    @Override
    public int findLimitPosition(double valorEncontrado) {
        // The result is the position of the last item not above the value: 0.27 gives the 0.20
        // item's position, and anything below -0.90 gives 0.
        int posicao = 0;
        for(LimiterItem item : itens) {
            if(item.getValor() <= valorEncontrado) {
                posicao = item.getPosicao();
            } else {
                break;
            }
        }
        return posicao;
    }

    @Override
    public int getFinalPosition() {
        return itens.size()-1;
    }
}
