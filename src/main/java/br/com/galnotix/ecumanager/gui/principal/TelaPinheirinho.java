/*
 * Shows a modal black dialog with live drag-race timings from MotorMonitor: 0-100 km/h, then 60
 * ft, 330 ft, 1/8 mile, 1000 ft and 1/4 mile times with their speeds, plus three best-time
 * records. The constructor builds every label and registers an ECU listener. abrir starts a
 * background polling thread and then blocks in the modal setVisible call. The thread and the
 * dialog share the monitorar flag: fechar (Escape or device disconnect) clears it and hides the
 * dialog, which ends the polling loop and lets abrir finish and remove the listener.
 */
package br.com.galnotix.ecumanager.gui.principal;

import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcuListener;
import br.com.galnotix.ecumanager.ecu.TipoConexaoEcu;
import br.com.galnotix.ecumanager.gui.monitoramento.data.MonitoramentoEnum;
import br.com.galnotix.ecumanager.gui.monitoramento.data.MotorMonitor;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Modo pinheirinho =)
 * 
 *
 */
public class TelaPinheirinho {

    private JDialog tela;

    private JLabel lblTempo_0_100;

    private JLabel lblTempo_60ft;
    private JLabel lblVelocidade_60ft;

    private JLabel lblTempo_330ft;
    private JLabel lblVelocidade_330ft;

    private JLabel lblTempo_1_8_mile;
    private JLabel lblVelocidade_1_8_mile;

    private JLabel lblTempo_1000ft;
    private JLabel lblVelocidade_1000ft;

    private JLabel lblTempo_1_4_mile;
    private JLabel lblVelocidade_1_4_mile;

    private JLabel lblRecordeTempo_0_100;
    private JLabel lblRecordeTempo_1_8_mile;
    private JLabel lblRecordeTempo_1_4_mile;

    /**
     * Loop condition for the polling thread: set true in abrir, and cleared by fechar and again
     * once the modal dialog returns.
     */
    private boolean monitorar;

    /**
     * Kept in a field so abrir can remove this same instance from ComunicadorEcu's listener list
     * after the dialog closes.
     */
    private ComunicadorEcuListener ecuListener;

    public TelaPinheirinho(Window parent) {
	// A single filled column stacks the timing content above the strip of records.
	DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref"));
	builder.append(criarPanelConteudo());
	builder.append(criarPanelRecordes());
	builder.border(Borders.DLU4);

	JPanel panel = builder.getPanel();
	// Opaque black background behind both panels; without setOpaque(true) the colour would not be
	// painted.
	panel.setBackground(Color.BLACK);
	panel.setOpaque(true);

	tela = new JDialog(parent);
	tela.add(panel);
	tela.setTitle(R.get("pinheirinho.title"));
	// Modal, so setVisible(true) in abrir blocks its caller until the dialog is hidden.
	tela.setModal(true);
	tela.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	tela.setResizable(false);
	tela.pack();
	tela.setLocationRelativeTo(parent);

	// Only disconnection matters: losing the device closes the screen, and through fechar also
	// stops polling.
	ecuListener = new ComunicadorEcuListener() {
	    @Override
	    public void dispositivoConectado(TipoConexaoEcu tipoConexaoEcu) {
	    }

	    @Override
	    public void dispositivoDesconectado(TipoConexaoEcu tipoConexaoEcu) {
		fechar();
	    }
	};

	// Registered here but removed only at the end of abrir, after the dialog has closed.
	ComunicadorEcu.getCurrentInstance().getListeners().add(ecuListener);

	tratarEscFechar();
    }

    private JPanel criarPanelConteudo() {
	// One vertically centred row: image on the left, data panel in the centre, image on the right.
	DefaultFormBuilder builder = new DefaultFormBuilder(
		new FormLayout("pref, 4dlu, pref, 4dlu, pref", "center:pref"));

	builder.append(criarImgPinheirinho());
	builder.append(criarPanelPapel());
	builder.append(criarImgBandeira());

	return builder.getPanel();
    }

    private JLabel criarImgPinheirinho() {
	return new JLabel(new ImageIcon(getClass().getResource("/images/pinheirinho.png")));
    }

    private JLabel criarImgBandeira() {
	return new JLabel(new ImageIcon(getClass().getResource("/images/bandeira.png")));
    }

