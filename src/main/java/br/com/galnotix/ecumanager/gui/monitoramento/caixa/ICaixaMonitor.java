/*
 * Contract for a monitor box: a type tag, two channel slots, refresh, clear and deselect actions,
 * a selection listener and the panel to embed. Single-box implementations return null for channel
 * 2.
 */
package br.com.galnotix.ecumanager.gui.monitoramento.caixa;

import br.com.galnotix.ecumanager.gui.monitoramento.data.Canal;

import javax.swing.JPanel;

public interface ICaixaMonitor {
    CaixaTipoEnum getTipo();

    void setCanal1(Canal canal);

    void setCanal2(Canal canal);

    Canal getCanal1();

    Canal getCanal2();

    void atualizar();

    void setarValoresVazios();

    void desmarcar();

    void setEventoSelecionar(SelecaoCaixaEventListener listener);

    JPanel getPanel();
}
