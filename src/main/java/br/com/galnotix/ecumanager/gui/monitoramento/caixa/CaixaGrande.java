/*
 * Wraps a single Caixa in a white panel 250 pixels wide and 56 pixels high, and exposes it through
 * ICaixaMonitor using only channel 1. Setting channel 2 is ignored and getCanal2 returns null, so
 * callers must handle a null second channel. Deselection is queued to the Swing event thread.
 * Refresh, clearing and listener setup run on the caller's thread.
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

public class CaixaGrande implements ICaixaMonitor {

    private JPanel panel;

    private Caixa caixa = new Caixa(true, this);

    public CaixaGrande() {

        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:250px", "fill:56px"));

        builder.append(caixa.getPanel());

        builder.border(Borders.createEmptyBorder("1dlu, 0dlu, 1dlu, 1dlu"));

        panel = builder.getPanel();
        panel.setOpaque(true);
        panel.setBackground(Color.WHITE);
    }

    @Override
    public void setCanal1(Canal canal) {
        this.caixa.setCanal(canal);
    }

    /**
     * There is no second box, so this channel is discarded.
     */
    @Override
    public void setCanal2(Canal canal) {
    }

    @Override
    public CaixaTipoEnum getTipo() {
        return CaixaTipoEnum.CAIXA_GRANDE;
    }

    @Override
    public Canal getCanal1() {
        return this.caixa.getCanal();
    }

    @Override
    public Canal getCanal2() {
        return null;
    }

    @Override
    public void atualizar() {
        // Unlike desmarcar, this runs immediately on the calling thread and is not queued to the
        // event thread.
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