    private JLabel criarImgLogoGalnotix() {
	return new JLabel(new ImageIcon(getClass().getResource("/images/logo_pb.png")));
    }

    private JPanel criarPanelPapel() {
	DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow"));
	builder.append(criarImgLogoGalnotix());
	builder.append(criarPanelDados());
	builder.border(Borders.DLU4);

	JPanel panel = builder.getPanel();
	// Yellow background (RGB 240, 230, 140) with a DLU4 border around the logo and the data.
	panel.setBackground(new Color(240, 230, 140));
	panel.setOpaque(true);

	return panel;
    }

    private JPanel criarPanelDados() {
	// These texts are only initial placeholders; the first update posted by abrir's polling thread
	// replaces each one.
	lblTempo_0_100 = criarLabelGrande("20,1 s");

	lblTempo_60ft = criarLabelGrande("1,9 s");
	lblVelocidade_60ft = criarLabelGrande("52 Km/h");

	lblTempo_330ft = criarLabelMedio("4,8 s");
	lblVelocidade_330ft = criarLabelMedio("138 Km/h");

	lblTempo_1_8_mile = criarLabelGrande("7,0 s");
	lblVelocidade_1_8_mile = criarLabelGrande("185 Km/h");

	lblTempo_1000ft = criarLabelMedio("8,8 s");
	lblVelocidade_1000ft = criarLabelMedio("226 Km/h");

	lblTempo_1_4_mile = criarLabelGrande("10,4 s");
	lblVelocidade_1_4_mile = criarLabelGrande("260 Km/h");

	// Seven columns: caption, time (right-aligned, growing), "@" caption, speed (right-aligned,
	// growing), with 4dlu gaps between them.
	DefaultFormBuilder builder = new DefaultFormBuilder(
		new FormLayout("pref, 4dlu, right:pref:grow, 4dlu, pref, 4dlu, right:pref:grow"));

	// The 0-100 row has no speed, so its caption spans three columns and an empty-text label is
	// paired with the time.
	builder.append(criarLabelGrande(R.get("pinheirinho.0_100_kmh") + ":"), 3);
	builder.append("", lblTempo_0_100);

	// The separator spans all seven columns and splits the 0-100 figure from the distance rows.
	builder.append(new JSeparator(JSeparator.HORIZONTAL), 7);

	// Fonts alternate by row: 60 ft, 1/8 mile and 1/4 mile are large, while 330 ft and 1000 ft are
	// medium.
	builder.append(criarLabelGrande(R.get("pinheirinho.60_ft") + ":"), lblTempo_60ft);
	builder.append(criarLabelGrande("@"), lblVelocidade_60ft);

	builder.append(criarLabelMedio(R.get("pinheirinho.330_ft") + ":"), lblTempo_330ft);
	builder.append(criarLabelMedio("@"), lblVelocidade_330ft);

	builder.append(criarLabelGrande(R.get("pinheirinho.1_8_mile") + ":"), lblTempo_1_8_mile);
	builder.append(criarLabelGrande("@"), lblVelocidade_1_8_mile);

	builder.append(criarLabelMedio(R.get("pinheirinho.1000_ft") + ":"), lblTempo_1000ft);
	builder.append(criarLabelMedio("@"), lblVelocidade_1000ft);

	builder.append(criarLabelGrande(R.get("pinheirinho.1_4_mile") + ":"), lblTempo_1_4_mile);
	builder.append(criarLabelGrande("@"), lblVelocidade_1_4_mile);

	return builder.getPanel();
    }

    private JLabel criarLabelGrande(String texto) {
	JLabel lbl = new JLabel(texto);

	Font f = lbl.getFont();
	// Derives from the look-and-feel font, 6 points larger; for example, a 12 pt default gives 18
	// pt.
	lbl.setFont(f.deriveFont(f.getSize() + 6f));

	return lbl;
    }

    private JLabel criarLabelMedio(String texto) {
	JLabel lbl = new JLabel(texto);

	Font f = lbl.getFont();
	// 3 points larger; for example, 12 pt becomes 15 pt.
	lbl.setFont(f.deriveFont(f.getSize() + 3f));

	return lbl;
    }

