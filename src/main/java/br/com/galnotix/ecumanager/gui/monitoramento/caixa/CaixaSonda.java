/*
 * Shows one Caixa, built with the three-argument constructor, in a white panel 250 by 65 pixels,
 * which is 9 pixels taller than CaixaGrande. Through this interface it holds no channel: both
 * setters do nothing and both getters return null. Deselection is queued to the Swing event
 * thread. Refresh, clearing and listener setup run directly on the caller's thread.
 */
package br.com.galnotix.ecumanager.gui.monitoramento.caixa;

import br.com.galnotix.ecumanager.gui.monitoramento.caixa.implementacao.Caixa;
import br.com.galnotix.ecumanager.gui.monitoramento.data.Canal;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class CaixaSonda implements ICaixaMonitor {

    private JPanel panel;

    private Caixa caixa = new Caixa(true, true, this);

    public CaixaSonda() {

        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:250px", "fill:65px"));

        builder.append(caixa.getPanel());

        builder.border(Borders.createEmptyBorder("1dlu, 0dlu, 1dlu, 1dlu"));

        panel = builder.getPanel();
        panel.setOpaque(true);
        panel.setBackground(Color.WHITE);
    }

    /**
     * Channel assignment is ignored, so the inner box never receives a channel through this class.
     */
    @Override
    public void setCanal1(Canal canal) {
    }

    @Override
    public void setCanal2(Canal canal) {
    }

    @Override
    public CaixaTipoEnum getTipo() {
        return CaixaTipoEnum.CAIXA_SONDA;
    }

    @Override
    public Canal getCanal1() {
        return null;
    }

    @Override
    public Canal getCanal2() {
        return null;
    }

    @Override
    public void atualizar() {
        this.caixa.atualizar();
    }

    @Override
    public void desmarcar() {
        SwingUtilities.invokeLater(() -> this.caixa.desmarcar());
    }

    @Override
    public void setarValoresVazios() {
        this.caixa.setarValoresVazios();
    }

    @Override
    public void setEventoSelecionar(SelecaoCaixaEventListener listener) {
        this.caixa.setSelecionarListener(listener);
    }

    @Override
    public JPanel getPanel() {
        return panel;
    }

}
