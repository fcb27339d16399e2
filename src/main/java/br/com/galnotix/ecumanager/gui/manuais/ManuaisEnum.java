/*
 * Lists the product manuals offered in the manuals screen, each constant pairing a display name, a
 * web address and a classpath path to the product icon. ManuaisListaPanel fills its list from
 * values(), so these constants are exactly what the user can pick.
 */
package br.com.galnotix.ecumanager.gui.manuais;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Representa tipos de manuais de cada produto.
 */
public enum ManuaisEnum {

	/**
	 * Declaration order is the order shown in the list, and BOX_INJECT, being first, is the item
	 * selected at start.
	 */
	BOX_INJECT("Box Inject", "http://boxinject.manual.fabricante.example", "/images/produtos/box_inject.png"),
	PRO_INJECT("Pro Inject", "http://proinject.manual.fabricante.example", "/images/produtos/pro_inject.png"),
	POWER_INJECT("Power Inject", "http://powerinject.manual.fabricante.example", "/images/produtos/power_inject.png"),
	FUEL_INJECT("Fuel Inject", "http://fuelinject.manual.fabricante.example", "/images/produtos/fuel_inject.png"),
	ETPS_CONTROL("E-TPS Control", "http://etps.manual.fabricante.example", "/images/produtos/etps.png"),
	PEAK_AND_HOLD("Peak and Hold", "http://peakandhold.manual.fabricante.example", "/images/produtos/peak_and_hold.png"),
	POWER_GRIP("Power GRIP", "http://powergrip.manual.fabricante.example", "/images/produtos/powergrip.png"),
	POWER_SPARK("Power SPARK", "http://powerspark.manual.fabricante.example", "/images/produtos/powerspark.png"),
	WIDEBAND_DIGITAL("Wideband Digital", "http://wideband.manual.fabricante.example", "/images/produtos/wideband.png");
	
	private String nome;
	private String endereco;
	private String icone;
	
	private ManuaisEnum(String nome, String endereco, String icone) {
		this.nome = nome;
		this.endereco = endereco;
		this.icone = icone;
	}

	/** Nome do manual. */
	public String getNome() {
		return nome;
	}

	/** Endereco do manual. */
	public String getEndereco() {
		return endereco;
	}
	
	/** Icone do produto. */
	public Icon getIcon() {
		// A new ImageIcon is built on each call, and the list renderer calls this for every cell
		// it paints, so the image is read from the classpath again on each repaint.
		return new ImageIcon(getClass().getResource(icone));
	}
	
}
