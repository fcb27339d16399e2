/*
 * After the value at index pos of a map field is edited, this recomputes the two points beside it
 * as midpoints between valor and the point two steps away, and writes them into motorMapa.
 * processar starts a new thread and returns at once. On that thread the previous side is handled
 * before the next one. Each result is clamped by the field's TxtInt or TxtDouble limits before it
 * is stored.
 */
package br.com.galnotix.ecumanager.gui.chart.linha;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.gui.control.TxtCampo;
import br.com.galnotix.ecumanager.gui.control.TxtDouble;
import br.com.galnotix.ecumanager.gui.control.TxtInt;

public class InterpolacaoCore {

    private MotorMapa motorMapa;
    private MapaEnum campo;
    private TxtCampo txtCampo;
    private double valor;
    private int pos;
    private int posFinal;

    public InterpolacaoCore(MotorMapa motorMapa, MapaEnum campo, TxtCampo txtCampo, double valor, int pos, int posFinal) {
        this.motorMapa = motorMapa;
        this.campo = campo;
        this.txtCampo = txtCampo;
        this.valor = valor;
        this.pos = pos;
        this.posFinal = posFinal;
    }

    public void processar() {
        Thread thread = new Thread(() -> {
            boolean interpolaAnterior = true;
            boolean interpolaProximo = true;
            // pos 0 has no previous side, and a pos at or beyond posFinal - 1 skips the next side.
            // Because this is else-if, pos 0 still tries the next side, which the bounds check in
            // interporlar may reject.
            if (pos == 0) {
                interpolaAnterior = false;
            } else if (pos >= posFinal - 1) {
                interpolaProximo = false;
            }
            if (interpolaAnterior) {
                interporlar(true);
            }
            if (interpolaProximo) {
                interporlar(false);
            }
        });
        thread.start();
    }

    private void interporlar(boolean anterior) {
        int posicaoVizinho = pos;
        int posicaoInterpolacao = pos;
        if (anterior) {
            posicaoVizinho -= 2;
            posicaoInterpolacao--;
        } else {
            posicaoVizinho += 2;
            posicaoInterpolacao++;
        }
        // The point two steps away must lie in 0..posFinal. Otherwise that side is left unchanged.
        if (posicaoVizinho < 0 || posicaoVizinho > posFinal) {
            return;
        }
        double valorVizinho = (double) motorMapa.get(campo, posicaoVizinho);
        // Both branches give the midpoint. For valor 10 and neighbour 20, diferenca is 5 and the
        // result is 15. For valor 20 and neighbour 10, the result is 10 + 5 = 15.
        double diferenca = Math.abs(valor - valorVizinho) / 2;
        double valorInterpolacao;
        if (valor < valorVizinho) {
            valorInterpolacao = valor + diferenca;
        } else {
            valorInterpolacao = valorVizinho + diferenca;
        }
        valorInterpolacao = formatar(valorInterpolacao);
        motorMapa.set(campo, valorInterpolacao, posicaoInterpolacao);
    }

    /**
     * TxtInt rounds to the nearest integer before clamping. Any other TxtCampo type yields 0.
     */
    private double formatar(double valorInterpolacao) {
        double valorProcessado = 0;
        if (txtCampo instanceof TxtInt) {
            TxtInt txtInt = (TxtInt) txtCampo;
            valorProcessado = txtInt.tratarMinMax((int) Math.round(valorInterpolacao));
        } else if (txtCampo instanceof TxtDouble) {
            TxtDouble txtDouble = (TxtDouble) txtCampo;
            valorProcessado = txtDouble.tratarMinMax(valorInterpolacao);
        }
        return valorProcessado;
    }

}
