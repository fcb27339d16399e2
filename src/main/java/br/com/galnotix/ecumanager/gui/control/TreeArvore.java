/*
 * A JTree that uses the shared focus colour as its background while it holds focus, and returns to
 * the look-and-feel tree background when focus leaves.
 */
package br.com.galnotix.ecumanager.gui.control;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.TreeModel;

public class TreeArvore extends JTree {

	public TreeArvore(TreeModel model) {
		super(model);

		// eventos
		addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				setBackground(ControlConstantes.COR_FOCO);
			}

			@Override
			public void focusLost(FocusEvent e) {
				setBackground(UIManager.getColor("Tree.background"));
			}
		});
	}

}
