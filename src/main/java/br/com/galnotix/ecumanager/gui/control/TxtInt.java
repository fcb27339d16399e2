/*
 * Integer text field used as an editable engine-map cell: a document filter admits only digits
 * and, when the minimum is negative, one leading minus. Values are clamped to minValue/maxValue
 * and snapped to multiples of incremento by tratarMinMax. Focus switches between plain-digit
 * editing text and the DecimalFormat display text, and executarDocument is turned off while
 * formatted text is written. Arrow, page and keypad plus/minus keys step the value through
 * getIncremento, which subclasses override to walk fixed lists, with a speed-up while a key is
 * held. After verification or a step, the value is written to the MotorMapa slot chosen by
 * campoMapa and campoMapaIndex.
 */
package br.com.galnotix.ecumanager.gui.control;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.MotorMapaPowerGripFactory;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

public class TxtInt extends TxtCampo implements CampoMapa {

    /**
     * Step size for key stepping and the grid that tratarMinMax snaps to; 0 disables both.
     */
    private int incremento = 0;
    protected int minValue = 0;
    protected int maxValue = Integer.MAX_VALUE;
    /**
     * Display format; null means plain Integer text is shown and parsed.
     */
    private DecimalFormat format;
    /**
     * Gates the digit filter; it starts false and only becomes true after the first
     * colocarValorControle or setUsoGrade, so text inserted before that goes in unfiltered.
     */
    private boolean executarDocument;
    private int valorInicial = 0;
    /**
     * Set by fixedSignal; getValue then strips the '+' prefix before parsing.
     */
    private boolean temSinalFixo;
    /**
     * In grid mode the focus handlers skip the edit/display swap, and left/right keys at the text
     * edges move between table columns.
     */
    private boolean usoEmGrade;
    private MapaEnum campoMapa = MapaEnum.VAZIO;
    private int campoMapaIndex;
    private boolean gravaNoMapa = true;
    /**
     * Start of the current held-key run and time of the last step, both read and updated by
     * getProgressao.
     */
    private Date inicioIncremento = new Date();
    private Date ultimoIncremento = new Date();
    /**
     * When true, a fast run of steps stops at zero (see getProgressao).
     */
    private boolean pausarNoZeroIncremento = true;

    public TxtInt(int tamanho) {
        setHorizontalAlignment(RIGHT);
        setDocument(new MaxLengthDocument(tamanho) {

            @Override
            public void insertString(int offs, String str, AttributeSet atributos) throws BadLocationException {

                boolean digitouSinalMenos;
                digitouSinalMenos = false;
                // Copies the gate into the document's own flag; when it is off the text is
                // inserted as given, which lets formatted display text through.
                executaProcesso = executarDocument;

                // Reads whether the text already starts with a minus; if the read fails the
                // exception is caught and the flag stays false.
                try {
                    String textoJaDigitado = getText(0, 1);
                    digitouSinalMenos = textoJaDigitado.equals("-");
                } catch (BadLocationException e) {
                    e.printStackTrace();
                }

                StringBuilder conteudo = new StringBuilder();
                if (executaProcesso) {
                    // Keeps digits and drops everything else, except a minus typed at offset 0 as
                    // the first kept character when minValue is negative. Digits placed at offset
                    // 0 in front of an existing minus are dropped, so nothing can precede the
                    // sign. Example: empty text, minValue -10, str "-12" keeps "-12"; text "-3"
                    // with "5" at offset 0 keeps nothing.
                    for (char letra : str.toCharArray()) {
                        if (Character.isDigit(letra)) {
                            if (!digitouSinalMenos || offs != 0 || conteudo.length() != 0) {
                                conteudo.append(letra);
                            }
                        } else if (!digitouSinalMenos && minValue < 0 && offs == 0 && conteudo.length() == 0 && letra == '-') {
                            digitouSinalMenos = true;
                            conteudo.append(letra);
                        }
                    }
                } else {
                    conteudo.append(str);
                }
                if (conteudo.length() > 0) {
                    // The minus sign gets one extra character of length allowance, so the digit
                    // limit stays maxLengthInicial.
                    if (digitouSinalMenos) {
                        maxLengthProcesso = maxLengthInicial + 1;
                    } else {
                        maxLengthProcesso = maxLengthInicial;
                    }
                    super.insertString(offs, conteudo.toString(), atributos);
                }
            }
        });
        // Runs on focus transfer: normalises the typed text through colocarValorControle, fires
        // the update trigger and stores the value unless setNaoGravaNoMapa was called; it always
        // returns true, so focus is never held back.
        setInputVerifier(new InputVerifier() {
            @Override
            public boolean verify(JComponent input) {
                TxtInt intInput = (TxtInt) input;

                int value = intInput.getValue();
                colocarValorControle(value);
                executarGatilhoAtualizacaoValor();
                if (gravaNoMapa) {
                    gravarValorMapa();
                }
                return true;
            }
        });

        addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                // Left alignment while editing; focusLost restores right alignment.
                setHorizontalAlignment(LEFT);
                if (!usoEmGrade) {
                    setCaretPosition(getText().length());
                    // Swaps the formatted display text for plain digits and selects it all, so the
                    // first keystroke replaces the value.
                    colocarValorEdicao();
                    selectAll();
                }
            }

