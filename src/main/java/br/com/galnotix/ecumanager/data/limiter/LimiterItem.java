package br.com.galnotix.ecumanager.data.limiter;

/**
 * Um ponto de uma escala de eixo (rpm, bar, TPS, temperatura, tensão, carga de bobina).
 */
public class LimiterItem {

    /**
     * In the axis unit: rpm, relative bar, or percent for TPS.
     */
    private final double valor;
    private final String valorFormatado;
    /**
     * GeradorMapaBasico uses this as the table index in MotorMapa.set.
     */
    private final int posicao;

    public LimiterItem(double valor, String valorFormatado, int posicao) {
        this.valor = valor;
        this.valorFormatado = valorFormatado;
        this.posicao = posicao;
    }

    public double getValor() {
        return valor;
    }

    public String getValorFormatado() {
        return valorFormatado;
    }

    public int getPosicao() {
        return posicao;
    }
}
