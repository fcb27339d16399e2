/*
 * Edits the 16 RPM breakpoints of the 3D map axis, each field bound to one element of
 * B2_EIXO_RPM_3D_CUSTOM, next to a chart of position against RPM. On its first run, eventoCarregar
 * installs per-field value triggers. It then bounds each field from the map's RPM limit, refreshes
 * the chart and pins the last field to that limit. When the focused field changes,
 * tratarAlteracaoValoresRotacao pushes the other fields so the values stay strictly increasing by
 * at least 100. The auto-adjust button overwrites all fields with values from CalculoEixoMapa3d,
 * and getValores returns the current values as a list.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.violeta;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.mapa3d.CalculoEixoMapa3d;
import br.com.galnotix.ecumanager.gui.chart.xy.GraficoXY;
import br.com.galnotix.ecumanager.gui.control.TxtCampo;
import br.com.galnotix.ecumanager.gui.control.TxtInt;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.FocusManager;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class OpcaoConfigMod_EixoRpm3d extends PanelOpcao {

    /**
     * Index i holds breakpoint #(i+1); the array is created in criarPanelConteudo and filled by
     * criarCampoRotacao.
     */
    private TxtInt[] txtRotacao;

    private GraficoXY grafico;

    /**
     * Ensures the value triggers are installed only once, however many times eventoCarregar runs.
     */
    private boolean eventosAdicionadosControles = false;

    public OpcaoConfigMod_EixoRpm3d() {
        super(
                R.get("op.violeta.eixorpm3d.caminho"),
                R.get("op.violeta.eixorpm3d.title"),
                ItemOpcaoCor.VIOLETA);
    }

    @Override
    protected JPanel criarPanelConteudo() {
        // Must exist before the builders below run, since both read its length and
        // criarCampoRotacao fills it.
        txtRotacao = new TxtInt[16];

        // Chart stacked over the auto-adjust button, placed to the right of the field column.
        DefaultFormBuilder builder2Col = new DefaultFormBuilder(
                new FormLayout("left:pref"));
        builder2Col.append(criarPanelGrafico());
        builder2Col.append(criarBotaoAjusteAutomatico());
        
        DefaultFormBuilder builder = new DefaultFormBuilder(
                new FormLayout("pref, 10dlu, pref",
                               "top:pref"));
        
        builder.append(criarPanelDados());
        builder.append(builder2Col.getPanel());
        builder.border(Borders.DIALOG);
        
        return builder.getPanel();
    }

    private JPanel criarPanelGrafico() {
        // dados de exemplo inicial
        grafico = new GraficoXY(txtRotacao.length,
                                R.get("op.violeta.eixorpm3d.grafico.posicao"),
                                R.get("op.violeta.eixorpm3d.grafico.rotacao"),
                                "#0",
                                "#,##0",
                                false);
        grafico.iniciarDesdeZeroX(false);

        JPanel panel = grafico.getPanel();
        panel.setPreferredSize(new Dimension(500, 300));

        // encontrar a maxima e minima de todos os textos e multiplicar por um
        // fator x
        grafico.setIntervaloMakeXY(.90, 99);

        // dados de exemplo padrao
        for (int i = 0; i < txtRotacao.length; i++) {
            // X is the position 1..16 and is not changed again in this class; Y is a flat
            // placeholder until eventoCarregar loads the real values.
            grafico.atualizarValorX(i, i + 1);
            grafico.atualizarValorY(i, 100000.0);
        }

        return panel;
    }

    private JPanel criarPanelDados() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(
                "pref, 4dlu, pref, 4dlu, pref"));

        // An empty first cell puts the title above the text-field column.
        builder.append("");
        builder.appendTitle(R.get("op.violeta.eixorpm3d.rotacao"))
                .setHorizontalAlignment(JLabel.CENTER);
        builder.nextRow();

        for (int pos = 1; pos <= txtRotacao.length; pos++) {
            builder.append(String.format("#%d", pos), criarCampoRotacao(pos),
                    new JLabel("rpm"));
        }

        return builder.getPanel();
    }

    private JButton criarBotaoAjusteAutomatico() {

        JButton botao = new JButton(R.get("op.violeta.eixorpm3d.ajusteauto"));
        botao.setMnemonic(R.getChar("op.violeta.eixorpm3d.ajusteauto_key"));
        botao.setIcon(new ImageIcon(getClass().getResource(
                "/images/config_canal_small.png")));

        botao.addActionListener((e) -> {
            // The adjustment is deferred to a later task on the event thread instead of running
            // inside the click handler.
            SwingUtilities.invokeLater(this::ajustarEixo);
        });

        return botao;
    }

    private TxtInt criarCampoRotacao(int pos) {
        // Five columns, step 100, "#,##0" format, tied to element pos - 1 of the custom RPM axis.
        TxtInt txt = new TxtInt(5)
            .setIncrDescr(100)
            .format("#,##0")
            .setNaoGravaNoMapa()
            .setCampoMapa(MapaEnum.B2_EIXO_RPM_3D_CUSTOM, pos - 1);

        txtRotacao[pos - 1] = txt;

        // desabilita a caixa de texto da rotacao 16
        if (pos == txtRotacao.length) {
            txt.setEnabled(false);
        }

        adicionarEventoSetasFoco(txt);
        
        // marcar no grafico valores X conforme foco dos textos
        txt.addFocusListener(new FocusListener() {
            
            @Override
            public void focusGained(FocusEvent e) {
                // pos - 1 is this field's zero-based chart index.
                grafico.marcarValorX(pos - 1);
            }

            @Override
            public void focusLost(FocusEvent e) {
                grafico.removerMarcacao();
            }
        });

        return txt;
    }

    private void adicionarEventoSetasFoco(TxtCampo txt) {
        // Left arrow at caret 0 and right arrow at the end of the text move focus to the
        // neighbouring component, so the arrows walk across the fields.
        txt.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                int caret = txt.getCaretPosition();
                FocusManager focusManager = FocusManager.getCurrentManager();
                
                if (e.getKeyCode() == KeyEvent.VK_LEFT && caret == 0) {
                    focusManager.focusPreviousComponent();
                } else if (e.getKeyCode() == KeyEvent.VK_RIGHT
                        && caret == txt.getText().length()) {
                    focusManager.focusNextComponent();
                }
            }
        });
        
    }

    /**
     * Trata o valor alterado de um campo para os outros campos
     * 
     * Todos os campos de rotação são dependentes uns dos outros, ou seja, tem
     * que ser numero anterior -100 e proximo +100
     */
    private void tratarAlteracaoValoresRotacao(int pos) {
        // fazer correcao nos textos anteriores
        int valorAtual = txtRotacao[pos - 1].getValue();
        int valorAnterior = valorAtual;
        // Backward pass, cascading left: each value not below its right neighbour becomes
        // neighbour − 100. Example: 2000, 2100, 2200 with #3 set to 2050 gives 1850, 1950, 2050.
        // The trigger is switched off around setValue so corrections do not recurse, and it is
        // restored in finally.
        for (int i = pos - 2; i >= 0; i--) {
            int valor = txtRotacao[i].getValue();
            if (valor >= valorAnterior) {
                valor = valorAnterior - 100;
                // desabilitar recursao chamada de gatilho
                try {
                    txtRotacao[i].setExecutarGatilhoAlteracaoValores(false);
                    txtRotacao[i].setValue(valor);
                } finally {
                    // restaurar gatilho
                    txtRotacao[i].setExecutarGatilhoAlteracaoValores(true);
                }
            }
            valorAnterior = valor;
        }

        // fazer correcao nos textos proximos
        valorAnterior = valorAtual;
        // Forward pass, mirrored: each value not above its left neighbour becomes neighbour + 100.
        // Example: #1 set to 2150 over 2000, 2100, 2200 gives 2150, 2250, 2300.
        for (int i = pos; i < txtRotacao.length; i++) {
            int valor = txtRotacao[i].getValue();
            if (valor <= valorAnterior) {
                valor = valorAnterior + 100;
                // desabilitar recursao chamada de gatilho
                try {
                    txtRotacao[i].setExecutarGatilhoAlteracaoValores(false);
                    txtRotacao[i].setValue(valor);
                } finally {
                    // restaurar gatilho
                    txtRotacao[i].setExecutarGatilhoAlteracaoValores(true);
                }
            }
            valorAnterior = valor;
        }

        // atualizar valores no grafico
        for (int i = txtRotacao.length - 1; i >= pos; i--) {
            grafico.atualizarValorY(i, txtRotacao[i].getValue());
        }
        for (int i = 0; i < pos - 1; i++) {
            grafico.atualizarValorY(i, txtRotacao[i].getValue());
        }
    }

    /**
     * posicao is zero-based; the focus request is deferred to the event thread.
     */
    public void setarNoControle(int posicao) {
        SwingUtilities
                .invokeLater(() -> txtRotacao[posicao].requestFocus());
    }

    private void adicionarEventoAtualizacaoValores() {
        for (int i = 0; i < txtRotacao.length; i++) {
            int pos = i + 1;
            // Neighbour correction and Y highlighting run only when this field owns focus, so
            // programmatic changes (auto-adjust, eventoCarregar, the corrections themselves) only
            // redraw their own point.
            txtRotacao[i].setGatilhoAteracaoValor(() -> {
                double valor = txtRotacao[pos - 1].getValue();
                boolean temFoco = FocusManager.getCurrentManager().getFocusOwner() == txtRotacao[pos - 1];

                if (temFoco) {
                    tratarAlteracaoValoresRotacao(pos);
                }

                grafico.atualizarValorY(pos - 1, valor);

                if (temFoco) {
                    grafico.marcarValorY(pos - 1);
                }
            });
        }
    }

    private void ajustarEixo() {
        CalculoEixoMapa3d calculoEixo = new CalculoEixoMapa3d();

        int[] valores = calculoEixo.getEixoRpm();
        // The values are assigned in order while focus is on the button, so the triggers do not
        // cascade corrections between fields.
        for (int i = 0; i < valores.length; i++) {
            txtRotacao[i].setValue(valores[i]);
        }
    }

    public List<Integer> getValores() {
        // A new list on each call, in field order #1..#16.
        List<Integer> lista = new ArrayList<>();
        for (TxtInt txt : txtRotacao) {
            lista.add(txt.getValue());
        }
        return lista;
    }

    @Override
    public void eventoCarregar() {
        if (!eventosAdicionadosControles) {
            adicionarEventoAtualizacaoValores();
            eventosAdicionadosControles = true;
        }

        MotorMapa motorMapa = MotorMapaFactory.getInstance();
        int limiteRpmMapa = (int) motorMapa.get(MapaEnum.B0_CONFIG_LIMITE_MAPA_RPM);

        // definir max/min dos controles e atualizar grafico
        for (int i = 0; i < txtRotacao.length; i++) {
            // Leaves room for 100 rpm steps on both sides. Example with a limit of 8000: field 0
            // gets 100..6500 and field 15 gets 1600..8000.
            int posInicial = 100 * (i + 1);
            int posFinal = limiteRpmMapa - ((txtRotacao.length - 1) - i) * 100;
            txtRotacao[i].minMax(posInicial, posFinal);

            // atualizar grafico
            grafico.atualizarValorY(i, txtRotacao[i].getValue());
        }

        // garantir que o ultimo item fique com o valor maximo
        txtRotacao[txtRotacao.length - 1].setValue(limiteRpmMapa);
    }

}
