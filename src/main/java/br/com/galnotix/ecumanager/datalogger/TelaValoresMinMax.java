package br.com.galnotix.ecumanager.datalogger;

import br.com.galnotix.ecumanager.datalogger.data.DataCanal;
import br.com.galnotix.ecumanager.datalogger.data.Log;
import br.com.galnotix.ecumanager.datalogger.data.TempoFrequencia;
import br.com.galnotix.ecumanager.datalogger.tables.tableinfocanal.ValorCanalInfoTableRenderer;
import br.com.galnotix.ecumanager.datalogger.tables.tableminmax.ColorMinMaxTableRenderer;
import br.com.galnotix.ecumanager.datalogger.tables.tableminmax.MinMaxTableColumnEnum;
import br.com.galnotix.ecumanager.datalogger.tables.tableminmax.MinMaxTableModel;
import br.com.galnotix.ecumanager.datalogger.tables.tableminmax.PosMinMaxTableRenderer;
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
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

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
import javax.swing.table.TableColumnModel;

/**
 * Tela para exibição dos valores mínimos e máximos de todos os canais.
 *
 */
public class TelaValoresMinMax
{
	/**
	 * Modal dialog that is shown from the constructor itself, so the caller reads the getters only
	 * after the user closes it.
	 */
	private JDialog tela;
	private Log log;
	/**
	 * Updated by the table selection listener with the description of the channel on the selected
	 * row.
	 */
	private JLabel lblCanalSelecionado;
	
	/**
	 * Tabela com os valores mínimos e máximos dos canais do log.
	 */
	private JTable table;
	/**
	 * True caso o usuário tenha selecionado a opção ir para mínimo ou máximo e False, caso contrário.
	 */
	private boolean irParaPosicao = false;

	/**
	 * Dados do canal: Mínimo - Caso o usuário tenha clicado no botão "Ir para Mínimo", serão conterá 
	 * a posição do mínimo naquele canal. Ou, Máximo - Caso o usuário tenha clicado no botão "Ir para Máximo", 
	 * serão conterá a posição do máximo naquele canal. 
	 */
	private int posicao;
	/**
	 * ID do canal ao qual será feita referência.
	 */
	private int idCanal;
	/**
	 * Dados do tempo de gravação do log.
	 */
	private TempoFrequencia tempoFrequencia;


	/**
	 * Construtor.
	 * 
	 * @param parent          Frame pai da tela.
	 * @param log             Dados do log.
	 * @param tempoFrequencia Dados com o tempo do log.
	 */
	public TelaValoresMinMax(Frame parent, Log log, TempoFrequencia tempoFrequencia)
	{
		// Must be set before criarTable runs, because the table model is built from log and
		// tempoFrequencia.
		this.log = log;
		// Recebe os dados do tempo de gravação do log.
		this.tempoFrequencia = tempoFrequencia;
		
		// Cria a construtora do layout.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow"));
		
		// Insere o painel do cabeçalho.
		builder.append(criarPanelCabecalho());
		// Insere o painel dos dados.
		builder.append(criarPanelDados());
		// Insere o painel dos botões.
		builder.append(criarPanelBotoes());
		
		// Cria a tela.
		tela = new JDialog(parent);
		tela.setTitle(R.get("teladatalogerminmax.title"));
		tela.add(builder.getPanel());
		tela.setModal(true);
		// Modal: the setVisible call at the end of this constructor blocks until fechar hides the
		// dialog.
		tela.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		tela.setResizable(false);
		tela.pack();
		// The first row is selected after the table exists and before the dialog opens. This fills
		// the selected-channel label and gives the go-to buttons a row to act on; a log with no
		// rows would fail at that selection.
		tela.setLocationRelativeTo(parent);
		
		// Possibilita fechar a janela pressionando ESC.
		tratarEscFechar();
		
		// Seleciona a primeira linha.
		table.setRowSelectionInterval(0, 0);

		// Abre a tela modalmente.
		tela.setVisible(true);
	}
	

