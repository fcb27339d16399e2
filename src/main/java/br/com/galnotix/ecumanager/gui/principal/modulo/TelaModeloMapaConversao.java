/*
 * Builds a modal dialog shown when an engine map is converted from one ECU model to another,
 * listing one table row per feature with its support on each model and a corrective action. The
 * constructor assembles a header, a data area (origin and destination labels plus the table) and a
 * button bar. The rows come from one of two lists, chosen by the recursosPowerGrip flag, and each
 * row's actions capture one shared MotorMapa reference. abrir shows the dialog and blocks until it
 * is hidden, then reports whether confirm was chosen. confirmar walks the table model's list in
 * row order and runs each action that its row marks for execution, so later actions see the map as
 * earlier ones left it.
 */
package br.com.galnotix.ecumanager.gui.principal.modulo;

import br.com.galnotix.ecumanager.data.ArredondamentoMapa;
import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.MotorMapaPowerGripFactory;
import br.com.galnotix.ecumanager.data.SensorFaseVerificacao;
import br.com.galnotix.ecumanager.data.enuns.EntradaEnum;
import br.com.galnotix.ecumanager.data.enuns.LargadaTipoEnum;
import br.com.galnotix.ecumanager.data.enuns.ModoBoostPwmEnum;
import br.com.galnotix.ecumanager.data.enuns.ModoIgnicaoEnum;
import br.com.galnotix.ecumanager.data.enuns.ModoInjecaoEnum;
import br.com.galnotix.ecumanager.data.enuns.ModoMapaInjecaoIgnicao;
import br.com.galnotix.ecumanager.data.enuns.PowerTractionControleEnum;
import br.com.galnotix.ecumanager.data.enuns.RodaFonicaEnum;
import br.com.galnotix.ecumanager.data.enuns.SaidaEnum;
import br.com.galnotix.ecumanager.data.enuns.SensorRotacaoEnum;
import br.com.galnotix.ecumanager.data.enuns.SolenoideBoosterModoEnum;
import br.com.galnotix.ecumanager.data.mapa3d.Mapa3d2dConversao;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * Holds one dialog and one table per instance. Every field is filled during construction, and
 * confirmar later reads the table back through its field, so the table must exist before the
 * dialog can be confirmed.
 */
public class TelaModeloMapaConversao {

    /**
     * Created in the constructor and made modal there. fechar and confirmar only hide it; closing
     * it from the window frame disposes it because of DISPOSE_ON_CLOSE.
     */
    private JDialog tela;
    /**
     * Assigned inside criarTable while the constructor runs. confirmar casts its model back to
     * RecursoModeloEcuTableModel, so setting any other model type here would make confirmar throw
     * ClassCastException.
     */
    private JTable table;
    /**
     * The origin and destination models are read while the panels are built: they feed the two
     * header labels through getImagem and getNome, and both are handed to the table model with the
     * row list.
     */
    private ModeloECU modeloOrigem;
    private ModeloECU modeloDestino;
    /**
     * Starts false and only confirmar sets it to true. abrir returns it, so Esc, the cancel button
     * and the window close button all leave the answer false.
     */
    private boolean selecionouConfirmar = false;
    /**
     * Fixed at construction and read once by criarTable to choose which row list the table shows;
     * changing it afterwards has no effect on the table already built.
     */
    private boolean recursosPowerGrip;

    /**
     * Convenience constructor that passes false, so the table is filled from criarRecursosEcu
     * rather than the alternative list.
     */
    public TelaModeloMapaConversao(Frame parent, ModeloECU modeloOrigem, ModeloECU modeloDestino) {
        this(parent, modeloOrigem, modeloDestino, false);
    }

    /**
     * The three fields are assigned before any panel is built because criarPanelDados reaches
     * criarLabelModeloEcu and criarTable, which read them; building first would pass null models
     * and fail on modelo.getImagem().
     */
    public TelaModeloMapaConversao(Frame parent, ModeloECU modeloOrigem, ModeloECU modeloDestino, boolean recursoPowerGrip) {
        this.modeloOrigem = modeloOrigem;
        this.modeloDestino = modeloDestino;
        this.recursosPowerGrip = recursoPowerGrip;
        // A single growing column means each append lands on its own row, so header, data area and
        // buttons stack top to bottom in the order appended.
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow"));
        builder.append(criarPanelCabecalho());
        builder.append(criarPanelDados());
        builder.append(criarPanelBotoes());

        // The dialog is created only after its content exists, then the content is added as one
        // panel.
        tela = new JDialog(parent);
        tela.setTitle(R.get("telaconversaomapa.titulo"));
        tela.add(builder.getPanel());
        // Modality is what lets abrir work: setVisible(true) on a modal dialog does not return
        // until the dialog is hidden, and only then is the flag read.
        tela.setModal(true);
        tela.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Resizing is turned off before pack so the user cannot change the size fixed on the next
        // lines.
        tela.setResizable(false);
        // pack computes the preferred height of the stacked panels; the next line keeps that
        // height and forces the width to 1020 pixels, so the table's columns share a fixed width.
        tela.pack();
        tela.setSize(new Dimension(1020, (int) tela.getSize().getHeight()));
        // Positioned after the final size is set, so centring over the parent uses the 1020-pixel
        // width; with a null parent Swing centres the dialog on the screen.
        tela.setLocationRelativeTo(parent);
        tratarEscFechar();
    }

