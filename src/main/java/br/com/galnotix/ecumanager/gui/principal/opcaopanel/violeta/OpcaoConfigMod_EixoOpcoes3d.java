/*
 * Lets the user choose which quantity, RPM or MAP/TPS, runs along the horizontal and vertical axes
 * of the 3D map, and whether the vertical axis ascends or descends. It previews that choice on an
 * XY chart. criarPanelConteudo builds the combos and sets naoAtualizarGraficoInicio, so redraws
 * are skipped. carregarDadosDoMapa fills the combos from the stored configuration, or from its
 * defaults when reading fails. eventoCarregar clears the flag and draws the chart from the lists
 * supplied by valoresPanel, so setValoresPanel must be called before that. salvarDadosDoMapa
 * writes the three choices back together with two flags this panel only carries through.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.violeta;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.ModoOperacaoEnum;
import br.com.galnotix.ecumanager.data.mapa3d.ConfigEixoMapaEnum;
import br.com.galnotix.ecumanager.data.mapa3d.EixoVerticalOrdemEnum;
import br.com.galnotix.ecumanager.data.mapa3d.gravacao.ConfigMapa3d;
import br.com.galnotix.ecumanager.data.mapa3d.gravacao.ConfigMapa3dArquivo;
import br.com.galnotix.ecumanager.data.mapa3d.gravacao.ConfigMapa3dGravacao;
import br.com.galnotix.ecumanager.gui.chart.xy.GraficoXY;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampo;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampoModel;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dimension;
import java.io.IOException;
import java.util.List;

import javax.swing.JPanel;

public class OpcaoConfigMod_EixoOpcoes3d extends PanelOpcao {
    
    /**
     * Number of chart points, and the number of entries atualizarGrafico reads from each list that
     * valoresPanel returns, so each list needs at least 16 elements.
     */
    private static final int QTD_ITENS = 16;
    
    private GraficoXY grafico;
    private ComboCampo cboEixoHorizontal;
    private ComboCampo cboEixoVertical;
    private ComboCampo cboOrdemEixoVertical;
    /**
     * While true, atualizarGrafico returns at once, so combo triggers that fire while the panel is
     * built or loaded neither touch the chart nor read valoresPanel; only eventoCarregar clears
     * it.
     */
    private boolean naoAtualizarGraficoInicio;
    /**
     * Recursion guards for the two axis combos: each trigger raises the other combo's flag before
     * changing that combo, so the other trigger returns immediately instead of bouncing back.
     */
    private boolean naoExecutarAlteracaoValorHorizontal = false;
    private boolean naoExecutarAlteracaoValorVertical   = false;
    /**
     * Not editable here; read in carregarDadosDoMapa only so salvarDadosDoMapa can write them back
     * unchanged instead of losing them.
     */
    private boolean seguirAlvo;
    private boolean exibirRastro;
    /**
     * True when the engine mode is ASPIRADO_TPS; it selects the TPS label with format "#0.0"
     * instead of the MAP label with "#0.00".
     */
    private boolean modoOperacaoTps;
    private GetInformacaoValoresPanel valoresPanel;

    public OpcaoConfigMod_EixoOpcoes3d() {
        super(
                R.get("op.violeta.eixoopcao3d.caminho"),
                R.get("op.violeta.eixoopcao3d.title"),
                ItemOpcaoCor.VIOLETA);
    }

    @Override
    protected JPanel criarPanelConteudo() {
        // Raised before the combos exist, so every trigger fired before eventoCarregar skips the
        // redraw.
        naoAtualizarGraficoInicio = true;
        // The operating mode is read only here, when the content is built.
        carregarModoOperacao();
        
        // One column and two rows with a 10dlu gap: the axis form on top, the chart below.
        DefaultFormBuilder builder = new DefaultFormBuilder(
                new FormLayout("pref", 
                               "pref, 10dlu, pref"));
        builder.append(criarPanelDados());
        builder.nextRow();
        builder.append(criarPanelGrafico());
        builder.border(Borders.DIALOG);
        return builder.getPanel();
    }
    
    private JPanel criarPanelGrafico() {
        // These initial labels and formats are replaced by setLabelAndFormatDomain/Range as soon
        // as atualizarGrafico runs.
        grafico = new GraficoXY(
                QTD_ITENS,
                R.get("op.violeta.eixorpm3d.grafico.posicao"),
                R.get("op.violeta.eixorpm3d.grafico.rotacao"),
                "#0",
                "#,##0",
                false);
        grafico.iniciarDesdeZeroX(false);
        JPanel panel = grafico.getPanel();
        panel.setPreferredSize(new Dimension(650, 320));
        
        // encontrar a maxima e minima de todos os textos e multiplicar por um
        // fator x
        grafico.setIntervaloMakeXY(.90, 99);
        
        // dados de exemplo padrao
        for (int i = 0; i < QTD_ITENS; i++) {
            // Placeholder points shown until eventoCarregar: X = 100000, 200000, … 1600000 with a
            // flat Y of 100000.
            grafico.atualizarValorX(i, 100000 * (i + 1));
            grafico.atualizarValorY(i, 100000.0);
        }
        
        return panel;
    }

    private JPanel criarPanelDados() {
        DefaultFormBuilder builder = new DefaultFormBuilder(
                new FormLayout("pref, 4dlu, pref"));
        
        builder.appendSeparator(R.get("op.violeta.eixoopcao3d.sep.eixos"));
        builder.append(R.get("op.violeta.eixoopcao3d.eixohorizontal"),
                       criarComboEixoHorizontal());
        builder.append(R.get("op.violeta.eixoopcao3d.eixovertical"),
                       criarComboEixoVertical());
        builder.appendSeparator(R.get("op.violeta.eixoopcao3d.sep.ordem"));
        builder.append(R.get("op.violeta.eixoopcao3d.ordemeixovertical"),
                       criarComboOrdemEixoVertical());
        
        return builder.getPanel();
    }

    private ComboCampo criarComboEixoHorizontal() {
        ComboCampo combo = new ComboCampo();
        // The option order RPM, MAP/TPS must match the ConfigEixoMapaEnum ordinals, because the
        // selected index is turned into the enum with values()[index].
        combo.setModel(new ComboCampoModel(new String[] { 
                    R.get("op.violeta.eixoopcao3d.eixo.rpm"),
                    R.get("op.violeta.eixoopcao3d.eixo.maptps") }));
        
        // The value is set before the trigger is installed, so no trigger runs for this default.
        combo.setValue(ConfigEixoMapaEnum.EIXO_RPM.ordinal());
        combo.setValorInicial(ConfigEixoMapaEnum.EIXO_RPM.ordinal());
        // Keeps the axes opposite: choosing RPM horizontally forces MAP/TPS vertically and vice
        // versa, then redraws once; the finally block lowers the guard even if the redraw throws.
        combo.setGatilhoAteracaoValor(() -> {
            if (naoExecutarAlteracaoValorHorizontal) {
                return;
            }
            try {
                naoExecutarAlteracaoValorVertical = true; // prevenir recursao
                // Reads through the field, which is assigned below; that is in place before any
                // user change can fire this trigger.
                ConfigEixoMapaEnum eixo = ConfigEixoMapaEnum.values()[cboEixoHorizontal.getValue()];
                switch (eixo) {
                    case EIXO_RPM:
                        // definir MAP/TPS
                        cboEixoVertical.setValue(ConfigEixoMapaEnum.EIXO_MAP_TPS.ordinal());
                        break;
                    case EIXO_MAP_TPS:
                        // definir RPM
                        cboEixoVertical.setValue(ConfigEixoMapaEnum.EIXO_RPM.ordinal());
                        break;
                    default:
                        break;
                }
                atualizarGrafico();
            } finally {
                naoExecutarAlteracaoValorVertical = false;
            }
        });
        
        cboEixoHorizontal = combo;
        return combo;
    }
    
    private ComboCampo criarComboEixoVertical() {
        ComboCampo combo = new ComboCampo();
        combo.setModel(new ComboCampoModel(new String[] { 
                    R.get("op.violeta.eixoopcao3d.eixo.rpm"),
                    R.get("op.violeta.eixoopcao3d.eixo.maptps") }));
        
        combo.setValue(ConfigEixoMapaEnum.EIXO_MAP_TPS.ordinal());
        combo.setValorInicial(ConfigEixoMapaEnum.EIXO_MAP_TPS.ordinal());
        // Mirror of the horizontal trigger: it sets the horizontal combo to the opposite axis
        // while its guard suppresses the horizontal trigger.
        combo.setGatilhoAteracaoValor(() -> {
            if (naoExecutarAlteracaoValorVertical) {
                return;
            }
            try {
                naoExecutarAlteracaoValorHorizontal = true; // prevenir recursao
                ConfigEixoMapaEnum eixo = ConfigEixoMapaEnum.values()[cboEixoVertical.getValue()];
                switch (eixo) {
                    case EIXO_RPM:
                        // definir MAP/TPS
                        cboEixoHorizontal.setValue(ConfigEixoMapaEnum.EIXO_MAP_TPS.ordinal());
                        break;
                    case EIXO_MAP_TPS:
                        // definir RPM
                        cboEixoHorizontal.setValue(ConfigEixoMapaEnum.EIXO_RPM.ordinal());
                        break;
                    default:
                        break;
                }
                atualizarGrafico();
            } finally {
                naoExecutarAlteracaoValorHorizontal = false;
            }
        });
        
        cboEixoVertical = combo;
        return combo;
    }
    
    /**
     * The option order must match the EixoVerticalOrdemEnum ordinals; its trigger redraws directly
     * with no guard, since it changes no other combo.
     */
    private ComboCampo criarComboOrdemEixoVertical() {
        ComboCampo combo = new ComboCampo();
        combo.setModel(new ComboCampoModel(new String[] { 
                    R.get("op.violeta.eixoopcao3d.ordemeixovertical.crescente"),
                    R.get("op.violeta.eixoopcao3d.ordemeixovertical.decrescente") }));
        
        combo.setValue(EixoVerticalOrdemEnum.CRESCENTE.ordinal());
        combo.setValorInicial(EixoVerticalOrdemEnum.CRESCENTE.ordinal());
        combo.setGatilhoAteracaoValor(this::atualizarGrafico);
        
        cboOrdemEixoVertical = combo;
        return combo;
    }
    
    private void carregarModoOperacao() {
        MotorMapa motorMapa = MotorMapaFactory.getInstance();
        // The map holds the mode as a number, cast to int and used as an index into
        // ModoOperacaoEnum.
        ModoOperacaoEnum modoOperacao = ModoOperacaoEnum.values()[(int) motorMapa.get(MapaEnum.B0_CONFIG_MODO_OPERACAO)];
        modoOperacaoTps = modoOperacao == ModoOperacaoEnum.ASPIRADO_TPS;
    }
    
    @Override
    public void carregarDadosDoMapa() {
        super.carregarDadosDoMapa();
        
        ConfigMapa3dArquivo arq;
        ConfigMapa3dGravacao gravacao = new ConfigMapa3dGravacao();
        // When the stored file cannot be read, the defaults from lerPadrao are used and the
        // exception is only printed, so the combos always receive values.
        try {
            arq = gravacao.lerArquivo();
        } catch (IOException e) {
            arq = gravacao.lerPadrao();
            e.printStackTrace();
        }

        // ConfigMapa3d wraps the file data and exposes it as enums, whose ordinals become combo
        // indexes.
        ConfigMapa3d config = new ConfigMapa3d();
        config.setArq(arq);
        
        // definir os componentes
        cboEixoHorizontal.setValorInicial(config.getEixoHorizontal().ordinal());
        cboEixoHorizontal.setValue(config.getEixoHorizontal().ordinal());
        cboEixoVertical.setValorInicial(config.getEixoVertical().ordinal());
        cboEixoVertical.setValue(config.getEixoVertical().ordinal());
        cboOrdemEixoVertical.setValorInicial(config.getOrdemEixoVertical().ordinal());
        cboOrdemEixoVertical.setValue(config.getOrdemEixoVertical().ordinal());
        
        // atribuir os valores para ocultar
        seguirAlvo = config.isSeguirAlvo3d();
        exibirRastro = config.isExibirRastro3d();
    }

    @Override
    public void salvarDadosDoMapa() {
        super.salvarDadosDoMapa();
        
        // Built fresh from the combo indexes, each converted back to its enum by ordinal.
        ConfigMapa3d config = new ConfigMapa3d();
        config.setEixoHorizontal(ConfigEixoMapaEnum.values()[cboEixoHorizontal.getValue()]);
        config.setEixoVertical(ConfigEixoMapaEnum.values()[cboEixoVertical.getValue()]);
        config.setOrdemEixoVertical(EixoVerticalOrdemEnum.values()[cboOrdemEixoVertical.getValue()]);
        
        // atribuir os valores carregados anteriormente
        config.setSeguirAlvo3d(seguirAlvo);
        config.setExibirRastro3d(exibirRastro);
        
        // getArq turns the configuration into file data; a save failure is printed and not
        // reported to the caller.
        ConfigMapa3dArquivo arq = config.getArq();
        
        try {
            ConfigMapa3dGravacao gravacao = new ConfigMapa3dGravacao();
            gravacao.salvarArquivo(arq);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void eventoCarregar() {
        // This is the first point where the chart may be drawn with the loaded combos and
        // valoresPanel.
        naoAtualizarGraficoInicio = false;
        atualizarGrafico();
    }
    
    /**
     * Sets the label and number format for each axis from the chosen quantity, then rewrites all
     * 16 points. X is always taken in index order from the horizontal quantity's list; Y comes
     * from the other list, reversed when the order is descending.
     */
    private void atualizarGrafico() {
        if (naoAtualizarGraficoInicio) {
            return;
        }
        
        String labelHorizontal = "";
        String formatoHorizontal = "";
        String labelVertical = "";
        String formatoVertical = "";
        ConfigEixoMapaEnum eixoHorizontal = ConfigEixoMapaEnum.values()[cboEixoHorizontal.getValue()];
        ConfigEixoMapaEnum eixoVertical = ConfigEixoMapaEnum.values()[cboEixoVertical.getValue()];
        EixoVerticalOrdemEnum ordem = EixoVerticalOrdemEnum.values()[cboOrdemEixoVertical.getValue()];
        
        switch (eixoHorizontal) {
            case EIXO_RPM:
                labelHorizontal = R.get("op.violeta.eixoopcao3d.grafico.rotacao");
                formatoHorizontal = "#,##0";
                break;
            case EIXO_MAP_TPS:
                if(this.modoOperacaoTps) {
                    labelHorizontal = R.get("op.violeta.eixoopcao3d.grafico.tps");
                    formatoHorizontal = "#0.0";
                } else {
                    labelHorizontal = R.get("op.violeta.eixoopcao3d.grafico.map");
                    formatoHorizontal = "#0.00";
                }
                break;
            default:
                break;
        }
        
        switch (eixoVertical) {
            case EIXO_RPM:
                labelVertical = R.get("op.violeta.eixoopcao3d.grafico.rotacao");
                formatoVertical = "#,##0";
                break;
            case EIXO_MAP_TPS:
                if(this.modoOperacaoTps) {
                    labelVertical = R.get("op.violeta.eixoopcao3d.grafico.tps");
                    formatoVertical = "#0.0";
                } else {
                    labelVertical = R.get("op.violeta.eixoopcao3d.grafico.map");
                    formatoVertical = "#0.00";
                }
                break;
            default:
                break;
        }
        
        grafico.setLabelAndFormatDomain(labelHorizontal, formatoHorizontal);
        grafico.setLabelAndFormatRange(labelVertical, formatoVertical);
        
        /* carrega os valores dos eixos */
        List<Integer> valoresRpm = valoresPanel.getRpmValores();
        List<Double> valoresMapTps = valoresPanel.getMapTpsValores();
        
        for (int i = 0; i < QTD_ITENS; i++) {
            int posVertical;
            // Example: with DECRESCENTE and RPM horizontal, point 0 gets X = rpm[0] and Y =
            // mapTps[15], and point 15 gets X = rpm[15] and Y = mapTps[0].
            if (ordem == EixoVerticalOrdemEnum.CRESCENTE) {
                posVertical = i;
            } else {
                posVertical = QTD_ITENS - 1 - i;
            }
            
            switch (eixoHorizontal) {
                case EIXO_RPM:
                    grafico.atualizarValorX(i, valoresRpm.get(i).intValue());
                    grafico.atualizarValorY(i, valoresMapTps.get(posVertical).doubleValue());
                    break;
                case EIXO_MAP_TPS:
                    // MAP/TPS horizontal: X comes from the double list, and Y takes the RPM
                    // entries passed as int.
                    grafico.atualizarValorX(i, valoresMapTps.get(i).doubleValue());
                    grafico.atualizarValorY(i, valoresRpm.get(posVertical).intValue());
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * Hides only the chart; the axis combos stay visible.
     */
    public void ocultarGrafico() {
        grafico.setVisible(false);
    }
    
    public void setValoresPanel(GetInformacaoValoresPanel valoresPanel) {
        this.valoresPanel = valoresPanel;
    }
    
    /**
     * Supplies the axis values the chart preview plots; implementations must return at least
     * QTD_ITENS entries per list.
     */
    public static interface GetInformacaoValoresPanel {
        List<Integer> getRpmValores();
        List<Double> getMapTpsValores();
    }
    
}
