/*
 * Lays out two Caixa panels side by side on a white panel and passes every ICaixaMonitor call on
 * to both of them. Channel 1 goes to the left box and channel 2 to the right box. Refresh and
 * deselect are queued to the Swing event thread as one task per box, in left-then-right order.
 * Clearing and listener setup run directly on the caller's thread.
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

public class CaixaDupla implements ICaixaMonitor {

    private JPanel panel;

    private Caixa caixa1 = new Caixa(false, this);
    private Caixa caixa2 = new Caixa(false, this);

    public CaixaDupla() {

        // Two 123-pixel fill columns with a 2dlu gap and one 56-pixel row; append places the two
        // box panels in columns 1 and 3.
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:123px, 2dlu, fill:123px", "fill:56px"));

        builder.append(caixa1.getPanel(), caixa2.getPanel());

        // Grouping columns 1 and 3 keeps both boxes the same width if the layout is resized.
        builder.getLayout().setColumnGroups(new int[][] { { 1, 3 } });

        // Empty border: 1dlu top, none on the left, 1dlu bottom and right.
        builder.border(Borders.createEmptyBorder("1dlu, 0dlu, 1dlu, 1dlu"));

        this.panel = builder.getPanel();
        this.panel.setOpaque(true);
        this.panel.setBackground(Color.WHITE);
    }

    @Override
    public void setCanal1(Canal canal) {
        this.caixa1.setCanal(canal);
    }

    @Override
    public void setCanal2(Canal canal) {
        this.caixa2.setCanal(canal);
    }

    @Override
    public CaixaTipoEnum getTipo() {
        return CaixaTipoEnum.CAIXA_DUPLA;
    }

    @Override
    public Canal getCanal1() {
        return this.caixa1.getCanal();
    }

    @Override
    public Canal getCanal2() {
        return this.caixa2.getCanal();
    }

    @Override
    public void atualizar() {
        SwingUtilities.invokeLater(() -> this.caixa1.atualizar());
        SwingUtilities.invokeLater(() -> this.caixa2.atualizar());
    }

    @Override
    public void desmarcar() {
        SwingUtilities.invokeLater(() -> this.caixa1.desmarcar());
        SwingUtilities.invokeLater(() -> this.caixa2.desmarcar());
    }

    @Override
    public void setarValoresVazios() {
        this.caixa1.setarValoresVazios();
        this.caixa2.setarValoresVazios();
    }

    @Override
    public void setEventoSelecionar(SelecaoCaixaEventListener listener) {
        // Both boxes share one listener, which tells them apart by the Caixa argument passed to
        // eventoSelecao.
        this.caixa1.setSelecionarListener(listener);
        this.caixa2.setSelecionarListener(listener);
    }

    @Override
    public JPanel getPanel() {
        return this.panel;
    }

}
