/*
 * Colours shared by the alert displays; LARANJA is a custom orange, the others are standard AWT
 * colours.
 */
package br.com.galnotix.ecumanager.gui.alertas;

import java.awt.Color;

public class AlertaColor {
	public static Color AMARELO = Color.YELLOW;
	public static Color VERDE = Color.GREEN;
	public static Color VERMELHO = Color.RED;
	public static Color AZUL = Color.BLUE;
	public static Color LARANJA = new Color(255, 140, 0);
}
