/*
 * Combo box that shows a numeric engine-map value as ComboItem entries, reads it from and writes
 * it to a MotorMapa, and draws in blue any value that differs from the base map's value.
 * carregarValorMapa loads the base value as valorInicial and the current value through setValue;
 * later selections reach the map through setValue or when the popup closes without a cancel.
 * valorAnterior, captured on focus changes, is what Escape and a cancelled popup restore. Value
 * changes funnel into executarGatilhoAtualizacaoValor, which runs the registered Runnable only
 * when the value differs from the last one it ran for.
 */
package br.com.galnotix.ecumanager.gui.control.combo;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.MotorMapaPowerGripFactory;
import br.com.galnotix.ecumanager.gui.control.CampoMapa;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.DefaultListCellRenderer;
import javax.swing.FocusManager;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * <p>Classe responsável por implementar os componentes de lista de valores
 * da interface.</p>
 *
 */
public class ComboCampo extends JComboBox<ComboItem> implements CampoMapa {

	/**
	 * Value restored by Escape and by a cancelled popup; refreshed on every focus gain and loss.
	 */
	private int valorAnterior = 0;
	/**
	 * Base-map value; the combo and its entries are drawn blue when their value differs from it.
	 */
	private int valorInicial = 0;
	private MapaEnum campoMapa = MapaEnum.VAZIO;
	private int campoMapaIndex;
	/**
	 * When false, neither setValue nor closing the popup writes to the map.
	 */
	private boolean gravaNoMapa = true;
	/**
	 * Value at which the trigger last ran; null until the first run, so the first call always
	 * fires.
	 */
	private Integer valorExecucaoGatilhoValorAlterado = null;
	private Runnable gatilhoAteracaoValor;
	/**
	 * When set, setValue makes the requested item visible again before selecting it.
	 */
	private boolean setarItemNaoVisivel = false;

