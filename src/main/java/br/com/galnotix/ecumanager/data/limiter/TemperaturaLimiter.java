/*
 * Builds thirty-one ascending values, labelled with String.valueOf: -10, then 0 to 110 by 5, then
 * 120 to 180 by 10. getItens applies only the simple-mode even-position filter, and
 * findLimitPosition ignores its argument and returns the last position.
 */
package br.com.galnotix.ecumanager.data.limiter;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.ModoEdicaoEnum;

import java.util.ArrayList;
import java.util.List;

public class TemperaturaLimiter implements LimiterBase {

    private MotorMapa motor = MotorMapaFactory.getInstance();

    private List<LimiterItem> itens = new ArrayList<>();

    public TemperaturaLimiter() {

        int posicao = 0;
        itens.add(new LimiterItem(-10, String.valueOf(-10), posicao));
        posicao++;
        // Because -10 comes first, these values take positions 1-23, so the value at position p is
        // (p-1)*5.
        for (int i=0; i<=110; i = i + 5) {
            itens.add(new LimiterItem(i, String.valueOf(i), posicao));
            posicao++;
        }
        for (int i=120; i<=180; i = i + 10) {
            itens.add(new LimiterItem(i, String.valueOf(i), posicao));
            posicao++;
        }
    }

    @Override
    public List<LimiterItem> getItens() {
        ModoEdicaoEnum modoEdicao = ModoEdicaoEnum.values()[(int)motor.get(MapaEnum.B0_CONFIG_MODO_EDICAO)];
        List<LimiterItem> retorno = new ArrayList<>();

        for(LimiterItem item : itens) {
            // Simple mode therefore keeps -10, 5, 15 ... 105, then 120, 140, 160 and 180.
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
