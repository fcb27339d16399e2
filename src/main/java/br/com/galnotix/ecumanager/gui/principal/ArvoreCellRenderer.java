/*
 * Paints each node of a JTree whose nodes are ItemOpcao objects. The icon is picked from the
 * node's ItemOpcaoCor, and the text colour and bold or plain font depend on the node's flags and
 * children. The background for unselected nodes shows whether the tree holds keyboard focus. All
 * icons are fetched once per renderer instance.
 */
package br.com.galnotix.ecumanager.gui.principal;

import br.com.galnotix.ecumanager.gui.control.ControlConstantes;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.FocusManager;
import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Representa o CellRenderer da árvore principal!
 *
 */
public class ArvoreCellRenderer extends DefaultTreeCellRenderer {

    private final Icon iconAzul = ItemOpcaoCor.AZUL.getSmallIcon();
    private final Icon iconAmarelo = ItemOpcaoCor.AMARELO.getSmallIcon();
    private final Icon iconVermelho = ItemOpcaoCor.VERMELHO.getSmallIcon();
    private final Icon iconVerde = ItemOpcaoCor.VERDE.getSmallIcon();
    private final Icon iconVerdeClaro = ItemOpcaoCor.VERDE_CLARO.getSmallIcon();
    private final Icon iconLaranja = ItemOpcaoCor.LARANJA.getSmallIcon();
    private final Icon iconRoxo = ItemOpcaoCor.ROXO.getSmallIcon();
    /**
     * ROXO_MAPA_BASICO nodes get the same small icon as ROXO.
     */
    private final Icon iconRoxoMapaBasico = ItemOpcaoCor.ROXO.getSmallIcon();
    private final Icon iconVioleta = ItemOpcaoCor.VIOLETA.getSmallIcon();
    private final Icon iconCinza = ItemOpcaoCor.CINZA.getSmallIcon();
    private final Icon iconCinzaAssistente = ItemOpcaoCor.CINZA_ASSISTENTE.getSmallIcon();

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        ItemOpcao opcao = (ItemOpcao) value;
        Icon icone = null;

        switch (opcao.getCor()) {
            case AZUL:
                icone = iconAzul;
                break;
            case AMARELO:
                icone = iconAmarelo;
                break;
            case VERMELHO:
                icone = iconVermelho;
                break;
            case VERDE:
                icone = iconVerde;
                break;
            case VERDE_CLARO:
                icone = iconVerdeClaro;
                break;
            case LARANJA:
                icone = iconLaranja;
                break;
            case ROXO:
                icone = iconRoxo;
                break;
            case ROXO_MAPA_BASICO:
                icone = iconRoxoMapaBasico;
                break;
            case VIOLETA:
                icone = iconVioleta;
                break;
            case CINZA:
                icone = iconCinza;
                break;
            case CINZA_ASSISTENTE:
                icone = iconCinzaAssistente;
                break;
        }

        // && binds before ||: a node is drawn in the plain label colour when it is opcaoComum, or
        // when it has no children and is not opcaoUnica. For example, a leaf marked opcaoUnica
        // gets its own colour.
        if (opcao.isOpcaoComum() || opcao.getFilhos().size() == 0 && !opcao.isOpcaoUnica()) {
            setTextNonSelectionColor(UIManager.getColor("Label.color"));
        } else {
            // Yellow nodes use a brownish tone for their text instead of the raw yellow value.
            if (opcao.getCor() == ItemOpcaoCor.AMARELO) {
                setTextNonSelectionColor(new Color(184, 115, 51));
            } else {
                setTextNonSelectionColor(opcao.getCor().getValue());
            }
        }

        // Both colours must be set before the super call, because DefaultTreeCellRenderer applies
        // the non-selection colours inside it.
        if (FocusManager.getCurrentManager().getFocusOwner() == tree) {
            setBackgroundNonSelectionColor(ControlConstantes.COR_FOCO);
        } else {
            setBackgroundNonSelectionColor(UIManager.getColor("Tree.background"));
        }

        // The icon and text are set after the super call, which would otherwise replace them with
        // the default leaf or folder icon and value.toString(); if no case matched, the default
        // icon stays.
        Component c = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

        if (icone != null) {
            setIcon(icone);
        }

        setText(opcao.getTitulo());

        Font f = getFont();

        // The same rule as the text colour picks the style. Each call builds the font with an
        // explicit style, so bold left over from an earlier cell never leaks into a plain one.
        if (opcao.isOpcaoComum() || opcao.getFilhos().size() == 0 && !opcao.isOpcaoUnica()) {
            setFont(new Font(f.getName(), Font.PLAIN, f.getSize()));
        } else {
            setFont(new Font(f.getName(), Font.BOLD, f.getSize()));
        }

        return c;
    }
}
