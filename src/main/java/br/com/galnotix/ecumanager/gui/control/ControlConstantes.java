/*
 * Shared background colour that the tree and text fields take while focused.
 */
package br.com.galnotix.ecumanager.gui.control;

import java.awt.Color;

public class ControlConstantes {

	public static final Color COR_FOCO = new Color(255, 255, 224);
}