	public ComboCampo() {

		this.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				// Casts the parent to JComponent and scrolls it so the focused combo is in view; a
				// parent of another type throws ClassCastException.
				JComponent parent = (JComponent) getParent();
				parent.scrollRectToVisible(getBounds());
			}
		});

		this.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					FocusManager.getCurrentManager().focusNextComponent();
				}
			}
		});

		this.addFocusListener(new FocusListener() {

			@Override
			public void focusGained(FocusEvent e) {
				valorAnterior = getValue();
			}

			@Override
			public void focusLost(FocusEvent e) {
				valorAnterior = getValue();
			}
		});

		this.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					// Usar invokeLater para esperar todos os eventos da UI
					// serem processados
					SwingUtilities.invokeLater(() -> setValue(valorAnterior));
				}
			}
		});

		setRenderer(new DefaultListCellRenderer() {

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {

				// A null list is replaced because the superclass call reads colours and font from
				// the list.
				if (list == null) {
					list = new JList<>();
				}
				JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

				ComboItem item = (ComboItem) value;
				if (item != null) {
					label.setText(item.getTexto());
					// Each entry is coloured by comparing its own value with valorInicial, not
					// with the current selection.
					if (item.getValor() == valorInicial) {
						label.setForeground(UIManager.getColor("ComboBox.foreground"));
					} else {
						label.setForeground(Color.BLUE);
					}
				}
				return label;
			}
		});

		addItemListener(e -> {

			if (e.getStateChange() == ItemEvent.SELECTED) {
				tratarCorValorInicial();
			}
		});

		this.addPopupMenuListener(new PopupMenuListener() {
			private boolean cancelado;

			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				// Reset on each opening so an earlier cancel does not block the next commit.
				cancelado = false;

			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				// Closing without a cancel commits the selection: it is written to the map when
				// allowed and the trigger is run.
				if (!cancelado) {
					if (gravaNoMapa) {
						gravarValorMapa();
					}
					executarGatilhoAtualizacaoValor();
				}
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
				this.cancelado = true;
				// Restoring through setValue also writes valorAnterior back to the map when
				// writing is enabled and not blocked.
				setValue(valorAnterior);
			}
		});
	}

	private void tratarCorValorInicial() {

		if (getValue() == valorInicial) {
			setForeground(UIManager.getColor("ComboBox.foreground"));
		} else {
			setForeground(Color.BLUE);
		}
	}

	@Override
	public ComboCampo setCampoMapa(MapaEnum campoMapa) {
		this.campoMapa = campoMapa;
		return this;
	}

	@Override
	public ComboCampo setCampoMapa(MapaEnum campoMapa, int campoMapaIndex) {
		this.campoMapa = campoMapa;
		this.campoMapaIndex = campoMapaIndex;
		return this;
	}

	public ComboCampo setNaoGravaNoMapa() {
		this.gravaNoMapa = false;
		return this;
	}

	/**
	 * Returns 0 when nothing is selected, the same as an item whose value is 0.
	 */
	public int getValue() {
		int valor = 0;
		ComboItem itemSelecionado = (ComboItem) getSelectedItem();
		if (itemSelecionado != null) {
			valor = itemSelecionado.getValor();
		}
		return valor;
	}

	public void setValue(int valor) {

		ComboCampoModel model = (ComboCampoModel) getModel();
		// Searches the full list, so hidden items are found too; with no match item is null.
		ComboItem item = model.getItemByValor(valor);
		if (setarItemNaoVisivel) {
			// The value is used as a position in the full list, which equals the value for models
			// built from strings.
			model.enableItem(valor);
		}
		setSelectedItem(item);
		// The static PanelOpcao.BLOQUEAR_GRAVACAO_SET_VALUE suppresses these writes while true; a
		// hidden or unknown item leaves the selection null, and then nothing is written.
		if (!PanelOpcao.BLOQUEAR_GRAVACAO_SET_VALUE) {
			if (gravaNoMapa && getSelectedItem() != null) {
				gravarValorMapa();
			}
		}
		// The model fires no event on a selection change, so the display is refreshed here.
		updateUI();
		executarGatilhoAtualizacaoValor();
	}

	public ComboCampo setValorInicial(int value) {
		valorInicial = value;
		tratarCorValorInicial();
		return this;
	}

	protected void executarGatilhoAtualizacaoValor() {

		int valorAtual = getValue();

		// Example: consecutive calls at values 3, 3 and 5 run the Runnable at 3 and 5 only; the
		// recorded value advances even with no Runnable set.
		if (valorExecucaoGatilhoValorAlterado == null || valorAtual != valorExecucaoGatilhoValorAlterado) {
			if (gatilhoAteracaoValor != null) {
				gatilhoAteracaoValor.run();
			}
			valorExecucaoGatilhoValorAlterado = valorAtual;
		}
	}

	public void setGatilhoAteracaoValor(Runnable gatilhoAteracaoValor) {
		this.gatilhoAteracaoValor = gatilhoAteracaoValor;
	}

	@Override
	public void carregarValorMapa() {

		if (this.campoMapa != MapaEnum.VAZIO) {
			MotorMapa motorBasedMapa;
			MotorMapa motorMapa;
			// Fields declared after B3_CHECK_MAPA in MapaEnum use the PowerGrip factory pair, the
			// rest the default pair; gravarValorMapa uses the same split.
			if (this.campoMapa.ordinal() > MapaEnum.B3_CHECK_MAPA.ordinal()) {
				motorBasedMapa = MotorMapaPowerGripFactory.getBasedMapa();
				motorMapa = MotorMapaPowerGripFactory.getInstance();
			} else {
				motorBasedMapa = MotorMapaFactory.getBasedMapa();
				motorMapa = MotorMapaFactory.getInstance();
			}
			// The base value is set first, so the colour check run during setValue compares
			// against it; setValue then writes the loaded value back to the map when allowed.
			setValorInicial((Integer) motorBasedMapa.get(this.campoMapa, this.campoMapaIndex));
			setValue((Integer) motorMapa.get(this.campoMapa, this.campoMapaIndex));
		}
	}

	@Override
	public void gravarValorMapa() {

		if (this.campoMapa != MapaEnum.VAZIO) {
			MotorMapa motorMapa;
			if (this.campoMapa.ordinal() > MapaEnum.B3_CHECK_MAPA.ordinal()) {
				motorMapa = MotorMapaPowerGripFactory.getInstance();
			} else {
				motorMapa = MotorMapaFactory.getInstance();
			}
			// Writes the selected value, or 0 with no selection, at campoMapaIndex.
			motorMapa.set(this.campoMapa, getValue(), this.campoMapaIndex);
		}
	}

	public void setarItemNaoVisivel() {
		this.setarItemNaoVisivel = true;
	}

	@Override
	public void setEditavel(boolean editavel) {
		this.setEditable(editavel);
	}

	public void disableItem(int index) {
		ComboCampoModel model = (ComboCampoModel) getModel();
		model.disableItem(index);
		// The model may have moved or cleared its selection; copying its visible position back
		// keeps the combo in step, and -1 clears it.
		setSelectedIndex(model.getSelectedIndex());
		// Disabling the selected item can change the value, so the trigger is checked here.
		executarGatilhoAtualizacaoValor();
	}

	public void enableItem(int index) {
		ComboCampoModel model = (ComboCampoModel) getModel();
		model.enableItem(index);
		setSelectedIndex(model.getSelectedIndex());
	}
}
