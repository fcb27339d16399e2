/*
 * Shows which maps a log carries (main and power grip), lets the user load them into the main
 * window, or clears them from the log. The constructor builds the whole panel first, because
 * atualizarStatus writes to the status labels and buttons that panel building assigns to fields.
 * After that, atualizarStatus runs on construction, on setLog and after removal, so labels and
 * buttons always follow whether the current Log has a non-null map of each kind. Button actions
 * are queued with SwingUtilities.invokeLater and read the log held at that moment, not the one
 * given when the panel was built.
 */
package br.com.galnotix.ecumanager.datalogger;

import br.com.galnotix.ecumanager.datalogger.data.Log;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.principal.ModuloEnum;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class LogMapaPanel {

    private final JPanel panel;
    /**
     * Replaced through setLog; while null, opening does nothing and the status display keeps its
     * previous state.
     */
    private Log log;
    /**
     * Both buttons start disabled and are enabled by atualizarStatus only when at least one map is
     * present.
     */
    private JButton botaoAbrir, botaoRemover;
    private JLabel lblStatusMapaPrincipal;
    private JLabel lblStatusMapaPowerGrip;

    public LogMapaPanel(Log log) {
        this.log = log;

        // Must run before atualizarStatus, since it assigns the labels and buttons that method
        // uses.
        panel = criarPanelDados();

        atualizarStatus();
    }

    private JPanel criarPanelDados() {
        // mapas disponíveis
        // [√] principal
        // [x] power grip
        //
        // aviso
        // botão abrir
        // botão remover

        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:min:grow",
                "pref, 4dlu, pref, 15dlu, pref, 15dlu, fill:20dlu, 15dlu, fill:20dlu"));

        JPanel panel = builder.getPanel();

        // mapas disponíveis
        builder.appendTitle(R.get("teladatalogger.mapa.mapasdisponiveislog"));
        builder.nextRow();
        builder.append(criarPanelStatus());
        builder.nextRow();

        // aviso
        builder.append(criarPanelAvisoMapaLog());
        builder.nextRow();

        // botão abrir
        builder.append(criarBotaoAbrir());
        builder.nextRow();

        // botão remover
        builder.append(criarBotaoRemover());

        // The border is applied to the builder's panel, which is the same object captured above
        // and returned.
        builder.border(Borders.DLU9);

        return panel;
    }

    private JPanel criarPanelStatus() {
        // No row spec is given, so the builder adds rows as components come in; each map takes one
        // line of icon, name and status label.
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref, 6dlu, pref"));

        builder.append(new JLabel(new ImageIcon(getClass().getResource("/images/ler_abertura.png"))));
        builder.append(R.get("teladatalogger.mapa.mapaprincipal"));
        // The label is kept in a field so atualizarStatus can recolour and retitle it later.
        builder.append(lblStatusMapaPrincipal = criarLabelStatusMapa());

        builder.append(new JLabel(new ImageIcon(getClass().getResource("/images/ler_powergrip_abertura.png"))));
        builder.append(R.get("teladatalogger.mapa.mapapowergrip"));
        builder.append(lblStatusMapaPowerGrip = criarLabelStatusMapa());

        return builder.getPanel();
    }

    private JLabel criarLabelStatusMapa() {
        // Starts as "not available" without the " - " prefix that aplicarStatus adds once a status
        // is applied.
        JLabel lbl = new JLabel(R.get("teladatalogger.mapa.naodisponivel"));
        lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));

        return lbl;
    }

    private JPanel criarPanelAvisoMapaLog() {
        ImageIcon img = new ImageIcon(getClass().getResource("/images/info.png"));

        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref"));

        builder.append(new JLabel(img));
        builder.appendTitle(R.get("teladatalogger.mapa.msgavisomapalog"));

        return builder.getPanel();
    }

    private JButton criarBotaoAbrir() {
        JButton botao = new JButton(R.get("teladatalogger.mapa.botaoabrirmapas"));
        botao.setIcon(new ImageIcon(getClass().getResource("/images/abrir_small.png")));
        botao.setMnemonic(R.getChar("teladatalogger.mapa.botaoabrirmapas_key"));
        botao.setEnabled(false);
        // The action is deferred to a later event-queue turn rather than run inside the click
        // handler.
        botao.addActionListener(e -> {
            SwingUtilities.invokeLater(this::abrirMapas);
        });

        botaoAbrir = botao;

        return botao;
    }

    private JButton criarBotaoRemover() {
        JButton botao = new JButton(R.get("teladatalogger.mapa.botaoremovermapas"));
        botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/remover.png")));
        botao.setMnemonic(R.getChar("teladatalogger.mapa.botaoremovermapas_key"));
        botao.setEnabled(false);
        botao.addActionListener(e -> {
            SwingUtilities.invokeLater(this::removerMapas);
        });

        botaoRemover = botao;

        return botao;
    }

    private void abrirMapas() {
        if (log == null) {
            return;
        }

        // A map counts as available only when the log holds a non-null object for it.
        boolean mapaPrincipalDisponivel = log.getMapa() != null;
        boolean mapaPowerGripDisponivel = log.getMapaPowerGrip() != null;
        // Only maps the log can supply are reported as already open, so an open map of a kind the
        // log lacks triggers no warning.
        boolean mapaPrincipalAberto = TelaPrincipal.instance.isMapaAberto() && mapaPrincipalDisponivel;    // verifica se isAberto() e se tem mapa no log
        boolean mapaPowerGripAberto = TelaPrincipal.instance.isMapaPowerGripAberto() && mapaPowerGripDisponivel;    // verifica se isAberto() e se tem mapa no log

        // verificar se possui algum mapa aberto
        // uma tela de atenção será exibida informando que um mapa já está aberto
        // serão exibidos botões para cancelar operação ou substituir o mapa de acordo com os mapas abertos
        if (mapaPrincipalAberto || mapaPowerGripAberto) {
            StringBuilder msg = new StringBuilder();
            msg.append(R.get("teladatalogger.mapa.msgmapaaberto1")).append("\n");

            if (mapaPrincipalAberto) {
                msg.append(" - ").append(R.get("teladatalogger.mapa.mapaprincipal")).append("\n");
            }

            if (mapaPowerGripAberto) {
                msg.append(" - ").append(R.get("teladatalogger.mapa.mapapowergrip")).append("\n");
            }

            msg.append("\n");
            msg.append(R.get("teladatalogger.mapa.msgmapaaberto2"));

            // TODO: se abrir apenas um mapa e cancelar não será possível abrir o outro
            // cancelar operação, substituir
            Object[] options = {
                    R.get("teladatalogger.mapa.cancelaroperacao"),
                    R.get("teladatalogger.mapa.substituir")
            };
            // The "cancel" option is index 0 and the default; "replace" is index 1.
            int resp = JOptionPane.showOptionDialog(TelaPrincipal.instance.getTela(),
                    msg.toString(),
                    R.get("msg.atencao"),
                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                    null, options, options[0]);

            // Any answer except "replace", including closing the dialog (which returns -1), aborts
            // without opening anything.
            if (resp != 1) {
                return;
            }
        }

        // Each map is opened in its own try block, so a failure loading the main map is reported
        // and the power grip map is still attempted.
        if (mapaPrincipalDisponivel) {
            try {
                TelaPrincipal.instance.abrirMapaArquivo(log.getMapa(), "");
                // Only the main map switches the main window to the ECUMANAGER module tab; the
                // power grip map opens without a tab change.
                TelaPrincipal.instance.setarTabModulo(ModuloEnum.ECUMANAGER);
            } catch (Exception ex) {
                TrataErro.tratar(ex);
            }
        }

        if (mapaPowerGripDisponivel) {
            try {
                TelaPrincipal.instance.abrirMapaArquivoPowerGrip(log.getMapaPowerGrip(), "");
            } catch (Exception ex) {
                TrataErro.tratar(ex);
            }
        }
    }

    private void removerMapas() {
        // Both maps are cleared together; afterwards atualizarStatus turns both labels red and
        // disables both buttons.
        log.setMapa(null);
        log.setMapaPowerGrip(null);

        atualizarStatus();
    }

    public void setLog(Log log) {
        this.log = log;
        // Refreshes the display at once so labels and buttons match the new log.
        atualizarStatus();
    }

    private void atualizarStatus() {
        if (log == null) {
            return;
        }

        boolean mapaPrincipalDisponivel = log.getMapa() != null;
        boolean mapaPowerGripDisponível = log.getMapaPowerGrip() != null;

        aplicarStatus(lblStatusMapaPrincipal, mapaPrincipalDisponivel);
        aplicarStatus(lblStatusMapaPowerGrip, mapaPowerGripDisponível);

        // Open and remove share one rule: enabled when either map exists, e.g. only a power grip
        // map present still enables both.
        botaoAbrir.setEnabled(mapaPrincipalDisponivel || mapaPowerGripDisponível);
        botaoRemover.setEnabled(mapaPrincipalDisponivel || mapaPowerGripDisponível);
    }

    private void aplicarStatus(JLabel lbl, boolean disponivel) {
        if (disponivel) {
            // Available is shown in green, not available in red, each with a " - " prefix.
            lbl.setText(" - " + R.get("teladatalogger.mapa.disponivel"));
            lbl.setForeground(Color.GREEN);
        } else {
            lbl.setText(" - " + R.get("teladatalogger.mapa.naodisponivel"));
            lbl.setForeground(Color.RED);
        }
    }

    public JPanel getPanel() {
        return panel;
    }
}
