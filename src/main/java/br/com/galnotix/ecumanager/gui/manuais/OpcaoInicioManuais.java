/*
 * Start option of the manuals screen: a PanelOpcao whose content panel shows the logo image from
 * the classpath on a white background.
 */
package br.com.galnotix.ecumanager.gui.manuais;

import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Opção inicial dos manuais, exibe o logo.
 */

public class OpcaoInicioManuais extends PanelOpcao {

	public OpcaoInicioManuais() {
		super("Início", "Bem-vindo aos Manuais", ItemOpcaoCor.AZUL_MEIO);
	}

	@Override
	protected JPanel criarPanelConteudo() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(
				"fill:min:grow", "fill:min:grow"));
		// getResource returns null if "/images/logo.jpg" is not on the classpath.
		builder.append(new JLabel(new ImageIcon(getClass().getResource("/images/logo.jpg"))));
		JPanel panel = builder.getPanel();
		panel.setBackground(Color.white);
		// Without opaque set, Swing skips painting the panel background, so the white color would
		// not show.
		panel.setOpaque(true);
		return panel;
	}

}
