/*
 * Builds the support screen's content: a title row with a close button, an HTML pane with a web
 * link and a mail link, and a column of buttons that open web pages. All text comes from R, so
 * R.carregar must run before any method here. criarBotaoFechar stores the close button in
 * botaoFechar, and fechar later uses it. Closing returns to whichever module is open, checked in a
 * fixed order, or otherwise loads the opening screen.
 */
package br.com.galnotix.ecumanager.gui.principal.suporte;

import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.ModuloEnum;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.gui.principal.email.TelaEnvioSuporte;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;
import br.com.galnotix.ecumanager.util.WebBrowserUtil;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

public class OpcaoSuportePanel extends PanelOpcao {

	/**
	 * Null until criarBotaoFechar runs; fechar disables it while the opening screen loads.
	 */
	private JButton botaoFechar;
	
	public OpcaoSuportePanel() {
		// R.get reads the properties loaded by R.carregar, so localized texts are null or fail if
		// no language was loaded yet.
		super(R.get("telasuporte.caminho"), R.get("telasuporte.title"), ItemOpcaoCor.VERMELHO_ESCURO);
	}
	
	@Override
	protected JPanel criarPanelConteudo() {
		// With a single column, each append wraps to a new row, stacking title, support text,
		// separator and links vertically.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref"));
		builder.append(criarPanelTitulo());
		builder.append(criarPaneSuporte());
		builder.appendSeparator();
		builder.append(criarPanelLinks());
		builder.border(Borders.DIALOG);
		return builder.getPanel();
	}
	
	private JPanel criarPanelTitulo() {
		// Each append advances two columns, so icon, title and button land in columns 1, 3 and 5;
		// the growing column 4 pushes the button to the right edge.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 10dlu, pref, fill:min:grow, pref"));
		builder.append(criarIconeTitulo());
		builder.append(criarLabelTitulo());
		builder.append(criarBotaoFechar());
		return builder.getPanel();
	}
	
	private JLabel criarIconeTitulo() {
		JLabel lbl = new JLabel();
		lbl.setIcon(new ImageIcon(getClass().getResource("/images/logo_p_small.png")));
		return lbl;
	}
	
	private JLabel criarLabelTitulo() {
		JLabel lbl = new JLabel();
		lbl.setText(R.get("telasuporte.informacaosuporte"));
		lbl.setForeground(ItemOpcaoCor.VERMELHO_ESCURO.getValue());
		Font f = lbl.getFont();
		// Enlarges the default font by five points and makes it bold, e.g. 12pt becomes 17pt bold.
		lbl.setFont(f.deriveFont(f.getSize() + 5f).deriveFont(Font.BOLD));
		return lbl;
	}
	
