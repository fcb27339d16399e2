package br.com.galnotix.ecumanager.datalogger;

import br.com.galnotix.ecumanager.datalogger.data.Log;
import br.com.galnotix.ecumanager.datalogger.data.Tag;
import br.com.galnotix.ecumanager.datalogger.data.TempoFrequencia;
import br.com.galnotix.ecumanager.gui.control.ControlConstantes;
import br.com.galnotix.ecumanager.gui.control.TxtDouble;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.FocusManager;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Tela para edição de uma tag.
 *
 */
public class TelaTagEdicao
{
	/**
	 * Modal dialog built once in the constructor; it is only hidden, never rebuilt, so each
	 * instance edits one tag.
	 */
	private JDialog tela;
	private Tag tag;
	private Log log;
	private TempoFrequencia tempoFrequencia;
	
	private TxtDouble txtPosicao;
	private JComboBox<String> cboNome;
	
	/**
	 * Starts false and is set to true only on the successful confirm path, so closing by ESC or
	 * Cancel returns false from abrir.
	 */
	private boolean confirmouOperacao;

	
	/**
	 * Construtor.
	 * 
	 * @param parent    Frame pai da tela.
	 * @param tag       Objeto da tag a ser editada.
	 * @param log       Dados do log.
	 * @param tempoFrequencia Dados com o tempo do log.
	 */
	public TelaTagEdicao(Frame parent, Tag tag, Log log, TempoFrequencia tempoFrequencia)
	{
		// These fields must be set before the panels are built, because criarCampoPosicao reads
		// tempoFrequencia while the constructor is still assembling the layout.
		this.tag = tag; 
		this.log = log;
		this.tempoFrequencia = tempoFrequencia;
		
		// Cria a construtora do layout.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow"));
		
		// Insere o painel do cabeçalho.
		builder.append(criarPanelCabecalho());
		// Insere o painel dos dados.
		builder.append(criarPanelDados());
		// Insere o painel dos botões.
		builder.append(criarPanelBotoes());
		
		// Cria a tela de edição.
		tela = new JDialog(parent);
		tela.setTitle(R.get("teladatallogertag.title"));
		tela.add(builder.getPanel());
		// Modal, so the setVisible call in abrir blocks until fechar hides the dialog.
		tela.setModal(true);
		tela.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		tela.setResizable(false);
		// Pack runs after all three panels are appended so the fixed, non-resizable size fits
		// their preferred sizes.
		tela.pack();
		tela.setLocationRelativeTo(parent);
		
		// Atualiza os valores da tela com os valores atuais da tag.
		txtPosicao.setValorInicial(tag.getPosicao());
		// The field starts at the tag's current position; it must already exist, since txtPosicao
		// is only assigned while the data panel is being built.
		txtPosicao.setValue(tag.getPosicao());
		// The combo is editable, so a tag name outside the predefined list still shows as the
		// selected text.
		cboNome.setSelectedItem(tag.getNome());
		
		// Define o foco inicial para o combo do nome.
		cboNome.requestFocus();
		
		// Possibilita fechar a janela pressionando ESC.
		tratarEscFechar();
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
				// ESC takes the same path as Cancel and leaves confirmouOperacao untouched, so the
				// tag is not changed.
				fechar();
			}
		});
	}
	
	
	/**
	 * Abre a janela como modal e aguarda ser fechada para continuar a execução.
	 * @return Retornará true caso o usuário tenha pressionado o botão confirmar.
	 *         Do contrário, retornará false.
	 */
	public boolean abrir()
	{
		// Returns only after the modal dialog is hidden, and then reports whether the confirm path
		// completed.
		tela.setVisible(true);
		return confirmouOperacao;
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
		
		// Adiciona a imagem 'tag'
		builder.append(new JLabel(new ImageIcon(getClass().getResource("/images/tag.png"))));
		// Adiciona o label indicando a ação a ser realizada.
		builder.append(criarLabelCabecalho());
		
		// Adiciona uma borda.
		builder.border(Borders.DLU4);
		
		// Cria o painel com as options acima definidas.
		JPanel panel = builder.getPanel(); 
		// Define a cor de fundo cinza
		panel.setBackground(ItemOpcaoCor.CINZA.getValue());
		// Define a opacidade.
	    panel.setOpaque(true);
	    
	    // Retorna o painel criado.
		return panel;
	}

	
	/**
	 * Cria o label indicando o que está sendo realizado.
	 * 
	 * @return Label do título.
	 */
	private JLabel criarLabelCabecalho()
    {
        // Cria o label para o texto do cabeçalho da tela.
	    JLabel label = new JLabel(R.get("teladatallogertag.cabecalho"));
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
	 * Cria o painel dos dados da tag.
	 * 
	 * @return Painel dos dados da tag.
	 */
	private JPanel criarPanelDados()
	{
		// Cria a construtora do painel.
		DefaultFormBuilder builder =  new DefaultFormBuilder(new FormLayout("pref, 4dlu, left:pref:grow"));
		
		// Adiciona o campo da posição.
		builder.append(R.get("teladatallogertag.posicao"), criarPanelCampoPosicao());
		// Adiciona o campo do nome da tag.
		builder.append(R.get("teladatallogertag.nome"), criarCampoNome());
		
		// Adiciona uma borda.
		builder.border(Borders.DIALOG);
		
		// Cria o painel com as options acima definidas e o retorna.
		return builder.getPanel(); 
	}
	
	
	/**
	 * Cria o painel do campo da posição.
	 * 
	 * @return Panel do campo da posição.
	 */
	private JPanel criarPanelCampoPosicao()
	{
		// Cria a construtora do painel.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref"));
		
		// Adiciona o campo onde será digitada a posição.
		builder.append(criarCampoPosicao(), new JLabel(R.get("teladatallogertag.segundos")));
		
		// Cria o painel com as options acima definidas e o retorna.
		return builder.getPanel();
	}

	
	/**
	 * Cria o campo onde será digitada a posição.
	 * 
	 * @return TxtDouble
	 */
	private TxtDouble criarCampoPosicao()
	{
		// The first and last entries become the allowed range, so the array must hold at least one
		// time; an empty array throws here.
		float[] tempos = tempoFrequencia.getTempos(); 
		
		// Cria o campo onde será selecionada a posição.
		TxtDouble txt = new TxtDouble(8, 2).minMax(tempos[0], tempos[tempos.length - 1]).format("#,##0.00").
			setIncrDescr(new BigDecimal(tempoFrequencia.getFracaoTempo()).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
		
		// Armazena o campo da posição em uma variável global.
		txtPosicao = txt;
		
		// The same instance is kept in txtPosicao for the constructor and for confirmar.
		return txt;
	}
	

	/**
	 * Cria o combo onde será selecionado o nome da tag.
	 * 
	 * @return JComboBox
	 */
	private JComboBox<String> criarCampoNome()
	{
		// Cria o combo onde será selecionado o nome da tag.
		JComboBox<String> combo = new JComboBox<String>(new DefaultComboBoxModel<String>(
				new String[] {
						R.get("teladatallogertag.burnout"), 
						R.get("teladatallogertag.largada"), 
	                    R.get("teladatallogertag.1a_marcha"), 
	                    R.get("teladatallogertag.2a_marcha"), 
	                    R.get("teladatallogertag.3a_marcha"), 
	                    R.get("teladatallogertag.4a_marcha"),
	                    R.get("teladatallogertag.5a_marcha"),
	                    R.get("teladatallogertag.6a_marcha"),
	                    R.get("teladatallogertag.60_pes"),
	                    R.get("teladatallogertag.100metros"),
	                    R.get("teladatallogertag.201metros"),
	                    R.get("teladatallogertag.300metros"),
	                    R.get("teladatallogertag.402metros"),
	                    R.get("teladatallogertag.chegada")
		}));
	    // Possibilita inserir String no combo.
		combo.setEditable(true);
	    // Define a largura padrão do combo.
	    combo.setPrototypeDisplayValue(String.format("%050d", 0));
	    
	    // Altera a cor de fundo do campo quando em foco.
	    combo.getEditor().getEditorComponent().addFocusListener(new FocusListener()
	    {
			@Override
			public void focusGained(FocusEvent e)
			{
				JTextField component = (JTextField)e.getSource();
				component.setBackground(ControlConstantes.COR_FOCO);
			}
			@Override
			public void focusLost(FocusEvent e)
			{
				JTextField component = (JTextField)e.getSource();
				component.setBackground(UIManager.getColor("TextField.background"));
			}
		});
	    
	    // Define o comportamento ao pressionar o enter.
	    combo.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() 
	    {
	        @Override
	        public void keyPressed(KeyEvent e) 
	        {
	            // Enter in the editable combo only moves focus to the next component; it does not
	            // confirm the dialog.
	            if (e.getKeyCode() == KeyEvent.VK_ENTER) 
	            {
	                // Pede para alterar o foco para o próximo componente
	                FocusManager.getCurrentManager().focusNextComponent();
	            }
	        }
	    });
	    
	    // Kept so the constructor can preselect the tag name and confirmar can read it.
	    cboNome = combo;
	    
	    return combo;
	}
	
	
	/**
	 * Cria o painel dos botões.
	 * 
	 * @return Painel dos botões.
	 */
	private JPanel criarPanelBotoes()
	{
		// Cria o layout com as colunas definidas na string.
		FormLayout layout = new FormLayout("fill:pref:grow, 4dlu, pref, 4dlu, pref"); 
		// Cria a construtora do layout acima criado.
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		
		// Adiciona uma célula vazia antes do botão confirmar.
		builder.append("");
		// Adiciona o botão confirmar.
		builder.append(criarBotaoConfirmar());
	    // Adiciona o botão cancelar.
	    builder.append(criarBotaoCancelar());
	    
	    // Define que as colunas 3 e 5 terão o mesmo tamanho.
		layout.setColumnGroups(new int[][] {{3, 5}});
	    
		// Adiciona uma borda.
		builder.border(Borders.DLU4);
		 
		// Cria o painel com as options acima definidas e o retorna.
		return builder.getPanel();
	}
	
	
	/**
	 * Cria o botão confirmar.
	 * 
	 * @return Botão 'confirmar'.
	 */
	private JButton criarBotaoConfirmar()
	{
		JButton botao = new JButton(R.get("teladatallogertag.botaoconfirmar"));
		botao.setMnemonic(R.getChar("teladatallogertag.botaoconfirmar_key"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/confirmar.png")));
		
		// Trata o pressionamento da tecla enter sobre o botão confirmar.
		botao.addKeyListener(new KeyAdapter() 
		{
			@Override
			public void keyPressed(KeyEvent e) 
			{
				if (e.getKeyCode() == KeyEvent.VK_ENTER) 
				{
					// Deferred to a later event so the key handler returns before the dialog is
					// validated and possibly hidden.
					SwingUtilities.invokeLater(() -> {
						confirmar();
					});
				}
			}
		});
		
		// Trata o evento click do botão confirmar.
		botao.addActionListener(e -> {
			// Deferred like the Enter handler, so confirming always runs as a separate event.
			SwingUtilities.invokeLater(this::confirmar);
		});
		
		// Retorna o botão criado.
		return botao;
	}
	
	
	/**
	 * Cria o botão cancelar.
	 * 
	 * @return Botão 'cancelar'.
	 */
	private JButton criarBotaoCancelar()
	{
		JButton botao = new JButton(R.get("teladatallogertag.botaocancelar"));
		// This mnemonic is fixed, unlike the confirm button's, which comes from the resource
		// bundle.
		botao.setMnemonic('a');
		botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/cancelar.png")));

		// Trata o evento click do botão.
		botao.addActionListener(e -> {
			// Cancel only hides the dialog; the tag keeps its values and abrir returns false.
			SwingUtilities.invokeLater(this::fechar);
		});
		
		// Retorna o botão criado.
		return botao;
	}
	
	
	/**
	 * Faz as verificações necessárias e confirma a edição da tag.
	 * Em caso de erro, exibirá a mensagem e posicionará o cursor no campo correspondente.
	 */
	private void confirmar()
    {
		// Recupera a posição digitada.
		float posicao = (float)txtPosicao.getValue();
		// Variável temporária.
		Tag tagPosicaoOcupada = null;
		
		// Percorre a lista de tags do log.
		for (Tag tagLog : log.getListaTags()) 
		{
			// Varre as tags e verifica se existe alguma tag ocupando essa posição informada pelo usuário.
			if (tag != tagLog && tagLog.getPosicao() == posicao)
			{
				// Existe alguma tag ocupando essa posição.
				tagPosicaoOcupada = tagLog;
				// Stops at the first match. The check uses reference inequality to skip the tag
				// being edited and exact float equality on the position.
				break;
			}
		}
		
		// Nome da tag digitado.
		String nome = (String)cboNome.getSelectedItem();
		// Não permite salvar o valor nulo ou vazio. Permitirá apenas tags com nome.
		if (nome == null || nome.equals(""))
		{
			// Focus goes back to the name field before the message, so the user can type right
			// after dismissing it.
			cboNome.requestFocus();
			JOptionPane.showMessageDialog(tela, R.get("teladatallogertag.msgnomenaovazio"), R.get("msg.atencao"), JOptionPane.INFORMATION_MESSAGE);
			// Returning here leaves the dialog open and the tag unchanged.
			return;
		}
		
		// Existe uma tag cadastrada para esta posição.
		if (tagPosicaoOcupada != null) 
		{
			// Remove a tag antiga. Ela será substituida pela tag que está sendo editada.
			log.getListaTags().remove(tagPosicaoOcupada);
		}
		
		// Atualiza os valores da tag com os valores digitados (adicionados) pelo usuário.
		tag.setPosicao((float)txtPosicao.getValue());
		tag.setNome(nome);
		
		// Set only after both values are written to the tag, so a true result always means the
		// tag was updated.
		confirmouOperacao = true;
		fechar();
    }

	
	/**
	 * Fecha a tela de edição de tags.
	 */
	private void fechar()
    {
		// The dialog is hidden, not disposed, which is what lets the modal setVisible in abrir
		// return.
		tela.setVisible(false);
	}
}
