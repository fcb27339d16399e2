/*
 * Wraps a new OpcaoSuportePanel's content in a scroll pane filling one growing cell, built once in
 * the constructor and returned by getPanel.
 */
package br.com.galnotix.ecumanager.gui.principal.suporte;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class TelaSuportePanel {

	private JPanel panel;
	
	public TelaSuportePanel() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:min:grow", "fill:min:grow"));
		builder.append(new JScrollPane(new OpcaoSuportePanel().getPanel()));
		panel = builder.getPanel();
	}
	
	public JPanel getPanel() {
		return panel;
	}
}
