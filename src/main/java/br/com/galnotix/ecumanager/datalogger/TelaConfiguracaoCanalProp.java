/*
 * Shows a modal dialog for editing the display settings of one Canal: colour, line width, chart
 * range with automatic-range switches, and start/end percentage offsets. The constructor builds
 * the header, form and button panels, and the form builders store each control in a field, after
 * which popularControles loads the channel's values into them. abrir blocks until the dialog is
 * hidden. confirmar validates the ranges, clamps the two percentages, copies the controls into the
 * same Canal object through popularObjeto and passes it to CanalProvider.atualizarCanais. Cancel
 * and Escape leave selecionouConfirmar false, so abrir returns null.
 */
package br.com.galnotix.ecumanager.datalogger;

import br.com.galnotix.ecumanager.datalogger.data.Canal;
import br.com.galnotix.ecumanager.datalogger.data.CanalProvider;
import br.com.galnotix.ecumanager.gui.control.CheckCampo;
import br.com.galnotix.ecumanager.gui.control.TxtDouble;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import javax.swing.AbstractAction;
import javax.swing.FocusManager;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.colorchooser.AbstractColorChooserPanel;

public class TelaConfiguracaoCanalProp {
    /**
     * Built once in the constructor; fechar and confirmar hide it rather than dispose it.
     */
    private JDialog tela;
    /**
     * Set only by confirmar after validation passes; abrir reads it to choose between returning
     * canal and null.
     */
    private boolean selecionouConfirmar = false;

    private CheckCampo chkHabilitado;
    /**
     * Its background colour holds the colour being edited; popularObjeto reads the colour back
     * from there.
     */
    private JButton botaoCor;
    private TxtDouble txtEspessuraLinha;
    private TxtDouble txtRangeMin;
    private TxtDouble txtRangeMax;
    private CheckCampo chkAutoRangeMin;
    private CheckCampo chkAutoRangeMax;
    private TxtDouble txtFatorMin;
    private TxtDouble txtFatorMax;

    /**
     * The channel being edited; popularObjeto writes into this same object, and abrir returns it
     * on confirm.
     */
    private Canal canal;

    public TelaConfiguracaoCanalProp(Frame parent, Canal canal) {
        this.canal = canal;

        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(
                "fill:pref:grow",                               // Columns
                "pref, fill:pref:grow, pref"));                 // Rows
        // Each append fills the next row of the single-column layout: header (pref), form (grows),
        // buttons (pref).
        builder.append(criarPanelCabecalho());
        builder.append(criarPanelDados());
        builder.append(criarPanelBotoes());

        tela = new JDialog(parent);
        tela.setTitle("Configuração dos canais");
        tela.add(builder.getPanel());
        // Modal, so setVisible(true) in abrir blocks until the dialog is hidden.
        tela.setModal(true);
        tela.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        tela.setResizable(false);
        tela.pack();
        tela.setLocationRelativeTo(parent);

        // Must run after criarPanelDados has assigned the control fields, which are null before
        // that. Its setSelected calls on the auto-range boxes fire their change listeners, which
        // sync the range fields' enabled state.
        popularControles(this.canal);

