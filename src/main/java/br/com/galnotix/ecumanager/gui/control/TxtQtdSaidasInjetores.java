/*
 * Single-digit field for the number of injector outputs, limited to the list that set builds from
 * cylinder count, available outputs and injection mode. Stepping moves to the next list entry, and
 * tratarMinMax snaps to the nearest one.
 */
package br.com.galnotix.ecumanager.gui.control;

import br.com.galnotix.ecumanager.data.enuns.ModoInjecaoEnum;

import java.util.ArrayList;
import java.util.List;

public class TxtQtdSaidasInjetores extends TxtInt {

    /**
     * Both scans below read the entries in ascending order; this default of 1 to 5 holds until set
     * runs.
     */
    private Integer[] saidasDisponiveis = new Integer[]{1, 2, 3, 4, 5};

    public TxtQtdSaidasInjetores() {
        super(1);

        minMax(0, 9);
        setIncrDescr(1);
        format("0");
    }

    /**
     * Sequential mode offers only the cylinder count; semi-sequential adds half the count unless
     * the count is 3 or 5; normal and alternating also offer 1 and 2. Entries above
     * qtdSaidasDisponiveis and duplicates are dropped. Example: 4 cylinders, 4 outputs,
     * INJ_NORMAL, zero allowed gives [0, 1, 2, 4].
     */
    public void set(int numCilindros, int qtdSaidasDisponiveis, ModoInjecaoEnum modoInjecao, boolean adcionarZero) {

        boolean add_1_2 = false;
        boolean addMetadeCilindros = false;
        boolean addNumCilindros = false;

        switch (modoInjecao) {
            case INJ_SEQUENCIAL:
                addNumCilindros = true;
                break;

            case INJ_SEMI_SEQUENCIAL:
                if (numCilindros == 3 || numCilindros == 5) {
                    addNumCilindros = true;
                } else {
                    addMetadeCilindros = true;
                    addNumCilindros = true;
                }
                break;

            case INJ_NORMAL:
            case INJ_ALTERNADA:
                add_1_2 = true;
                addMetadeCilindros = true;
                addNumCilindros = true;
                break;
        }

        int medateCilindros = numCilindros / 2;

        List<Integer> lista = new ArrayList<>();
        if (adcionarZero) {
            lista.add(0);
        }
        if (add_1_2) {
            lista.add(1);

            if (qtdSaidasDisponiveis >= 2) {
                lista.add(2);
            }
        }
        if (addMetadeCilindros && medateCilindros <= qtdSaidasDisponiveis) {
            if (!lista.contains(medateCilindros)) {
                lista.add(medateCilindros);
            }
        }
        if (addNumCilindros && numCilindros <= qtdSaidasDisponiveis) {
            if (!lista.contains(numCilindros)) {
                lista.add(numCilindros);
            }
        }
        // If nothing qualifies the array is empty and tratarMinMax keeps the clamped value.
        saidasDisponiveis = lista.toArray(new Integer[lista.size()]);
    }

    /**
     * Up takes the first entry above value, down the last entry below it, scanning from the end;
     * with none the step is 0. With [0, 1, 2, 4] and value 2, up gives +2 and down gives -1.
     */
    @Override
    protected int getIncremento(int value, boolean incrementar) {
        int valorIncremento = 0;
        for (int i = 0; i < saidasDisponiveis.length; i++) {
            int dente = saidasDisponiveis[incrementar ? i : saidasDisponiveis.length - 1 - i];
            if (incrementar) {
                if (dente > value) {
                    valorIncremento = dente - value;
                    break;
                }
            } else {
                if (dente < value) {
                    valorIncremento = dente - value;
                    break;
                }
            }
        }
        return valorIncremento;
    }

    /**
     * Nearest entry wins, ties going to the lower one: with [0, 1, 2, 4], 3 gives 2. Above every
     * entry valorProximo stays at the first entry, which is farther, so 9 gives 4.
     */
    @Override
    public int tratarMinMax(int value) {
        if (value > maxValue) {
            value = maxValue;
        } else if (value < minValue) {
            value = minValue;
        }

        if (saidasDisponiveis.length == 0) {
            return value;
        }

        int valorAnterior = saidasDisponiveis[0];
        int valorProximo = saidasDisponiveis[0];

        for (int dente : saidasDisponiveis) {
            if (value <= dente) {
                valorProximo = dente;
                break;
            }
            valorAnterior = dente;
        }

        int diferencaValorAnterior = Math.abs(value - valorAnterior);
        int diferencaValorProximo = Math.abs(value - valorProximo);

        if (diferencaValorAnterior > diferencaValorProximo) {
            return valorProximo;
        }

        return valorAnterior;
    }

    public Integer[] getSaidasDisponiveis() {
        return saidasDisponiveis;
    }
}
