/*
 * Edits the 3D injection map through two table panels, one per bank (A and B), shown as tabs.
 * eventoCarregar reads the bank-B mode from the MotorMapa singleton and shows either a single
 * injection tab or both bank tabs. It then loads the shared axes and each bank's content into both
 * tables and starts monitoring the table on the selected tab. Switching tabs starts monitoring and
 * refreshes the chart on the newly shown table, copies the row and column selection from the table
 * being left, and then stops the table being left. Closing returns to the first tab and stops both
 * tables.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.ModoBancadaBEnum;
import br.com.galnotix.ecumanager.data.mapa3d.rastro.MotorRastroMapa3d;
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

public class OpcaoMapInjecao_Mapa3D extends PanelOpcao {

    /**
     * Kept so eventoCarregar can refresh the chart only while this panel is visible.
     */
    private JPanel panel;
    private JTabbedPane tabs;

    /**
     * Both tables exist for the panel's whole lifetime, even while bank B's tab is removed, so
     * tratarBancadas can reinsert B's panel and eventoCarregar can fill both.
     */
    private Mapa3dTablePanel tableInjecaoBancadaA;
    private Mapa3dTablePanel tableInjecaoBancadaB;

    public OpcaoMapInjecao_Mapa3D() {
        super(R.get("op.azul.mapa3dinjecao.caminho"),
                R.get("op.azul.mapa3dinjecao.title"),
                ItemOpcaoCor.AZUL);
    }

    @Override
    protected JPanel criarPanelConteudo() {
        DefaultFormBuilder builder = new DefaultFormBuilder(
                new FormLayout("fill:pref:grow", "pref, 10dlu"));

        // Each addTab call below creates its table as an argument, so both table fields are set
        // before any listener is registered.
        builder.append(criarTabPanelInjecao());
        builder.border(Borders.DLU4);

        panel = builder.getPanel();
        return panel;
    }

    private JTabbedPane criarTabPanelInjecao() {
        JTabbedPane tabPanel = new JTabbedPane();

        // Tabs
        tabPanel.addTab(R.get("op.azul.mapa3dinjecao.bancadaa"), criarTableBancadaA());
        tabPanel.addTab(R.get("op.azul.mapa3dinjecao.bancadab"), criarTableBancadaB());
        // The listener is added after both tabs exist, so adding them does not fire it. It reads
        // the tabs field, which is assigned before this method returns and so before any user tab
        // change.
        tabPanel.addChangeListener(e -> {
            MotorRastroMapa3d motorRastro = MotorRastroMapa3d.getInstance();
            // A trail that is being recorded is reset on every tab change.
            if(motorRastro.isGravando()){
                motorRastro.zerar();
            }
            // The new table starts monitoring and takes the old table's selected rows and columns
            // before the old table is stopped. For example, selecting rows 2-3 on bank A and then
            // opening bank B selects the same cells on B.
            switch (tabs.getSelectedIndex()) {
                case 0:
                    tableInjecaoBancadaA.iniciarMonitoramento();
                    tableInjecaoBancadaA.atualizarGrafico();
                    tableInjecaoBancadaA.atualizarSeguirAlvoEExibirRastro();
                    tableInjecaoBancadaA.requestFocusTable();
                    tableInjecaoBancadaA.setarSelecao(tableInjecaoBancadaB.getTable().getSelectedRows(), tableInjecaoBancadaB.getTable().getSelectedColumns());
                    tableInjecaoBancadaB.finalizarMonitoramentoEGrafico();
                    break;
                case 1:
                    tableInjecaoBancadaB.iniciarMonitoramento();
                    tableInjecaoBancadaB.atualizarGrafico();
                    tableInjecaoBancadaB.atualizarSeguirAlvoEExibirRastro();
                    tableInjecaoBancadaB.requestFocusTable();
                    tableInjecaoBancadaB.setarSelecao(tableInjecaoBancadaA.getTable().getSelectedRows(), tableInjecaoBancadaA.getTable().getSelectedColumns());
                    tableInjecaoBancadaA.finalizarMonitoramentoEGrafico();
                    break;
            }
        });
        // Focus that reaches the tab strip is passed on to the table of the selected tab.
        tabPanel.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                switch (tabs.getSelectedIndex()) {
                    case 0:
                        tableInjecaoBancadaA.requestFocusTable();
                        break;
                    case 1:
                        tableInjecaoBancadaB.requestFocusTable();
                        break;
                }
            }
        });
        // This works here because criarTableBancadaA already ran as an argument of the first
        // addTab.
        tableInjecaoBancadaA.requestFocusTable();
        // Fim Tabs

        tabs = tabPanel;
        return tabPanel;
    }

    private JPanel criarTableBancadaA() {
        Mapa3dTablePanel table = new Mapa3dTablePanel(TipoMapa3dEnum.INJECAO_BANCADA_A);
        tableInjecaoBancadaA = table;

        // The table can call back into eventoCarregar to reload axes and content for both banks.
        table.setEventoRecarregar(this::eventoCarregar);

        return table.getPanel();
    }

    private JPanel criarTableBancadaB() {
        Mapa3dTablePanel table = new Mapa3dTablePanel(TipoMapa3dEnum.INJECAO_BANCADA_B);
        tableInjecaoBancadaB = table;

        table.setEventoRecarregar(this::eventoCarregar);

        return table.getPanel();
    }

    private void tratarBancadas() {
        MotorMapa motorMapa = MotorMapaFactory.getInstance();

        // The config value is used as an ordinal index into ModoBancadaBEnum; a value outside its
        // range throws ArrayIndexOutOfBoundsException.
        ModoBancadaBEnum modoBancadaB = ModoBancadaBEnum.values()[(Integer) motorMapa.get(MapaEnum.B0_CONFIG_MODO_BANCADA_B)];

        switch (modoBancadaB) {
            // In simultaneous or unused mode, bank A's table is shown alone under the injection
            // title.
            case B_SIMULTANEO:
            case B_NAO_UTILIZADA:
                // Dando nome aba
                tabs.setTitleAt(0, R.get("op.azul.mapa3dinjecao.injecao"));
                // Removendo aba
                if (tabs.getTabCount() == 2) {
                    // Selecting tab 0 first fires the change listener, which starts A's monitoring
                    // and stops B's before B's tab disappears.
                    if(tabs.getSelectedIndex() == 1){
                        tabs.setSelectedIndex(0);
                    }
                    tabs.remove(1);
                }
                break;
            case B_INDEPENDENTE:
                // Dando nome aba
                tabs.setTitleAt(0, R.get("op.azul.mapa3dinjecao.bancadaa"));
                // Adicionar aba
                if (tabs.getTabCount() == 1) {
                    tabs.insertTab(R.get("op.azul.mapa3dinjecao.bancadab"), null, tableInjecaoBancadaB.getPanel(), null, 1);
                }
                break;
        }
    }

    @Override
    public void eventoCarregar() {
        // Tabs are settled first, so the selected index read below already reflects the current
        // bank-B mode.
        tratarBancadas();

        EixoMapa3dLoader eixoLoader = new EixoMapa3dLoader();
        // processar must run before the axis getters are read and before the parser is built from
        // this loader.
        eixoLoader.processar();
        Mapa3dParser parser = new Mapa3dParser(eixoLoader);

        // Seta eixos
        tableInjecaoBancadaA.setEixoHorizontal(eixoLoader.getEixoHorizontal(), eixoLoader.getLabelHorizontal());
        // Both tables receive the same axes, and bank B's table is filled even while its tab is
        // removed.
        tableInjecaoBancadaB.setEixoHorizontal(eixoLoader.getEixoHorizontal(), eixoLoader.getLabelHorizontal());
        tableInjecaoBancadaA.setEixoVertical(eixoLoader.getEixoVertical(), eixoLoader.getLabelVertical());
        tableInjecaoBancadaB.setEixoVertical(eixoLoader.getEixoVertical(), eixoLoader.getLabelVertical());
        // Seta conteudo
        tableInjecaoBancadaA.setConteudo(parser.getBancadaA(), parser, eixoLoader.getModoOperacao());
        tableInjecaoBancadaB.setConteudo(parser.getBancadaB(), parser, eixoLoader.getModoOperacao());

        // The chart is refreshed only while the panel is visible, but monitoring below starts for
        // the selected table either way.
        if (panel.isVisible()) {
            if (tabs.getSelectedIndex() == 0) {
                tableInjecaoBancadaA.atualizarGrafico();
            } else {
                tableInjecaoBancadaB.atualizarGrafico();
            }
        }

        // Monitoramento
        if (tabs.getSelectedIndex() == 0) {
            tableInjecaoBancadaA.iniciarMonitoramento();
        } else {
            tableInjecaoBancadaB.iniciarMonitoramento();
        }

        // Refreshes the tab pane after tabs may have been renamed, removed or reinserted.
        tabs.updateUI();
    }

    @Override
    public void eventoFechar() {
        // The first tab is selected for the next opening before both tables are stopped, so the
        // monitoring its change listener starts is stopped too, whichever tab was open.
        tabs.setSelectedIndex(0);
        tableInjecaoBancadaA.finalizarMonitoramentoEGrafico();
        tableInjecaoBancadaB.finalizarMonitoramentoEGrafico();
    }

}
