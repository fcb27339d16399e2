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

import javax.swing.FocusManager;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

/**
 * TxtDouble do sistema
 */
public class TxtDouble extends TxtCampo implements CampoMapa {

	/**
	 * Incremento
	 */
	private double incremento = 0;

	/**
	 * Min e max
	 */
	protected double minValue = 0;

	protected double maxValue = Integer.MAX_VALUE;

	/**
	 * Formato e formato edição
	 */
	private DecimalFormat format, formatEdicao;

	/**
	 * When false, the document accepts text unfiltered, so values set by code can carry grouping,
	 * a prefix or other format characters. It is false until setUsoGrade or colocarValorControle
	 * sets it to true.
	 */
	private boolean executarDocument;

	/**
	 * Quantidade de decimais
	 */
	private int decimal;

	/**
	 * Valor inicial
	 */
	private double valorInicial = 0.0;

	/**
	 * Sinal fixo (coloca sinal positivo quando é positivo)
	 */
	private boolean temSinalFixo;

	/**
	 * Campo mapa associado
	 */
	private MapaEnum campoMapa = MapaEnum.VAZIO;

	/**
	 * Index do campo mapa
	 */
	private int campoMapaIndex = 0;

	/**
	 * Se grava valor no mapa
	 */
	private boolean gravaNoMapa = true;

	/**
	 * Inicio e data do último incremento
	 */
	private Date inicioIncremento = new Date(), ultimoIncremento = new Date();

	/**
	 * Se pausa no zero o incremento
	 */
	private boolean pausarNoZeroIncremento = true;

