package br.com.galnotix.ecumanager.gui.principal.mapa3d.control;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.MotorMapaPowerGripFactory;
import br.com.galnotix.ecumanager.gui.control.CampoMapa;
import br.com.galnotix.ecumanager.gui.control.MaxLengthDocument;
import br.com.galnotix.ecumanager.gui.control.TxtCampo;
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
 * TXT para lidar com campos do tipo DOUBLE
 * 
 */
public class TxtDoubleMapa3d extends TxtCampo implements CampoMapa {

	// Incremento/decremento do valor no teclado
	private double incremento = 0;
	
	// Permite atribuir valor minimo para verificação na hora do type/set
	protected double minValue = 0;
	
	// Permite atribuir valor maximo para verificação na hora do type/set
	protected double maxValue = Integer.MAX_VALUE;
	
	// Indica o formato após validação do value
	private DecimalFormat format;
	
	// Indica formato antes da validação para digitação de valores
	private DecimalFormat formatEdicao;
	
	/**
	 * False only while colocarValorControle sets text, so the document accepts formatted text
	 * (grouping, '+' prefix) without per-character filtering.
	 */
	private boolean executarDocument;
	private int decimal;
	private double valorInicial = 0;
	private boolean temSinalFixo;
	private MapaEnum campoMapa = MapaEnum.VAZIO;  
	private int campoMapaIndex = 0;
	private boolean gravaNoMapa = true;
	private Date inicioIncremento = new Date();
	private Date ultimoIncremento = new Date();
	private boolean pausarNoZeroIncremento = true;

