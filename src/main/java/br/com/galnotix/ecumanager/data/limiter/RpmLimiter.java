/*
 * Builds ninety-one ascending values, 0 to 2000 by 100 and 2200 to 16000 by 200, with grouped
 * labels. getItens trims them to the limit read from the shared MotorMapa and, in simple edit
 * mode, to even positions. findLimitPosition rounds a value down to a listed entry.
 */
package br.com.galnotix.ecumanager.data.limiter;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.ModoEdicaoEnum;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class RpmLimiter implements LimiterBase {

    private MotorMapa motor = MotorMapaFactory.getInstance();

    private List<LimiterItem> itens = new ArrayList<>();

    public RpmLimiter() {
        DecimalFormat df = new DecimalFormat("#,##0");
        int posicao = 0;
        for (int i=0; i<=2000; i = i + 100) {
            itens.add(new LimiterItem(i, df.format(i), posicao));
            posicao++;
        }
        for (int i=2200; i<=16000; i = i + 200) {
            itens.add(new LimiterItem(i, df.format(i), posicao));
            posicao++;
        }
    }

    @Override
    public List<LimiterItem> getItens() {
        // The stored edit mode must be a valid ModoEdicaoEnum ordinal, or the array lookup throws.
        ModoEdicaoEnum modoEdicao = ModoEdicaoEnum.values()[(int)motor.get(MapaEnum.B0_CONFIG_MODO_EDICAO)];
        int limiteRpm = (int)motor.get(MapaEnum.B0_CONFIG_LIMITE_MAPA_RPM);
        List<LimiterItem> retorno = new ArrayList<>();

        for(LimiterItem item : itens) {
            if(item.getValor() <= limiteRpm) {
                // Parity over the whole list keeps 0, 200 ... 2000, then skips 2200 at position 21
                // and keeps 2400 and 2800, so above 2000 simple mode steps by 400.
                if(modoEdicao == ModoEdicaoEnum.MODO_SIMPLES && item.getPosicao() % 2 > 0) {
                    continue;
                }
                retorno.add(item);
            } else {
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
        // Truncates the value, then keeps the last item not above it: 2350 gives position 21
        // (2200), and negative values give 0.
        int valor = (int)valorEncontrado;
        for(LimiterItem item : itens) {
            if(item.getValor() <= valor) {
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