        tratarEscFechar();
    }

    /**
     * Binds Escape anywhere in the window to fechar, giving the same result as Cancel.
     */
    private void tratarEscFechar() {
        tela.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Fechar");
        tela.getRootPane().getActionMap().put("Fechar", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                fechar();
            }
        });
    }

    /**
     * Blocks while the modal dialog is visible; returns the edited channel if confirmar ran,
     * otherwise null.
     */
    public Canal abrir() {
        tela.setVisible(true);
        return (selecionouConfirmar) ? canal : null;
    }

    /**
     * Copies control state into canal; the doubles from TxtDouble are narrowed to float, so a
     * value such as 0.1 is stored as the nearest float. Called only from confirmar after
     * validation.
     */
    private void popularObjeto() {
        canal.setCor(botaoCor.getBackground());
        canal.setEspessuraLinha((float)txtEspessuraLinha.getValue());
        canal.setRangeMin((float)txtRangeMin.getValue());
        canal.setRangeMax((float)txtRangeMax.getValue());
        canal.setAutoRangeMin(chkAutoRangeMin.isSelected());
        canal.setAutoRangeMax(chkAutoRangeMax.isSelected());
        canal.setFatorMin((float)txtFatorMin.getValue());
        canal.setFatorMax((float)txtFatorMax.getValue());
    }

    /**
     * Takes the channel as a parameter rather than using the field, so restaurarPadrao can show
     * factory values in the controls; they reach canal through popularObjeto if the user then
     * confirms.
     */
    private void popularControles(Canal canal) {
        botaoCor.setBackground(canal.getCor());
        txtEspessuraLinha.setValue(canal.getEspessuraLinha());
        txtRangeMin.setValue(canal.getRangeMin());
        txtRangeMax.setValue(canal.getRangeMax());
        chkAutoRangeMin.setSelected(canal.isAutoRangeMin());
        chkAutoRangeMax.setSelected(canal.isAutoRangeMax());
        txtFatorMin.setValue(canal.getFatorMin());
        txtFatorMax.setValue(canal.getFatorMax());
    }

    private JPanel criarPanelCabecalho() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(
                "pref, 4dlu, pref"));                    // Columns
        builder.append(new JLabel(new ImageIcon(getClass().getResource("/images/config_canal.png"))));
        builder.append(criarLabelCabecalho());
        builder.border(Borders.DLU4);

        JPanel panel = builder.getPanel();
        // setOpaque(true) is needed for the panel to paint its grey background.
        panel.setBackground(ItemOpcaoCor.CINZA.getValue());
        panel.setOpaque(true);

        return panel;
    }

    private JLabel criarLabelCabecalho() {
        JLabel label = new JLabel("Opções de configuração do canal");
        Font f = label.getFont();
        label.setFont(new Font(f.getName(), Font.BOLD, 16));
        label.setForeground(Color.WHITE);
        return label;
    }

    /**
     * The 20dlu first column receives the empty-string labels and indents each row under its
     * separator. The editor sits in the pref column after the caption, and the last column holds a
     * checkbox, a unit or an empty placeholder.
     */
    private JPanel criarPanelDados() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(
                "20dlu, 2dlu, pref, 4dlu, pref, 4dlu, pref"));   // Colunas
        // Grupo: dados do canal =====================================================================
        builder.appendSeparator("Dados do canal");
        // The final 3 is a column span, so the read-only value label can extend into the last
        // column, which these rows leave empty.
        builder.append("", new JLabel("Descrição"), criarLabelDescricao(), 3);
        builder.append("", new JLabel("Unidade de medida"), criarLabelUnidadeMedida(), 3);
        // Grupo: aparência ==========================================================================
        builder.appendSeparator("Aparência");
        // The empty JLabel fills the last column so that the next append starts a new row.
        builder.append("", new JLabel("Cor"), criarBotaoCor(), new JLabel());
        builder.append("", new JLabel("Espessura da linha"), criarCampoEspessuraLinha(), new JLabel());
        // Grupo: range ===============================================================================
        builder.appendSeparator("Limite dos valores do gráfico");
        builder.append("", new JLabel("Range Mínimo"), criarCampoRangeMin(), criarCheckAutoRangeMin());
        builder.append("", new JLabel("Range Máximo"), criarCampoRangeMax(), criarCheckAutoRangeMax());
        // Grupo: posição inicial e final =============================================================
        builder.appendSeparator("Posição inicial e final no gráfico");
        builder.append("", new JLabel("Inicia a partir de"), criarCampoFatorMin(), new JLabel("%"));
        builder.append("", new JLabel("Recua em"), criarCampoFatorMax(), new JLabel("%"));
        // ============================================================================================
        builder.border(Borders.DIALOG);

        return builder.getPanel();
    }

    /**
     * Restaurar padrões goes in column 1 and Confirmar and Cancelar go in columns 3 and 5; the
     * growing column 2 pushes the last two to the right edge.
     */
    private JPanel criarPanelBotoes() {
        FormLayout layout = new FormLayout(
                "pref, fill:pref:grow, pref, 4dlu, pref");                        // Colunas
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        builder.append(criarBotaoRestaurarPadrao());
        builder.append(criarBotaoConfirmar());
        builder.append(criarBotaoCancelar());
        // Grouping columns 3 and 5 gives both buttons the same width.
        layout.setColumnGroups(new int[][] {{3, 5}});
        builder.border(Borders.DLU4);

        return builder.getPanel();
    }

    private JButton criarBotaoRestaurarPadrao() {
        JButton botao = new JButton("Restaurar padrões");
        botao.setMnemonic('R');
        // Not focusable, so Tab skips it; it is still reachable by mouse and by its mnemonic.
        botao.setFocusable(false);
        botao.addActionListener(e -> restaurarPadrao());

        return botao;
    }

    private JButton criarBotaoConfirmar() {
        JButton botao = new JButton("Confirmar");
        botao.setMnemonic('C');
        botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/confirmar.png")));
        // Adds Enter as a trigger while the button has focus, deferred with invokeLater; the
        // action listener below covers clicks and the mnemonic.
        botao.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                int keyCode = e.getKeyCode();
                if (keyCode != KeyEvent.VK_ENTER) return;
                SwingUtilities.invokeLater(() -> confirmar());
            }
        });

        botao.addActionListener(e -> confirmar());

        return botao;
    }

    private JButton criarBotaoCancelar() {
        JButton botao = new JButton("Cancelar");
        // 'a' because 'C' is already Confirmar's mnemonic.
        botao.setMnemonic('a');
        botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/cancelar.png")));
        botao.addActionListener(e -> SwingUtilities.invokeLater(this::fechar));

        return botao;
    }

    private JLabel criarLabelDescricao() {
        JLabel lbl = new JLabel();
        lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));
        lbl.setText(canal.getDescricao());

        return lbl;
    }

    private JLabel criarLabelUnidadeMedida() {
        JLabel lbl = new JLabel();
        lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));
        lbl.setText(canal.getUnidadeMedida());

        return lbl;
    }

    private CheckCampo criarCheckHabilitado() {
        CheckCampo check = new CheckCampo("Habilitado");
        check.setSelected(canal.isHabilitado());
        check.setValorInicial(canal.isHabilitado());
        chkHabilitado = check;

        return check;
    }

    private JButton criarBotaoCor() {
        // A single space gives the button a text height; with the border not painted, the
        // background colour fills the button as a swatch.
        JButton botao = new JButton(" ");
        botao.setToolTipText("Clique para selecionar uma cor");
        botao.setBorderPainted(false);
        botao.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                int keyCode = e.getKeyCode();
                // Enter moves focus to the next control rather than opening the colour chooser.
                if (keyCode == KeyEvent.VK_ENTER) FocusManager.getCurrentManager().focusNextComponent();
            }
        });

        // The chooser opens after the current event finishes; selecionarCor writes the chosen
        // colour back into this button's background.
        botao.addActionListener(e -> SwingUtilities.invokeLater(this::selecionarCor));
        botao.setBackground(canal.getCor());
        botaoCor = botao;

        return botao;
    }

    private TxtDouble criarCampoEspessuraLinha() {
        TxtDouble txt = new TxtDouble(2, 1);
        txt.minMax(0.2, 10);
        txt.setIncrDescr(0.1);
        txt.setValorInicial(canal.getEspessuraLinha());
        txtEspessuraLinha = txt;

        return txt;
    }

    private TxtDouble criarCampoRangeMin() {
        // The step follows the channel's display format. A pattern with two fraction digits gives
        // getMaximumFractionDigits() = 2, so 1/10^2 = 0.01, passed through round to drop binary
        // noise; a pattern with no fraction digits gives a step of 1.
        DecimalFormat format = new DecimalFormat(canal.getFormato());
        int casasDecimais = format.getMaximumFractionDigits();
        double incremento = round(1 / Math.pow(10, casasDecimais), casasDecimais);

        TxtDouble txt = new TxtDouble(7, casasDecimais);
        // Bounded to the int range, about ±2.1 billion; the field is enabled only while this end's
        // automatic-range box is off.
        txt.minMax(Integer.MIN_VALUE, Integer.MAX_VALUE);
        txt.setIncrDescr(incremento);       // de acordo com o formato do canal
        txt.setEnabled(! canal.isAutoRangeMin());
        txt.setColumns(8);
        txt.setValorInicial(canal.getRangeMin());
        txtRangeMin = txt;

        return txt;
    }

    private TxtDouble criarCampoRangeMax() {
        DecimalFormat format = new DecimalFormat(canal.getFormato());
        int casasDecimais = format.getMaximumFractionDigits();
        double incremento = round(1 / Math.pow(10, casasDecimais), casasDecimais);

        TxtDouble txt = new TxtDouble(7, casasDecimais);
        txt.minMax(Integer.MIN_VALUE, Integer.MAX_VALUE);
        txt.setIncrDescr(incremento);       // de acordo com o formato do canal
        txt.setEnabled(! canal.isAutoRangeMax());
        txt.setValorInicial(canal.getRangeMax());
        txtRangeMax = txt;

        return txt;
    }

    private CheckCampo criarCheckAutoRangeMin() {
        CheckCampo check = new CheckCampo("Range automático");
        // ChangeListener fires on every model change, including the setSelected in
        // popularControles, so the min range field is greyed out whenever automatic range is
        // ticked.
        check.addChangeListener(e -> txtRangeMin.setEnabled(! check.isSelected()));
        check.setValorInicial(canal.isAutoRangeMin());
        chkAutoRangeMin = check;

        return check;
    }

    private CheckCampo criarCheckAutoRangeMax() {
        CheckCampo check = new CheckCampo("Range automático");
        check.addChangeListener(e -> txtRangeMax.setEnabled(! check.isSelected()));
        check.setValorInicial(canal.isAutoRangeMax());
        chkAutoRangeMax = check;

        return check;
    }

    private TxtDouble criarCampoFatorMin() {
        // Percentages from 0 to 100 in 0.01 steps; tratarFatorMinMax100 later keeps their sum
        // below 100.
        TxtDouble txt = new TxtDouble(3, 2);
        txt.setIncrDescr(0.01);
        txt.minMax(0, 100);
        txt.setValorInicial(canal.getFatorMin());
        txtFatorMin = txt;

        return txt;
    }

    private TxtDouble criarCampoFatorMax() {
        TxtDouble txt = new TxtDouble(3, 2);
        txt.setIncrDescr(0.01);
        txt.minMax(0, 100);
        txt.setValorInicial(canal.getFatorMax());
        txtFatorMax = txt;

        return txt;
    }

    /**
     * new BigDecimal(double) takes the exact binary value, which is then rounded half-up to the
     * given scale. For example, 0.001 (held as 0.0010000000000000000208...) becomes 0.001 at scale
     * 3.
     */
    private double round(double valor, int casasDecimais) {
        return new BigDecimal(valor).setScale(casasDecimais, RoundingMode.HALF_UP).doubleValue();
    }

    private void selecionarCor() {
        // JColorChooser pushes the current colour into its preview panel through setForeground;
        // the override also copies it to the background, and setOpaque(true) makes that background
        // show behind the image.
        JLabel previewLabel = new JLabel(new ImageIcon(getClass().getResource("/images/selecaocor_grafico.png")), JLabel.CENTER) {
            @Override
            public void setForeground(Color fg) {
                super.setForeground(fg);
                setBackground(fg);
            }
        };
        previewLabel.setOpaque(true);

        JColorChooser seletorCor = new JColorChooser(botaoCor.getBackground());
        seletorCor.setPreviewPanel(previewLabel);
        // Keeps only the first of the chooser's default panels, so the dialog shows a single
        // selection tab.
        seletorCor.setChooserPanels(new AbstractColorChooserPanel[]{seletorCor.getChooserPanels()[0]});

        // Runs only when OK is pressed; Cancel has null as its listener and leaves the button's
        // colour unchanged.
        ActionListener okActionListener = e -> {
            Color cor = seletorCor.getColor();
            if (cor != null) {
                botaoCor.setBackground(cor);
            }
        };

        // The dialog is modal, so this call returns after OK or Cancel.
        JColorChooser.createDialog(tela, "Selecione uma cor", true, seletorCor, okActionListener, null).setVisible(true);
    }

    private void restaurarPadrao() {
        // Loads this channel's factory settings, looked up by id, into the controls; their
        // setSelected calls also re-sync the range fields' enabled state.
        CanalProvider provider = CanalProvider.getInstance();
        Canal canal = provider.restaurarPadraoFabrica(this.canal.getId());

        popularControles(canal);
        provider.atualizarCanais(this.canal);
    }

    /**
     * Enquanto a soma de fatorMin e fatorMax for maior ou igual a 100,
     * subtrai 1 de cada um. Se resultar em negativo, colocar 0 (zero).
     */
    private void tratarFatorMinMax100() {
        double fatorMin = txtFatorMin.getValue();
        double fatorMax = txtFatorMax.getValue();
        double soma = fatorMin + fatorMax;

        // Example: 60 and 45 sum to 105, then 59+44=103, 58+43=101 and 57+42=99, where the loop
        // stops. With 100 and 0 the max side is floored at 0, giving 99+0. Each pass lowers the
        // sum by at least 1, so the loop ends.
        while (soma >= 100) {
            fatorMin -= 1;
            fatorMax -= 1;
            if (fatorMin < 0) fatorMin = 0;
            if (fatorMax < 0) fatorMax = 0;

            soma = fatorMin + fatorMax;
        }

        txtFatorMin.setValue(fatorMin);
        txtFatorMax.setValue(fatorMax);
    }

    private void confirmar() {
        // Equal values are rejected as well as min above max, and the check uses the field values
        // even when an automatic-range box is ticked. Returning here keeps the dialog open with
        // focus on the min field.
        if (txtRangeMin.getValue() >= txtRangeMax.getValue()) {
            JOptionPane.showMessageDialog(tela, "Range mínimo não pode ser maior que Range máximo", "Atenção!", JOptionPane.INFORMATION_MESSAGE);
            txtRangeMin.requestFocus();
            return;
        }

        // Must come before popularObjeto so that the adjusted percentages are the ones stored.
        tratarFatorMinMax100();

        this.popularObjeto();

        CanalProvider provider = CanalProvider.getInstance();
        provider.atualizarCanais(canal);

        // Set before hiding, since hiding lets abrir resume and read the flag.
        selecionouConfirmar = true;
        tela.setVisible(false);
    }

    /**
     * Hides without touching canal or the flag, so abrir returns null; Escape and Cancel both come
     * here.
     */
    private void fechar() {
        tela.setVisible(false);
    }
}