	private JButton criarBotaoFechar() {
		JButton botao = new JButton(R.get("telasuporte.botaofechar"));
		// getChar yields the first character of the localized value, or a space when the key is
		// missing or empty.
		botao.setMnemonic(R.getChar("telasuporte.botaofechar_key"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/fechar_mapa_small.png")));
		botao.setFocusable(false);
		// Defers fechar to a later event-dispatch turn instead of running it inside the click
		// handler.
		botao.addActionListener(e -> SwingUtilities.invokeLater(this::fechar));
		botaoFechar = botao;
		return botao;
	}
	
	private JEditorPane criarPaneSuporte() {
		JLabel label = new JLabel();
		Font font = label.getFont();
		// Copies the default JLabel font into inline CSS so the HTML text matches other labels; a
		// plain 12pt font gives "font-weight:normal;font-size:12pt;".
		StringBuilder style = new StringBuilder("font-family:" + font.getFamily() + ";");
		style.append("font-weight:").append(font.isBold() ? "bold" : "normal").append(";");
		style.append("font-size:").append(font.getSize()).append("pt;");
		
		JEditorPane ep = new JEditorPane("text/html", 
			"<html><body style=\"" + style + "\">"
				+ R.get("telasuporte.msglinksuporte")
				+ "<br/><a href=\"http://suporte.fabricante.example/\">http://suporte.fabricante.example</a><br/><br/>"
				+ R.get("telasuporte.msgemailsuporte")
				+ "<br/><a href=\"mailto:suporte@fabricante.example\">suporte@fabricante.example</a></body></html>");
		
		ep.addHyperlinkListener(e -> {
			// Only clicks act; hover enter and exit events are ignored.
			if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
				String url = e.getURL().toString();
				// Exact string match against the mailto href above, so both must change together;
				// that link opens the in-app support mail window, and every other link opens in
				// the browser.
				if (url.equals("mailto:suporte@fabricante.example")) {
					SwingUtilities.invokeLater(() ->new TelaEnvioSuporte(TelaPrincipal.instance.getTela()));
				} else {					
					WebBrowserUtil.openWebpage(e.getURL().toString());
				}
			}
		});
		// JEditorPane fires hyperlink events only when not editable; the label's background makes
		// the pane blend into the panel.
		ep.setEditable(false);
		ep.setBackground(label.getBackground());
		return ep;
	}
	
	private JPanel criarPanelLinks() {
		// One column, so each localized message label sits in its own row directly above its
		// button.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref"));
		builder.append(R.get("telasuporte.lojavirtual.msg"));
		builder.append(criarBotaoLojaGalnotix());
		builder.append(R.get("telasuporte.facebook.msg"));
		builder.append(criarBotaoFacebook());
		builder.append(R.get("telasuporte.youtube.msg"));
		builder.append(criarBotaoYoutube());
		
		return builder.getPanel();
	}
	
	private JButton criarBotaoLojaGalnotix() {
		JButton botao = new JButton();
		botao.setIcon(new ImageIcon(getClass().getResource("/images/logo_link.png")));
		botao.setHorizontalTextPosition(SwingConstants.RIGHT);
		botao.setHorizontalAlignment(SwingConstants.LEFT);
		botao.setIconTextGap(10);
		botao.setText(R.get("telasuporte.lojavirtual.botao"));
		// The larger right inset widens the button beyond its text.
		botao.setMargin(new Insets(10, 10, 10, 30));
		botao.addActionListener(e -> WebBrowserUtil.openWebpage("http://loja.fabricante.example/"));
		return botao;
	}
	
	/**
	 * Same layout as the store button; only the icon, text key and opened page differ.
	 */
	private JButton criarBotaoFacebook() {
		JButton botao = new JButton();
		botao.setIcon(new ImageIcon(getClass().getResource("/images/facebook.png")));
		botao.setHorizontalTextPosition(SwingConstants.RIGHT);
		botao.setHorizontalAlignment(SwingConstants.LEFT);
		botao.setIconTextGap(10);
		botao.setText(R.get("telasuporte.facebook.botao"));
		botao.setMargin(new Insets(10, 10, 10, 30));
		botao.addActionListener(e -> WebBrowserUtil.openWebpage("http://facebook.fabricante.example/"));
		return botao;
	}
	
	/**
	 * Same layout as the store button; only the icon, text key and opened page differ.
	 */
	private JButton criarBotaoYoutube() {
		JButton botao = new JButton();
		botao.setIcon(new ImageIcon(getClass().getResource("/images/youtube.png")));
		botao.setHorizontalTextPosition(SwingConstants.RIGHT);
		botao.setHorizontalAlignment(SwingConstants.LEFT);
		botao.setIconTextGap(10);
		botao.setText(R.get("telasuporte.youtube.botao"));
		botao.setMargin(new Insets(10, 10, 10, 30));
		botao.addActionListener(e -> WebBrowserUtil.openWebpage("http://youtube.fabricante.example/"));
		return botao;
	}
	
	
	/**
	 * Picks the first open module in the order datalogger, PowerGrip map, ECU map and switches to
	 * its tab; only when none is open does it reload the opening screen.
	 */
	private void fechar() {
		TelaPrincipal telaPrincipal = TelaPrincipal.instance;
		if (telaPrincipal.isDatalogLogAberto()) {
			telaPrincipal.setarTabModulo(ModuloEnum.DATALOGGER);
		} else if (telaPrincipal.isMapaPowerGripAberto()) {
			telaPrincipal.setarTabModulo(ModuloEnum.POWERGRIP);
		} else if (telaPrincipal.isMapaAberto()) {
			telaPrincipal.setarTabModulo(ModuloEnum.ECUMANAGER);
		} else {
			// The outer turn disables the button and shows the wait cursor; the inner invokeLater
			// runs in a later turn so that change can paint before abrirTelaAbertura occupies the
			// event thread, and finally restores both even if it throws.
			SwingUtilities.invokeLater(() -> {
				botaoFechar.setEnabled(false);
				getPanel().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				SwingUtilities.invokeLater(() -> {
					try {
						telaPrincipal.abrirTelaAbertura();
					} finally {
						getPanel().setCursor(Cursor.getDefaultCursor());
						botaoFechar.setEnabled(true);
					}
				});
			});
		}
	}
}
