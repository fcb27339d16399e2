/*
 * Builds twenty-one integer values from 0 to 100 in steps of 5, with plain labels. getItens drops
 * odd positions in simple edit mode, and findLimitPosition ignores its argument and returns the
 * last position.
 */
package br.com.galnotix.ecumanager.data.limiter;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.ModoEdicaoEnum;

import java.util.ArrayList;
import java.util.List;

public class TpsLimiter implements LimiterBase {

    private MotorMapa motor = MotorMapaFactory.getInstance();

    private List<LimiterItem> itens = new ArrayList<>();

    public TpsLimiter() {
        int posicao = 0;
        for (int i=0; i<=100; i = i + 5) {
            itens.add(new LimiterItem(i, String.valueOf(i), posicao));
            posicao++;
        }
    }

    @Override
    public List<LimiterItem> getItens() {
        // The mode is read on each call, so a changed edit mode applies to the next list returned.
        ModoEdicaoEnum modoEdicao = ModoEdicaoEnum.values()[(int)motor.get(MapaEnum.B0_CONFIG_MODO_EDICAO)];
        List<LimiterItem> retorno = new ArrayList<>();

        for(LimiterItem item : itens) {
            // Simple mode keeps 0, 10, 20 ... 100, while getTodosItens still returns every entry.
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
