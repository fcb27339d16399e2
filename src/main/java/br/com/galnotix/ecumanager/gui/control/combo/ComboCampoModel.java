package br.com.galnotix.ecumanager.gui.control.combo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import javax.swing.ComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class ComboCampoModel implements ComboBoxModel<ComboItem> {

	private List<ComboItem> itensVisiveis;
	private List<ComboItem> todosItens;
	private List<ListDataListener> listeners;
	private ComboItem selectedItem;

	public ComboCampoModel(String... listaItens) {
		itensVisiveis = new ArrayList<>();
		todosItens = new ArrayList<>();
		listeners = new ArrayList<>();

		int qtd = listaItens.length;

		if (qtd == 0) {
			return;
		}

		for (int i = 0; i < qtd; i++) {
			ComboItem comboItem = new ComboItem();
			comboItem.setTexto(listaItens[i]);
			// The value is the array position, so empty strings stay in the full list and keep
			// their number: ("A", "", "C") gives values 0, 1 and 2 with only A and C shown.
			comboItem.setValor(i);

			todosItens.add(comboItem);

			if (!comboItem.getTexto().equals("")) {
				itensVisiveis.add(comboItem);
			}
		}

		selectedItem = todosItens.get(0);
	}

	public ComboCampoModel(List<ComboItem> itens) {
		itensVisiveis = new ArrayList<>();
		todosItens = new ArrayList<>();
		listeners = new ArrayList<>();

		todosItens.addAll(itens);

		for (ComboItem item : todosItens) {
			if (!item.getTexto().equals("")) {
				itensVisiveis.add(item);
			}
		}

		// Requires a non-empty list, as get(0) throws otherwise.
		selectedItem = todosItens.get(0);
	}

	@Override
	public void setSelectedItem(Object anItem) {
		ComboItem comboItem = null;

		if (anItem instanceof ComboItem) {
			comboItem = (ComboItem) anItem;
		} else if (anItem instanceof Integer) {
			// An Integer is taken as a position in the full list, not as a value.
			int index = (Integer) anItem;
			comboItem = todosItens.get(index);
		}

		int pos = itensVisiveis.indexOf(comboItem);

		// A hidden or unknown item leaves nothing selected; no ListDataEvent is fired for
		// selection changes.
		if (pos == -1) {
			selectedItem = null;
		} else {
			selectedItem = comboItem;
		}
	}

	@Override
	public Object getSelectedItem() {
		return selectedItem;
	}

	@Override
	public int getSize() {
		return itensVisiveis.size();
	}

	@Override
	public ComboItem getElementAt(int index) {
		return itensVisiveis.get(index);
	}

	@Override
	public void addListDataListener(ListDataListener l) {
		listeners.add(l);
	}

	@Override
	public void removeListDataListener(ListDataListener l) {
		listeners.remove(l);
	}

	public void disableItem(int index) {
		ComboItem comboItem = todosItens.get(index);

		if (comboItem != null) {
			int pos = itensVisiveis.indexOf(comboItem);

			if (pos > -1) {
				itensVisiveis.remove(comboItem);

				for (ListDataListener l : listeners) {
					l.intervalRemoved(new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, pos, pos));
				}

				// A removed selection moves to the previous visible item, or to the new first item
				// when it was first: in A, B, C, disabling selected B selects A and disabling
				// selected A selects B; an emptied list selects nothing.
				if (comboItem.equals(selectedItem)) {
					int qtdItensVisiveis = itensVisiveis.size();

					if (qtdItensVisiveis == 0) {
						pos = -1;
						selectedItem = null;
					} else {
						if (pos > 0) {
							pos--;
						}
						int ultimaPosLista = qtdItensVisiveis - 1;

						if (pos > ultimaPosLista) {
							pos = ultimaPosLista;
						}
					}

					if (itensVisiveis.size() > 0) {
						selectedItem = itensVisiveis.get(pos);
					}
				}
			}
		}
	}

	public void enableItem(int index) {

		// Positions past the end are reported and ignored; an item already visible is also left
		// alone below.
		if (index >= todosItens.size()) {
			System.out.println(
					"Index do enum excede a quantidade de itens cadastrada (Entrada/Saida).");
			return;
		}

		ComboItem comboItem = todosItens.get(index);

		if (comboItem != null) {
			if (itensVisiveis.indexOf(comboItem) == -1) {
				itensVisiveis.add(comboItem);
				// Sorting by value returns the item to its place among the visible items, and the
				// event reports that new position.
				itensVisiveis.sort(Comparator.comparingInt(ComboItem::getValor));

				int posNova = itensVisiveis.indexOf(comboItem);
				for (ListDataListener l : listeners) {
					l.intervalAdded(new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, posNova, posNova));
				}
			}
		}
	}

	public void filtrarEOrdenar(int[] valores) {
		// Visible items become exactly the given values in the given order; the selection is left
		// as it was even if its item is no longer visible.
		itensVisiveis.clear();

		for (int valor : valores) {
			ComboItem itemSelecionado = null;

			for (ComboItem item : todosItens) {
				if (item.getValor() == valor) {
					itemSelecionado = item;
					break;
				}
			}

			itensVisiveis.add(itemSelecionado);
		}

		for (ListDataListener l : listeners) {
			// Event type 0 is ListDataEvent.CONTENTS_CHANGED, covering the whole new list.
			l.contentsChanged(new ListDataEvent(this, 0, 0, itensVisiveis.size() - 1));
		}
	}

	public ComboItem getItemByValor(int valor) {

		Optional<ComboItem> result = todosItens.stream().filter(i -> i.getValor() == valor).findFirst();

		return result.orElse(null);
	}

	public int getQtdItens() {
		// Counts hidden items as well.
		return todosItens.size();
	}

	public int getSelectedIndex() {
		// Gives -1 when nothing is selected or the selected item is hidden.
		return itensVisiveis.indexOf(selectedItem);
	}
}
