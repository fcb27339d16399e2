/*
 * Holds eleven fixed integer values from 0 to 12000 with grouped labels. No method filters them,
 * and findLimitPosition ignores its argument and always points at the last entry.
 */
package br.com.galnotix.ecumanager.data.limiter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class CargaBobinaLimiter implements LimiterBase {

    private List<LimiterItem> itens = new ArrayList<>();

    public CargaBobinaLimiter() {
        // Grouping follows the default locale, so 12000 may show as 12,000 or 12.000.
        DecimalFormat df = new DecimalFormat("#,##0");
        int[] cargaBobina = {0,250,500,750,1000,1500,2000,4000,6000,9000,12000};
        int posicao = 0;
        for (int valor : cargaBobina) {
            itens.add(new LimiterItem(valor, df.format(valor), posicao));
            posicao++;
        }
    }

    @Override
    public List<LimiterItem> getItens() {
        return itens;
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
