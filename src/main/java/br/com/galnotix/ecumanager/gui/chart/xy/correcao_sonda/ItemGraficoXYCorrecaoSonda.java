package br.com.galnotix.ecumanager.gui.chart.xy.correcao_sonda;

/**
 * One point of the lambda correction chart: one X value with the Y values of its two series.
 */
public class ItemGraficoXYCorrecaoSonda {

    /**
     * Both series share valorX, so changing it moves the point of each series; all values change
     * without checks.
     */
    private double valorX;
    private double valorY1;
    private double valorY2;

    public ItemGraficoXYCorrecaoSonda(double valorX, double valorY1, double valorY2) {
        this.valorX = valorX;
        this.valorY1 = valorY1;
        this.valorY2 = valorY2;
    }

    public double getValorX() {
        return valorX;
    }

    public void setValorX(double valorX) {
        this.valorX = valorX;
    }

    public double getValorY1() {
        return valorY1;
    }

    public void setValorY1(double valorY1) {
        this.valorY1 = valorY1;
    }

    public double getValorY2() {
        return valorY2;
    }

    public void setValorY2(double valorY2) {
        this.valorY2 = valorY2;
    }
}
