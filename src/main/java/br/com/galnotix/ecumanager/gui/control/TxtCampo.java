package br.com.galnotix.ecumanager.gui.control;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.FocusManager;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Classe de campo de texto para facilitar a replicação de código. Traz melhorias como
 * evento de entrar ou sair com foco, detecção de alteração de valor não confirmada
 * (azul), ir para o próximo componente ao apertar Enter, mostrar em painel
 * com barra de rolagem quando recebe foco, entre outras.
 *
 */
public class TxtCampo extends JTextField {

	private KeyAdapter enterNextListner;
	protected String valorAnterior;

	/**
	 * Grid fields fire the trigger on every call, even when the value has not changed.
	 */
	protected boolean usoEmGrade;
	private boolean executarGatilhoAlteracaoValores = true;
	private Runnable gatilhoAteracaoValor;
	/**
	 * Last value the trigger saw; starts null so the first non-grid call always fires.
	 */
	private String valorExecucaoGatilhoValorAlterado = null;

	/**
	 * Constructor
	 */
	public TxtCampo() {
		setColumns(5);
		addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				// Assumes a JComponent parent; any other parent fails the cast.
				JComponent component = (JComponent) getParent();
				component.scrollRectToVisible(getBounds());
			}
		});

		// mudança de cor ao receber foco
		addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent arg0) {
				setBackground(ControlConstantes.COR_FOCO);
			}

			public void focusLost(FocusEvent arg0) {
				setBackground(UIManager.getColor("TextField.background"));
			}
		});

		// se apertar enter vai para o próximo foco
		enterNextListner = new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					FocusManager.getCurrentManager().focusNextComponent();
				}
			}
		};
		addKeyListener(enterNextListner);

		// Registered after the Enter listener; the snapshot is what Escape later restores.
		addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent arg0) {
				valorAnterior = armazenarValorCorrente();
			}

			public void focusLost(FocusEvent arg0) {
				valorAnterior = armazenarValorCorrente();
			}
		});

		// desfaz as alterações ao apertar esc
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
					voltarValorAnterior();
			}
		});
	}

	/**
	 * Not called from the constructor; subclasses opt in, and it must be called again after
	 * maxLength replaces the document.
	 */
	protected void criarTratamentoValorAlteradoComAlteracao() {
		// caso entre no campo e não mude valor modificamos a cor da fonte para
		// informar que ainda não foi alterado ou foi alterado
		getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent documentEvent) {
				analisarValores();
			}

			@Override
			public void removeUpdate(DocumentEvent documentEvent) {
				analisarValores();
			}

			@Override
			public void changedUpdate(DocumentEvent documentEvent) {
				analisarValores();
			}

			private void analisarValores() {
				Font font = getFont();
				Color cor;
				if (verificarValorInicial())
					cor = UIManager.getColor("TextField.foreground");
				else
					cor = Color.blue;
				// Resets the current font before the colour change.
				setFont(font);
				setForeground(cor);
			}
		});
	}

	// volta para o valor armazenado quando entrou no foco
	public void voltarValorAnterior() {
		setText(valorAnterior);
	}

	/**
	 * Replaces the document, so listeners added to the old one stop firing.
	 */
	public TxtCampo maxLength(int maxLength) {
		setDocument(new MaxLengthDocument(maxLength));
		setColumns(maxLength);
		return this;
	}

	public TxtCampo toolTip(String textoDica) {
		setToolTipText(textoDica);
		return this;
	}

	/**
	 * Defaults to true, so the base class never turns text blue.
	 */
	protected boolean verificarValorInicial() {
		return true;
	}

	protected String armazenarValorCorrente() {
		return getText();
	}

	/**
	 * While paused it only records the current value, so resuming does not fire for changes made
	 * during the pause.
	 */
	public synchronized void executarGatilhoAtualizacaoValor() {
		if (!executarGatilhoAlteracaoValores) {
			valorExecucaoGatilhoValorAlterado = armazenarValorCorrente();
			return;
		}
		boolean executar = false;
		// se for campo de grade sempre executa, senão só executa se valor
		// mudou.
		if (usoEmGrade) {
			executar = true;
		} else {
			String valorAtual = armazenarValorCorrente();
			// valorAtual must be non-null, since armazenarValorCorrente overrides returning null
			// would throw here.
			if (!valorAtual.equals(valorExecucaoGatilhoValorAlterado)) {
				executar = true;
				valorExecucaoGatilhoValorAlterado = valorAtual;
			}
		}

		// gera o gatilho para atualizar qualquer interface em relação do valor do
		// campo
		if (executar && gatilhoAteracaoValor != null) {
			gatilhoAteracaoValor.run();
		}
	}

	/**
	 * Runnable que sera processado quando o valor for atualizado/alterado
	 *
	 * @param gatilhoAteracaoValor runnable
	 */
	public void setGatilhoAteracaoValor(Runnable gatilhoAteracaoValor) {
		this.gatilhoAteracaoValor = gatilhoAteracaoValor;
	}

	public void setExecutarGatilhoAlteracaoValores(boolean executarGatilhoAlteracaoValores) {
		this.executarGatilhoAlteracaoValores = executarGatilhoAlteracaoValores;
	}

	/**
	 * Sets the text and then goes through the same trigger rules as a user change.
	 */
	public void setValue(String valor) {
		setText(valor);
		executarGatilhoAtualizacaoValor();
	}

	/**
	 * Idempotent: later calls find the listener already null.
	 */
	public TxtCampo removerEnterProximoFoco() {
		if (enterNextListner != null) {
			removeKeyListener(enterNextListner);
			enterNextListner = null;
		}
		return this;
	}

    /**
     * No-op hooks for numeric subclasses to override.
     */
    public void incrementarOuDecrementar(boolean incrementar) {
    }

    public void processarIncrementarOuDecrementar(boolean incrementar) {
    }

    public void setPausarNoZeroIncremento(boolean pausarNoZeroIncremento) {
    }
}
