/*
 * Supplies the welcome option screen: the inherited header gets group "Início", a welcome title
 * and the gray color, and the content is one grow-to-fill cell that holds the logo image on a
 * white background.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel;

import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class OpcaoInicio extends PanelOpcao {

    public OpcaoInicio() {
        super("Início", "Bem-vindo ao Galnotix ECU Manager", ItemOpcaoCor.CINZA);
    }

    @Override
    protected JPanel criarPanelConteudo() {
        DefaultFormBuilder formbuilder = new DefaultFormBuilder(
                new FormLayout("fill:min:grow", "fill:min:grow"));

        formbuilder.append(new JLabel(new ImageIcon(getClass().getResource("/images/logo.jpg"))));

        JPanel panel = formbuilder.getPanel();
        // The background is only painted because the panel is also made opaque.
        panel.setBackground(Color.white);
        panel.setOpaque(true);

        return panel;
    }

}