    private JPanel criarPanelRecordes() {
	// Placeholders that the polling thread replaces; format leaves a record blank when its value
	// is outside (0, 20].
	lblRecordeTempo_0_100 = criarLabelRecordeGrande("99,9");
	lblRecordeTempo_1_8_mile = criarLabelRecordeGrande("99,9");
	lblRecordeTempo_1_4_mile = criarLabelRecordeGrande("99,9");

	DefaultFormBuilder builder = new DefaultFormBuilder(
		new FormLayout("fill:min:grow, 3dlu, fill:min:grow, 3dlu, fill:min:grow"));

	builder.append(criarPanelRecorde(R.get("pinheirinho.0_100_kmh"), lblRecordeTempo_0_100));
	builder.append(criarPanelRecorde(R.get("pinheirinho.1_8_mile"), lblRecordeTempo_1_8_mile));
	builder.append(criarPanelRecorde(R.get("pinheirinho.1_4_mile"), lblRecordeTempo_1_4_mile));

	return builder.getPanel();
    }

    private JLabel criarLabelRecorde(String texto) {
	JLabel lbl = new JLabel(texto);

	Font f = lbl.getFont();
	lbl.setForeground(Color.WHITE);
	lbl.setFont(f.deriveFont(f.getSize() + 4f));
	lbl.setFont(f.deriveFont(f.BOLD));

	return lbl;
    }

    private JLabel criarLabelRecordeGrande(String texto) {
	JLabel lbl = new JLabel(texto);

	Font f = lbl.getFont();
	lbl.setForeground(Color.WHITE);
	// 12 points larger, so the record digits are the biggest text on screen; for example, 12 pt
	// becomes 24 pt.
	lbl.setFont(f.deriveFont(f.getSize() + 12f));

	return lbl;
    }

