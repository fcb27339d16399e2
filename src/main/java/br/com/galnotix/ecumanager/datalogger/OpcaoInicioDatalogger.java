/*
 * Builds the datalogger's start option, a white panel showing only the application logo in a
 * single cell that fills the whole layout, given a fixed title, subtitle and colour option through
 * the superclass.
 */
package br.com.galnotix.ecumanager.datalogger;

import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class OpcaoInicioDatalogger extends PanelOpcao {

    public OpcaoInicioDatalogger() {
        super("Início", "Bem-vindo ao Galnotix Datalogger", ItemOpcaoCor.AMARELO);
    }

    @Override
    protected JPanel criarPanelConteudo() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:min:grow",
                "fill:min:grow"));

        builder.append(new JLabel(new ImageIcon(getClass().getResource("/images/logo.jpg"))));

        JPanel panel = builder.getPanel();
        // Setting the panel opaque makes Swing paint the white background behind the logo.
        panel.setBackground(Color.white);
        panel.setOpaque(true);

        return panel;
    }
}