	/**
	 * Construtor
	 * 
	 * @param tamanho
	 * @param decimal
	 */
	public TxtDouble(int tamanho, int decimal) {
		this.decimal = decimal;
		setHorizontalAlignment(SwingConstants.RIGHT);

		// Criar formatos
		this.formatEdicao = new DecimalFormat();
		this.formatEdicao.setDecimalFormatSymbols(new DecimalFormatSymbols(new Locale("pt", "BR")));
		this.formatEdicao.setGroupingUsed(false);
		this.formatEdicao.setMinimumFractionDigits(decimal);
		this.formatEdicao.setMaximumFractionDigits(decimal);
		this.format = (DecimalFormat) this.formatEdicao.clone();
		this.format.setGroupingUsed(true);

		setDocument(new MaxLengthDocument(tamanho) {

			@Override
			public void insertString(int offset, String textoInserido, AttributeSet atributos)
					throws BadLocationException {
				boolean digitouSinalMenos = false, digitouVirgula = false;

				// Se executa o processo
				this.executaProcesso = executarDocument;

				// Tentar testar se já digitou sinal de menos
				try {
					String textoJaDigitado = getText(0, 1);
					digitouSinalMenos = textoJaDigitado.equals("-");
				} catch (BadLocationException e) {
					e.printStackTrace();
				}

				// Tentar testar se já digitou decimais
				try {
					String textoJaDigitado = getText(0, getLength());
					digitouVirgula = textoJaDigitado.contains(",");
				} catch (BadLocationException e) {
					e.printStackTrace();
				}

				// Se igual a quantidade máxima, não continuar
				if (digitouSinalMenos && digitouVirgula && getLength() == tamanho + 1 + 1 + TxtDouble.this.decimal) {
					return;
				}

				// Fazer tratamento
				StringBuilder conteudo = new StringBuilder();

				// Se é para executar o processo
				if (this.executaProcesso) {
					for (char letra : textoInserido.toCharArray()) {
						// Se letra é um ponto, traduzir como vírgula
						if (letra == '.') {
							// Character 44 is ',', the decimal separator of the pt-BR format, so
							// '.' is typed as ','. Character 45 is '-'.
							letra = 44;
						}

						// Traduzir caracteres
						if (letra == 45 && digitouSinalMenos) {
							// Se é negativo e já digitou o sinal, ignorar
						} else // Se é um dígito simples e segue as regras
						if (Character.isDigit(letra) || letra == 44) {
							// Blocks digits in front of an existing minus sign at position 0.
							if (!digitouSinalMenos || offset != 0 || conteudo.length() != 0) {
								// Se é uma vírgula e já digitou uma, ignorar
								if (letra == 44) {
									// Se já digitou uma vírgula, ignorar
									if (digitouVirgula) {
										continue;
									} else {
										digitouVirgula = true;
									}
								}

								conteudo.append(letra);
							}
						} else // Se permite número negativo, está digitando na
						// posição 0 e ainda não digitou o sinal
						if (!digitouSinalMenos && minValue < 0 && offset == 0 && conteudo.length() == 0) {
							// Se digitou o traço, colocar
							if (letra == 45) {
								digitouSinalMenos = true;
								conteudo.append(letra);
							}
						}
					}
				} else {
					// Acrescenta o que está digitando mesmo
					conteudo.append(textoInserido);
				}

				// Se tiver algo em conteúdo
				if (conteudo.length() > 0) {
					if (!digitouVirgula) {
						// Without a comma, the limit is the integer digits plus one for the sign.
						// Once a comma is present, the limit is recomputed below to add the comma
						// and the decimal places.
						this.maxLengthProcesso = this.maxLengthInicial + (digitouSinalMenos ? 1 : 0);
					} else {
						// Fazer uma análise dupla, pegar o texto já inserido na
						// caixa mais o texto que está sendo digitado
						String textoJaDigitado = getText(0, getLength());
						// Checks the text as it would look after the insert, so the integer and
						// decimal parts are each held to their own limits.
						String texto = textoJaDigitado.substring(0, offset) + conteudo.toString()
								+ textoJaDigitado.substring(offset);

						// Se tiver que barrar as casas inteiras e as casas
						// decimais
						String textoAntesVirgula = texto.substring(0, texto.indexOf(","));
						String textoDepoisVirgula = texto.substring(texto.indexOf(",") + 1);

						// Se sair dos limites desejados, não inserir
						if (textoAntesVirgula.length() > tamanho + (digitouSinalMenos ? 1 : 0)
								|| textoDepoisVirgula.length() > TxtDouble.this.decimal) {
							return;
						}

						// Setar qual é o maxlength após inserir a vírgula
						this.maxLengthProcesso = this.maxLengthInicial + (digitouSinalMenos ? 1 : 0) + 1
								+ TxtDouble.this.decimal;

					}

					// Inserir o conteúdo tratado
					super.insertString(offset, conteudo.toString(), atributos);
				}
			}
		});
		// Runs on focus loss to clamp and reformat the value, fire triggers and write to the map.
		// It always returns true, so focus is never kept in the field.
		setInputVerifier(new InputVerifier() {

			@Override
			public boolean verify(JComponent input) {
				// Colocar o valor no controle
				TxtDouble campo = (TxtDouble) input;
				double value = campo.getValue();

				// Colocar valor em controle
				colocarValorControle(value);

				// Executar gatilhos de atualização de valor
				executarGatilhoAtualizacaoValor();

				// Gravar valor
				if (gravaNoMapa) {
					gravarValorMapa();
				}

				return true;
			}
		});
		addFocusListener(new FocusListener() {

			@Override
			public void focusGained(FocusEvent e) {
				setHorizontalAlignment(SwingConstants.LEFT);

				// Outside a grid, switches to the editing format with no grouping or sign prefix
				// and selects all, so typing replaces the value.
				if (!usoEmGrade) {
					setCaretPosition(getText().length());

					colocarValorEdicao();

					selectAll();
				}
			}

			@Override
			public void focusLost(FocusEvent e) {
				setHorizontalAlignment(SwingConstants.RIGHT);

				// Volta ao formato de exibição ao sair do campo
				if (!usoEmGrade) {
					colocarValorControle(getValue());
				}
			}
		});

		// Ouvir teclas das setas (incremento e descremento)
		addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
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
				case KeyEvent.VK_SUBTRACT:
					// On a negative-capable field with the caret at 0, the minus key is usually
					// typed text. It only decrements when a minus sign is already there.
					if (minValue < 0 && getCaretPosition() == 0) {
						String textoJaDigitado = getText();
						if (textoJaDigitado.length() > 0 && textoJaDigitado.charAt(0) == '-') {
							incrementarOuDecrementar(false);
						}
					} else {
						incrementarOuDecrementar(false);
					}
					break;
				default:
					break;
				}
			}
		});

		// Se grade, escutar setas esquerda e direita
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (usoEmGrade) {
					if (e.getKeyCode() == KeyEvent.VK_ENTER) {
						verificarUltimaColunaComEnter();
					} else {
						int caret = getCaretPosition();

						if (e.getKeyCode() == KeyEvent.VK_LEFT && caret == 0) {
							movimentarPelaTabela(false);
						} else if (e.getKeyCode() == KeyEvent.VK_RIGHT && caret == getText().length()) {
							movimentarPelaTabela(true);
						}
					}
				}
			}
		});

		// Criar tratamento valorAlterado
		criarTratamentoValorAlteradoComAlteracao();
	}

	/**
	 * Movimentar pela tabela
	 * 
	 * @param avancar
	 */
	private void movimentarPelaTabela(boolean avancar) {
		// Assumes the field is the cell editor of a JTable, since the parent is cast directly.
		final JTable table = (JTable) getParent();
		int colSel = table.getSelectedColumn();
		if (colSel == 0 && !avancar) {

		} else if (colSel == table.getColumnCount() - 1 && avancar) {

		} else {
			if (avancar) {
				colSel++;
			} else {
				colSel--;
			}
			// Desativar qualquer edição
			table.getCellEditor().stopCellEditing();

			// Selecionar a nova coluna
			final int posNova = colSel;
			// The selection change is deferred until stopCellEditing has finished.
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					table.setColumnSelectionInterval(posNova, posNova);
				}
			});

		}
	}

	/**
	 * Verificar se é a última coluna da tabela
	 */
	private void verificarUltimaColunaComEnter() {
		JTable table = (JTable) getParent();
		int colSel = table.getSelectedColumn();
		int qtdCol = table.getColumnCount();
		if (colSel == qtdCol - 1) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					FocusManager focusManager = FocusManager.getCurrentManager();
					focusManager.focusNextComponent();
				}
			});
		}
	}

	/**
	 * Setar incremento e descremento
	 * 
	 * @param valor
	 * @return
	 */
	public TxtDouble setIncrDescr(double valor) {
		this.incremento = valor;
		return this;
	}

	/**
	 * Incrementar campo
	 * 
	 * @param incrementar
	 */
	@Override
	public void incrementarOuDecrementar(boolean incrementar) {
		// Processar incremento
		SwingUtilities.invokeLater(() -> processarIncrementarOuDecrementar(incrementar));
	}

	/**
	 * Processar incrementar ou decrementar campo
	 * 
	 * @param incrementar
	 */
	@Override
	public void processarIncrementarOuDecrementar(boolean incrementar) {
		// Runs on the EDT through incrementarOuDecrementar, so a key press is handled before the
		// value is read.
		double value = getValue();
		double valorIncremento = getIncremento(value, incrementar);

		// Se deve calcular progressão
		valorIncremento *= getProgressao(value);

		// Calcular novo valor
		value += valorIncremento;

		// Tratar mínimo e máximo
		value = tratarMinMax(value);

		// Setar valor em campo
		setText(this.formatEdicao.format(value));

		// Executar gatilhos de atualização de valor
		executarGatilhoAtualizacaoValor();

		// Gravar valor
		if (gravaNoMapa) {
			gravarValorMapa();
		}
	}

	/**
	 * Obter progressão de incremento
	 * 
	 * @param value
	 * @return
	 */
	private int getProgressao(double value) {
		// Descobrir se está em um incremento que foi grande ou em um
		// incremento que foi curto
		int progressao = 1;
		Date incrementoAtual = new Date();
		long duracao = incrementoAtual.getTime() - this.ultimoIncremento.getTime();
		// Presses less than 150 ms apart count as a held key. After 3 s of holding, the step is
		// multiplied by elapsed ms / 400; for example, 4000 ms gives 10 times. With
		// pausarNoZeroIncremento, a held key stops at zero.
		if (duracao < 150) {
			// Pausar em zero
			if (this.pausarNoZeroIncremento && value == 0) {
				// Se atingiu o valor zero, não incrementar mais
				progressao = 0;
			} else {
				// Tempo depois de já estar incrementando
				long duracaoDesdeInicio = incrementoAtual.getTime() - this.inicioIncremento.getTime();
				if (duracaoDesdeInicio > 3000) {
					progressao = (int) (duracaoDesdeInicio / 400);
				}
			}
		} else {
			// Definir este incremento como o primeiro
			this.inicioIncremento = incrementoAtual;
		}

		// Definir este como o último
		this.ultimoIncremento = incrementoAtual;

		return progressao;
	}

	/**
	 * Setar min e max
	 * 
	 * @param min
	 * @param max
	 * @return
	 */
	public TxtDouble minMax(double min, double max) {
		this.minValue = min;
		this.maxValue = max;
		return this;
	}

	/**
	 * Setar formato
	 * 
	 * @param formato
	 * @return
	 */
	public TxtDouble format(String formato) {
		this.format = new DecimalFormat(formato, new DecimalFormatSymbols(new Locale("pt", "BR")));
		return this;
	}

	/**
	 * Colocar valor no controle
	 * 
	 * @param value
	 */
	private void colocarValorControle(double value) {
		value = tratarMinMax(value);

		// Setar valor em campo
		this.executarDocument = false;
		if (this.format == null) {
			setText(this.formatEdicao.format(value));
		} else {
			setText(this.format.format(value));
		}
		if (hasFocus()) {
			colocarValorEdicao();
		}
		this.executarDocument = true;
	}

	/**
	 * Colocar o valor em edição
	 */
	private void colocarValorEdicao() {
		double valor = getValue();
		setText(this.formatEdicao.format(valor));
	}

	/**
	 * Tratar min e max
	 * 
	 * @param value
	 * @return
	 */
	public double tratarMinMax(double value) {
		if (value > this.maxValue) {
			value = this.maxValue;
		} else if (value < this.minValue) {
			value = this.minValue;
		}

		// Rounds to the nearest multiple of the step in fixed-point units. Example: with 1 decimal
		// and a step of 0.5, 2.3 becomes 23, the remainder is 3 of 5, and the result is 2.5. An
		// exact half rounds down.
		double valorIncremento = getIncremento(value, true);

		// Se não for 0
		if (valorIncremento > 0) {
			// Multiplicar valor por 10 elevado à quantidade de decimais
			int decimalPart = (int) Math.pow(10, this.decimal);
			double valorMultiple = Math.round(value * decimalPart);
			int intValue = (int) valorMultiple;
			int intIncremento = (int) (valorIncremento * decimalPart);
			// Verificar o incremento
			boolean isNumNegativo = intValue < 0;
			if (isNumNegativo) {
				intValue *= -1;
			}

			int resto = intValue % intIncremento;
			intValue = intValue - resto;
			if (resto > (intIncremento / 2)) {
				intValue += intIncremento;
			}

			if (isNumNegativo) {
				intValue *= -1;
			}
			value = intValue;
			value /= decimalPart;
		}
		return value;
	}

	/**
	 * Obter incremento
	 * 
	 * @param value
	 * @param incrementar
	 * @return
	 */
	protected double getIncremento(double value, boolean incrementar) {
		if (incrementar) {
			return this.incremento;
		}
		return this.incremento * -1;
	}

	/**
	 * Set value
	 * 
	 * @param value
	 * @return
	 */
	public TxtDouble setValue(double value) {
		colocarValorControle(value);

		// Se não configurado para não gravar
		if (!PanelOpcao.BLOQUEAR_GRAVACAO_SET_VALUE && this.gravaNoMapa) {
			// Gravar valor no campo mapa
			gravarValorMapa();
		}

		// Executar gatilhos de atualização de valor
		executarGatilhoAtualizacaoValor();

		return this;
	}

	/**
	 * Setar o valor inicial
	 * 
	 * @param value
	 * @return
	 */
	public TxtDouble setValorInicial(double value) {
		this.valorInicial = value;
		return this;
	}

	/**
	 * Fixar sinal
	 * 
	 * @return
	 */
	public TxtDouble fixedSignal() {
		// format must not be null here; a later format() call replaces the formatter and drops the
		// '+' prefix.
		this.format.setPositivePrefix("+");
		this.temSinalFixo = true;
		return this;
	}

	/**
	 * Setar uso em grade
	 * 
	 * @return
	 */
	public TxtDouble setUsoGrade() {
		this.usoEmGrade = true;
		this.executarDocument = true;
		return this;
	}

	/**
	 * Setar campo mapa
	 * 
	 * @param campoMapa
	 */
	@Override
	public TxtDouble setCampoMapa(MapaEnum campoMapa) {
		this.campoMapa = campoMapa;
		return this;
	}

	/**
	 * Setar campo mapa
	 * 
	 * @param campoMapa
	 */
	@Override
	public TxtDouble setCampoMapa(MapaEnum campoMapa, int campoMapaIndex) {
		this.campoMapa = campoMapa;
		this.campoMapaIndex = campoMapaIndex;
		return this;
	}

	/**
	 * Setar que não grava no mapa
	 * 
	 * @return
	 */
	public TxtDouble setNaoGravaNoMapa() {
		this.gravaNoMapa = false;
		return this;
	}

	/**
	 * Setar casas decimais
	 * 
	 * @param decimal
	 * @return
	 */
	public TxtDouble setCasasDecimais(int decimal) {
		this.decimal = decimal;
		this.formatEdicao.setDecimalFormatSymbols(new DecimalFormatSymbols(new Locale("pt", "BR")));
		this.formatEdicao.setGroupingUsed(false);
		this.formatEdicao.setMinimumFractionDigits(decimal);
		this.formatEdicao.setMaximumFractionDigits(decimal);
		if (this.format != null) {
			this.format.setMinimumFractionDigits(decimal);
			this.format.setMaximumFractionDigits(decimal);
		}
		return this;
	}

	public double getValue() {
		double valor = 0.0d;
		try {
			String texto = getText();
			// Empty text or a lone sign reads as 0. Parse errors are printed and also give 0.
			if (!texto.equals("") && !texto.equals("-") && !texto.equals("+")) {
				if (this.format != null) {
					// The '+' prefix is removed temporarily so parsing works, then restored.
					if (this.temSinalFixo) {
						this.format.setPositivePrefix("");
						texto = texto.replaceAll("\\+", "");
					}
					valor = this.format.parse(texto).doubleValue();
					if (this.temSinalFixo) {
						this.format.setPositivePrefix("+");
					}
				} else {
					valor = this.formatEdicao.parse(texto).doubleValue();
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return valor;
	}

	@Override
	public void carregarValorMapa() {
		// Se o componente não tem campo mapa associado, não fazer nada
		if (this.campoMapa != MapaEnum.VAZIO) {
			MotorMapa motorBasedMapa, motorMapa;
			// Map fields after B3_CHECK_MAPA in enum order belong to the PowerGrip map, so
			// reordering MapaEnum changes which map is read.
			if (this.campoMapa.ordinal() > MapaEnum.B3_CHECK_MAPA.ordinal()) {
				motorBasedMapa = MotorMapaPowerGripFactory.getBasedMapa();
				motorMapa = MotorMapaPowerGripFactory.getInstance();
			} else {
				motorBasedMapa = MotorMapaFactory.getBasedMapa();
				motorMapa = MotorMapaFactory.getInstance();
			}

			// Carregar valor inicial
			setValorInicial((double) motorBasedMapa.get(this.campoMapa, this.campoMapaIndex));

			// Obter valor do mapa
			setValue((double) motorMapa.get(this.campoMapa, this.campoMapaIndex));
		}
	}

	@Override
	public void gravarValorMapa() {
		// Se o componente não tem campo mapa associado, não fazer nada
		if (this.campoMapa != MapaEnum.VAZIO) {
			MotorMapa motorMapa;
			if (this.campoMapa.ordinal() > MapaEnum.B3_CHECK_MAPA.ordinal()) {
				motorMapa = MotorMapaPowerGripFactory.getInstance();
			} else {
				motorMapa = MotorMapaFactory.getInstance();
			}

			// Gravar valor
			motorMapa.set(this.campoMapa, getValue(), this.campoMapaIndex);
		}
	}

	@Override
	protected boolean verificarValorInicial() {
		// Exact double comparison with the value loaded from the base map.
		return this.valorInicial == getValue();
	}

	@Override
	protected String armazenarValorCorrente() {
		String retorno = "";
		String valor = getText();
		try {
			if (valor != null && !valor.trim().equals("")) {
				double dblValue = this.formatEdicao.parse(valor).doubleValue();
				retorno = this.formatEdicao.format(dblValue);
			}
		} catch (IllegalArgumentException | ParseException e) {
		}
		return retorno;
	}

	@Override
	public void setEditavel(boolean editavel) {
		setEditable(editavel);
	}

	/**
	 * Obter o valor inicial
	 * 
	 * @return
	 */
	public double getValorInicial() {
		return this.valorInicial;
	}

	/**
	 * Configurar melhoria: Freezar no zero
	 * 
	 * @param pausarNoZeroIncremento
	 */
	@Override
	public void setPausarNoZeroIncremento(boolean pausarNoZeroIncremento) {
		this.pausarNoZeroIncremento = pausarNoZeroIncremento;
	}

	/**
	 * Atualizar o valor em campo pelo seu valor atual
	 */
	public void atualizar() {
		colocarValorControle(getValue());
	}
}