    private JPanel criarPanelRecorde(String texto, JLabel lbl) {
	// The bottom-aligned row puts the description, the record value and the "s" unit on the row's
	// bottom edge.
	DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, right:min:grow, 4dlu, pref",
		"bottom:pref"));
	builder.append(criarPanelDescricaoRecorde(texto));
	builder.append(lbl);
	builder.append(criarLabelRecorde("s"));
	builder.border(Borders.DLU4);

	JPanel panel = builder.getPanel();
	panel.setBackground(Color.RED);
	panel.setOpaque(true);

	return panel;
    }

    private JPanel criarPanelDescricaoRecorde(String texto) {
	DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref", "pref, pref"));
	// The caption from key pinheirinho.recorde goes first, then two empty labels, and then the
	// record's title.
	builder.append(criarLabelRecorde(R.get("pinheirinho.recorde")), new JLabel(), new JLabel());
	builder.append(criarLabelRecorde(texto));
	return builder.getPanel();
    }

    private void tratarEscFechar() {
	// WHEN_IN_FOCUSED_WINDOW makes Escape work whichever component in the dialog has focus.
	tela.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
		.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Fechar");
	tela.getRootPane().getActionMap().put("Fechar", new AbstractAction() {
	    public void actionPerformed(ActionEvent e) {
		fechar();
	    }
	});
    }

    public void abrir() {

	// Set before the thread starts, so the thread's first loop check passes.
	monitorar = true;

	// Polling runs off the event thread, so the modal setVisible below can block while values keep
	// arriving.
	new Thread(() -> {

	    MotorMonitor motorMonitor = MotorMonitor.getInstance();
	    // "#0" prints whole numbers with DecimalFormat's default HALF_EVEN rounding: 52.6 gives 53
	    // and 52.5 gives 52.
	    DecimalFormat velocidadeFormat = new DecimalFormat("#0");

	    while (monitorar) {
		try {
		    // Called on every pass, before the values are read.
		    motorMonitor.iniciarMonitoramento();

		    float tempo_0_100 = (float) motorMonitor.get(MonitoramentoEnum.D2_DD_TEMPO_0_A_100_KM_H);
		    float tempo_60ft = (float) motorMonitor.get(MonitoramentoEnum.D2_DD_TEMPO_60_PES);
		    float velocidade_60ft = (float) motorMonitor.get(MonitoramentoEnum.D1_DD_VELOCIDADE_60_PES);
		    float tempo_330ft = (float) motorMonitor.get(MonitoramentoEnum.D2_DD_TEMPO_330_PES);
		    float velocidade_330ft = (float) motorMonitor.get(MonitoramentoEnum.D1_DD_VELOCIDADE_330_PES);
		    float tempo_1_8_mile = (float) motorMonitor.get(MonitoramentoEnum.D2_DD_TEMPO_1_8_MILE);
		    float velocidade_1_8_mile = (float) motorMonitor
			    .get(MonitoramentoEnum.D1_DD_VELOCIDADE_1_8_MILE);
		    float tempo_1000ft = (float) motorMonitor.get(MonitoramentoEnum.D2_DD_TEMPO_1000_PES);
		    float velocidade_1000ft = (float) motorMonitor
			    .get(MonitoramentoEnum.D1_DD_VELOCIDADE_1000_PES);
		    float tempo_1_4_mile = (float) motorMonitor.get(MonitoramentoEnum.D2_DD_TEMPO_1_4_MILE);
		    float velocidade_1_4_mile = (float) motorMonitor
			    .get(MonitoramentoEnum.D1_DD_VELOCIDADE_1_4_MILE);

		    float recordeTempo_0_100 = (float) motorMonitor
			    .get(MonitoramentoEnum.D2_DD_BEST_TEMPO_0_A_100_KM_H);
		    float recordeTempo_1_8_mile = (float) motorMonitor
			    .get(MonitoramentoEnum.D2_DD_BEST_TEMPO_1_8_MILE);
		    float recordeTempo_1_4_mile = (float) motorMonitor
			    .get(MonitoramentoEnum.D2_DD_BEST_TEMPO_1_4_MILE);

		    // Label text is set on the event thread; the float locals are new on each pass, which
		    // lets the lambda capture them.
		    SwingUtilities.invokeLater(() -> {
			lblTempo_0_100.setText(format(tempo_0_100) + " s");
			lblTempo_60ft.setText(format(tempo_60ft) + " s");
			lblVelocidade_60ft.setText(velocidadeFormat.format(velocidade_60ft) + " km/h");
			lblTempo_330ft.setText(format(tempo_330ft) + " s");
			lblVelocidade_330ft.setText(velocidadeFormat.format(velocidade_330ft) + " km/h");
			lblTempo_1_8_mile.setText(format(tempo_1_8_mile) + " s");
			lblVelocidade_1_8_mile.setText(velocidadeFormat.format(velocidade_1_8_mile) + " km/h");
			lblTempo_1000ft.setText(format(tempo_1000ft) + " s");
			lblVelocidade_1000ft.setText(velocidadeFormat.format(velocidade_1000ft) + " km/h");
			lblTempo_1_4_mile.setText(format(tempo_1_4_mile) + " s");
			lblVelocidade_1_4_mile.setText(velocidadeFormat.format(velocidade_1_4_mile) + " km/h");
			lblRecordeTempo_0_100.setText(format(recordeTempo_0_100));
			lblRecordeTempo_1_8_mile.setText(format(recordeTempo_1_8_mile));
			lblRecordeTempo_1_4_mile.setText(format(recordeTempo_1_4_mile));
		    });

		    // About two refreshes per second.
		    Thread.sleep(500);
		} catch (Exception ex) {
		    // A failed pass is printed and retried after 2 s, so a read error never ends the loop;
		    // only monitorar does.
		    ex.printStackTrace();
		    try {
			// Aguarda um pouco antes de fazer uma nova tentativa
			Thread.sleep(2000);
		    } catch (InterruptedException e) {
			e.printStackTrace();
		    }
		}
	    }

	    // Reached once monitorar is false, after the last pass finishes.
	    motorMonitor.finalizarMonitoramento();

	}).start();

	// Blocks here until the modal dialog is hidden or closed.
	tela.setVisible(true);
	// Also covers the title-bar close, which disposes the dialog without calling fechar.
	monitorar = false;

	ComunicadorEcu.getCurrentInstance().getListeners().remove(ecuListener);
    }

    /**
     * Formats times and records; it is also applied to the three record values, which carry no
     * unit.
     */
    private String format(float valor) {
	// Valores acima de 20 ou nao positivos ficam em branco
	if (valor > 20 || valor <= 0) {
	    return "";
	}

	// One decimal place using the default locale's separator; for example, 10.44 becomes 10.4 (or
	// 10,4), and 7 becomes 7.0.
	return String.format("%.01f", valor);
    }

    private void fechar() {
	// Clearing the flag before hiding lets the polling thread exit; hiding returns control to
	// abrir.
	monitorar = false;
	tela.setVisible(false);
    }

}
