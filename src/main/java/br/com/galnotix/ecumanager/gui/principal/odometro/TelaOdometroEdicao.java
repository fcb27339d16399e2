/*
 * Modal dialog that edits one odometer-related value in kilometres: the total, an alert distance,
 * or an amount before the alert, as chosen by TipoEdicao. The type picks the title, the field
 * label and the limits of the integer field. The constructor builds everything, and abrir shows
 * the dialog and blocks until it is hidden. Confirming copies the field into valor and hides the
 * dialog. abrir returns true only if the confirmed value differs from the starting one, and
 * getValor then gives the new value. Cancel, Esc or closing the window leave valor as it was
 * passed in.
 */
package br.com.galnotix.ecumanager.gui.principal.odometro;

import br.com.galnotix.ecumanager.gui.control.TxtInt;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class TelaOdometroEdicao {

	
	
	private JDialog tela;
	private TxtInt	txtValor;
	private TipoEdicao tipoEdicao;
	private String titulo;
	private double valor;
	private double valorMin;
	/**
	 * Only confirmar sets this, and only when the value changed; otherwise it stays false.
	 */
	private boolean selecionouConfirmar = false;
	
	public enum TipoEdicao {
		TOTAL,
		ALERTA_KM,
		ALERTA_KM_ANTES
	}
	
	public TelaOdometroEdicao(Frame parent, double valor, TipoEdicao tipoEdicao, double valorMin) {
		
		this.valor = valor;
		this.valorMin = valorMin;
		this.tipoEdicao = tipoEdicao;
		
		// The title is chosen before the panels are built, because criarLabelCabecalho reads
		// titulo.
		switch (tipoEdicao) {
		case TOTAL:
			titulo = R.get("telaodometroedicao.titulo_total");
			break;
		case ALERTA_KM:
			titulo = R.get("telaodometroedicao.titulo_alertakm");
			break;
		case ALERTA_KM_ANTES:
			titulo = R.get("telaodometroedicao.titulo_alertakmantes");
			break;
		}
		
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow"));
				
		builder.append(criarPanelCabecalho());
		builder.append(criarPanelDados());
		builder.append(criarPanelBotoes());
		
		tela = new JDialog(parent);
		tela.add(builder.getPanel());
		tela.setTitle(titulo);
		tela.setModal(true);
		tela.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		tela.setResizable(false);
		
		tela.pack();
		tela.setLocationRelativeTo(parent);
				
		tratarEscFechar();
		
	}
	
	private void tratarEscFechar(){
		
		tela.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),"Fechar");
		
		tela.getRootPane().getActionMap().put("Fechar",new AbstractAction(){
			@Override
			public void actionPerformed(ActionEvent e) {
				fechar();
			}});

	}
		
	public boolean abrir(){
		tela.setVisible(true);
		
		return selecionouConfirmar;
	}
	
	//------------------------------------------------------------
	// Metodos para montagem da tela.
	//------------------------------------------------------------
	
	private JPanel criarPanelCabecalho(){
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref"));		
		builder.append(new JLabel(new ImageIcon(getClass().getResource("/images/odometro_laranja.png"))));
		builder.append(criarLabelCabecalho());
		builder.border(Borders.DIALOG);
		
		JPanel panel = builder.getPanel();
		panel.setBackground(ItemOpcaoCor.LARANJA.getValue());
		panel.setOpaque(true);
		
		return panel;
	}
	
	private JLabel criarLabelCabecalho(){
		JLabel label = new JLabel(titulo);
		Font f = label.getFont();
		label.setFont(new Font(f.getName(), Font.BOLD, 16));
		label.setForeground(Color.WHITE);
		return label;
	}
	
	private JPanel criarPanelDados(){
		
		// Every enum value assigns label in the switch below; the empty string only initialises
		// the local.
		String label = "";
		
		switch (tipoEdicao) {
		case TOTAL:
			label = R.get("telaodometroedicao.total");
			break;
		case ALERTA_KM:
			label = R.get("telaodometroedicao.alertakm");
			break;
		case ALERTA_KM_ANTES:
			label = R.get("telaodometroedicao.alertakmantes");
			break;
		
		}
			
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("right:pref, 4dlu, pref, 4dlu, pref"));		
		
		builder.append(label, criarCampoValor(), new JLabel("km"));
		
		builder.border(Borders.DIALOG);
		return builder.getPanel();
	}
	
	private TxtInt criarCampoValor(){
		
		// Both values are truncated toward zero.
		int intValor = (int) valor;
		int intValorMin = (int) valorMin;
		
		// A minimum that is not a multiple of 100 is raised by 100 after truncation: 250.0 becomes
		// 250 and then 350, while 300.0 stays 300.
		if (valorMin % 100 != 0)
			intValorMin += 100;
		
		TxtInt txt = null;
		
		// Limits per type: TOTAL allows 0 to 999,999,999 with setIncrDescr(1). ALERTA_KM starts at
		// the adjusted minimum with 100. ALERTA_KM_ANTES allows 0 to 1000 with 100 in a 4-digit
		// field. Each case assigns txt, so it is not null below.
		switch (tipoEdicao) {
		case TOTAL:
			txt = new TxtInt(9).minMax(0, 999999999).format("#,##0").setIncrDescr(1).setValorInicial(intValor).setValue(intValor);
			break;
		case ALERTA_KM:
			txt = new TxtInt(9).minMax(intValorMin, 999999999).format("#,##0").setIncrDescr(100).setValorInicial(intValor).setValue(intValor);
			break;
		case ALERTA_KM_ANTES:
			txt = new TxtInt(4).minMax(0, 1000).format("#,##0").setIncrDescr(100).setValorInicial(intValor).setValue(intValor);
			break;
		}
		
		// All three types share a display width of 12 columns, whatever their digit limit.
		txt.setColumns(12);
		
		this.txtValor = txt;
		
		return txt;
		
	}
	
	
	private JPanel criarPanelBotoes(){
		
		FormLayout layout = new FormLayout("fill:pref:grow, 4dlu, pref, 4dlu, pref"); 
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		
		builder.append("");
		builder.append(criarBotaoConfirmar());
		builder.append(criarBotaoCancelar());
		
		// The column group gives confirm and cancel the same width, and the growing first column
		// pushes them to the right.
		layout.setColumnGroups(new int[][]{{3, 5}});
		builder.border(Borders.DLU4);
		return builder.getPanel();
	}
	
	private JButton criarBotaoConfirmar(){
		JButton botao = new JButton(R.get("telaodometroedicao.botaoconfirmar"));
		botao.setMnemonic(R.getChar("telaodometroedicao.botaoconfirmar_key"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/confirmar.png")));		
		
		botao.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Enter pressed on the focused confirm button queues confirmar on the event
				// thread.
				if (e.getKeyCode() == KeyEvent.VK_ENTER)
					SwingUtilities.invokeLater(TelaOdometroEdicao.this::confirmar);
			}
		});
		
		botao.addActionListener(e -> confirmar());
		return botao;
	}
	
	private JButton criarBotaoCancelar(){
		JButton botao = new JButton(R.get("telaodometroedicao.botaocancelar"));
		botao.setMnemonic('a');
		botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/cancelar.png")));
		// Cancelling only hides the dialog, so selecionouConfirmar stays false and valor keeps the
		// value given to the constructor.
		botao.addActionListener(e -> SwingUtilities.invokeLater(this::fechar));
		return botao;
	}
	
	
	//------------------------------------------------------------
	// Getters.
	//------------------------------------------------------------
	
	public double getValor() {
		// After a confirm this holds the field's value, even when it is unchanged; otherwise it
		// holds the constructor's value.
		return valor;
	}
	
	
	//------------------------------------------------------------
	// Eventos.
	//------------------------------------------------------------
	
	private void confirmar(){
		double valorAgora = txtValor.getValue();
		// Compares the field with the starting value: with valor 5000, confirming 5000 leaves
		// abrir returning false, while 5100 makes it return true.
		if(valorAgora != valor)
			selecionouConfirmar = true;
		valor = valorAgora;
		fechar();
	}
	
	
	//------------------------------------------------------------
	// Acoes uteis.
	//------------------------------------------------------------
	
	
	private void fechar(){
		// Hiding the dialog ends the modal wait in abrir, which then returns selecionouConfirmar.
		tela.setVisible(false);
	}

}