	public TxtDoubleMapa3d(int tamanho, int decimal) {
		
		super();
		
		this.decimal = decimal;
		
		setHorizontalAlignment(SwingConstants.RIGHT);
		
		// Inicializa e define propriedades do formato
		formatEdicao = new DecimalFormat();
		formatEdicao.setDecimalFormatSymbols(new DecimalFormatSymbols(new Locale("pt", "BR")));
		formatEdicao.setGroupingUsed(false);
		formatEdicao.setMinimumFractionDigits(decimal);
		formatEdicao.setMaximumFractionDigits(decimal);
		
		// Define um clone do formato de edicao
		format = (DecimalFormat)formatEdicao.clone();
		format.setGroupingUsed(true);
		
		// Atribui o valor do flag em relação ao executar processo no documento
		// Devido ao metodo insertString ser executado ao iniciar o formulario
		setDocument(new MaxLengthDocument(tamanho) {
			
			@Override
			public void insertString(int offs, String textoInserido, AttributeSet atributos) throws BadLocationException {
				
				// Habilita/desabilita regra para alteração do max length
				// Utilizado para possibilitar facilmente números negativos e inteiros
				boolean digitouSinalMenos = false;
				boolean digitouVirgula = false;
				// Captured on each insert; programmatic setText from colocarValorControle turns it
				// off so the text goes in unfiltered.
				executaProcesso = executarDocument;
				
				// Verifica se ja contém um sinal menos digitado anteriormente no campo
				try {
					String textoJaDigitado = getText(0, 1);
					digitouSinalMenos = textoJaDigitado.equals("-");
				} catch (BadLocationException e) {
					e.printStackTrace();
				}
	
				// Verifica se ja contém uma virgula digitada anteriormente no campo
				try {
					String textoJaDigitado = getText(0, getLength());
					digitouVirgula = textoJaDigitado.contains(",");
				} catch (BadLocationException e) {
					e.printStackTrace();
				}
	
				// Verifica se o numero de carecteres ja extrapolou o permitido, com relação a casas decimais
				// Devido ao fato de termos um tamanho original e habilitarmos o '-' inicial e o ','
				// Ou seja, a partir do momento em que for digitado o hifen, então a flag digitouSinalMenos estara true
				//       assim como, a partir do momento em que for digitado a virgula a flag digitouVirgula deverá ficar true
				if (digitouSinalMenos && digitouVirgula && getLength() == tamanho + 1 + 1 + TxtDoubleMapa3d.this.decimal)
					return;
				
				StringBuilder conteudo = new StringBuilder();
				
				// Caractere a caractere, valida o que foi digitado e qual o efeito que deverá ter no campo
				if (executaProcesso) {
					
					for (char letra : textoInserido.toCharArray()) {
						
						// A typed '.' is treated as the decimal comma of the pt-BR format.
						if (letra == '.')
							letra = ',';
										
						if (letra == '-' && digitouSinalMenos)
							continue;
						
						// Casos basicos digitados - Digitou número ou vírgula
						if (Character.isDigit(letra) || (letra == ',')) {
							
	                    	// Digitou um número, na posição 0 e o sinal menos ja foi digitado antes
	                    	if (digitouSinalMenos && offs == 0 && conteudo.length() == 0)
	                    		continue;
	                    	
	                    	// Digitou uma VIRGULA
	                    	if (letra == ',') {
	                    		
	                    		// Verifica se o sinal de VIRGULA ja foi inserido, se sim, então não deverá aceitar 
								// o segundo sinal, ou seja, verificar no textoJaDigitado
	                    		if (digitouVirgula)
	                    			continue;
	                    		
	                    		else
	                    			digitouVirgula = true;
	                    	}
	                    	
	                    	conteudo.append(letra);
						
						// Não digitou numero ou vírgula
						} else {
							
	                        // Verifica se o sinal de menos ja foi inserido, se sim, então não deverá aceitar 
							// o segundo sinal, ou seja, verificar no textoJaDigitado
	                        if (!digitouSinalMenos && minValue < 0 && offs == 0 && conteudo.length() == 0) {
	                        	
	                            if (letra == '-') {
	                                
	                            	digitouSinalMenos = true;
	                                conteudo.append(letra);
	                                continue;
	                            }
	                        }
	                    }
					}
					
				} else {
					
					// Não precisa validar, ou seja, uso exclusivo do programador
					conteudo.append(textoInserido);
				}

				// Atribui mensagem final a ser inserida no campo
				if (conteudo.length() > 0) {
					
					// Não contem VIRGULA digitada anteriormente
					if (!digitouVirgula) {
						
						// Alterar o limite de caracteres do campo, caso seja sinal negativo, permitir um caractere a mais
                    	maxLengthProcesso = maxLengthInicial + (digitouSinalMenos? 1 : 0);
						
					// Existe VIRGULA digitada anteriormente para conferencia do tamanho dos decimais
					} else {
						
						// Verifica se a soma do texto atual com o o texto digitado passa do limite dos decimais
						String textoJaDigitado = getText(0, getLength());
						// Builds the would-be text to check both sides of the comma before
						// inserting; for example tamanho 3 and decimal 2 reject a fourth integer
						// digit or a third decimal.
						String texto = textoJaDigitado.substring(0, offs) + conteudo.toString() + textoJaDigitado.substring(offs);
						String textoAntesVirgula = texto.substring(0, texto.indexOf(","));
						String textoDepoisVirgula = texto.substring(texto.indexOf(",") + 1);
						if (textoAntesVirgula.length() > tamanho + (digitouSinalMenos? 1 : 0) || textoDepoisVirgula.length() > TxtDoubleMapa3d.this.decimal)
							return;
						
                    	// Raises the max length to allow the sign, the comma and the decimals; for
                    	// example maxLengthInicial 3, negative, 2 decimals gives 7.
                    	maxLengthProcesso = maxLengthInicial + (digitouSinalMenos? 1 : 0) + 1 + TxtDoubleMapa3d.this.decimal;
					}
					
					super.insertString(offs, conteudo.toString(), atributos);
				}
			}
		});
		
		// Leaving the field reformats the value, fires the update trigger and writes to the map;
		// it always returns true, so focus is never held here.
		setInputVerifier(new InputVerifier() {

			// Metodo utilizado para validar a entrada no campo
			@Override
			public boolean verify(JComponent input) {

				// Converte component para TxtDoubleMapa3d para poder utilizar a implementacao
				TxtDoubleMapa3d doubleInput = (TxtDoubleMapa3d) input;
				
				// Obtem o valor do double digitado
				double value = doubleInput.getValue();
				
				// Define o valor final no campo texto
				colocarValorControle(value);

				executarGatilhoAtualizacaoValor();
				if (gravaNoMapa)
					gravarValorMapa();
				
				return true;
			}
			
		});

		// Implementa a captura de eventos de foco para customizar formatos, a ativacao do campo e o uso em grade
		addFocusListener(new FocusListener() {
	
			@Override
			public void focusGained(FocusEvent arg) {
				// Left alignment while editing, restored to right on focus loss.
				setHorizontalAlignment(SwingConstants.LEFT);

				// Somente realiza se nao estiver em grade
				if (!usoEmGrade) {
					// Reposiciona o cursor no final do campo
					setCaretPosition(getText().length());
					
					// Coloca o valor como string sem formato para nao atrapalhar no caso de uso de pontos falsos na String
					colocarValorEdicao();
					
					// Seleciona todo o texto do campo
					selectAll();
				}
			}
	
			@Override
			public void focusLost(FocusEvent arg) {
				setHorizontalAlignment(SwingConstants.RIGHT);
			}
			
		});
		
		// Adiciona suporte para Page Up e Page Down no campo de digitacao ( formatado )
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
			
				// Nao possui suporte a incremento/decremento
				if (incremento == 0)
					return;
				
			    int key = e.getKeyCode();
	            switch (key) {

		            case KeyEvent.VK_PAGE_UP :
		            case KeyEvent.VK_UP :
		            case KeyEvent.VK_ADD :
		            	incrementarOuDecrementar(true);
	                break;

		            case KeyEvent.VK_PAGE_DOWN :
		            case KeyEvent.VK_DOWN :
		            	incrementarOuDecrementar(false);
	                break;

		            // With negatives allowed and the caret at 0, the minus key only decrements
		            // when the text already starts with '-', so typing a leading sign is not taken
		            // as a decrement.
		            case KeyEvent.VK_SUBTRACT :

	                	// Somente decrementa se for o sinal menos no inicio da string
		            	if (minValue < 0) {
							if (getCaretPosition() == 0) {
								String textoJaDigitado = getText();
								if (textoJaDigitado.length() > 0 && textoJaDigitado.charAt(0) == '-') {
									incrementarOuDecrementar(false);
								}
							} else {
								incrementarOuDecrementar(false);
							}
		            	} else {
		            		incrementarOuDecrementar(false);
		            	}
	                break;
	            }
			}
		});

		// Adiciona tratad para movimentar-se pela tabela com setas right e left
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				
				// Somente realiza para campos de grade
				if (usoEmGrade) {
					if (e.getKeyCode() == KeyEvent.VK_ENTER) {
						verificarUltimaColunaComEnter();
						return;
					}

					// Arrows leave the cell only when the caret is at the matching end of the
					// text, so normal caret movement still works inside the text.
					int caret = getCaretPosition();
					if (e.getKeyCode() == KeyEvent.VK_LEFT && caret == 0) {
						movimentarPelaTabela(false);
					} else if (e.getKeyCode() == KeyEvent.VK_RIGHT && caret == getText().length()) {
						movimentarPelaTabela(true);
					}
				}
			}
		});
		
		criarTratamentoValorAlteradoComAlteracao();
	}
	
	/**
	 * Movimenta-se conforme as setas pressionadas pelo teclado, se atingir limite, ficar na coluna limite.
	 * 
	 * @param avancar Passar true quando movimentar para direita nas colunas e passar false quando for para esquerda 
	 */
	private void movimentarPelaTabela(boolean avancar) {
		// Assumes the field is placed directly inside a JTable as its cell editor.
		final JTable table = (JTable)getParent();
		int colSel = table.getSelectedColumn();
		if ((colSel == 0 && !avancar) || (colSel == table.getColumnCount() - 1 && avancar))
			return;
		
		// Move conforme a seta
		if (avancar) {
			colSel++;
		} else {
			colSel--;
		}

		// Para a insercao do valor na celula
		table.getCellEditor().stopCellEditing();
		
		// Atribui a nova posicao como constante
		final int posNova = colSel;
		
		// Implementacao para atualizar visualizacao do cursor na posicao correta visualmente
		SwingUtilities.invokeLater(new Runnable() {
			// Deferred so the new selection is applied after the editor stop finishes its own
			// event handling.
			public void run() {
				table.setColumnSelectionInterval(posNova, posNova);
			}
		});
	}
	
	/**
	 * Verifica se o campo é o ultimo da grade, para direcionar o foco para o próximo componente após
	 * o controle, caso não, seguira padrão e pulará para a proxima linha e a primeira coluna.
	 */
	private void verificarUltimaColunaComEnter() {
		final JTable table = (JTable)getParent();
		int colSel = table.getSelectedColumn();
		int qtdCol = table.getColumnCount();
		// Only the last column moves focus out of the table; other columns keep the table's
		// default Enter behaviour.
		if (colSel == qtdCol - 1) {
			
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					FocusManager focusManager = FocusManager.getCurrentManager();
					focusManager.focusNextComponent();
				}
			});
		}
	}
	
	/**
	 * Define o incremento/decremento que será utilizado. Utilize zero para nao ter incremento/decremento
	 * com a tecla Page UP e Page Down.
	 * 
	 * @param valor Valor do incremento
	 * 
	 * @return Retorna a instância do campo para efetuar chamadas em cascata
	 */
	public TxtDoubleMapa3d setIncrDescr(double valor) {
		this.incremento = valor;
		return this;
	}
	
	/**
	 * Realiza a verificacao do incremento/decrementado do valor.
	 * 
	 * @param incrementar Passar true almeja incremento e false, decremento
	 */
	@Override
	public void incrementarOuDecrementar(boolean incrementar) {

		// Obtem o valor atual do campo
		double value = getValue();
		
		// Obtem o valor para o incremento/decremento
		double valorIncremento = getIncremento(value, incrementar);
		
		// Multiplica o incremento de acordo com a progressao
		valorIncremento *= getProgressao(value);
	
		// Atribui o novo valor e trata para nao ultrapassar os limites
		value += valorIncremento;
		value = tratarMinMax(value);
		setText(formatEdicao.format(value));

		executarGatilhoAtualizacaoValor();
		if (gravaNoMapa)
			gravarValorMapa();
	}
	
	/**
	 * Obtem o valor da progressao do incremento/decremento. Quanto mais tempo ocorrer, maior será o valor
	 * incrementado/decrementado.
	 * 
	 * @param value Valor antes de ser incrementado
	 * 
	 * @return Valor da progressao
	 */
	private int getProgressao(double value) {
		
		// Key repeats closer than 150 ms count as one hold; after 3 s the multiplier is elapsed ms
		// / 400, for example 4000 ms gives 10.
		int progressao = 1;

		Date incrementoAtual = new Date();
		
		// Se o tempo desde o último incremento foi muito longo, reinicia.
		// Com isso indica um espaço de 150 ms
		long duracao = incrementoAtual.getTime() - ultimoIncremento.getTime();
		if (duracao < 150) {
			
			// Se pausarNoZeroIncremento for true, não aplica progressão quando o valor atual é zero.
			if (pausarNoZeroIncremento && value == 0)
				progressao = 0;
			
			// Caso nao for para pausar, Calcula a progressao do valor, com base no tempo pressionado em milisegundos
			else {
				
				long duracaoDesdeInicio = incrementoAtual.getTime() - inicioIncremento.getTime();
				
				// Inicia progressao do incremento após 3 segundos de pressionado
				if (duracaoDesdeInicio > 3000) {
					
					// Incrementa o progresso de acordo com o tempo pressionado
					progressao = (int) (duracaoDesdeInicio / 400);
				}
			}
		} else {
			// A gap of 150 ms or more starts a new hold from this instant.
			inicioIncremento = incrementoAtual;
		}
		
		ultimoIncremento = incrementoAtual;
		
		return progressao;
	}

	public TxtDoubleMapa3d minMax(double min, double max) {
		this.minValue = min;
		this.maxValue = max;
		return this;
	}
	
	public TxtDoubleMapa3d format(String formato) {
		format = new DecimalFormat(formato, new DecimalFormatSymbols(new Locale("pt", "BR")));
		return this;
	}
	
	/**
	 * Metodo de uso interno. Coloca o valor formatado no campo, ajustado ao minimo e maximo.
	 * 
	 * @param value Valor numérico para ser exibido no campo
	 * 
	 */
	private void colocarValorControle(double value) {
		
		// Verifica novamente o minimo e maximo
		value = tratarMinMax(value);
		
		// Coloca o texto no campo
		executarDocument = false;

		// Se nao houver formato definido, utiliza o padrao de edicao
		if (format == null)
			setText(formatEdicao.format(value));
		else
			setText(format.format(value));
		
		executarDocument = true;
	}
	
	/**
	 * Coloca o valor no campo e sem formato. Importante para possibilitar editar um valor sem afetar
	 * pontos que *podem* existir indesejados na string.
	 */
	private void colocarValorEdicao() {
		
		// Obtem o valor atual do campo, independentemente do formato
		double valor = getValue();
		
		// Coloca o texto no campo
		setText(formatEdicao.format(valor));
	}
	
	/**
	 * Verifica se a leitura de um numero no campo não está fora do intervalo preestabelecido para o campo.
	 * 
	 * @param value Valor para ser verificado
	 * 
	 * @return Valor ajustado dentro do intervalo do campo
	 */
	public double tratarMinMax(double value) {

		// Clamps to the range first, then rounds to the nearest multiple of the increment in
		// integer units of the last decimal place.
		if (value > maxValue)
			value = maxValue;
		else if (value < minValue)
			value = minValue;
		
		// Valor do incremento para validar para calcular o múltiplo do incremento.
		// Para isso, utilizaremos os int's.
		double valorIncremento = getIncremento(value, true);
		if (valorIncremento > 0) {

			// Obtem a potencia a que o número deve ser elevado para formar o inteiro
			int decimalPart = (int)Math.pow(10, decimal);

			// Caso o número atual não for múltiplo do incremento, ajusta-o
			double valorMultiple = Math.round(value * decimalPart);

			// Calcula valores inteiros
			int intValue = (int)valorMultiple;
			// This must not be zero; an increment smaller than one unit of the last decimal place
			// would make the modulo throw.
			int intIncremento = (int)(valorIncremento * decimalPart);
			
			// Verifica se o número é negativo
			boolean isNumNegativo = intValue < 0;
			// Rounding uses the absolute value so negatives round symmetrically with positives.
			if (isNumNegativo)
				intValue = intValue * -1;
			
			// Verifica a sobra
			int resto = intValue % intIncremento;
			
			// Subtrai a sobra
			intValue = intValue - resto;
			
			// Caso o resto seja acima da metade do incremento, arredonda para o proximo multiplo
			if (resto > intIncremento / 2)
				intValue +=	intIncremento;

			// Caso o numero for negativo, colocar sinal correto novamente
			if (isNumNegativo)
				intValue = intValue * -1;
				
			value = intValue;
			value /= decimalPart;
		}
		
		return value;
	}
	
	/**
	 * Obtem o valor apropradio para incremento/decremento para esse componente específico e para o
	 * formulário atual.
	 * 
	 * @param value Valor para avaliar se o incremento/decremento será realizado
	 * @param incrementar Passar true almeja incremento e false, decremento
	 */
	protected double getIncremento(double value, boolean incrementar) {
		if (incrementar)
			return incremento;
		else
			return incremento * -1;
	}
	
	public TxtDoubleMapa3d setValue(double value) {
		colocarValorControle(value);
		// A global flag can block the map write while values are being set, but the update trigger
		// still fires.
		if (!PanelOpcao.BLOQUEAR_GRAVACAO_SET_VALUE && gravaNoMapa)
			gravarValorMapa();
		executarGatilhoAtualizacaoValor();
		return this;
	}
	
	public TxtDoubleMapa3d setValueManual(double value) {
		// Sets only the previous-value reference; the text and the map are not touched.
		valorAnterior = format.format(value);
		return this;
	}
	
	/**
	 * Atribui o valor inicial para ser comparado em verificarValorInicial().
	 * 
	 * Obs.: Importante após setar o value de um componente utilizar este método
	 * 
	 * @param value Valor numérico inicial do campo
	 * 
	 * @return Retorna a instância do campo para real efetuar chamadas sucessivas
	 */
	public TxtDoubleMapa3d setValorInicial(double value) {
		
		valorInicial = value;
		
		return this;
	}
	
	/**
	 * Ativa o sinal fixo, ou seja, passa a exibir um sinal de + em valores positivos.
	 * 
	 * @return Retorna a instância do campo para efetuar chamadas sucessivas
	 */
	public TxtDoubleMapa3d fixedSignal() {
		// The '+' prefix is removed temporarily in getValue so the format can parse the text.
		format.setPositivePrefix("+");
		temSinalFixo = true;
		return this;
	}

	/**
	 * Converte flag para possuir comportamento de campo em grade.
	 * 
	 * @return Retorna a instância do campo para efetuar chamadas sucessivas
	 */
	public TxtDoubleMapa3d setUsoGrade() {
		usoEmGrade = true;
		// Grid fields turn document filtering on at once, since no formatted set has run yet.
		executarDocument = true;
		return this;
	}

	@Override
	public TxtDoubleMapa3d setCampoMapa(MapaEnum campoMapa) {
		this.campoMapa = campoMapa;
		return this;
	}

	@Override
	public TxtDoubleMapa3d setCampoMapa(MapaEnum campoMapa, int campoMapaIndex) {
		this.campoMapa = campoMapa;
		this.campoMapaIndex = campoMapaIndex;
		return this;
	}
	
	/**
	 * Informa que esse campo nao depende do mapa e assim não salva os dados no MotorMapa quando editado.
	 * 
	 * @return Retorna a instância do campo para real efetuar chamadas sucessivas
	 */
	public TxtDoubleMapa3d setNaoGravaNoMapa() {
		
		gravaNoMapa = false;
		
		return this;
	}
	
	/**
	 * Atribui qtde de casas decimais para exibicao do campo.
	 * 
	 * @param decimal Quantidade de casas decimais
	 * 
	 * @return Retorna componente para poder usar em sequência
	 */
	public TxtDoubleMapa3d setCasasDecimais(int decimal) {
		this.decimal = decimal;
		// Only the edit format is updated; a display format already built keeps its old number of
		// decimals.
		formatEdicao.setDecimalFormatSymbols(new DecimalFormatSymbols(new Locale("pt", "BR")));
		formatEdicao.setGroupingUsed(false);
		formatEdicao.setMinimumFractionDigits(decimal);
		formatEdicao.setMaximumFractionDigits(decimal);
		return this;
	}
	
	
	/**
	 * Obtem o valor do campo em formato apropriado. Campo vazio ou invalido retorna zero.
	 * 
	 * @return Valor double correspondente
	 */
	public double getValue() {
		
		// Empty text, a lone sign or unparsable text all give 0.
		double valor = 0;
		
		// Converte objeto que retorna do metodo getText()
		String texto = getText();
		
		// Se for campo vazio ou apenas um sinal, retorna zero
		if (!texto.equals("") && !texto.equals("-") && !texto.equals("+")) {
			
			try {
				
				// Somente efetua o parse se o objeto DecimalFormat foi instanciado
				if (format != null) {
					
					// Se houver sinal fixo, retira-o antes de realizar o parse do valor
					if (temSinalFixo) {
						format.setPositivePrefix("");
						texto = texto.replaceAll("\\+", "");
					}
					
					valor = format.parse(texto).doubleValue();
					
					// Se houver sinal fixo, coloca novamente o caractere na mascara
					if (temSinalFixo) {
						format.setPositivePrefix("+");
					}
					
				} else
					valor = formatEdicao.parse(texto).doubleValue();
			
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		return valor;
	}

	@Override
	public void carregarValorMapa() {
		if (campoMapa != MapaEnum.VAZIO) {
			MotorMapa motorBasedMapa;
			MotorMapa motorMapa;
			// Fields after B3_CHECK_MAPA in the enum are read from the PowerGrip factory; the rest
			// use the default one.
			if (campoMapa.ordinal() > MapaEnum.B3_CHECK_MAPA.ordinal()) {
				motorBasedMapa = MotorMapaPowerGripFactory.getBasedMapa();
				motorMapa = MotorMapaPowerGripFactory.getInstance();
			} else {
				motorBasedMapa = MotorMapaFactory.getBasedMapa();
				motorMapa = MotorMapaFactory.getInstance();
			}
			// The base map value becomes the reference for detecting changes; the current map
			// value is then shown and written back through setValue.
			setValorInicial((Double)motorBasedMapa.get(campoMapa, campoMapaIndex));
			setValue(((Double)motorMapa.get(campoMapa, campoMapaIndex)).doubleValue());
		}
	}

	@Override
	public void gravarValorMapa() {
		if (campoMapa != MapaEnum.VAZIO) {
			MotorMapa motorMapa;
			// Must use the same ordinal split as carregarValorMapa so reads and writes use the
			// same map.
			if (campoMapa.ordinal() > MapaEnum.B3_CHECK_MAPA.ordinal()) {
				motorMapa = MotorMapaPowerGripFactory.getInstance();
			} else {
				motorMapa = MotorMapaFactory.getInstance();
			}
			motorMapa.set(campoMapa, getValue(), campoMapaIndex);
		}
	}
	
	/*
	 * Necessario implementar para que a comparação do valor inicial seja perfeito em modo de campo texto
	 */
	@Override
	protected boolean verificarValorInicial() {
		// Exact double comparison; works because both sides come through the same decimal
		// rounding.
		return valorInicial == getValue();
	}
	
	/*
	 * Necessario tratar o método pois eh exclusivo para o campo texto
	 */
	@Override
	protected String armazenarValorCorrente() {

		String retorno = "";

		String valor = getText();

		try {
			
			// Caso não seja campo vazio
			if (valor != null && !valor.trim().equals("")) {
				
				// Efetua o parsing do valor correntemente digitado no campo texto
				double dblValue = formatEdicao.parse(valor).doubleValue();
					
				// Obtem o valor formatado novamente
				retorno = formatEdicao.format(dblValue);
			}
			
		} catch (IllegalArgumentException ex) {
			retorno = "";

		} catch (ParseException ex) {
			retorno = "";
		}

		return retorno;
	}

	@Override
	public void setEditavel(boolean editavel) {
		setEditable(editavel);
	}

	public double getValorInicial() {
		return valorInicial;
	}

	@Override
	public void setPausarNoZeroIncremento(boolean pausarNoZeroIncremento) {
		this.pausarNoZeroIncremento = pausarNoZeroIncremento;
	}
	
	public void atualizar() {
		// Reapplies clamping, rounding and the display format to the current text without writing
		// to the map.
		colocarValorControle(getValue());
	}
}
