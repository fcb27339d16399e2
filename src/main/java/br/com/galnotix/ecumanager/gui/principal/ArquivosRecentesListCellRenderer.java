/*
 * Renders each entry of a recent-files list as its own small panel: a type icon, the bold name
 * with the date beside it, and the italic path underneath. Selection, row parity and focus decide
 * the background and border. The path is shortened to the bare file name when the file sits
 * directly in the folder configured for its type. A single date formatter is shared by every cell
 * drawn by one renderer instance.
 */
package br.com.galnotix.ecumanager.gui.principal;

import br.com.galnotix.ecumanager.config.ArquivoRecenteItem;
import br.com.galnotix.ecumanager.config.GerenciadorConfiguracao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class ArquivosRecentesListCellRenderer extends DefaultListCellRenderer {

    /**
     * One formatter per renderer, reused for every date label, giving day/month/year followed by
     * 24-hour time.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // A fresh panel is built on every call, so nothing carries over between cells; the value
        // must be an ArquivoRecenteItem or the cast throws.
        JPanel panel = criarPanel((ArquivoRecenteItem) value);
        panel.setOpaque(true);
        if (isSelected) {
            panel.setBackground(new Color(195, 212, 232));
            panel.setForeground(UIManager.getColor("Label.foreground"));
        } else {
            // Unselected rows alternate: index 0 pale yellow, 1 the list background, 2 pale yellow
            // again, and so on.
            if (index % 2 == 0) {
                panel.setBackground(new Color(255, 255, 220));
            } else {
                panel.setBackground(list.getBackground());
            }
            panel.setForeground(list.getForeground());
        }

        Border border = null;
        if (cellHasFocus) {
            // The selected-and-focused border is tried first; if the look and feel defines none,
            // the plain focus border is used.
            if (isSelected) {
                border = UIManager.getBorder("List.focusSelectedCellHighlightBorder");
            }
            if (border == null) {
                border = UIManager.getBorder("List.focusCellHighlightBorder");
            }
        } else {
            // Cells without focus keep a one-pixel empty inset around their content.
            border = new EmptyBorder(1, 1, 1, 1);
        }

        panel.setBorder(border);

        return panel;
    }

    private JPanel criarPanel(ArquivoRecenteItem item) {
        String endereco = tratarExibicaoEndereco(item);

        // Name and date share the first row, with the date column growing to fill the width; the
        // path goes on a later row and spans all three columns.
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("100dlu, 4dlu, fill:pref:grow", " pref, 1dlu, pref"));

        builder.append(criarLabelNomeMapa(item.getNome()), criarLabelData(item.getData()));
        builder.nextRow();
        builder.append(criarLabelEndereco(endereco), 3);

        // Outer layout places the icon to the left of the text panel, with a 4dlu border around
        // both.
        DefaultFormBuilder builderComImage = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref"));
        builderComImage.append(criarImgIcone(item.getTipo()));
        builderComImage.append(builder.getPanel());
        builderComImage.border(Borders.DLU4);

        return builderComImage.getPanel();
    }

    private String tratarExibicaoEndereco(ArquivoRecenteItem item) {
        String tipo = item.getTipo();
        GerenciadorConfiguracao configuracao = GerenciadorConfiguracao.getCurrentInstance();
        String enderecoPadrao;
        try {
            // Types M, L and P map to the configured maps, log and PowerGrip folders. Any other
            // type, or any exception while reading the configuration, leaves the prefix empty, and
            // then the full path is shown.
            switch (tipo) {
                case "M":
                    enderecoPadrao = configuracao.getLocalMapas().getAbsolutePath();
                    break;
                case "L":
                    enderecoPadrao = configuracao.getLocalLog().getAbsolutePath();
                    break;
                case "P":
                    enderecoPadrao = configuracao.getLocalPowerGrip().getAbsolutePath();
                    break;
                default:
                    enderecoPadrao = "";
            }
        } catch (Exception ex) {
            enderecoPadrao = "";
        }

        File arq = new File(item.getEndereco());
        String retorno;

        // Example: with default folder /data/mapas and the path /data/mapas/a.map, the parent
        // matches, so the prefix plus one separator character is cut and a.map is shown. For
        // /data/mapas/x/a.map the parent differs, so the full path is kept.
        if (enderecoPadrao.equals("") || !arq.getParent().equals(enderecoPadrao)) {
            retorno = item.getEndereco();
        } else {
            retorno = item.getEndereco().substring(enderecoPadrao.length()+1);
        }
        return retorno;
    }

    private JLabel criarImgIcone(String tipo) {
        String img = "";
        switch (tipo) {
            case "M":
                img = "/images/item_mapa.png";
                break;
            case "L":
                img = "/images/item_log.png";
                break;
            case "P":
                img = "/images/item_redecam.png";
                break;
        }
        // The icon resource follows the same M/L/P type codes used for the path prefix.
        JLabel lbl = new JLabel(new ImageIcon(getClass().getResource(img)));
        lbl.setBorder(new EmptyBorder(2, 4, 2, 2));
        return lbl;
    }

    private JLabel criarLabelNomeMapa(String texto) {
        JLabel lbl = new JLabel(texto);
        Font f = lbl.getFont();
        lbl.setFont(new Font(f.getName(), Font.BOLD, f.getSize()));
        return lbl;
    }

    private JLabel criarLabelData(Date data) {
        return new JLabel(R.get("telaabertura.arquivosrecentes_data") + ": " + dateFormat.format(data));
    }

    private JLabel criarLabelEndereco(String texto) {
        JLabel lbl = new JLabel(texto);
        Font f = lbl.getFont();
        lbl.setFont(new Font(f.getName(), Font.ITALIC, f.getSize()));
        lbl.setForeground(Color.DARK_GRAY);
        return lbl;
    }

}
