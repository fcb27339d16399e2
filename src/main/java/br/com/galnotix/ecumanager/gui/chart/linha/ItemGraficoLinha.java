package br.com.galnotix.ecumanager.gui.chart.linha;

/**
 * One point of a 2D curve: the category label shown on the X axis and as the table column name,
 * the Y value, and the index of this point in the map field. Min, max and increment are used only
 * when each point has its own limits.
 */
public class ItemGraficoLinha {

    private String valorX;
    private double valorY;
    private int posMapa;
    private double minValue;
    private double maxValue;
    private double incremento;

    /**
     * With this constructor minValue, maxValue and incremento stay 0.0.
     */
    public ItemGraficoLinha(String valorX, double valorY, int posMapa) {
        this.valorX = valorX;
        this.valorY = valorY;
        this.posMapa = posMapa;
    }

    public ItemGraficoLinha(String valorX, double valorY, int posMapa, double minValue, double maxValue, double incremento) {
        this(valorX, valorY, posMapa);
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.incremento = incremento;
    }

    public String getValorX() {
        return valorX;
    }

    public double getValorY() {
        return valorY;
    }

    /**
     * Only valorY can change; the label and the map index are fixed at creation.
     */
    public void setValorY(double valorY) {
        this.valorY = valorY;
    }

    public int getPosMapa() {
        return posMapa;
    }

    public double getMinValue() {
        return minValue;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public double getIncremento() {
        return incremento;
    }
}