	/**
	 * Cria o painel dos dados.
	 * 
	 * @return Painel dos dados.
	 */
	private JPanel criarPanelDados()
	{
		// Cria o layout do painel.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:650px:grow"));
		// Adiciona a tabela contendo os dados dos logs.
		builder.append(new JScrollPane(criarTable(), JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
		
		// Adiciona uma borda.
		builder.border(Borders.DIALOG);
		
		// Cria o painel e o retorna.
		return builder.getPanel();
	}

	
	/**
	 * Cria a tabela com os dados do log.
	 * 
	 * @return JTable da tabela de canais do log.
	 */
	private JTable criarTable()
	{
		// Cria o objeto do modelo das tabelas com os canais (e suas configurações) do log.
		MinMaxTableModel model = new MinMaxTableModel(log, tempoFrequencia);
		
		// Cria a tabela.
		JTable table = new JTable();
		// Carrega o modelo na tabela.
		table.setModel(model);
		
		// Define o modo de seleção das linhas da tabela. Apenas uma linha pode ser selecionada por vez.
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Possibilita que a tabela seja selecionada. 
		table.setRowSelectionAllowed(true);
		// Não cria automaticamente o ordenador de linhas.
		table.setAutoCreateRowSorter(false);
		// Evita que o usuário altere a ordem das colunas.
		table.getTableHeader().setReorderingAllowed(false);
		// Impossibilita o usuário alterar o tamanho das colunas no cabeçalho.
		table.getTableHeader().setResizingAllowed(false);
		
		// Modifica o renderizador para Color.class.
		table.setDefaultRenderer(Color.class, new ColorMinMaxTableRenderer());
		// Modifica o renderizador para Float.class.
		table.setDefaultRenderer(Float.class, new ValorCanalInfoTableRenderer());
		// Modifica o renderizador para Double.class.
		table.setDefaultRenderer(Double.class, new PosMinMaxTableRenderer());
		
		// Cria o objeto do modelo de colunas para definir as larguras de cada coluna da tabela.
		TableColumnModel columnModel = table.getColumnModel();
		// Columns are looked up by enum ordinal, so the order of MinMaxTableColumnEnum must match
		// the column order of MinMaxTableModel.
		columnModel.getColumn(MinMaxTableColumnEnum.COR       .ordinal()).setPreferredWidth(10);
		columnModel.getColumn(MinMaxTableColumnEnum.CANAL     .ordinal()).setPreferredWidth(180);
		columnModel.getColumn(MinMaxTableColumnEnum.UNIDADE   .ordinal()).setPreferredWidth(35);
		columnModel.getColumn(MinMaxTableColumnEnum.VALOR_MIN .ordinal()).setPreferredWidth(80);
		columnModel.getColumn(MinMaxTableColumnEnum.POS_MIN   .ordinal()).setPreferredWidth(80);
		columnModel.getColumn(MinMaxTableColumnEnum.VALOR_MAX .ordinal()).setPreferredWidth(80);
		columnModel.getColumn(MinMaxTableColumnEnum.POS_MAX   .ordinal()).setPreferredWidth(80);
		
		// Adiciona uma nova ação ao ser selecionado uma linha da tabela.
		table.getSelectionModel().addListSelectionListener(e -> {
			// Caso o evento tenha sido 'flutuante', não iremos tratar. 
			// Não iremos capturar o evento da tecla para cima e para baixo, e nem o evento enquanto o mouse estiver clicado sobre a linha selecionada.
			if (!e.getValueIsAdjusting()) {
				// Pede para atualizar esta informação assim que possível.
				SwingUtilities.invokeLater(() -> lblCanalSelecionado.setText(log.getListaDados().get(table.getSelectedRow()).getCanal().getDescricao())); 
			}
		});
		
		// Trata o click do mouse sobre a tabela.
		table.addMouseListener(new MouseAdapter() 
		{
			@Override
			public void mouseClicked(MouseEvent e) {
				// Foi feito um duplo click?
				if (e.getClickCount() == 2) {
					// Captura a coluna que o usuário selecionou. 
					// É retornado o índice, e para recuperar a constante correspondente, buscamos através do values pegando o índice.
                    int col = table.columnAtPoint(e.getPoint());
                    // The view column index is mapped straight to the enum. This holds only
                    // because column reordering is disabled above, which keeps the view order
                    // equal to the model order.
                    MinMaxTableColumnEnum coluna = MinMaxTableColumnEnum.values()[col];
                    
                    // Verifica qual coluna o usuário selecionou.
					switch (coluna)
					{
					// Vai para a posição do mínimo, caso a coluna seja do tipo 'Valor Mínimo' ou 'Posição Mínimo'.
					case VALOR_MIN:
					// A double click on either the minimum value or its position goes to the
					// minimum.
					case POS_MIN:
						irParaMinimo();
						break;
						
					// Vai para a posição do máximo, caso a coluna seja do tipo 'Valor Máximo' ou 'Posição Máximo'.
					case VALOR_MAX:
					// A double click on either the maximum value or its position goes to the
					// maximum.
					case POS_MAX:
						irParaMaximo();
						break;
						
					// A double click on the color, channel or unit column does nothing.
					default:
						break;
					}
				}
			}
		});

		// Configurações para exibição da tabela antes de inserir as informações da tabela.
		table.setPreferredScrollableViewportSize(
				new Dimension(
						table.getPreferredScrollableViewportSize().width, 
						20 * table.getRowHeight()));
		
		// Armazena a tabela em uma variável global.
		this.table = table;
				
		// Retorna a tabela criada.
		return table;
	}
	

	/**
	 * Cria o painel que possui o rodapé.
	 * 
	 * @return Panel do rodapé.
	 */
	private JPanel criarPanelBotoes()
	{
		// Cria o layout com as colunas definidas na string.
		FormLayout layout = new FormLayout("100dlu, 4dlu, 100dlu, fill:pref:grow, pref"); 
		// Cria a construtora do layout acima criado.
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		
		// Adiciona o painel 'Canal Selecionado'.
		builder.append(criarPanelCanalSelecionado(), 5);
		
		// Adiciona os botões "Ir para Mínimo", "Ir para Máximo" e "Fechar".
		builder.append(criarBotaoIrParaMinimo(), criarBotaoIrParaMáximo(), criarBotaoFechar());
		
		// Define que as colunas 1 e 3 terão o mesmo tamanho.
		layout.setColumnGroups(new int[][] {{1, 3}});
	    
		// Adiciona uma borda.
		builder.border(Borders.DLU4);
		 
		// Cria o painel com as options acima definidas e o retorna.
		return builder.getPanel();
	}
	
	
	/**
	 * Cria o painel 'Canal Selecionado'.
	 * 
	 * @return Painel 'Canal Selecionado'.
	 */
	private JPanel criarPanelCanalSelecionado()
	{
		// Cria a construtora do layout.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref", "pref, 4dlu"));
		
		// Adiciona os labels.
		builder.append(criarLabelCanalSelecionadoDescricao(), criarLabelCanalSelecionado());
		// Adiciona linhas para melhor exibir os botões.
		builder.append("");
		
		// Cria o painel e o retorna.
		return builder.getPanel();
	}
	
	
	/**
	 * Apresenta a descrição indicando o canal selecionado.
	 * 
	 * @return JLabel
	 */
	private JLabel criarLabelCanalSelecionadoDescricao()
	{
		JLabel lbl = new JLabel(R.get("teladatalogerminmax.canalselecionado") + ":");
		// Define o tamanho da fonte.
		lbl.setFont(lbl.getFont().deriveFont(14.0f));
		
		// Retorna a descrição do canal.
		return lbl;
	}
	
	/**
	 * Apresenta o nome do canal selecionado. 
	 * 
	 * @return JLabel
	 */
	private JLabel criarLabelCanalSelecionado()
	{
		JLabel lbl = new JLabel();
		// Altera a fonte com a opção negrito e o tamanho da fonte.
		lbl.setFont(lbl.getFont().deriveFont(Font.BOLD).deriveFont(14.0f));
		
		// Armazena o label em uma variável global para alterar a descrição.
		lblCanalSelecionado = lbl;
		
		// Retorna o label.
		return lbl;
	}
	
	
	/**
	 * Cria o botão para ir para a posição no gráfico do valor mínimo do canal.
	 * 	
	 * @return Botão "Ir para Mínimo".
	 */
	private JButton criarBotaoIrParaMinimo()
	{
		// Cria o botão 
		JButton botao = new JButton(R.get("teladatalogerminmax.botaoirmin"));
		// Adiciona o atalho ao pressionar o botão.
		botao.setMnemonic(R.getChar("teladatalogerminmax.botaoirmin_key"));
		// Insere a imagem do botão.
		botao.setIcon(new ImageIcon(getClass().getResource("/images/valor_min.png")));
		// Trata o click do botão.
		botao.addActionListener(e -> {
			// Deferred to a later event so the click handler finishes before the dialog is hidden.
			SwingUtilities.invokeLater(this::irParaMinimo);
		});
		
		// Retorna o botão criado.
		return botao;
	}
	
	
	/**
	 * Cria o botão para ir para a posição no gráfico do valor máximo do canal.
	 * 
	 * @return Botão "Ir para Máximo".
	 */
	private JButton criarBotaoIrParaMáximo()
	{
		// Cria o botão 
		JButton botao = new JButton(R.get("teladatalogerminmax.botaoirmax"));
		// Adiciona o atalho ao pressionar o botão.
		botao.setMnemonic(R.getChar("teladatalogerminmax.botaoirmax_key"));
		// Insere a imagem do botão.
		botao.setIcon(new ImageIcon(getClass().getResource("/images/valor_max.png")));
		// Trata o click do botão.
		botao.addActionListener(e -> {
			// Deferred for the same reason as the minimum button.
			SwingUtilities.invokeLater(this::irParaMaximo);
		});
		
		// Retorna o botão criado.
		return botao;
	}
	

	/**
	 * Cria o botão para fechar a tela.
	 * 
	 * @return Botão "Fechar".
	 */
	private JButton criarBotaoFechar()
	{
		// Cria o botão.
		JButton botao = new JButton(R.get("teladatalogerminmax.botaofechar"));
		// Insere a imagem do botão.
		botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/cancelar.png")));
		// Trata o click do botão.
		botao.addActionListener(e -> {
			// Closing without going to a minimum or maximum leaves irParaPosicao false, so the
			// caller keeps its current view.
			SwingUtilities.invokeLater(this::fechar);
		});
		
		// Retorna o botão criado.
		return botao;
	}
	
	
	/**
	 * Possibilita fechar a janela pressionando ESC.
	 */
	private void tratarEscFechar()
	{
		// Captura o evento ESC na janela ativa.
		tela.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Fechar");
		// Define a ação ao ser capturado o evento ESC.
		tela.getRootPane().getActionMap().put("Fechar", new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// ESC behaves like the Close button and records no position.
				fechar();
			}
		});
	}
	
	
	/**
	 * Cria o painel do cabeçalho.
	 * 
	 * @return Painel do cabeçalho.
	 */
	private JPanel criarPanelCabecalho()
	{
		// Cria a construtora do painel do cabeçalho.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref"));
		
		// Adiciona a imagem 'min_max'
		builder.append(new JLabel(new ImageIcon(getClass().getResource("/images/min_max.png"))));
		// Adiciona o label indicando a ação a ser realizada.
		builder.append(criarLabelCabecalho());
		
		// Adiciona uma borda.
		builder.border(Borders.DLU4);
		
		// Cria o painel com as options acima definidas.
		JPanel panel = builder.getPanel(); 
		// Define a cor de fundo cinza.
		panel.setBackground(ItemOpcaoCor.CINZA.getValue());
		// Define a opacidade.
	    panel.setOpaque(true);
	    
	    // Retorna o painel criado.
		return panel;
	}
	
	
	/**
	 * Cria o label indicando a tela de Min e Max.
	 * 
	 * @return Label do título.
	 */
	private JLabel criarLabelCabecalho()
    {
        // Cria o label para o texto do cabeçalho da tela.
	    JLabel label = new JLabel(R.get("teladatalogerminmax.cabecalho"));
	    // Captura a fonte original.
        Font f = label.getFont();
        // Modifica o texto para negrito e o tamanho da font.
        label.setFont(new Font(f.getName(), Font.BOLD, 16));
        // Define a cor do texto para branco.
        label.setForeground(Color.WHITE);
        
        // Retorna o label criado.
        return label;
    }
	
	
	/**
	 * Grava as informações necessárias para que a tela de gráfico vá para a posição informada.
	 */
	private void irParaMinimo()
    {
        // The flag, position and channel id are all written before fechar, because once the modal
        // dialog hides, the caller can read them at once. The row index is used directly on
        // log.getListaDados(), which relies on the table rows being in the same order as that
        // list.
        irParaPosicao = true;
        // Recupera as informações do canal.
        DataCanal dataCanal = log.getListaDados().get(table.getSelectedRow());
        // Recupera a posição do valor mínimo.
        posicao = dataCanal.getPosicaoValorMin();
        // Recupera o id do canal.
        idCanal = dataCanal.getCanal().getId();
        
		// Hiding the dialog returns control to the code that built this screen.
		fechar();
    }
	
	
	/**
	 * Grava as informações necessárias para que a tela de gráfico vá para a posição informada.
	 */
	private void irParaMaximo()
    {
        // Same order as irParaMinimo: every result field is written before the dialog is hidden.
        irParaPosicao = true;
        // Recupera as informações do canal.
        DataCanal dataCanal = log.getListaDados().get(table.getSelectedRow());
        // Recupera a posição do valor máximo.
        posicao = dataCanal.getPosicaoValorMax();
        // Recupera o id do canal.
        idCanal = dataCanal.getCanal().getId();
        
		// Hiding the dialog returns control to the code that built this screen.
		fechar();
    }
	
	
	/**
	 * Retorna o valor do flag indicando se o usuário selecionou a opção ir para mínimo ou máximo.
	 * 
	 * @return Retornará true caso o usuário tenha selecionado a opção ir para mínimo ou máximo. Do contrário, 
	 * retornará false.
	 */
	public boolean isIrParaPosicao()
    {
		// False unless a go-to-minimum or go-to-maximum action ran before the dialog closed.
		return irParaPosicao;
	}
	
	
	/**
	 * Retorna a posição a ir no gráfico.
	 * 
	 * @return Posição a ser exibida no gráfico.
	 */
	public int getPosicao()
    {
		// Meaningful only when isIrParaPosicao is true; otherwise it is still the default of zero.
		return posicao;
	}

	
	/**
	 * Retorna o id do canal ao qual foi selecionado.
	 * 
	 * @return Id do canal.
	 */
	public int getIdCanal()
	{
		// Meaningful only when isIrParaPosicao is true; otherwise it is still the default of zero.
		return idCanal;
	}


	/**
	 * Fecha a janela.
	 */
	private void fechar()
	{
		// Oculta a janela.
		tela.setVisible(false);
	}
}