    /**
     * Binds Esc on the root pane with WHEN_IN_FOCUSED_WINDOW, so the key closes the dialog
     * whichever child holds focus. The input map entry and the action map entry are joined only by
     * the shared "Fechar" string, so both must be changed together.
     */
    private void tratarEscFechar() {
        tela.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Fechar");
        tela.getRootPane().getActionMap().put("Fechar", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Goes through fechar, which hides without touching selecionouConfirmar, so Esc
                // yields false from abrir unless confirm had already run.
                fechar();
            }
        });
    }

    /**
     * Must be called after construction and, like any Swing call, on the event thread. It blocks
     * while the modal dialog is visible and returns true only if confirmar ran before the dialog
     * was hidden.
     */
    public boolean abrir() {
        tela.setVisible(true);
        return selecionouConfirmar;
    }

    /**
     * Two data columns with a 4dlu gap: the icon goes into the first and the title into the third,
     * because each append moves past the gap column. A DLU4 border pads the strip.
     */
    private JPanel criarPanelCabecalho() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref"));
        // getResource returns null when the image is not on the classpath, and the ImageIcon URL
        // constructor then throws NullPointerException, which aborts the whole constructor; the
        // same holds for every image loaded in this class.
        builder.append(new JLabel(new ImageIcon(getClass().getResource("/images/converter.png"))));
        builder.append(criarLabelCabecalho());
        builder.border(Borders.DLU4);
        JPanel panel = builder.getPanel();
        // The grey background is set on the builder's panel, and opacity is forced on the next
        // line so that the colour is actually painted behind the icon and title.
        panel.setBackground(ItemOpcaoCor.CINZA.getValue());
        panel.setOpaque(true);
        return panel;
    }

    /**
     * Keeps the label's current font family but makes it bold at 16 points, and uses white text so
     * it stands out on the grey header strip.
     */
    private JLabel criarLabelCabecalho() {
        JLabel label = new JLabel(R.get("telaconversaomapa.cabecalho"));
        Font fonte = label.getFont();
        label.setFont(new Font(fonte.getName(), Font.BOLD, 16));
        label.setForeground(Color.WHITE);
        return label;
    }

    /**
     * One growing column again: each separator and each panel takes its own row, giving a titled
     * model section above a titled table section, with the standard dialog border around both.
     */
    private JPanel criarPanelDados() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow"));
        builder.appendSeparator("Conversão de modelo");
        builder.append(criarPanelECU());
        builder.appendSeparator("Ações");
        builder.append(criarPanelTable());
        builder.border(Borders.DIALOG);
        return builder.getPanel();
    }

    /**
     * Three columns: origin label right-aligned in a growing column, the arrow in a fixed middle
     * column, destination label left-aligned in another growing column. Both outer columns take
     * extra width, so the two labels sit against the arrow from either side.
     */
    private JPanel criarPanelECU() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("right:pref:grow, 10dlu, pref, 10dlu, left:pref:grow"));
        builder.append(criarLabelModeloEcu(modeloOrigem));
        builder.append(criarImgSeta());
        builder.append(criarLabelModeloEcu(modeloDestino));
        return builder.getPanel();
    }

    /**
     * Places the model's text below its icon, centred horizontally, with no gap between image and
     * text.
     */
    private JLabel criarLabelModeloEcu(ModeloECU modelo) {
        JLabel lbl = new JLabel();
        lbl.setVerticalTextPosition(JLabel.BOTTOM);
        lbl.setHorizontalTextPosition(JLabel.CENTER);
        lbl.setIconTextGap(0);

        // getImagem is resolved with Class.getResource, so a path starting with a slash is read
        // from the classpath root and a missing file ends in the NullPointerException described
        // for the header icon.
        lbl.setIcon(new ImageIcon(getClass().getResource(modelo.getImagem())));
        lbl.setText(modelo.getNome());

        return lbl;
    }

    /**
     * The row specification fixes the table area at 150dlu high with room to grow; the JScrollPane
     * supplies the column header and scroll bars when rows exceed that height.
     */
    private JPanel criarPanelTable() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow", "fill:150dlu:grow"));
        builder.append(new JScrollPane(criarTable()));
        return builder.getPanel();
    }

    /**
     * Builds the only JTable of the dialog and stores it in the table field as a side effect,
     * which confirmar depends on.
     */
    private JTable criarTable() {
        List<RecursoConvercaoEcu> listaRecursos;
        // Exactly one of the two lists is built; the other list's actions are never created for
        // this dialog.
        if (recursosPowerGrip) {
            listaRecursos = criarRecursosPowerGrip();
        } else {
            listaRecursos = criarRecursosEcu();
        }
        // The model receives the row list together with both ECU models; confirmar later obtains
        // the same list through getRecursos to run the chosen actions.
        RecursoModeloEcuTableModel model = new RecursoModeloEcuTableModel(listaRecursos, modeloOrigem, modeloDestino);
        table = new JTable(model);
        // Column reordering and resizing are disabled, so view column indexes stay equal to model
        // indexes and the fixed widths below always hit the intended columns.
        table.getTableHeader().setReorderingAllowed(false);
        table.getTableHeader().setResizingAllowed(false);
        // Single selection only; selection plays no part in which actions confirmar runs, since
        // that is decided per row by isExecutarAcao.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The custom renderer is installed only for columns whose model class is String; columns
        // reporting another class keep the JTable default renderer.
        table.setDefaultRenderer(String.class, new RecursoTableCellRenderer());
        // With AUTO_RESIZE_ALL_COLUMNS the preferred widths act as starting proportions, and all
        // columns are scaled together to fill the viewport.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        // Column 0 gets a 220-pixel preferred width, wider than the other columns' starting
        // widths.
        table.getColumnModel().getColumn(0).setPreferredWidth(220);
        // Widens column 3 by 30 pixels over whatever preferred width it already has, so the model
        // must expose at least four columns or this line throws ArrayIndexOutOfBoundsException.
        table.getColumnModel().getColumn(3).setPreferredWidth(table.getColumnModel().getColumn(3).getPreferredWidth() + 30);
        return table;
    }

    /**
     * Builds the three-row list used when recursosPowerGrip is true. Each entry takes a name, a
     * supported text, an unsupported text, the destination models listed for the feature, and two
     * actions; the list order is both the row order and the order in which confirmar runs actions.
     */
    private List<RecursoConvercaoEcu> criarRecursosPowerGrip() {
        List<RecursoConvercaoEcu> recursos = new ArrayList<>();
        // Obtained once, declared final so the anonymous actions can capture it. The map is read
        // only when podeExecutar or executar is called, not while the list is built, so each call
        // sees the map's state at that moment.
        final MotorMapa motorMapa = MotorMapaPowerGripFactory.getInstance();
        // The first action carries only labels; the second overrides podeExecutar and executar to
        // switch the traction control to speed mode.
        recursos.add(new RecursoConvercaoEcu(
                R.get("telaconversaomapa.pg_powertractioncontrole"),
                R.get("telaconversaomapa.disponivel"),
                R.get("telaconversaomapa.pg_powertractionsomentevelocidade"),
                Collections.singletonList(ModeloECU.BOX_INJECT),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.nenhumaacao"),
                        R.get("telaconversaomapa.nenhumaacao")),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.pg_powertractionmudarparavelocidade"),
                        R.get("telaconversaomapa.nenhumaacao")) {
                @Override
                public boolean podeExecutar() {
                    // The stored value is an enum ordinal: the cast fails with ClassCastException
                    // if the entry is not an Integer, and values()[i] throws
                    // ArrayIndexOutOfBoundsException if the stored number exceeds the constants
                    // declared.
                    PowerTractionControleEnum controle = PowerTractionControleEnum.values()[(Integer) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_MARCHA_VELOCIDADE)];
                    // Returns true for every mode other than POR_VELOCIDADE; when the map already
                    // holds that mode there is nothing to switch and the result is false.
                    return controle != PowerTractionControleEnum.POR_VELOCIDADE;
                }

                @Override
                public void executar() {
                    // Stores the ordinal, not the constant, so the meaning of saved maps depends
                    // on the declaration order of PowerTractionControleEnum; reordering its
                    // constants would change what existing values mean.
                    motorMapa.set(MapaEnum.GERAL_POWER_TRACTION_MARCHA_VELOCIDADE, PowerTractionControleEnum.POR_VELOCIDADE.ordinal());
                }
            }));

        // Cut-level row: the second action returns the fixed-advance flag and the four cut levels
        // to the values its executar writes.
        recursos.add(new RecursoConvercaoEcu(
                R.get("telaconversaomapa.pg_powergearnivelcorteavancofixo"),
                R.get("telaconversaomapa.disponivel"),
                R.get("telaconversaomapa.indisponivel"),
                Collections.singletonList(ModeloECU.BOX_INJECT),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.nenhumaacao"),
                        R.get("telaconversaomapa.nenhumaacao")),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.desativar"),
                        R.get("telaconversaomapa.nenhumaacao")) {
                @Override
                public boolean podeExecutar() {
                    // Reads one boolean and four int entries; each cast requires the stored type
                    // to match, so a Boolean stored under a cut-level key would throw
                    // ClassCastException here.
                    boolean avancoFixo = (boolean) motorMapa.get(MapaEnum.GERAL_POWER_GEAR_IGN_LIG_DESLIG);
                    int nivelCorte1 = (int) motorMapa.get(MapaEnum.GERAL_POWER_GEAR_GEAR_NIVEL_CORTE_1);
                    int nivelCorte2 = (int) motorMapa.get(MapaEnum.GERAL_POWER_GEAR_GEAR_NIVEL_CORTE_2);
                    int nivelCorte3 = (int) motorMapa.get(MapaEnum.GERAL_POWER_GEAR_GEAR_NIVEL_CORTE_3);
                    int nivelCorte4 = (int) motorMapa.get(MapaEnum.GERAL_POWER_GEAR_GEAR_NIVEL_CORTE_4);
                    // False only when the flag is off and all four levels equal 11, which is
                    // exactly the state executar writes; for example flag false with levels 11,
                    // 11, 9, 11 gives true, and after executar the same check gives false.
                    return avancoFixo || nivelCorte1 != 11 || nivelCorte2 != 11 || nivelCorte3 != 11 || nivelCorte4 != 11;
                }

                @Override
                public void executar() {
                    // All five entries are written unconditionally, even those already holding the
                    // target value, so no field is left out of the resting state.
                    motorMapa.set(MapaEnum.GERAL_POWER_GEAR_IGN_LIG_DESLIG, false);
                    motorMapa.set(MapaEnum.GERAL_POWER_GEAR_GEAR_NIVEL_CORTE_1, 11);
                    motorMapa.set(MapaEnum.GERAL_POWER_GEAR_GEAR_NIVEL_CORTE_2, 11);
                    motorMapa.set(MapaEnum.GERAL_POWER_GEAR_GEAR_NIVEL_CORTE_3, 11);
                    motorMapa.set(MapaEnum.GERAL_POWER_GEAR_GEAR_NIVEL_CORTE_4, 11);
                }
            }));

        // Fuel level row for this list, scanning eight input slots instead of the five slots used
        // by the other list's input rows.
        recursos.add(new RecursoConvercaoEcu(
                R.get("telaconversaomapa.nivelcombustivel"),
                R.get("telaconversaomapa.disponivel"),
                R.get("telaconversaomapa.indisponivel"),
                Arrays.asList(ModeloECU.PRO_INJECT, ModeloECU.BOX_INJECT),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.nenhumaacao"),
                        R.get("telaconversaomapa.nenhumaacao")),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.mudarnaocaonfigurada"),
                        R.get("telaconversaomapa.nenhumaacao")) {
                @Override
                public boolean podeExecutar() {
                    // Eight slots are read and each is compared against the fuel level input's
                    // ordinal.
                    int entrada1 = (int) motorMapa.get(MapaEnum.GERAL_POWER_GRIP_ENTRADA_1);
                    int entrada2 = (int) motorMapa.get(MapaEnum.GERAL_POWER_GRIP_ENTRADA_2);
                    int entrada3 = (int) motorMapa.get(MapaEnum.GERAL_POWER_GRIP_ENTRADA_3);
                    int entrada4 = (int) motorMapa.get(MapaEnum.GERAL_POWER_GRIP_ENTRADA_4);
                    int entrada5 = (int) motorMapa.get(MapaEnum.GERAL_POWER_GRIP_ENTRADA_5);
                    int entrada6 = (int) motorMapa.get(MapaEnum.GERAL_POWER_GRIP_ENTRADA_6);
                    int entrada7 = (int) motorMapa.get(MapaEnum.GERAL_POWER_GRIP_ENTRADA_7);
                    int entrada8 = (int) motorMapa.get(MapaEnum.GERAL_POWER_GRIP_ENTRADA_8);
                    int codigoEntrada = EntradaEnum.E_NIVEL_COMBUSTIVEL.ordinal();
                    // True as soon as any of the eight slots holds the fuel level code.
                    return entrada1 == codigoEntrada || entrada2 == codigoEntrada || entrada3 == codigoEntrada || entrada4 == codigoEntrada
                            || entrada5 == codigoEntrada || entrada6 == codigoEntrada || entrada7 == codigoEntrada || entrada8 == codigoEntrada;
                }

                @Override
                public void executar() {
                    // executar reads the slots again instead of relying on an earlier podeExecutar
                    // result, so it acts on the map as it stands when confirm runs.
                    int entrada1 = (int) motorMapa.get(MapaEnum.GERAL_POWER_GRIP_ENTRADA_1);
                    int entrada2 = (int) motorMapa.get(MapaEnum.GERAL_POWER_GRIP_ENTRADA_2);
                    int entrada3 = (int) motorMapa.get(MapaEnum.GERAL_POWER_GRIP_ENTRADA_3);
                    int entrada4 = (int) motorMapa.get(MapaEnum.GERAL_POWER_GRIP_ENTRADA_4);
                    int entrada5 = (int) motorMapa.get(MapaEnum.GERAL_POWER_GRIP_ENTRADA_5);
                    int entrada6 = (int) motorMapa.get(MapaEnum.GERAL_POWER_GRIP_ENTRADA_6);
                    int entrada7 = (int) motorMapa.get(MapaEnum.GERAL_POWER_GRIP_ENTRADA_7);
                    int entrada8 = (int) motorMapa.get(MapaEnum.GERAL_POWER_GRIP_ENTRADA_8);
                    int codigoEntrada = EntradaEnum.E_NIVEL_COMBUSTIVEL.ordinal();
                    // Stays null when no slot holds the code, and the guard further down then
                    // skips the write, so running the action on a map without the code changes
                    // nothing.
                    MapaEnum campo = null;
                    // The else-if chain picks the lowest-numbered matching slot and only that one
                    // is reset; for example with slots 2 and 5 both holding the code, slot 2
                    // becomes not configured while slot 5 keeps the code, and podeExecutar would
                    // still return true afterwards.
                    if (entrada1 == codigoEntrada) {
                        campo = MapaEnum.GERAL_POWER_GRIP_ENTRADA_1;
                    } else if (entrada2 == codigoEntrada) {
                        campo = MapaEnum.GERAL_POWER_GRIP_ENTRADA_2;
                    } else if (entrada3 == codigoEntrada) {
                        campo = MapaEnum.GERAL_POWER_GRIP_ENTRADA_3;
                    } else if (entrada4 == codigoEntrada) {
                        campo = MapaEnum.GERAL_POWER_GRIP_ENTRADA_4;
                    } else if (entrada5 == codigoEntrada) {
                        campo = MapaEnum.GERAL_POWER_GRIP_ENTRADA_5;
                    } else if (entrada6 == codigoEntrada) {
                        campo = MapaEnum.GERAL_POWER_GRIP_ENTRADA_6;
                    } else if (entrada7 == codigoEntrada) {
                        campo = MapaEnum.GERAL_POWER_GRIP_ENTRADA_7;
                    } else if (entrada8 == codigoEntrada) {
                        campo = MapaEnum.GERAL_POWER_GRIP_ENTRADA_8;
                    }
                    if (campo != null) {
                        motorMapa.set(campo, EntradaEnum.E_NAO_CONFIGURADA.ordinal());
                    }
                }
            }));
        return recursos;
    }

    /**
     * Builds the list used when recursosPowerGrip is false. Most rows follow one shape: an inert
     * first action and a second action whose podeExecutar reports whether the map holds something
     * to change and whose executar writes the replacement. The output rows for pink and brown
     * override the first action instead, and the green/red input row overrides both.
     */
    private List<RecursoConvercaoEcu> criarRecursosEcu() {
        List<RecursoConvercaoEcu> recursos = new ArrayList<>();
        // Same capture as in the other list: every anonymous action below reads and writes this
        // single map reference, so an action run earlier by confirmar changes what later actions
        // read.
        final MotorMapa motorMapa = MotorMapaFactory.getInstance();

        // Power Shift Gear
        recursos.add(new RecursoConvercaoEcu(
                R.get("telaconversaomapa.powergear"),
                R.get("telaconversaomapa.disponivel"),
                R.get("telaconversaomapa.indisponivel"),
                Arrays.asList(ModeloECU.POWER_INJECT, ModeloECU.POWER_INJECT_LCD, ModeloECU.PRO_INJECT, ModeloECU.BOX_INJECT),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.nenhumaacao"),
                        R.get("telaconversaomapa.nenhumaacao")),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.desativar"),
                        R.get("telaconversaomapa.nenhumaacao")) {
                @Override
                public boolean podeExecutar() {
                    // The cast unboxes a Boolean; a null or an Integer stored under this key would
                    // throw, unlike the individual probe correction key further down, which holds
                    // an int.
                    return (boolean) motorMapa.get(MapaEnum.B2_POWERSHIFT_GEAR_LIG_DESLIG);
                }

                @Override
                public void executar() {
                    // Turning the flag off is the whole action; no other power shift setting is
                    // touched.
                    motorMapa.set(MapaEnum.B2_POWERSHIFT_GEAR_LIG_DESLIG, false);
                }
            }));

        // ALS
        recursos.add(new RecursoConvercaoEcu(
                R.get("telaconversaomapa.als"),
                R.get("telaconversaomapa.disponivel"),
                R.get("telaconversaomapa.indisponivel"),
                Arrays.asList(ModeloECU.POWER_INJECT, ModeloECU.POWER_INJECT_LCD, ModeloECU.PRO_INJECT, ModeloECU.BOX_INJECT),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.nenhumaacao"),
                        R.get("telaconversaomapa.nenhumaacao")),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.desativar"),
                        R.get("telaconversaomapa.nenhumaacao")) {
                @Override
                public boolean podeExecutar() {
                    // Same on/off pattern as the previous row, applied to the ALS flag.
                    return (boolean) motorMapa.get(MapaEnum.B2_MAPA_ALS_LIG_DESLIG);
                }

                @Override
                public void executar() {
                    motorMapa.set(MapaEnum.B2_MAPA_ALS_LIG_DESLIG, false);
                }
            }));

        // Controle largada por velocidade
        recursos.add(new RecursoConvercaoEcu(
                R.get("telaconversaomapa.controlelargadaporvel"),
                R.get("telaconversaomapa.disponivel"),
                R.get("telaconversaomapa.indisponivel"),
                Arrays.asList(ModeloECU.POWER_INJECT, ModeloECU.POWER_INJECT_LCD, ModeloECU.PRO_INJECT, ModeloECU.BOX_INJECT),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.nenhumaacao"),
                        R.get("telaconversaomapa.nenhumaacao")),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.mudarportempo"),
                        R.get("telaconversaomapa.nenhumaacao")) {
                @Override
                public boolean podeExecutar() {
                    // Unboxes the stored ordinal and indexes LargadaTipoEnum; an out-of-range
                    // number throws ArrayIndexOutOfBoundsException before any comparison is made.
                    LargadaTipoEnum largadaTipo = LargadaTipoEnum.values()[(Integer) motorMapa.get(MapaEnum.B2_LARGADA_TIPO)];
                    // Only speed-based launch control counts as needing action; executar moves it
                    // to time-based, and every other stored type yields false.
                    return largadaTipo == LargadaTipoEnum.POR_VELOCIDADE;
                }

                @Override
                public void executar() {
                    motorMapa.set(MapaEnum.B2_LARGADA_TIPO, LargadaTipoEnum.POR_TEMPO.ordinal());
                }
            }));

        // Entrada Botao Power Shift
        recursos.add(new RecursoConvercaoEcu(
                R.get("telaconversaomapa.botaopowershift"),
                R.get("telaconversaomapa.disponivel"),
                R.get("telaconversaomapa.indisponivel"),
                Arrays.asList(ModeloECU.POWER_INJECT, ModeloECU.POWER_INJECT_LCD, ModeloECU.PRO_INJECT, ModeloECU.BOX_INJECT),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.nenhumaacao"),
                        R.get("telaconversaomapa.nenhumaacao")),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.mudarnaocaonfigurada"),
                        R.get("telaconversaomapa.nenhumaacao")) {
                @Override
                public boolean podeExecutar() {
                    // The five input slots come from two key groups: slots 1 to 3 under
                    // B0_CONFIG_ENTRADA and slots 4 and 5 under B2_ENTRADAS, so the same physical
                    // numbering spans both groups.
                    int entrada1 = (int) motorMapa.get(MapaEnum.B0_CONFIG_ENTRADA_1);
                    int entrada2 = (int) motorMapa.get(MapaEnum.B0_CONFIG_ENTRADA_2);
                    int entrada3 = (int) motorMapa.get(MapaEnum.B0_CONFIG_ENTRADA_3);
                    int entrada4 = (int) motorMapa.get(MapaEnum.B2_ENTRADAS_4);
                    int entrada5 = (int) motorMapa.get(MapaEnum.B2_ENTRADAS_5);
                    int codigoEntrada = EntradaEnum.E_BOTAO_POWERSHIFT.ordinal();
                    // True if any of the five slots holds the power shift button code.
                    return entrada1 == codigoEntrada || entrada2 == codigoEntrada || entrada3 == codigoEntrada
                            || entrada4 == codigoEntrada || entrada5 == codigoEntrada;
                }

                @Override
                public void executar() {
                    // Reads the slots afresh at confirm time, as the PowerGrip fuel level action
                    // does.
                    int entrada1 = (int) motorMapa.get(MapaEnum.B0_CONFIG_ENTRADA_1);
                    int entrada2 = (int) motorMapa.get(MapaEnum.B0_CONFIG_ENTRADA_2);
                    int entrada3 = (int) motorMapa.get(MapaEnum.B0_CONFIG_ENTRADA_3);
                    int entrada4 = (int) motorMapa.get(MapaEnum.B2_ENTRADAS_4);
                    int entrada5 = (int) motorMapa.get(MapaEnum.B2_ENTRADAS_5);
                    int codigoEntrada = EntradaEnum.E_BOTAO_POWERSHIFT.ordinal();
                    MapaEnum campo = null;
                    // Only the first matching slot in the order 1 to 5 is reset; a second slot
                    // with the same code keeps it.
                    if (entrada1 == codigoEntrada) {
                        campo = MapaEnum.B0_CONFIG_ENTRADA_1;
                    } else if (entrada2 == codigoEntrada) {
                        campo = MapaEnum.B0_CONFIG_ENTRADA_2;
                    } else if (entrada3 == codigoEntrada) {
                        campo = MapaEnum.B0_CONFIG_ENTRADA_3;
                    } else if (entrada4 == codigoEntrada) {
                        campo = MapaEnum.B2_ENTRADAS_4;
                    } else if (entrada5 == codigoEntrada) {
                        campo = MapaEnum.B2_ENTRADAS_5;
                    }
                    if (campo != null) {
                        motorMapa.set(campo, EntradaEnum.E_NAO_CONFIGURADA.ordinal());
                    }
                }
            }));

        // Entrada Botao PowerShift 2Step
        recursos.add(new RecursoConvercaoEcu(
                R.get("telaconversaomapa.botaopowershift2step"),
                R.get("telaconversaomapa.disponivel"),
                R.get("telaconversaomapa.indisponivel"),
                Arrays.asList(ModeloECU.POWER_INJECT, ModeloECU.POWER_INJECT_LCD, ModeloECU.PRO_INJECT, ModeloECU.BOX_INJECT),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.nenhumaacao"),
                        R.get("telaconversaomapa.nenhumaacao")),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.mudarnaocaonfigurada"),
                        R.get("telaconversaomapa.nenhumaacao")) {
                @Override
                public boolean podeExecutar() {
                    // Same five-slot scan as the power shift button row but compares against the
                    // 2-step button code, so a slot holding the plain power shift code is ignored
                    // by this row.
                    int entrada1 = (int) motorMapa.get(MapaEnum.B0_CONFIG_ENTRADA_1);
                    int entrada2 = (int) motorMapa.get(MapaEnum.B0_CONFIG_ENTRADA_2);
                    int entrada3 = (int) motorMapa.get(MapaEnum.B0_CONFIG_ENTRADA_3);
                    int entrada4 = (int) motorMapa.get(MapaEnum.B2_ENTRADAS_4);
                    int entrada5 = (int) motorMapa.get(MapaEnum.B2_ENTRADAS_5);
                    int codigoEntrada = EntradaEnum.E_BOTAO_POWERSHIFT_2STEP.ordinal();
                    return entrada1 == codigoEntrada || entrada2 == codigoEntrada || entrada3 == codigoEntrada
                            || entrada4 == codigoEntrada || entrada5 == codigoEntrada;
                }

                @Override
                public void executar() {
                    int entrada1 = (int) motorMapa.get(MapaEnum.B0_CONFIG_ENTRADA_1);
                    int entrada2 = (int) motorMapa.get(MapaEnum.B0_CONFIG_ENTRADA_2);
                    int entrada3 = (int) motorMapa.get(MapaEnum.B0_CONFIG_ENTRADA_3);
                    int entrada4 = (int) motorMapa.get(MapaEnum.B2_ENTRADAS_4);
                    int entrada5 = (int) motorMapa.get(MapaEnum.B2_ENTRADAS_5);
                    int codigoEntrada = EntradaEnum.E_BOTAO_POWERSHIFT_2STEP.ordinal();
                    MapaEnum campo = null;

                    // First-match reset again: slot 1 has priority, then 2, 3, 4 and 5.
                    if (entrada1 == codigoEntrada) {
                        campo = MapaEnum.B0_CONFIG_ENTRADA_1;
                    } else if (entrada2 == codigoEntrada) {
                        campo = MapaEnum.B0_CONFIG_ENTRADA_2;
                    } else if (entrada3 == codigoEntrada) {
                        campo = MapaEnum.B0_CONFIG_ENTRADA_3;
                    } else if (entrada4 == codigoEntrada) {
                        campo = MapaEnum.B2_ENTRADAS_4;
                    } else if (entrada5 == codigoEntrada) {
                        campo = MapaEnum.B2_ENTRADAS_5;
                    }

                    if (campo != null) {
                        motorMapa.set(campo, EntradaEnum.E_NAO_CONFIGURADA.ordinal());
                    }
                }
            }));

        // Entrada Botao Valet
        recursos.add(new RecursoConvercaoEcu(
                R.get("telaconversaomapa.botaovalet"),
                R.get("telaconversaomapa.disponivel"),
                R.get("telaconversaomapa.indisponivel"),
                Arrays.asList(ModeloECU.PRO_INJECT, ModeloECU.BOX_INJECT),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.nenhumaacao"),
                        R.get("telaconversaomapa.nenhumaacao")),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.mudarnaocaonfigurada"),
                        R.get("telaconversaomapa.nenhumaacao")) {
                @Override
                public boolean podeExecutar() {
                    // Valet button row: same five-slot scan, listed for two destination models
                    // instead of four.
                    int entrada1 = (int) motorMapa.get(MapaEnum.B0_CONFIG_ENTRADA_1);
                    int entrada2 = (int) motorMapa.get(MapaEnum.B0_CONFIG_ENTRADA_2);
                    int entrada3 = (int) motorMapa.get(MapaEnum.B0_CONFIG_ENTRADA_3);
                    int entrada4 = (int) motorMapa.get(MapaEnum.B2_ENTRADAS_4);
                    int entrada5 = (int) motorMapa.get(MapaEnum.B2_ENTRADAS_5);
                    int codigoEntrada = EntradaEnum.E_BOTAO_VALET.ordinal();
                    return entrada1 == codigoEntrada || entrada2 == codigoEntrada || entrada3 == codigoEntrada
                            || entrada4 == codigoEntrada || entrada5 == codigoEntrada;
                }

                @Override
                public void executar() {
                    int entrada1 = (int) motorMapa.get(MapaEnum.B0_CONFIG_ENTRADA_1);
                    int entrada2 = (int) motorMapa.get(MapaEnum.B0_CONFIG_ENTRADA_2);
                    int entrada3 = (int) motorMapa.get(MapaEnum.B0_CONFIG_ENTRADA_3);
                    int entrada4 = (int) motorMapa.get(MapaEnum.B2_ENTRADAS_4);
                    int entrada5 = (int) motorMapa.get(MapaEnum.B2_ENTRADAS_5);
                    int codigoEntrada = EntradaEnum.E_BOTAO_VALET.ordinal();
                    MapaEnum campo = null;

                    // Resets only the lowest-numbered slot holding the valet code.
                    if (entrada1 == codigoEntrada) {
                        campo = MapaEnum.B0_CONFIG_ENTRADA_1;
                    } else if (entrada2 == codigoEntrada) {
                        campo = MapaEnum.B0_CONFIG_ENTRADA_2;
                    } else if (entrada3 == codigoEntrada) {
                        campo = MapaEnum.B0_CONFIG_ENTRADA_3;
                    } else if (entrada4 == codigoEntrada) {
                        campo = MapaEnum.B2_ENTRADAS_4;
                    } else if (entrada5 == codigoEntrada) {
                        campo = MapaEnum.B2_ENTRADAS_5;
                    }

                    if (campo != null) {
                        motorMapa.set(campo, EntradaEnum.E_NAO_CONFIGURADA.ordinal());
                    }
                }
            }));

        // Entrada Nível Combustível
        recursos.add(new RecursoConvercaoEcu(
                R.get("telaconversaomapa.nivelcombustivel"),
                R.get("telaconversaomapa.disponivel"),
                R.get("telaconversaomapa.indisponivel"),
                Arrays.asList(ModeloECU.PRO_INJECT, ModeloECU.BOX_INJECT),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.nenhumaacao"),
                        R.get("telaconversaomapa.nenhumaacao")),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.mudarnaocaonfigurada"),
                        R.get("telaconversaomapa.nenhumaacao")) {
                @Override
                public boolean podeExecutar() {
                    // This row reads four keys, B0 slots 1 and 2 and B2 slots 4 and 5.
                    int entrada1 = (int) motorMapa.get(MapaEnum.B0_CONFIG_ENTRADA_1);
                    int entrada2 = (int) motorMapa.get(MapaEnum.B0_CONFIG_ENTRADA_2);
                    int entrada4 = (int) motorMapa.get(MapaEnum.B2_ENTRADAS_4);
                    int entrada5 = (int) motorMapa.get(MapaEnum.B2_ENTRADAS_5);
                    int codigoEntrada = EntradaEnum.E_NIVEL_COMBUSTIVEL.ordinal();
                    // True when any of those four keys holds the fuel level code.
                    return entrada1 == codigoEntrada || entrada2 == codigoEntrada
                            || entrada4 == codigoEntrada || entrada5 == codigoEntrada;
                }

                @Override
                public void executar() {
                    int entrada1 = (int) motorMapa.get(MapaEnum.B0_CONFIG_ENTRADA_1);
                    int entrada2 = (int) motorMapa.get(MapaEnum.B0_CONFIG_ENTRADA_2);
                    int entrada4 = (int) motorMapa.get(MapaEnum.B2_ENTRADAS_4);
                    int entrada5 = (int) motorMapa.get(MapaEnum.B2_ENTRADAS_5);
                    int codigoEntrada = EntradaEnum.E_NIVEL_COMBUSTIVEL.ordinal();
                    MapaEnum campo = null;

                    // Picks the first match in the order B0 slot 1, B0 slot 2, B2 slot 4, B2 slot
                    // 5; for example with B0 slot 2 and B2 slot 5 both holding the code, only B0
                    // slot 2 is reset.
                    if (entrada1 == codigoEntrada) {
                        campo = MapaEnum.B0_CONFIG_ENTRADA_1;
                    } else if (entrada2 == codigoEntrada) {
                        campo = MapaEnum.B0_CONFIG_ENTRADA_2;
                    } else if (entrada4 == codigoEntrada) {
                        campo = MapaEnum.B2_ENTRADAS_4;
                    } else if (entrada5 == codigoEntrada) {
                        campo = MapaEnum.B2_ENTRADAS_5;
                    }
                    if (campo != null) {
                        motorMapa.set(campo, EntradaEnum.E_NAO_CONFIGURADA.ordinal());
                    }
                }
            }));

        // Entrada Botao Als
        recursos.add(new RecursoConvercaoEcu(
                R.get("telaconversaomapa.botaoals"),
                R.get("telaconversaomapa.disponivel"),
                R.get("telaconversaomapa.indisponivel"),
                Arrays.asList(ModeloECU.POWER_INJECT, ModeloECU.POWER_INJECT_LCD, ModeloECU.PRO_INJECT, ModeloECU.BOX_INJECT),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.nenhumaacao"),
                        R.get("telaconversaomapa.nenhumaacao")),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.mudarnaocaonfigurada"),
                        R.get("telaconversaomapa.nenhumaacao")) {
                @Override
                public boolean podeExecutar() {
                    // ALS button row, same five-slot scan and first-match reset as the other
                    // button rows.
                    int entrada1 = (int) motorMapa.get(MapaEnum.B0_CONFIG_ENTRADA_1);
                    int entrada2 = (int) motorMapa.get(MapaEnum.B0_CONFIG_ENTRADA_2);
                    int entrada3 = (int) motorMapa.get(MapaEnum.B0_CONFIG_ENTRADA_3);
                    int entrada4 = (int) motorMapa.get(MapaEnum.B2_ENTRADAS_4);
                    int entrada5 = (int) motorMapa.get(MapaEnum.B2_ENTRADAS_5);
                    int codigoEntrada = EntradaEnum.E_BOTAO_ALS.ordinal();
                    return entrada1 == codigoEntrada || entrada2 == codigoEntrada || entrada3 == codigoEntrada
                            || entrada4 == codigoEntrada || entrada5 == codigoEntrada;
                }

                @Override
                public void executar() {
                    int entrada1 = (int) motorMapa.get(MapaEnum.B0_CONFIG_ENTRADA_1);
                    int entrada2 = (int) motorMapa.get(MapaEnum.B0_CONFIG_ENTRADA_2);
                    int entrada3 = (int) motorMapa.get(MapaEnum.B0_CONFIG_ENTRADA_3);
                    int entrada4 = (int) motorMapa.get(MapaEnum.B2_ENTRADAS_4);
                    int entrada5 = (int) motorMapa.get(MapaEnum.B2_ENTRADAS_5);
                    int codigoEntrada = EntradaEnum.E_BOTAO_ALS.ordinal();
                    MapaEnum campo = null;

                    // A later duplicate of the ALS code in another slot survives the reset,
                    // because the chain stops at the first match.
                    if (entrada1 == codigoEntrada) {
                        campo = MapaEnum.B0_CONFIG_ENTRADA_1;
                    } else if (entrada2 == codigoEntrada) {
                        campo = MapaEnum.B0_CONFIG_ENTRADA_2;
                    } else if (entrada3 == codigoEntrada) {
                        campo = MapaEnum.B0_CONFIG_ENTRADA_3;
                    } else if (entrada4 == codigoEntrada) {
                        campo = MapaEnum.B2_ENTRADAS_4;
                    } else if (entrada5 == codigoEntrada) {
                        campo = MapaEnum.B2_ENTRADAS_5;
                    }
                    if (campo != null) {
                        motorMapa.set(campo, EntradaEnum.E_NAO_CONFIGURADA.ordinal());
                    }
                }
            }));

        // Entrada Velocidade da Roda
        recursos.add(new RecursoConvercaoEcu(
                R.get("telaconversaomapa.velocidaderoda"),
                R.get("telaconversaomapa.disponivel"),
                R.get("telaconversaomapa.indisponivel"),
                Arrays.asList(ModeloECU.PRO_INJECT, ModeloECU.BOX_INJECT),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.nenhumaacao"),
                        R.get("telaconversaomapa.nenhumaacao")),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.mudarnaocaonfigurada"),
                        R.get("telaconversaomapa.nenhumaacao")) {
                @Override
                public boolean podeExecutar() {
                    // Only slot 3 is checked, and both wheel speed codes, plain and 2-step, count
                    // as a match.
                    int entrada = (int) motorMapa.get(MapaEnum.B0_CONFIG_ENTRADA_3);
                    return entrada == EntradaEnum.E_VELOCIDADE_RODA.ordinal() || entrada == EntradaEnum.E_VELOCIDADE_RODA_2STEP.ordinal();
                }

                @Override
                public void executar() {
                    // Resets slot 3 whichever of the two wheel speed codes it held.
                    motorMapa.set(MapaEnum.B0_CONFIG_ENTRADA_3, EntradaEnum.E_NAO_CONFIGURADA.ordinal());
                }
            }));

        // Entrada RPM AUX 1
        recursos.add(new RecursoConvercaoEcu(
                R.get("telaconversaomapa.rotacaoaux"),
                R.get("telaconversaomapa.disponivel"),
                R.get("telaconversaomapa.indisponivel"),
                Arrays.asList(ModeloECU.PRO_INJECT, ModeloECU.BOX_INJECT),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.nenhumaacao"),
                        R.get("telaconversaomapa.nenhumaacao")),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.mudarnaocaonfigurada"),
                        R.get("telaconversaomapa.nenhumaacao")) {
                @Override
                public boolean podeExecutar() {
                    // Again only slot 3, and only the auxiliary RPM code matches.
                    int entrada = (int) motorMapa.get(MapaEnum.B0_CONFIG_ENTRADA_3);
                    return entrada == EntradaEnum.E_RPM_AUX_1.ordinal();
                }

                @Override
                public void executar() {
                    // Slot 3 is written by several rows in this list (wheel speed, RPM aux,
                    // sequential injection, green/red input), and confirmar runs them in list
                    // order, so the last one to run decides the slot's final value.
                    motorMapa.set(MapaEnum.B0_CONFIG_ENTRADA_3, EntradaEnum.E_NAO_CONFIGURADA.ordinal());
                }
            }));

        // Entrada (Lilás/Branco)
        recursos.add(new RecursoConvercaoEcu(
                R.get("telaconversaomapa.entrada_lilasbranco"),
                R.get("telaconversaomapa.disponivel"),
                R.get("telaconversaomapa.somentetempar"),
                Arrays.asList(ModeloECU.POWER_INJECT, ModeloECU.POWER_INJECT_LCD, ModeloECU.PRO_INJECT, ModeloECU.BOX_INJECT),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.nenhumaacao"),
                        R.get("telaconversaomapa.nenhumaacao")),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.mudartempar"),
                        R.get("telaconversaomapa.nenhumaacao")) {
                @Override
                public boolean podeExecutar() {
                    // Reads B2_ENTRADAS_5 into a variable named entrada6; the check is true for
                    // any value other than the air temperature code, including not configured.
                    int entrada6 = (int) motorMapa.get(MapaEnum.B2_ENTRADAS_5);
                    return entrada6 != EntradaEnum.E_TEMP_AR.ordinal();
                }

                @Override
                public void executar() {
                    // Overwrites the slot with the air temperature code whatever it held; button
                    // rows earlier in the list may already have reset this same key to not
                    // configured before this runs.
                    motorMapa.set(MapaEnum.B2_ENTRADAS_5, EntradaEnum.E_TEMP_AR.ordinal());
                }
            }));

        // Saída (Rosa)
        recursos.add(new RecursoConvercaoEcu(
                R.get("telaconversaomapa.saida_rosa"),
                R.get("telaconversaomapa.disponivel"),
                R.get("telaconversaomapa.indisponivel"),
                Arrays.asList(ModeloECU.POWER_INJECT, ModeloECU.POWER_INJECT_LCD, ModeloECU.PRO_INJECT, ModeloECU.BOX_INJECT),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.padraopowershit"),
                        R.get("telaconversaomapa.nenhumaacao")) {
                // In this row the overridden action is the first one and the second only carries
                // the deactivate label; podeExecutar is true with eight or more cylinders.
                @Override
                public boolean podeExecutar() {
                    int cilindros = (int) motorMapa.get(MapaEnum.B0_CONFIG_CILINDROS);
                    return cilindros >= 8;
                }

                @Override
                public void executar() {
                    // Assigns the shift stage function to output 7; other outputs are not touched.
                    motorMapa.set(MapaEnum.B0_CONFIG_SAIDA_7, SaidaEnum.S_SHIFT_STAGE.ordinal());
                }
            }, new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.desativar"),
                        R.get("telaconversaomapa.nenhumaacao"))));

        // Saída (Marrom)
        recursos.add(new RecursoConvercaoEcu(
                R.get("telaconversaomapa.saida_marrom"),
                R.get("telaconversaomapa.disponivel"),
                R.get("telaconversaomapa.indisponivel"),
                Arrays.asList(ModeloECU.POWER_INJECT, ModeloECU.POWER_INJECT_LCD, ModeloECU.PRO_INJECT, ModeloECU.BOX_INJECT),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.padraobooster1"),
                        R.get("telaconversaomapa.nenhumaacao")) {
                // Same eight-cylinder threshold as the pink output row, applied to output 8.
                @Override
                public boolean podeExecutar() {
                    int cilindros = (int) motorMapa.get(MapaEnum.B0_CONFIG_CILINDROS);
                    return cilindros >= 8;
                }

                @Override
                public void executar() {
                    // Assigns booster 1 to output 8.
                    motorMapa.set(MapaEnum.B0_CONFIG_SAIDA_8, SaidaEnum.S_BOOSTER_1.ordinal());
                }
            }, new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.desativar"),
                        R.get("telaconversaomapa.nenhumaacao"))));

        // Saída (Marrom)
        recursos.add(new RecursoConvercaoEcu(
                R.get("telaconversaomapa.saida_marrom"),
                R.get("telaconversaomapa.disponivel"),
                R.get("telaconversaomapa.indisponivel"),
                Arrays.asList(ModeloECU.POWER_INJECT, ModeloECU.POWER_INJECT_LCD, ModeloECU.PRO_INJECT, ModeloECU.BOX_INJECT),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.padraobooster1"),
                        R.get("telaconversaomapa.nenhumaacao")) {
                @Override
                public boolean podeExecutar() {
                    int cilindros = (int) motorMapa.get(MapaEnum.B0_CONFIG_CILINDROS);
                    return cilindros >= 8;
                }

                @Override
                public void executar() {
                    motorMapa.set(MapaEnum.B0_CONFIG_SAIDA_8, SaidaEnum.S_BOOSTER_1.ordinal());
                }
            }, new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.desativar"),
                        R.get("telaconversaomapa.nenhumaacao"))));

        // Número de cilindros
        recursos.add(new RecursoConvercaoEcu(
                R.get("telaconversaomapa.numcilindros"),
                R.get("telaconversaomapa.disponivel"),
                R.get("telaconversaomapa.indisp3e5cilindros"),
                Arrays.asList(ModeloECU.POWER_INJECT, ModeloECU.POWER_INJECT_LCD, ModeloECU.PRO_INJECT, ModeloECU.BOX_INJECT),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.nenhumaacao"),
                        R.get("telaconversaomapa.nenhumaacao")),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.mudar4cilindros"),
                        R.get("telaconversaomapa.nenhumaacao")) {
                @Override
                public boolean podeExecutar() {
                    // Only three or five cylinders qualify; for example 5 gives true and executar
                    // stores 4, while 6 gives false and stays as it is.
                    int cilindros = (int) motorMapa.get(MapaEnum.B0_CONFIG_CILINDROS);
                    return cilindros == 3 || cilindros == 5;
                }

                @Override
                public void executar() {
                    motorMapa.set(MapaEnum.B0_CONFIG_CILINDROS, 4);
                }
            }));

        // Tipo injeção/Sistema Semissequencial
        recursos.add(new RecursoConvercaoEcu(
                R.get("telaconversaomapa.tipoinjsemissequencial"),
                R.get("telaconversaomapa.disponivel"),
                R.get("telaconversaomapa.indisponivel"),
                Arrays.asList(ModeloECU.PRO_INJECT, ModeloECU.BOX_INJECT),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.nenhumaacao"),
                        R.get("telaconversaomapa.nenhumaacao")),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.mudaralternada"),
                        R.get("telaconversaomapa.nenhumaacao")) {
                @Override
                public boolean podeExecutar() {
                    // Indexes ModoInjecaoEnum with the stored ordinal; a number past the last
                    // constant throws before the comparison.
                    ModoInjecaoEnum modoInjecao = ModoInjecaoEnum.values()[(int) motorMapa.get(MapaEnum.B0_CONFIG_MODO_INJECAO)];
                    // Only semi-sequential injection triggers this row; executar switches it to
                    // alternating.
                    return modoInjecao == ModoInjecaoEnum.INJ_SEMI_SEQUENCIAL;
                }

                @Override
                public void executar() {
                    motorMapa.set(MapaEnum.B0_CONFIG_MODO_INJECAO, ModoInjecaoEnum.INJ_ALTERNADA.ordinal());
                }
            }));

        // Tipo injeção/Sistema Sequencial
        recursos.add(new RecursoConvercaoEcu(
                R.get("telaconversaomapa.tipoinjsequencial"),
                R.get("telaconversaomapa.disponivel_3_4_5_cilindros"),
                R.get("telaconversaomapa.indisponivel"),
                Collections.singletonList(ModeloECU.BOX_INJECT),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.nenhumaacao"),
                        R.get("telaconversaomapa.nenhumaacao")),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.mudaralternada"),
                        R.get("telaconversaomapa.nenhumaacao")) {
                @Override
                public boolean podeExecutar() {
                    // Only sequential injection triggers this row, listed for a single destination
                    // model.
                    ModoInjecaoEnum modoInjecao = ModoInjecaoEnum.values()[(int) motorMapa.get(MapaEnum.B0_CONFIG_MODO_INJECAO)];
                    return modoInjecao == ModoInjecaoEnum.INJ_SEQUENCIAL;
                }

                @Override
                public void executar() {
                    // The injection mode is written first; then, only when verificarNecessidade
                    // returns false, slot 3 is reset to not configured whatever input it held.
                    // When the check returns true, slot 3 is left unchanged.
                    motorMapa.set(MapaEnum.B0_CONFIG_MODO_INJECAO, ModoInjecaoEnum.INJ_ALTERNADA.ordinal());
                    if (!SensorFaseVerificacao.verificarNecessidade()) {
                        motorMapa.set(MapaEnum.B0_CONFIG_ENTRADA_3, EntradaEnum.E_NAO_CONFIGURADA.ordinal());
                    }
                }
            }));

        // Modo ignição/Roda Fonica
        recursos.add(new RecursoConvercaoEcu(
                R.get("telaconversaomapa.modoignrodafonica"),
                R.get("telaconversaomapa.disponivel"),
                R.get("telaconversaomapa.somentecentelhaperdida"),
                Arrays.asList(ModeloECU.POWER_INJECT, ModeloECU.POWER_INJECT_LCD, ModeloECU.PRO_INJECT, ModeloECU.BOX_INJECT),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.nenhumaacao"),
                        R.get("telaconversaomapa.nenhumaacao")),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.alterarcentelhaperdida"),
                        R.get("telaconversaomapa.nenhumaacao")) {
                @Override
                public boolean podeExecutar() {
                    // Both enums are indexed by stored ordinals, so either key holding an
                    // out-of-range number throws here.
                    ModoIgnicaoEnum modoIgnicao = ModoIgnicaoEnum.values()[(int) motorMapa.get(MapaEnum.B0_CONFIG_MODO_IGNICAO)];
                    SensorRotacaoEnum sensorRotacao = SensorRotacaoEnum.values()[(int) motorMapa.get(MapaEnum.B0_CONFIG_LEITURA_ROTACAO)];
                    // Needs both conditions: a crank reading through the trigger wheel and an
                    // ignition mode other than wasted spark. Any other sensor gives false whatever
                    // the ignition mode.
                    return modoIgnicao != ModoIgnicaoEnum.IGN_CENTELHA_PERDIDA && sensorRotacao == SensorRotacaoEnum.RODA_FONICA;
                }

                @Override
                public void executar() {
                    // Only the ignition mode changes; the rotation sensor setting keeps its value.
                    motorMapa.set(MapaEnum.B0_CONFIG_MODO_IGNICAO, ModoIgnicaoEnum.IGN_CENTELHA_PERDIDA.ordinal());
                }
            }));

        // Roda Fonica ESP
        recursos.add(new RecursoConvercaoEcu(
                R.get("telaconversaomapa.rodasfonicasesp"),
                R.get("telaconversaomapa.disponivel"),
                R.get("telaconversaomapa.indisponivel"),
                Arrays.asList(ModeloECU.POWER_INJECT, ModeloECU.POWER_INJECT_LCD, ModeloECU.PRO_INJECT, ModeloECU.BOX_INJECT),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.nenhumaacao"),
                        R.get("telaconversaomapa.nenhumaacao")),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.mudarrodafonica60-2"),
                        R.get("telaconversaomapa.nenhumaacao")) {
                @Override
                public boolean podeExecutar() {
                    // Reads the tooth pattern and the rotation sensor, both as ordinals indexed
                    // into their enums.
                    RodaFonicaEnum rodaFonica = RodaFonicaEnum.values()[(int) motorMapa.get(MapaEnum.B0_CONFIG_RODA_FONICA_DENTES)];
                    SensorRotacaoEnum sensorRotacao = SensorRotacaoEnum.values()[(int) motorMapa.get(MapaEnum.B0_CONFIG_LEITURA_ROTACAO)];
                    // True only with a trigger wheel sensor and one of the five listed patterns;
                    // any other pattern, or any other sensor type, gives false.
                    return sensorRotacao == SensorRotacaoEnum.RODA_FONICA
                            && (rodaFonica == RodaFonicaEnum.FONICA_2_1_2_1 || rodaFonica == RodaFonicaEnum.FONICA_2_VIRA
                            || rodaFonica == RodaFonicaEnum.FONICA_3_VIRA || rodaFonica == RodaFonicaEnum.FONICA_4_VIRA || rodaFonica == RodaFonicaEnum.FONICA_12_VIRA);
                }

                @Override
                public void executar() {
                    // Replaces the pattern with FONICA_60__2 and leaves the sensor type as it was.
                    motorMapa.set(MapaEnum.B0_CONFIG_RODA_FONICA_DENTES, RodaFonicaEnum.FONICA_60__2.ordinal());
                }
            }));

        // Entrada (Verde/Vermelho)
        recursos.add(new RecursoConvercaoEcu(
                R.get("telaconversaomapa.entrada_verdevermelho"),
                R.get("telaconversaomapa.podesensorfase"),
                R.get("telaconversaomapa.naopodesenseorfase"),
                Arrays.asList(ModeloECU.POWER_INJECT, ModeloECU.POWER_INJECT_LCD, ModeloECU.PRO_INJECT, ModeloECU.BOX_INJECT),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.alterarsensorfase"),
                        R.get("telaconversaomapa.nenhumaacao")) {

                    // The first action's check reads nothing from the map directly and returns
                    // whatever SensorFaseVerificacao.verificarNecessidade reports.
                    @Override
                    public boolean podeExecutar() {
                        return SensorFaseVerificacao.verificarNecessidade();
                    }

                    @Override
                    public void executar() {
                        // Writes the phase sensor code into slot 3, replacing whatever input the
                        // slot held before.
                        motorMapa.set(MapaEnum.B0_CONFIG_ENTRADA_3, EntradaEnum.E_SENSOR_FASE.ordinal());
                    }
                }, new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.mudarnaocaonfigurada"),
                        R.get("telaconversaomapa.nenhumaacao")) {
                @Override
                public boolean podeExecutar() {
                    // Indexes EntradaEnum with slot 3's stored ordinal, so an out-of-range value
                    // throws ArrayIndexOutOfBoundsException here.
                    EntradaEnum entrada3 = EntradaEnum.values()[(int) motorMapa.get(MapaEnum.B0_CONFIG_ENTRADA_3)];
                    // True only when slot 3 holds the phase sensor code; executar then resets that
                    // slot to not configured.
                    return entrada3 == EntradaEnum.E_SENSOR_FASE;
                }

                @Override
                public void executar() {
                    motorMapa.set(MapaEnum.B0_CONFIG_ENTRADA_3, EntradaEnum.E_NAO_CONFIGURADA.ordinal());
                }
            }));

        // Quantidade Wideband digital / Digital Wideband Qty
        recursos.add(new RecursoConvercaoEcu(
                R.get("telaconversaomapa.qtdwidebanddigital"),
                R.get("telaconversaomapa.oitowidebanddigital"),
                R.get("telaconversaomapa.apenas1widebanddigital"),
                Arrays.asList(ModeloECU.POWER_INJECT, ModeloECU.POWER_INJECT_LCD, ModeloECU.PRO_INJECT, ModeloECU.BOX_INJECT),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.nenhumaacao"),
                        R.get("telaconversaomapa.nenhumaacao")),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.mudar1widebanddigital"),
                        R.get("telaconversaomapa.nenhumaacao")) {
                @Override
                public boolean podeExecutar() {
                    // Two independent counts are read: the main reference probe and the number of
                    // installed wideband probes.
                    int sondaReferencia = (int) motorMapa.get(MapaEnum.B2_INJ_CORR_SONDA_PRINCIPAL);
                    int qtdSondaInstalada = (int) motorMapa.get(MapaEnum.B2_WIDEBAND_EGT_QTDE_INSTALADA);
                    // True when either value exceeds 1; values of 0 or 1 in both give false.
                    return sondaReferencia > 1 || qtdSondaInstalada > 1;
                }

                @Override
                public void executar() {
                    int sondaReferencia = (int) motorMapa.get(MapaEnum.B2_INJ_CORR_SONDA_PRINCIPAL);
                    int qtdSondaInstalada = (int) motorMapa.get(MapaEnum.B2_WIDEBAND_EGT_QTDE_INSTALADA);

                    // Each value is clamped to 1 separately; for example reference 3 with count 1
                    // changes only the reference, and 0 is never raised.
                    if (sondaReferencia > 1) {
                        motorMapa.set(MapaEnum.B2_INJ_CORR_SONDA_PRINCIPAL, 1);
                    }
                    if (qtdSondaInstalada > 1) {
                        motorMapa.set(MapaEnum.B2_WIDEBAND_EGT_QTDE_INSTALADA, 1);
                    }
                }
            }));

        // Quantidade ETPs / ETPs Qty
        recursos.add(new RecursoConvercaoEcu(
                R.get("telaconversaomapa.qtdetps"),
                R.get("telaconversaomapa.doisepts"),
                R.get("telaconversaomapa.apenas1etps"),
                Arrays.asList(ModeloECU.POWER_INJECT, ModeloECU.POWER_INJECT_LCD, ModeloECU.PRO_INJECT, ModeloECU.BOX_INJECT),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.nenhumaacao"),
                        R.get("telaconversaomapa.nenhumaacao")),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.mudar1etps"),
                        R.get("telaconversaomapa.nenhumaacao")) {
                @Override
                public boolean podeExecutar() {
                    // More than one ETPS module triggers the row; executar then writes 1, so 0 and
                    // 1 are left as they are.
                    int qtdModuloEtps = (int) motorMapa.get(MapaEnum.B2_MAPA_ETPS_QTDE_MODULOS);
                    return qtdModuloEtps > 1;
                }

                @Override
                public void executar() {
                    motorMapa.set(MapaEnum.B2_MAPA_ETPS_QTDE_MODULOS, 1);
                }
            }));

        // Saída Por Cilindro (Vermelho/Azul)
        recursos.add(new RecursoConvercaoEcu(
                R.get("telaconversaomapa.saida_vermelhoazul"),
                R.get("telaconversaomapa.disponivel"),
                R.get("telaconversaomapa.indisponivel"),
                Collections.singletonList(ModeloECU.BOX_INJECT),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.nenhumaacao"),
                        R.get("telaconversaomapa.nenhumaacao")),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.desativar"),
                        R.get("telaconversaomapa.nenhumaacao")) {
                @Override
                public boolean podeExecutar() {
                    // Any configured function on this per-cylinder output counts; executar returns
                    // it to not configured.
                    int saida = (int) motorMapa.get(MapaEnum.B2_CONFIG2_INJETORES_3);
                    return saida != SaidaEnum.S_NAO_CONFIGURADA.ordinal();
                }

                @Override
                public void executar() {
                    motorMapa.set(MapaEnum.B2_CONFIG2_INJETORES_3, SaidaEnum.S_NAO_CONFIGURADA.ordinal());
                }
            }));

        // Saída Por Cilindro (Vermelho/Verde)
        recursos.add(new RecursoConvercaoEcu(
                R.get("telaconversaomapa.saida_vermelhoverde"),
                R.get("telaconversaomapa.disponivel"),
                R.get("telaconversaomapa.indisponivel"),
                Collections.singletonList(ModeloECU.BOX_INJECT),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.nenhumaacao"),
                        R.get("telaconversaomapa.nenhumaacao")),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.desativar"),
                        R.get("telaconversaomapa.nenhumaacao")) {
                @Override
                public boolean podeExecutar() {
                    // Same check and reset as the previous row, for the B2_CONFIG2_INJETORES_4
                    // output.
                    int saida = (int) motorMapa.get(MapaEnum.B2_CONFIG2_INJETORES_4);
                    return saida != SaidaEnum.S_NAO_CONFIGURADA.ordinal();
                }

                @Override
                public void executar() {
                    motorMapa.set(MapaEnum.B2_CONFIG2_INJETORES_4, SaidaEnum.S_NAO_CONFIGURADA.ordinal());
                }
            }));

        // Saída Por Cilindro (Vermelho/Branco)
        recursos.add(new RecursoConvercaoEcu(
                R.get("telaconversaomapa.saida_vermelhobranco"),
                R.get("telaconversaomapa.disponivel"),
                R.get("telaconversaomapa.indisponivel"),
                Collections.singletonList(ModeloECU.BOX_INJECT),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.nenhumaacao"),
                        R.get("telaconversaomapa.nenhumaacao")),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.desativar"),
                        R.get("telaconversaomapa.nenhumaacao")) {
                @Override
                public boolean podeExecutar() {
                    // Same check and reset again, for the B2_CONFIG2_INJETORES_5 output.
                    int saida = (int) motorMapa.get(MapaEnum.B2_CONFIG2_INJETORES_5);
                    return saida != SaidaEnum.S_NAO_CONFIGURADA.ordinal();
                }

                @Override
                public void executar() {
                    motorMapa.set(MapaEnum.B2_CONFIG2_INJETORES_5, SaidaEnum.S_NAO_CONFIGURADA.ordinal());
                }
            }));

        // Entrada (Amarelo/Verde)
        recursos.add(new RecursoConvercaoEcu(
                R.get("telaconversaomapa.entrada_amareloverde"),
                R.get("telaconversaomapa.disponivel"),
                R.get("telaconversaomapa.indisponivel"),
                Collections.singletonList(ModeloECU.BOX_INJECT),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.nenhumaacao"),
                        R.get("telaconversaomapa.nenhumaacao")),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.desativar"),
                        R.get("telaconversaomapa.nenhumaacao")) {
                @Override
                public boolean podeExecutar() {
                    // Any input function other than not configured on B2_ENTRADAS_7 makes the row
                    // actionable.
                    int entrada = (int) motorMapa.get(MapaEnum.B2_ENTRADAS_7);
                    return entrada != EntradaEnum.E_NAO_CONFIGURADA.ordinal();
                }

                @Override
                public void executar() {
                    motorMapa.set(MapaEnum.B2_ENTRADAS_7, EntradaEnum.E_NAO_CONFIGURADA.ordinal());
                }
            }));

        // Entrada (Cinza/Amarelo)
        recursos.add(new RecursoConvercaoEcu(
                R.get("telaconversaomapa.entrada_cinzaamarelo"),
                R.get("telaconversaomapa.disponivel"),
                R.get("telaconversaomapa.indisponivel"),
                Collections.singletonList(ModeloECU.BOX_INJECT),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.nenhumaacao"),
                        R.get("telaconversaomapa.nenhumaacao")),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.desativar"),
                        R.get("telaconversaomapa.nenhumaacao")) {
                @Override
                public boolean podeExecutar() {
                    // Same rule for B2_ENTRADAS_6.
                    int entrada = (int) motorMapa.get(MapaEnum.B2_ENTRADAS_6);
                    return entrada != EntradaEnum.E_NAO_CONFIGURADA.ordinal();
                }

                @Override
                public void executar() {
                    motorMapa.set(MapaEnum.B2_ENTRADAS_6, EntradaEnum.E_NAO_CONFIGURADA.ordinal());
                }
            }));

        // Ajuste Individual Cilindro (Correção por Cilindro)
        recursos.add(new RecursoConvercaoEcu(
                R.get("telaconversaomapa.ajusteindividualcilindro"),
                R.get("telaconversaomapa.disponivel"),
                R.get("telaconversaomapa.indisponivel"),
                Collections.singletonList(ModeloECU.BOX_INJECT),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.nenhumaacao"),
                        R.get("telaconversaomapa.nenhumaacao")),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.desativar"),
                        R.get("telaconversaomapa.nenhumaacao")) {
                @Override
                public boolean podeExecutar() {
                    // Individual cylinder correction is stored as a Boolean; executar switches it
                    // off.
                    return (boolean) motorMapa.get(MapaEnum.B2_INJ_CORR_INDIVIDUAL_LIG_DESLIG);
                }

                @Override
                public void executar() {
                    motorMapa.set(MapaEnum.B2_INJ_CORR_INDIVIDUAL_LIG_DESLIG, false);
                }
            }));

        // Avanço Injeção
        recursos.add(new RecursoConvercaoEcu(
                R.get("telaconversaomapa.avancoinjecao"),
                R.get("telaconversaomapa.disponivel"),
                R.get("telaconversaomapa.indisponivel"),
                Collections.singletonList(ModeloECU.BOX_INJECT),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.nenhumaacao"),
                        R.get("telaconversaomapa.nenhumaacao")),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.desativar"),
                        R.get("telaconversaomapa.nenhumaacao")) {
                @Override
                public boolean podeExecutar() {
                    // Injection advance flag, also a Boolean.
                    return (boolean) motorMapa.get(MapaEnum.B2_INJ_AVANCO_LIG_DESLIG);
                }

                @Override
                public void executar() {
                    motorMapa.set(MapaEnum.B2_INJ_AVANCO_LIG_DESLIG, false);
                }
            }));

        // Correção por Sonda Individual
        recursos.add(new RecursoConvercaoEcu(
                R.get("telaconversaomapa.correcaosondaindividual"),
                R.get("telaconversaomapa.disponivel"),
                R.get("telaconversaomapa.indisponivel"),
                Collections.singletonList(ModeloECU.BOX_INJECT),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.nenhumaacao"),
                        R.get("telaconversaomapa.nenhumaacao")),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.desativar"),
                        R.get("telaconversaomapa.nenhumaacao")) {
                @Override
                public boolean podeExecutar() {
                    // This flag is stored as an int, so it is compared with 1 rather than cast to
                    // boolean; a stored 2 gives false, and executar writes 0.
                    return (int) motorMapa.get(MapaEnum.B2_INJ_CORR_SONDA_INDIVIDUAL_LIG_DESLIG) == 1;
                }

                @Override
                public void executar() {
                    motorMapa.set(MapaEnum.B2_INJ_CORR_SONDA_INDIVIDUAL_LIG_DESLIG, 0);
                }
            }));

        // Saída partida motor
        recursos.add(new RecursoConvercaoEcu(
                R.get("telaconversaomapa.saida_partidamotor"),
                R.get("telaconversaomapa.disponivel"),
                R.get("telaconversaomapa.indisponivel"),
                Arrays.asList(ModeloECU.PRO_INJECT, ModeloECU.BOX_INJECT),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.nenhumaacao"),
                        R.get("telaconversaomapa.nenhumaacao")),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.mudarnaocaonfigurada"),
                        R.get("telaconversaomapa.nenhumaacao")) {
                @Override
                public boolean podeExecutar() {
                    // The eight output keys are listed in order so one loop can check every
                    // output.
                    MapaEnum[] saidas = {
                        MapaEnum.B0_CONFIG_SAIDA_1
                        , MapaEnum.B0_CONFIG_SAIDA_2
                        , MapaEnum.B0_CONFIG_SAIDA_3
                        , MapaEnum.B0_CONFIG_SAIDA_4
                        , MapaEnum.B0_CONFIG_SAIDA_5
                        , MapaEnum.B0_CONFIG_SAIDA_6
                        , MapaEnum.B0_CONFIG_SAIDA_7
                        , MapaEnum.B0_CONFIG_SAIDA_8
                    };
                    boolean temConfigPartidaMotor = false;
                    // Stops at the first output holding the engine start function, since one match
                    // is enough to answer true.
                    for (MapaEnum saida : saidas) {
                        int valor = (int) motorMapa.get(saida);
                        if (valor == SaidaEnum.S_PARTIDA_MOTOR.ordinal()) {
                            temConfigPartidaMotor = true;
                            break;
                        }
                    }
                    return temConfigPartidaMotor;
                }

                @Override
                public void executar() {
                    MapaEnum[] saidas = {
                        MapaEnum.B0_CONFIG_SAIDA_1
                        , MapaEnum.B0_CONFIG_SAIDA_2
                        , MapaEnum.B0_CONFIG_SAIDA_3
                        , MapaEnum.B0_CONFIG_SAIDA_4
                        , MapaEnum.B0_CONFIG_SAIDA_5
                        , MapaEnum.B0_CONFIG_SAIDA_6
                        , MapaEnum.B0_CONFIG_SAIDA_7
                        , MapaEnum.B0_CONFIG_SAIDA_8
                    };
                    // Unlike the input rows, this loop visits all eight outputs and resets every
                    // match; for example outputs 2 and 6 both holding engine start are both reset.
                    for (MapaEnum saida : saidas) {
                        int valor = (int) motorMapa.get(saida);
                        if (valor == SaidaEnum.S_PARTIDA_MOTOR.ordinal()) {
                            motorMapa.set(saida, SaidaEnum.S_NAO_CONFIGURADA.ordinal());
                        }
                    }
                }
            }));

        // Partida (Tela)
        recursos.add(new RecursoConvercaoEcu(
                R.get("telaconversaomapa.partidatela"),
                R.get("telaconversaomapa.disponivel"),
                R.get("telaconversaomapa.indisponivel"),
                Arrays.asList(ModeloECU.PRO_INJECT, ModeloECU.BOX_INJECT),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.nenhumaacao"),
                        R.get("telaconversaomapa.nenhumaacao")),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.nenhumaacao"),
                        R.get("telaconversaomapa.nenhumaacao")) {
                @Override
                public boolean podeExecutar() {
                    return true;
                }

                @Override
                public void executar() {
                }
            }));

        // Rolling Start
        recursos.add(new RecursoConvercaoEcu(
                R.get("telaconversaomapa.rollingstart"),
                R.get("telaconversaomapa.disponivel"),
                R.get("telaconversaomapa.indisponivel"),
                Arrays.asList(ModeloECU.PRO_INJECT, ModeloECU.BOX_INJECT),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.nenhumaacao"),
                        R.get("telaconversaomapa.nenhumaacao")),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.desativar"),
                        R.get("telaconversaomapa.nenhumaacao")) {
                @Override
                public boolean podeExecutar() {
                    // Rolling start flag, stored as a Boolean and switched off by executar.
                    return (boolean) motorMapa.get(MapaEnum.B2_ACC_ROLLING_START_LIG_DESLIG);
                }

                @Override
                public void executar() {
                    motorMapa.set(MapaEnum.B2_ACC_ROLLING_START_LIG_DESLIG, false);
                }
            }));

        // Valet Limiter / Speed Limiter
        recursos.add(new RecursoConvercaoEcu(
                R.get("telaconversaomapa.valetlimiter"),
                R.get("telaconversaomapa.disponivel"),
                R.get("telaconversaomapa.indisponivel"),
                Arrays.asList(ModeloECU.PRO_INJECT, ModeloECU.BOX_INJECT),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.nenhumaacao"),
                        R.get("telaconversaomapa.nenhumaacao")),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.nenhumaacao"),
                        R.get("telaconversaomapa.nenhumaacao")) {
                @Override
                public boolean podeExecutar() {
                    return true;
                }

                @Override
                public void executar() {
                }
            }));

        // Booster por velocidade
        recursos.add(new RecursoConvercaoEcu(
                R.get("telaconversaomapa.boosterporvelocidade"),
                R.get("telaconversaomapa.disponivel"),
                R.get("telaconversaomapa.indisponivel"),
                Arrays.asList(ModeloECU.PRO_INJECT, ModeloECU.BOX_INJECT),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.nenhumaacao"),
                        R.get("telaconversaomapa.nenhumaacao")),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.mudarparabotao"),
                        R.get("telaconversaomapa.nenhumaacao")) {
                @Override
                public boolean podeExecutar() {
                    // Only the speed-based booster solenoid mode qualifies; executar moves it to
                    // the cut-button mode.
                    return ((int) motorMapa.get(MapaEnum.B2_BOOSTER_MODO_CONTROLE)) == SolenoideBoosterModoEnum.POR_VELOCIDADE.ordinal();
                }

                @Override
                public void executar() {
                    motorMapa.set(MapaEnum.B2_BOOSTER_MODO_CONTROLE, SolenoideBoosterModoEnum.POR_BOTAO_CORTE.ordinal());
                }
            }));

        // Booster por PWM por velocidade
        recursos.add(new RecursoConvercaoEcu(
                R.get("telaconversaomapa.boosterporpwmporvelocidade"),
                R.get("telaconversaomapa.disponivel"),
                R.get("telaconversaomapa.indisponivel"),
                Arrays.asList(ModeloECU.PRO_INJECT, ModeloECU.BOX_INJECT),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.nenhumaacao"),
                        R.get("telaconversaomapa.nenhumaacao")),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.mudarpararotacao"),
                        R.get("telaconversaomapa.nenhumaacao")) {
                @Override
                public boolean podeExecutar() {
                    // Only the speed-based PWM boost mode qualifies; executar moves it to the
                    // RPM-based mode.
                    return ((int) motorMapa.get(MapaEnum.B2_BOOST_PWM_MODO)) == ModoBoostPwmEnum.VELOCIDADE.ordinal();
                }

                @Override
                public void executar() {
                    motorMapa.set(MapaEnum.B2_BOOST_PWM_MODO, ModoBoostPwmEnum.ROTACAO.ordinal());
                }
            }));

        // Edição mapas na casa de centésimos
        recursos.add(new RecursoConvercaoEcu(
                R.get("telaconversaomapa.edicaomapasinj"),
                R.get("telaconversaomapa.disponivel"),
                R.get("telaconversaomapa.indisponivel"),
                Arrays.asList(ModeloECU.PRO_INJECT, ModeloECU.BOX_INJECT),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.nenhumaacao"),
                        R.get("telaconversaomapa.nenhumaacao")),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.converter2casasdec"),
                        R.get("telaconversaomapa.nenhumaacao")) {
                @Override
                public boolean podeExecutar() {
                    // Always reports work to do, so the rounding step runs whenever this row is
                    // marked for execution.
                    return true;
                }

                @Override
                public void executar() {
                    // A fresh ArredondamentoMapa is built over the shared map on each run and
                    // processar is called on it at once.
                    ArredondamentoMapa arredondamentoMapa = new ArredondamentoMapa(motorMapa);
                    arredondamentoMapa.processar();
                }
            }));

        // Mapa Injeção 3d
        recursos.add(new RecursoConvercaoEcu(
                R.get("telaconversaomapa.mapainj3d"),
                R.get("telaconversaomapa.disponivel"),
                R.get("telaconversaomapa.indisponivel"),
                Collections.singletonList(ModeloECU.BOX_INJECT),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.nenhumaacao"),
                        R.get("telaconversaomapa.nenhumaacao")),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.convertermapa2d"),
                        R.get("telaconversaomapa.nenhumaacao")) {
                @Override
                public boolean podeExecutar() {
                    // Compares the stored mode with the 3D ordinal; any other stored value,
                    // including the 2D ordinal, gives false.
                    return ((int) motorMapa.get(MapaEnum.B2_CONFIG2_MAPA_INJ_3D_2D)) == ModoMapaInjecaoIgnicao.MAPA_3D.ordinal();
                }

                @Override
                public void executar() {
                    // Both banks are read, then both are written, and only afterwards is the mode
                    // flag set to 2D; if any conversion call throws, the flag remains 3D.
                    Mapa3d2dConversao conversao3dPara2d = new Mapa3d2dConversao();
                    conversao3dPara2d.getBancadaA();
                    conversao3dPara2d.getBancadaB();
                    conversao3dPara2d.gravarBancadaAMapa();
                    conversao3dPara2d.gravarBancadaBMapa();
                    motorMapa.set(MapaEnum.B2_CONFIG2_MAPA_INJ_3D_2D, ModoMapaInjecaoIgnicao.MAPA_2D.ordinal());
                }
            }));

        // Mapa Ignicao 3d
        recursos.add(new RecursoConvercaoEcu(
                R.get("telaconversaomapa.mapaign3d"),
                R.get("telaconversaomapa.disponivel"),
                R.get("telaconversaomapa.indisponivel"),
                Collections.singletonList(ModeloECU.BOX_INJECT),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.nenhumaacao"),
                        R.get("telaconversaomapa.nenhumaacao")),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.convertermapa2d"),
                        R.get("telaconversaomapa.nenhumaacao")) {
                @Override
                public boolean podeExecutar() {
                    // Same check as the injection row, on the ignition 3D/2D key.
                    return ((int) motorMapa.get(MapaEnum.B2_CONFIG2_MAPA_IGN_3D_2D)) == ModoMapaInjecaoIgnicao.MAPA_3D.ordinal();
                }

                @Override
                public void executar() {
                    // The ignition table is read and written back before the flag is switched to
                    // 2D, the same ordering as the injection conversion.
                    Mapa3d2dConversao conversao3dPara2d = new Mapa3d2dConversao();
                    conversao3dPara2d.getIgnicao();
                    conversao3dPara2d.gravarIgnicao();
                    motorMapa.set(MapaEnum.B2_CONFIG2_MAPA_IGN_3D_2D, ModoMapaInjecaoIgnicao.MAPA_2D.ordinal());
                }
            }));

        // Aprendizado Sonda
        recursos.add(new RecursoConvercaoEcu(
                R.get("telaconversaomapa.aprendizadosonda"),
                R.get("telaconversaomapa.disponivel"),
                R.get("telaconversaomapa.indisponivel"),
                Collections.singletonList(ModeloECU.BOX_INJECT),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.nenhumaacao"),
                        R.get("telaconversaomapa.nenhumaacao")),
                new RecursoModeloEcuAcao(
                        R.get("telaconversaomapa.desativar"),
                        R.get("telaconversaomapa.nenhumaacao")) {
                @Override
                public boolean podeExecutar() {
                    // Probe learning flag, stored as a Boolean and switched off by executar.
                    return (boolean) motorMapa.get(MapaEnum.B2_INJ_CORR_SONDA_APRENDIZADO_LIG_DESLIG);
                }

                @Override
                public void executar() {
                    motorMapa.set(MapaEnum.B2_INJ_CORR_SONDA_APRENDIZADO_LIG_DESLIG, false);
                }
            }));

        return recursos;
    }

    /**
     * The first column grows and holds an empty label, which pushes the confirm and cancel buttons
     * to the right edge, separated by 4dlu gaps.
     */
    private JPanel criarPanelBotoes() {
        FormLayout layout = new FormLayout("fill:pref:grow, 4dlu, pref, 4dlu, pref");
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        builder.append("");
        builder.append(criarBotaoConfirmar());
        builder.append(criarBotaoCancelar());
        builder.border(Borders.DLU4);
        return builder.getPanel();
    }

    /**
     * The arrow image between origin and destination, loaded from the classpath like the other
     * icons.
     */
    private JLabel criarImgSeta() {
        return new JLabel(new ImageIcon(getClass().getResource("/images/seta_direita.png")));
    }

    private JButton criarBotaoConfirmar() {
        JButton botao = new JButton(R.get("telaconversaomapa.botaoconfirmar"));
        botao.setMnemonic(R.getChar("telaconversaomapa.botaoconfirmar_key"));
        botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/confirmar.png")));
        // Adds Enter as a key that confirms while this button has focus; the call is deferred with
        // invokeLater so confirmar runs after the key event has finished.
        botao.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    SwingUtilities.invokeLater(() -> confirmar());
                }
            }
        });
        // Mouse clicks and the mnemonic go through the action listener and call confirmar directly
        // on the event thread.
        botao.addActionListener(e -> confirmar());
        return botao;
    }

    private JButton criarBotaoCancelar() {
        JButton botao = new JButton(R.get("telaconversaomapa.botaocancelar"));
        // The cancel mnemonic is a fixed character, while the confirm mnemonic is read from a key.
        botao.setMnemonic('a');
        botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/cancelar.png")));
        // Cancelling only hides the dialog after the current event, leaving selecionouConfirmar
        // false.
        botao.addActionListener(e -> SwingUtilities.invokeLater(this::fechar));
        return botao;
    }

    /**
     * The flag is set before any action runs. If an action throws, the remaining actions are
     * skipped and the dialog stays visible, yet a later close still makes abrir return true.
     */
    private void confirmar() {
        selecionouConfirmar = true;
        // Reads the row list back from the table model; it works only because criarTable installed
        // a RecursoModeloEcuTableModel.
        RecursoModeloEcuTableModel model = (RecursoModeloEcuTableModel) table.getModel();
        List<RecursoConvercaoEcu> recursos = model.getRecursos();
        for (RecursoConvercaoEcu recurso : recursos) {
            // isExecutarAcao decides per row whether to act, and getAcao decides which of the
            // row's two actions runs; rows run in list order against the shared map.
            if (recurso.isExecutarAcao()) {
                recurso.getAcao().executar();
            }
        }
        // Hiding the modal dialog returns control to abrir, which then reads the flag set above.
        tela.setVisible(false);
    }

    /**
     * Hides without disposing and without touching selecionouConfirmar; it backs both Esc and the
     * cancel button.
     */
    private void fechar() {
        tela.setVisible(false);
    }
}
