/*
 * Builds one datalogger tab, with a bar chart above the main chart and a back button and a forward
 * button on either side of the bar chart. All three views come from the LogController passed in.
 * The constructor copies the controller's log and charts into fields and publishes the bar chart
 * through the static TelaDataloggerPanel.graficoDataloggerBarra. It then places the content in a
 * single growing cell on a white, opaque background. The buttons only forward clicks to the bar
 * chart's voltar and avancar methods.
 */
package br.com.galnotix.ecumanager.datalogger;

import br.com.galnotix.ecumanager.datalogger.chart.GraficoDatalogger;
import br.com.galnotix.ecumanager.datalogger.chart.GraficoDataloggerBarra;
import br.com.galnotix.ecumanager.datalogger.data.Log;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class TabLogPanel extends JPanel {

    private Log log;
    private LogController controller;
    private GraficoDatalogger grafico;
    private GraficoDataloggerBarra graficoBarra;

    public TabLogPanel(LogController controller) {
        this.log = controller.getLog();
        this.grafico = controller.getGrafico();
        this.graficoBarra = controller.getGraficoBarra();
        this.controller = controller;

        // The static field is shared by every tab, so it holds the bar chart of whichever tab was
        // constructed most recently.
        TelaDataloggerPanel.graficoDataloggerBarra = graficoBarra;
        
        DefaultFormBuilder builder = new DefaultFormBuilder(
                new FormLayout("fill:min:grow", "fill:min:grow"));

        builder.append(criarPanelConteudo());

        CellConstraints cc = new CellConstraints();
        setLayout(new FormLayout("fill:min:grow", "fill:min:grow"));
        add(builder.getPanel(), cc.xy(1, 1));
        setBackground(Color.WHITE);
        setOpaque(true);
    }

    /**
     * The first row takes the bar panel's preferred height, and the second row gives all remaining
     * space to the main chart.
     */
    private JPanel criarPanelConteudo() {
        DefaultFormBuilder builder = new DefaultFormBuilder(
                new FormLayout("fill:min:grow", "pref, fill:min:grow"));

        builder.append(criarPanelGraficoBarra());
        builder.append(criarPanelGrafico());

        builder.border(Borders.DLU4);

        return builder.getPanel();
    }

    private JPanel criarPanelGraficoBarra() {
        // The fixed 70dlu row caps the bar strip's height, the zero-width gap columns keep the
        // buttons flush against the chart, and only the chart column grows horizontally.
        DefaultFormBuilder builder = new DefaultFormBuilder(
                new FormLayout("pref, 0dlu, fill:min:grow, 0dlu, pref", "fill:70dlu"));

        builder.append(criarPanelMargemBotao(criarBotaoMoveParaTras()));
        builder.append(graficoBarra.getPanel());
        builder.append(criarPanelMargemBotao(criarBotaoMoveParaFrente()));

        return builder.getPanel();
    }

    private JPanel criarPanelMargemBotao(JButton botao) {
        DefaultFormBuilder builder = new DefaultFormBuilder(
                new FormLayout("fill:pref:grow", "4dlu, fill:pref:grow, 13dlu"));
        // Skipping the 4dlu row puts the button in the middle row, leaving 4dlu above it and 13dlu
        // below it inside the strip.
        builder.nextRow();
        builder.append(botao);
        return builder.getPanel();
    }

    private JButton criarBotaoMoveParaTras() {
        JButton botao = new JButton();
        botao.setIcon(new ImageIcon(getClass().getResource("/images/grafico_move_tras.png")));
        botao.setToolTipText(R.get("teladatalogger.grafico.botaomovertras_tip"));
        // The button is not focusable, so clicking it does not pull keyboard focus away from other
        // components.
        botao.setFocusable(false);
        botao.setMargin(new Insets(0, 5, 0, 5));
        botao.addActionListener((ActionEvent e) -> {
            // The chart move is queued on the event dispatch thread and runs after the current
            // click handling has finished.
            SwingUtilities.invokeLater(() -> graficoBarra.voltar());
        });
        return botao;
    }

    private JButton criarBotaoMoveParaFrente() {
        JButton botao = new JButton();
        botao.setIcon(new ImageIcon(getClass().getResource("/images/grafico_move_frente.png")));
        botao.setToolTipText(R.get("teladatalogger.grafico.botaomoverfrente_tip"));
        botao.setFocusable(false);
        botao.setMargin(new Insets(0, 5, 0, 5));
        botao.addActionListener((ActionEvent e) -> {
            SwingUtilities.invokeLater(() -> graficoBarra.avancar());
        });
        return botao;
    }

    private JPanel criarPanelGrafico() {
        DefaultFormBuilder builder = new DefaultFormBuilder(
                new FormLayout("fill:min:grow", "fill:min:grow"));

        builder.append(grafico.getPanel());

        return builder.getPanel();
    }

    public Log getLog() {
        return log;
    }

    public GraficoDatalogger getGrafico() {
        return grafico;
    }

    public GraficoDataloggerBarra getGraficoBarra() {
        return graficoBarra;
    }

    public LogController getController() {
        return controller;
    }

}
