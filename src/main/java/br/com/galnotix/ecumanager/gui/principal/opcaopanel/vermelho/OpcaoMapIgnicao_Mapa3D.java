/*
 * Shows the 3D ignition map in a single-tab panel backed by a Mapa3dTablePanel of type IGNICAO.
 * eventoCarregar reads the axis setup through EixoMapa3dLoader, hands the axes, parsed ignition
 * values and operation mode to the table, redraws its chart only when the panel is visible and
 * starts monitoring; eventoFechar stops monitoring and the chart.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.vermelho;

import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.mapa3d.EixoMapa3dLoader;
import br.com.galnotix.ecumanager.gui.principal.mapa3d.Mapa3dParser;
import br.com.galnotix.ecumanager.gui.principal.mapa3d.Mapa3dTablePanel;
import br.com.galnotix.ecumanager.gui.principal.mapa3d.TipoMapa3dEnum;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class OpcaoMapIgnicao_Mapa3D extends PanelOpcao {

    /**
     * Kept so eventoCarregar can check visibility before redrawing the chart.
     */
    private JPanel panel;

    /**
     * Refreshed with updateUI at the end of each load.
     */
    private JTabbedPane tabs;
    private Mapa3dTablePanel tableIgnicao;

    public OpcaoMapIgnicao_Mapa3D() {
        super(R.get("op.vermelho.mapa3dignicao.caminho"), R.get("op.vermelho.mapa3dignicao.title"),
                ItemOpcaoCor.VERMELHO);
    }

    @Override
    protected JPanel criarPanelConteudo() {

        DefaultFormBuilder builder =
                new DefaultFormBuilder(new FormLayout("fill:pref:grow", "pref, 10dlu"));

        builder.append(criarTabPanelIgnicao());

        builder.border(Borders.DLU4);

        panel = builder.getPanel();

        return panel;
    }

    private JTabbedPane criarTabPanelIgnicao() {
        JTabbedPane tabPanel = new JTabbedPane();

        tabPanel.addTab(R.get("op.vermelho.mapa3dignicao.ignicao"), criarTableIgnicao());

        // Focus landing on the tab strip is passed on to the table.
        tabPanel.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                tableIgnicao.requestFocusTable();
            }
        });

        tabs = tabPanel;
        return tabPanel;
    }

    private JPanel criarTableIgnicao() {
        Mapa3dTablePanel table = new Mapa3dTablePanel(TipoMapa3dEnum.IGNICAO);
        tableIgnicao = table;
        // Reloads requested by the table rerun the full axis and value load.
        table.setEventoRecarregar(this::eventoCarregar);
        return table.getPanel();
    }

    @Override
    public void eventoCarregar() {
        // carrega valores do eixo
        EixoMapa3dLoader eixoLoader = new EixoMapa3dLoader();
        // processar must run before the loader's getters are read and before the parser is built
        // from it.
        eixoLoader.processar();
        final Mapa3dParser parser = new Mapa3dParser(eixoLoader);

        tableIgnicao.setEixoHorizontal(eixoLoader.getEixoHorizontal(),
                eixoLoader.getLabelHorizontal());
        tableIgnicao.setEixoVertical(eixoLoader.getEixoVertical(), eixoLoader.getLabelVertical());

        tableIgnicao.setConteudo(parser.getIgnicao(), parser, eixoLoader.getModoOperacao());

        // The chart redraw is skipped while the panel is hidden, but monitoring starts either way.
        if (panel.isVisible()) {
            tableIgnicao.atualizarGrafico();
        }

        tableIgnicao.iniciarMonitoramento();

        tabs.updateUI();
    }

    @Override
    public void eventoFechar() {
        tableIgnicao.finalizarMonitoramentoEGrafico();
    }
}
