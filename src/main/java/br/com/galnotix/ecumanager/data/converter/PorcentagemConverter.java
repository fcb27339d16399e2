/*
 * Converts byte codes to signed percentages through two lookup tables filled in the constructor
 * around code 125, which stands for 0. Moving away from 125, each code changes the value by 0.5
 * until the magnitude reaches 30, and by 1 after that. get looks up the raw byte. set first rounds
 * the value to one decimal place, so an input like 10.04 still finds the code for 10.0.
 */
package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

public class PorcentagemConverter implements Converter {

    private static final int ZERO = 125;

    private HashMap<Byte, Double> mapValor = new HashMap<>();
    private HashMap<Double, Byte> mapParcela = new HashMap<>();

    public PorcentagemConverter() {
        final int zero = ZERO;

        double valor = 0;
        double decremento;
        // Negative side: codes 124 down to 65 step by 0.5 to reach -30.0, then codes 64 down to 0
        // step by 1, ending at -95.0.
        for (int parcela = zero - 1; parcela >= 0; parcela--) {
            // The test checks the value before stepping, so whole steps begin with the code after
            // -30.0.
            if (valor <= -30) {
                decremento = 1;
            } else {
                decremento = 0.5;
            }
            valor = round(valor - decremento);
            add(parcela, valor);
        }

        valor = 0;
        add(zero, valor);
        double incremento;
        // The positive side mirrors the negative: code 185 is 30.0 and code 255 is 100.0.
        for (int parcela = zero + 1; parcela <= 255; parcela++) {
            if (valor >= 30) {
                incremento = 1;
            } else {
                incremento = 0.5;
            }
            valor = round(valor + incremento);
            add(parcela, valor);
        }
    }

    @Override
    public Object get(final byte[] mapa, final DescricaoItemMapa descricao, final int index) {
        final int pos = descricao.getPosicao() + index;
        // The signed byte is the key, matching add, so codes 128 to 255 are found under negative
        // keys.
        final Byte parcela = mapa[pos];
        return mapValor.get(parcela);
    }

    @Override
    public void set(final byte[] mapa, final DescricaoItemMapa descricao, final Object valor, final int index) {
        final int pos = descricao.getPosicao() + index;
        final double valorDbl = ((Double) valor).doubleValue();
        final double valorDblRound = round(valorDbl);
        // A rounded value between entries, such as 40.5 where only whole numbers exist above 30,
        // has no key, so the lookup returns null and byteValue throws.
        mapa[pos] = mapParcela.get(Double.valueOf(valorDblRound)).byteValue();
    }

    private void add(final int parcela, final double valor) {
        mapValor.put((byte) parcela, valor);
        mapParcela.put(valor, (byte) parcela);
    }

    @Override
    public boolean equals(final Object oldValue, final Object newValue) {
        double oldDouble = ((Double) oldValue).doubleValue();
        double newDouble = ((Double) newValue).doubleValue();
        oldDouble = round(oldDouble);
        newDouble = round(newDouble);
        return (oldDouble == newDouble);
    }

    private double round(final double valor) {
        return new BigDecimal(valor).setScale(1, RoundingMode.HALF_UP).doubleValue();
    }

}
