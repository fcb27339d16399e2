/*
 * Defines the start option of the power grip section. It passes its localized path and title and
 * the green colour to PanelOpcao. As content, it supplies the logo image on a white opaque
 * background, in a single cell that grows to fill the available space.
 */
package br.com.galnotix.ecumanager.gui.powergrip.opcaopanel;

import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class OpcaoInicioPowerGrip extends PanelOpcao {

    public OpcaoInicioPowerGrip() {
        super(R.get("powergrip.op.inicio.caminho"), R.get("powergrip.op.inicio.title"), ItemOpcaoCor.VERDE);
    }

    @Override
    protected JPanel criarPanelConteudo() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:min:grow", "fill:min:grow"));
        builder.append(new JLabel(new ImageIcon(getClass().getResource("/images/logo.jpg"))));
        JPanel panel = builder.getPanel();
        panel.setBackground(Color.white);
        panel.setOpaque(true);
        return panel;
    }
}
