package br.com.galnotix.ecumanager.gui.principal;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Modelo da árvore de opções. Exibe a árvore de ItemOpcao recebida, que já chega filtrada (um clone
 * sem as opções que o mapa aberto não tem). A estrutura não muda depois de criado: cada filtro gera
 * um modelo novo, e quem troca um título redesenha a árvore com updateUI; por isso não avisa
 * ouvintes.
 */
public class ArvoreModel implements TreeModel {

	private ItemOpcao root;

	public ArvoreModel(ItemOpcao root) {
		this.root = root;
	}

	@Override
	public Object getRoot() {
		return root;
	}

	@Override
	public Object getChild(Object parent, int index) {
		// Every node is assumed to be an ItemOpcao. Any other object fails the cast here and in
		// the methods below.
		return ((ItemOpcao) parent).getFilhos().get(index);
	}

	@Override
	public int getChildCount(Object parent) {
		return ((ItemOpcao) parent).getFilhos().size();
	}

	@Override
	public boolean isLeaf(Object node) {
		return ((ItemOpcao) node).getFilhos().isEmpty();
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
		// os títulos não são editados pela árvore
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		// The TreeModel contract asks for -1 when either argument is null. The same -1 comes back
		// when child is not among parent's children.
		if (parent == null || child == null) {
			return -1;
		}
		return ((ItemOpcao) parent).getFilhos().indexOf(child);
	}

	@Override
	public void addTreeModelListener(TreeModelListener l) {
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l) {
	}
}