            @Override
            public void focusLost(FocusEvent e) {
                setHorizontalAlignment(RIGHT);
                // Back to the display format on leaving the field
                if (!usoEmGrade) {
                    colocarValorControle(getValue());
                }
            }
        });

        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Fields without a step size ignore the stepping keys.
                if (incremento == 0) {
                    return;
                }

                int key = e.getKeyCode();
                switch (key) {
                case KeyEvent.VK_PAGE_UP:
                case KeyEvent.VK_UP:
                case KeyEvent.VK_ADD:
                    incrementarOuDecrementar(true);
                    break;
                case KeyEvent.VK_PAGE_DOWN:
                case KeyEvent.VK_DOWN:
                    incrementarOuDecrementar(false);
                    break;
                // With a negative minimum and the caret at the start, keypad minus only steps down
                // if a sign is already present; otherwise the typed '-' reaches the document
                // filter and becomes the sign.
                case KeyEvent.VK_SUBTRACT:
                    if (minValue < 0 && getCaretPosition() == 0) {
                        String textoJaDigitado = getText();
                        if (textoJaDigitado.length() > 0 && textoJaDigitado.charAt(0) == '-') {
                            incrementarOuDecrementar(false);
                        }
                    } else {
                        incrementarOuDecrementar(false);
                    }
                    break;
                }
            }
        });

        // Second listener, for grid use only: left at the caret start or right at the text end
        // leaves the cell.
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (!usoEmGrade) {
                    return;
                }

                int caret = getCaretPosition();
                if (e.getKeyCode() == KeyEvent.VK_LEFT && caret == 0) {
                    movimentarPelaTabela(false);
                } else if (e.getKeyCode() == KeyEvent.VK_RIGHT && caret == getText().length()) {
                    movimentarPelaTabela(true);
                }
            }
        });

        criarTratamentoValorAlteradoComAlteracao();
    }

    /**
     * Moves the table selection one column, doing nothing at the first or last column. The cell
     * editor is stopped first so the typed value is committed, and the new column is selected
     * through invokeLater, after the current event has been handled.
     */
    private void movimentarPelaTabela(boolean avancar) {
        JTable table = (JTable) getParent();
        int colSel = table.getSelectedColumn();

        if (colSel == 0 && !avancar || colSel == table.getColumnCount() - 1 && avancar) {
            return;
        }

        if (avancar) {
            colSel++;
        } else {
            colSel--;
        }

        table.getCellEditor().stopCellEditing();

        int posNova = colSel;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                table.setColumnSelectionInterval(posNova, posNova);
            }
        });
    }

    public TxtInt setIncrDescr(int valor) {
        this.incremento = valor;
        return this;
    }

    /**
     * Queued with invokeLater, so the step reads the text after the current key event has been
     * handled.
     */
    @Override
    public void incrementarOuDecrementar(boolean incrementar) {
        SwingUtilities.invokeLater(() -> processarIncrementarOuDecrementar(incrementar));
    }

    /**
     * Step is the direction-signed increment times the held-key multiplier, then clamped and
     * snapped; the result is written as plain digits, the trigger fires and the map is updated
     * unless writing is disabled. Example: incremento 100, value 2000, multiplier 1, up gives
     * 2100.
     */
    @Override
    public void processarIncrementarOuDecrementar(boolean incrementar) {
        int value = getValue();

        int valorIncremento = getIncremento(value, incrementar);
        valorIncremento *= getProgressao(value);

        value += valorIncremento;
        value = tratarMinMax(value);

        setText(String.valueOf(value));
        executarGatilhoAtualizacaoValor();
        if (gravaNoMapa) {
            gravarValorMapa();
        }
    }

    /**
     * Returns the held-key multiplier. Steps less than 150 ms apart form one run; after 3000 ms of
     * run the multiplier is elapsed/400, so 4000 ms gives 10. A gap of 150 ms or more starts a new
     * run at 1. With pausarNoZeroIncremento, a fast step from 0 returns 0, so the value stays at
     * zero until a gap of 150 ms.
     */
    private int getProgressao(int value) {
        int progressao = 1;

        Date incrementoAtual = new Date();
        long duracao = incrementoAtual.getTime() - ultimoIncremento.getTime();
        if (duracao < 150) {
            if (!pausarNoZeroIncremento || value != 0) {
                long duracaoDesdeInicio = incrementoAtual.getTime() - inicioIncremento.getTime();
                if (duracaoDesdeInicio > 3000) {
                    progressao = (int) (duracaoDesdeInicio / 400);
                }
            } else {
                progressao = 0;
            }
        } else {
            inicioIncremento = incrementoAtual;
        }

        ultimoIncremento = incrementoAtual;
        return progressao;
    }

    public TxtInt minMax(int min, int max) {
        this.minValue = min;
        this.maxValue = max;

        return this;
    }

    /**
     * Fixed pt-BR symbols, so ',' is the decimal separator and '.' the grouping separator for both
     * display and parsing.
     */
    public TxtInt format(String formato) {
        this.format = new DecimalFormat(formato, new DecimalFormatSymbols(new Locale("pt", "BR")));

        return this;
    }

    /**
     * Writes the display text with the filter off so grouping separators and a '+' prefix are
     * accepted; if the field has focus the text is at once replaced by plain digits for editing.
     * The filter is turned back on at the end.
     */
    private void colocarValorControle(int value) {
        value = tratarMinMax(value);

        executarDocument = false;
        if (format == null) {
            setText(String.valueOf(value));
        } else {
            setText(format.format(value));
        }

        if (hasFocus()) {
            colocarValorEdicao();
        }
        executarDocument = true;
    }

    private void colocarValorEdicao() {
        int valor = getValue();
        setText(String.valueOf(valor));
    }

    /**
     * Clamps to [minValue, maxValue], then with a positive incremento rounds the magnitude to the
     * nearest multiple, exact halves rounding down. With incremento 100: 250 gives 200, 251 gives
     * 300, -251 gives -300.
     */
    public int tratarMinMax(int value) {
        if (value > maxValue) {
            value = maxValue;
        } else if (value < minValue) {
            value = minValue;
        }

        if (incremento > 0) {
            boolean isNumNegativo = value < 0;
            if (isNumNegativo) {
                value *= -1;
            }
            int resto = value % incremento;
            value -= resto;
            if (resto > (incremento / 2)) {
                value += incremento;
            }
            if (isNumNegativo) {
                value *= -1;
            }
        }
        return value;
    }

    /**
     * Default step is a fixed ±incremento whatever the value; subclasses override it to step
     * through value lists.
     */
    protected int getIncremento(int value, boolean incrementar) {
        if (incrementar) {
            return incremento;
        } else {
            return incremento * -1;
        }
    }

    /**
     * Order: display first, then the map write (skipped when
     * PanelOpcao.BLOQUEAR_GRAVACAO_SET_VALUE is set or writing is disabled), then the update
     * trigger.
     */
    public TxtInt setValue(int value) {
        colocarValorControle(value);

        if (!PanelOpcao.BLOQUEAR_GRAVACAO_SET_VALUE && gravaNoMapa) {
            gravarValorMapa();
        }
        executarGatilhoAtualizacaoValor();

        return this;
    }

    public TxtInt setValorInicial(int value) {
        this.valorInicial = value;

        return this;
    }

    public TxtInt setUsoGrade() {
        this.usoEmGrade = true;
        this.executarDocument = true;

        return this;
    }

    /**
     * Needs format to have been set first, since it changes the format's positive prefix.
     */
    public TxtInt fixedSignal() {
        this.format.setPositivePrefix("+");
        this.temSinalFixo = true;

        return this;
    }

    @Override
    public TxtInt setCampoMapa(MapaEnum campoMapa) {
        this.campoMapa = campoMapa;
        return this;
    }

    @Override
    public TxtInt setCampoMapa(MapaEnum campoMapa, int campoMapaIndex) {
        this.campoMapa = campoMapa;
        this.campoMapaIndex = campoMapaIndex;
        return this;
    }

    public TxtInt setNaoGravaNoMapa() {
        this.gravaNoMapa = false;

        return this;
    }

    /**
     * Reads the value back from the text: empty or a lone "-" gives 0. With a format and a fixed
     * sign, the '+' is removed for the parse; a parse failure is printed and 0 is returned.
     */
    public int getValue() {
        int valor = 0;

        String texto = getText();

        if (texto.equals("") || texto.equals("-")) {
            return valor;
        }

        if (format != null) {
            try {
                if (temSinalFixo) {
                    format.setPositivePrefix("");
                    texto = texto.replaceAll("\\+", "");
                }
                valor = format.parse(texto).intValue();
                if (temSinalFixo) {
                    format.setPositivePrefix("+");
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            valor = Integer.parseInt(getText());
        }

        return valor;
    }

    @Override
    public void carregarValorMapa() {
        // Fields whose enum value comes after B3_CHECK_MAPA live in the PowerGrip map, the rest in
        // the main map. The base map value becomes valorInicial, which verificarValorInicial
        // compares against; the current map value goes through setValue, which may write it
        // straight back.
        if (campoMapa != MapaEnum.VAZIO) {
            MotorMapa motorBasedMapa;
            MotorMapa motorMapa;
            if (campoMapa.ordinal() > MapaEnum.B3_CHECK_MAPA.ordinal()) {
                motorBasedMapa = MotorMapaPowerGripFactory.getBasedMapa();
                motorMapa = MotorMapaPowerGripFactory.getInstance();
            } else {
                motorBasedMapa = MotorMapaFactory.getBasedMapa();
                motorMapa = MotorMapaFactory.getInstance();
            }
            setValorInicial((int) motorBasedMapa.get(campoMapa, campoMapaIndex));
            setValue((int) motorMapa.get(campoMapa, campoMapaIndex));
        }
    }

    @Override
    public void gravarValorMapa() {
        // Same map selection as carregarValorMapa, storing getValue() at campoMapaIndex; VAZIO
        // fields are never stored.
        if (campoMapa != MapaEnum.VAZIO) {
            MotorMapa motorMapa;
            if (campoMapa.ordinal() > MapaEnum.B3_CHECK_MAPA.ordinal()) {
                motorMapa = MotorMapaPowerGripFactory.getInstance();
            } else {
                motorMapa = MotorMapaFactory.getInstance();
            }
            motorMapa.set(campoMapa, getValue(), campoMapaIndex);
        }
    }

    @Override
    protected boolean verificarValorInicial() {
        return valorInicial == getValue();
    }

    @Override
    protected String armazenarValorCorrente() {
        // Returns the raw text, or "" when it is blank.
        String retorno = "";
        try {
            String valor = getText();
            if (valor != null && !valor.trim().equals("")) {
                retorno = String.valueOf(valor);
            }
        } catch (IllegalArgumentException e) {
        }

        return retorno;
    }

    @Override
    public void setEditavel(boolean editavel) {
        setEditable(editavel);
    }

    public int getMinValue() {
        return minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public int getValorInicial() {
        return valorInicial;
    }

    @Override
    public void setPausarNoZeroIncremento(boolean pausarNoZeroIncremento) {
        this.pausarNoZeroIncremento = pausarNoZeroIncremento;
    }

    /**
     * Re-renders the current text through clamping, snapping and the display format.
     */
    public void atualizar() {
        colocarValorControle(getValue());
    }
}
