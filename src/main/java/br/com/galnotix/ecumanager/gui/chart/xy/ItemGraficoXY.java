/*
 * Mutable pair of doubles for one point. Both coordinates come from the constructor and can be
 * replaced later through the setters, with no range check.
 */
package br.com.galnotix.ecumanager.gui.chart.xy;

/**
 * One point of the XY chart.
 */
public class ItemGraficoXY {

	private double valorX;
	private double valorY;

	public ItemGraficoXY(double valorX, double valorY) {
		this.valorX = valorX;
		this.valorY = valorY;
	}

	public double getValorX() {
		return valorX;
	}

	public void setValorX(double valorX) {
		this.valorX = valorX;
	}

	public double getValorY() {
		return valorY;
	}

	public void setValorY(double valorY) {
		this.valorY = valorY;
	}
}
