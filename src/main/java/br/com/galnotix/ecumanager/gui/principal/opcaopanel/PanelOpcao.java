/*
 * Builds the shared frame for an option screen: a colored header with group, title, icon and a
 * hidden expand button, above a content panel that each subclass supplies. After building, the
 * constructor walks the component tree so every CampoMapa field loads its value, and
 * salvarDadosDoMapa walks it again to write the values back. Clicks on the header or button toggle
 * the main window's option tree, but only after habilitarBotaoExpandir has made the button
 * visible. The empty event methods are hooks for subclasses.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel;

import br.com.galnotix.ecumanager.gui.control.CampoMapa;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public abstract class PanelOpcao {

    private String grupo;
    private String titulo;
    private ItemOpcaoCor cor;
    private JPanel panel;
    private JLabel lblTitulo;
    private JButton btnExpandirBarra;
    /**
     * Set once by the constructor; the three-argument constructor passes 0.
     */
    protected int index;
    private boolean is3DChart;
    public static boolean BLOQUEAR_GRAVACAO_SET_VALUE = false;

    public PanelOpcao(String grupo, String titulo, ItemOpcaoCor cor) {
        this(grupo, titulo, cor, 0);
    }

    /**
     * The whole panel is built here, so a subclass's criarPanelConteudo runs before that
     * subclass's own fields are initialized and must not rely on them.
     */
    public PanelOpcao(String grupo, String titulo, ItemOpcaoCor cor, int index) {
        this.grupo = grupo;
        this.titulo = titulo;
        this.cor = cor;
        this.index = index;

        // One column and two rows: the header takes its preferred height and the content row grows
        // to fill the rest.
        DefaultFormBuilder formbuilder = new DefaultFormBuilder(
                new FormLayout("fill:min:grow", "pref, fill:min:grow"));

        formbuilder.append(criarPanelCabecalho());
        formbuilder.append(criarPanelConteudo());

        this.panel = formbuilder.getPanel();
        // Must come after panel is assigned, because the traversal starts from it.
        carregarDadosDoMapa();
    }

    private JPanel criarPanelCabecalho() {
        CellConstraints cc = new CellConstraints();

        // Columns are gap, expand button, gap, color icon, gap, text, gap; rows are gap, group,
        // gap, title, gap, so the button and icon span rows 2 to 4 beside both labels.
        JPanel headerPanel = new JPanel(new FormLayout("2dlu, pref, 2dlu, pref, 4dlu, pref, 4dlu",
                "4dlu, pref, 2dlu, pref, 4dlu"));

        headerPanel.add(criarPanelExpandir(), cc.xywh(2, 2, 1, 3));
        headerPanel.add(new JLabel(cor.getIcon()), cc.xywh(4, 2, 1, 3));
        headerPanel.add(criarLabelGrupo(), cc.xy(6, 2));
        headerPanel.add(criarLabelTitulo(), cc.xy(6, 4));

        headerPanel.setOpaque(true);
        headerPanel.setBackground(cor.getValue());
        headerPanel.setToolTipText("Duplo clique expande ou recolhe a árvore de opções");

        // The header reacts only to a left double-click; the button passes false and reacts to any
        // press.
        adicionarEventoCliqueExpansorArvore(headerPanel, true);

        return headerPanel;
    }

    private JPanel criarPanelExpandir() {
        DefaultFormBuilder formbuilder = new DefaultFormBuilder(
                new FormLayout("fill:min:grow", "fill:min:grow"));

        formbuilder.append(criarLabelExpandir());

        JPanel panel = formbuilder.getPanel();
        return panel;
    }

    private JButton criarLabelExpandir() {
        JButton botao = new JButton();
        botao.setIcon(new ImageIcon(getClass().getResource("/images/expandir.png"))); //NOI18N
        botao.setToolTipText("Exibe ou oculta a barra de opções");
        botao.setOpaque(false);
        botao.setBorderPainted(false);
        botao.setFocusable(false);
        // Stays hidden until habilitarBotaoExpandir, and since the click handler checks this
        // visibility, neither the button nor the header toggles the tree before then.
        botao.setVisible(false);

        botao.setMargin(new Insets(0, 0, 0, 0));
        botao.setIconTextGap(0);
        botao.setVerticalAlignment(SwingConstants.CENTER);
        botao.setHorizontalTextPosition(SwingConstants.CENTER);
        botao.setVerticalTextPosition(SwingConstants.BOTTOM);

        botao.setForeground(Color.WHITE);
        botao.setFont(botao.getFont().deriveFont(10f));
        botao.setText("Painel");

        adicionarEventoCliqueExpansorArvore(botao, false);

        this.btnExpandirBarra = botao;

        return botao;
    }

    protected abstract JPanel criarPanelConteudo();

    public void carregarDadosDoMapa() {
        executarChamadaLeituraMapa(panel, false);
    }

    public void salvarDadosDoMapa() {
        executarChamadaLeituraMapa(panel, true);
    }

    public void executarProcesso() {
    }

    /**
     * Depth-first walk: each CampoMapa found is loaded or saved and not descended into, any other
     * JComponent is searched recursively, and AWT components that are not JComponents are skipped.
     */
    private void executarChamadaLeituraMapa(JComponent panel, boolean salvarDados) {
        Component[] children = panel.getComponents();
        if (children.length == 0) {
            return;
        }

        for (Component component : children) {
            if (component instanceof CampoMapa) {
                CampoMapa campoMapa = (CampoMapa) component;

                if (salvarDados) {
                    campoMapa.gravarValorMapa();
                } else {
                    campoMapa.carregarValorMapa();
                }

            } else if (component instanceof JComponent) {
                executarChamadaLeituraMapa((JComponent) component, salvarDados);
            }
        }
    }

    public void eventoFechar() {
    }

    public void eventoAntesCarregarMapa() {
    }

    public void eventoCarregar() {
    }

    private JLabel criarIcone() {
        JLabel icon = new JLabel(cor.getIcon());
        return icon;
    }

    private JLabel criarLabelGrupo() {
        JLabel label = new JLabel();
        label.setText(grupo);

        Font f = label.getFont();
        label.setFont(new Font(f.getName(), Font.PLAIN, 16));
        label.setForeground(Color.white);
        return label;
    }

    private JLabel criarLabelTitulo() {
        lblTitulo = new JLabel();
        lblTitulo.setText(titulo);

        Font f = lblTitulo.getFont();
        lblTitulo.setFont(new Font(f.getName(), Font.BOLD, 24));
        lblTitulo.setForeground(Color.white);
        return lblTitulo;
    }

    private void adicionarEventoCliqueExpansorArvore(JComponent component, final boolean duploClick) {
        component.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // With duploClick false, a press of any mouse button passes; with true, only a
                // left press whose click count is exactly 2 passes, so a third quick press does
                // nothing.
                if (!duploClick || (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e))) {

                    if (btnExpandirBarra.isVisible()) {
                        expandirRecolherArvore();
                    }

                }
            }
        });
    }

    private void expandirRecolherArvore() {
        // Runs later on the event queue, after the current mouse event is done;
        // TelaPrincipal.instance must be set by then or the call throws a NullPointerException.
        SwingUtilities.invokeLater(()
                -> {
            TelaPrincipal.instance.expandirRecolherArvore();
            TelaPrincipal.instance.atualizarTabs();
        }
        );
    }

    /**
     * Call after construction; until then, clicks on the header and the button are ignored.
     */
    public void habilitarBotaoExpandir() {
        btnExpandirBarra.setVisible(true);
    }

    public String getGrupo() {
        return grupo;
    }

    public String getTitulo() {
        return titulo;
    }

    /**
     * Also updates the header label, which exists once the constructor has run.
     */
    public void setTitulo(String titulo) {
        this.titulo = titulo;
        lblTitulo.setText(titulo);
    }

    public boolean is3DChart() {
        return is3DChart;
    }

    public void setIs3DChart(boolean is3DChart) {
        this.is3DChart = is3DChart;
    }

    public JPanel getPanel() {
        return panel;
    }

}
