/*
 * A checkbox bound to one MapaEnum field, and optionally an index, of an engine map.
 * carregarValorMapa reads a reference value from the based map and the current value from the
 * working map. It uses the PowerGrip factory when the field is declared after B3_CHECK_MAPA, and
 * the standard factory otherwise. Each action event and each Escape writes the state back through
 * gravarValorMapa, unless setNaoGravaNoMapa was called. The text turns blue while the state
 * differs from the reference value, focus changes record the state Escape restores, and Enter
 * moves focus on.
 */
package br.com.galnotix.ecumanager.gui.control;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.MotorMapaPowerGripFactory;

import java.awt.Color;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.FocusManager;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * Classe de checkbox para facilitar a replicação de código. Traz melhorias como
 * evento de entrar ou sair com foco, detecção de alteração de valor não confirmada
 * (azul), ir para o próximo componente ao apertar Enter, mostrar em painel
 * com barra de rolagem quando recebe foco, entre outras.
 *
 */
public class CheckCampo extends JCheckBox implements CampoMapa {

	/**
	 * Reference state from the based map; the foreground is blue whenever the selection differs
	 * from it.
	 */
	private boolean valorInicial;
	/**
	 * State captured on every focus gain and loss; Escape restores it.
	 */
	private boolean valorAnterior;

    /**
     * VAZIO means unbound, and then loading and storing do nothing.
     */
    protected MapaEnum campoMapa = MapaEnum.VAZIO;
    protected int campoMapaIndex;
    protected boolean gravaNoMapa = true;

	/**
	 * Constructor
	 */
	public CheckCampo() {
		addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				// The parent must be a JComponent or this cast fails; scrolling to its own bounds
				// brings the box into view inside a scroll pane.
				JComponent component = (JComponent) getParent();
				component.scrollRectToVisible(getBounds());
			}
		});

		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					FocusManager.getCurrentManager().focusNextComponent();
				}
			}
		});

		addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent arg0) {
				// armazena valor do checkbox para caso troque de foco
				// entre os campos que esteja editando
				valorAnterior = isSelected();
			}

			public void focusLost(FocusEvent arg0) {
				valorAnterior = isSelected();

			}
		});

		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					// setSelected fires change events but not action events, so the restored state
					// has to be written to the map explicitly here.
					setSelected(valorAnterior);
					if (gravaNoMapa) {
						gravarValorMapa();
					}
				}
			}
		});

		// Runs for programmatic setSelected too, so loading recolours the box immediately.
		addChangeListener(e -> tratarCorValorInicial());
        // Action events come from user toggles, not from setSelected, so carregarValorMapa never
        // writes back.
        addActionListener(e -> {
            if (gravaNoMapa) {
                gravarValorMapa();
            }
        });
	}

	/**
	 * Cria com label
	 *
	 * @param texto texto do label
	 */
	public CheckCampo(String texto) {
		this();
		setText(texto);
	}

    /**
     * Fluent setter; recolours at once against the current selection.
     */
    public CheckCampo setValorInicial(boolean value) {
        valorInicial = value;
        tratarCorValorInicial();
        return this;
    }

	private void tratarCorValorInicial() {
		if (isSelected() == valorInicial)
			setForeground(UIManager.getColor("CheckBox.foreground"));
		else
			setForeground(Color.BLUE);
	}

	@Override
	public CheckCampo setCampoMapa(MapaEnum campoMapa) {
		this.campoMapa = campoMapa;
		return this;
	}

	@Override
	public CheckCampo setCampoMapa(MapaEnum campoMapa, int campoMapaIndex) {
		this.campoMapa = campoMapa;
		this.campoMapaIndex = campoMapaIndex;
		return this;
	}

	public CheckCampo setNaoGravaNoMapa() {
        gravaNoMapa = false;
        return this;
	}

    @Override
	public void carregarValorMapa() {
		if (campoMapa != MapaEnum.VAZIO) {
			MotorMapa motorBasedMapa;
			MotorMapa motorMapa;
			// The order of the MapaEnum constants decides the storage: fields declared after
			// B3_CHECK_MAPA live in the PowerGrip map, and the rest live in the standard map.
			if (campoMapa.ordinal() > MapaEnum.B3_CHECK_MAPA.ordinal()) {
				motorBasedMapa = MotorMapaPowerGripFactory.getBasedMapa();
				motorMapa = MotorMapaPowerGripFactory.getInstance();
			} else {
				motorBasedMapa = MotorMapaFactory.getBasedMapa();
				motorMapa = MotorMapaFactory.getInstance();
			}
			// The reference value is set before the selection so the colour check compares against
			// it; the stored object must be a Boolean, and a null fails on unboxing.
			setValorInicial((Boolean) motorBasedMapa.get(campoMapa, campoMapaIndex));
			setSelected((Boolean) motorMapa.get(campoMapa, campoMapaIndex));
		}
	}

    @Override
	public void gravarValorMapa() {
		if (campoMapa != MapaEnum.VAZIO) {
			MotorMapa motorMapa;
			if (campoMapa.ordinal() > MapaEnum.B3_CHECK_MAPA.ordinal()) {
				motorMapa = MotorMapaPowerGripFactory.getInstance();
			} else {
				motorMapa = MotorMapaFactory.getInstance();
			}
			// Uses the same ordinal rule as loading, so the value goes back to the map it came
			// from, at campoMapaIndex.
			motorMapa.set(campoMapa, isSelected(), campoMapaIndex);
		}
	}

	@Override
	public void setEditavel(boolean editavel) {
		setEnabled(editavel);
	}
}
