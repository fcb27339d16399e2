/*
 * Builds sixteen ascending values, 500 to 16000, with grouped labels. getItens cuts them at the
 * MotorMapa limit but never below 4000, and findLimitPosition rounds a value up to a listed entry.
 */
package br.com.galnotix.ecumanager.data.limiter;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class RpmAjusteIndividualLimiter implements LimiterBase {

    private MotorMapa motor = MotorMapaFactory.getInstance();

    private List<LimiterItem> itens = new ArrayList<>();

    public RpmAjusteIndividualLimiter() {
        DecimalFormat df = new DecimalFormat("#,##0");
        int posicao = 0;
        // Steps widen from 500 to 1000 to 2000, giving positions 0-3, 4-13 and 14-15.
        for (int i=500; i<=2000; i = i + 500) {
            itens.add(new LimiterItem(i, df.format(i), posicao));
            posicao++;
        }
        for (int i=3000; i<=12000; i = i + 1000) {
            itens.add(new LimiterItem(i, df.format(i), posicao));
            posicao++;
        }
        for (int i=14000; i<=16000; i = i + 2000) {
            itens.add(new LimiterItem(i, df.format(i), posicao));
            posicao++;
        }
    }

    @Override
    public List<LimiterItem> getItens() {
        int limiteRpm = (int)motor.get(MapaEnum.B0_CONFIG_LIMITE_MAPA_RPM);
        List<LimiterItem> retorno = new ArrayList<>();

        for(LimiterItem item : itens) {
            retorno.add(item);
            // The stopping item is added first, so a limit of 7500 ends the list at 8000, and a
            // limit of 2500 still reaches 4000.
            if(item.getValor() >= 4000 && item.getValor() >= limiteRpm) {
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
        int posicao = 0;
        int valor = (int)valorEncontrado;
        // Returns the first item at or above the value, or the last item if there is none: 2500
        // gives position 4 (3000), and 20000 gives 15.
        for(LimiterItem item : itens) {
            posicao = item.getPosicao();
            if(item.getValor() >= valor) {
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
