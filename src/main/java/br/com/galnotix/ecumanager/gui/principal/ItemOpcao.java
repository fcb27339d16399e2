/*
 * A node of the options tree, holding a title, a colour, an optional panel, two display flags and
 * an ordered list of children. Identity rests only on an id taken from a static counter, so equals
 * and hashCode treat a clone as the node it was copied from. clonar copies the child structure
 * recursively but shares the panel. filtrarFilhos prunes the children in place, so filtering a
 * clone leaves the source tree whole.
 */
package br.com.galnotix.ecumanager.gui.principal;

import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;

import java.util.ArrayList;
import java.util.List;

public class ItemOpcao {

    /**
     * Increases by one on every construction, including inside clonar, where the new id is then
     * overwritten with the source's id.
     */
    public static int ID_GENERATOR = 0;

    private int id = ID_GENERATOR++;
    private String titulo;
    private ItemOpcaoCor cor = ItemOpcaoCor.CINZA;
    private PanelOpcao panel;
    private boolean opcaoUnica = false;
    private boolean opcaoComum = false;

    private List<ItemOpcao> filhos = new ArrayList<>();

    public ItemOpcao(String titulo) {
        this.titulo = titulo;
    }

    public ItemOpcao(String titulo, ItemOpcaoCor cor, PanelOpcao panel) {
        this.titulo = titulo;
        this.cor = cor;
        this.panel = panel;

        if (panel != null) {
            // Panels whose class lives in a package containing "powergrip", such as the traction
            // boost panel, do not get the expand button enabled.
            if (!panel.getClass().getPackage().getName().contains("powergrip")) {
                panel.habilitarBotaoExpandir();
            }
        }
    }

    public ItemOpcao(String titulo, ItemOpcaoCor cor, boolean opcaoUnica, PanelOpcao panel) {
        // Delegates to the three-argument constructor so the expand-button rule also applies here.
        this(titulo, cor, panel);
        this.opcaoUnica = opcaoUnica;
    }

    public ItemOpcao(String titulo, ItemOpcaoCor cor, boolean opcaoUnica, boolean opcaoComum, PanelOpcao panel) {
        this(titulo, cor, panel);
        this.opcaoUnica = opcaoUnica;
        this.opcaoComum = opcaoComum;
    }

    public ItemOpcao add(ItemOpcao filho) {
        filhos.add(filho);
        return this;
    }

    public ItemOpcao clonar() {
        ItemOpcao clone = new ItemOpcao(titulo, cor, opcaoUnica, opcaoComum, panel);
        // Copying the id keeps the clone equal to its source; each child is cloned in turn, while
        // the panel object is shared.
        clone.id = id;

        for (ItemOpcao filho : filhos) {
            ItemOpcao filhoClone = filho.clonar();
            clone.filhos.add(filhoClone);
        }

        return clone;
    }

    public void filtrarFilhos(String filtro) {
        // Loops over a snapshot array, so removing from filhos during the loop cannot break the
        // iteration.
        ItemOpcao[] arrFilhos = filhos.toArray(new ItemOpcao[filhos.size()]);

        for (ItemOpcao filho : arrFilhos) {
            if (filho.getFilhos().size() == 0) {
                String titulo = filho.getTitulo().toUpperCase();
                // Titles are upper-cased and tested with contains, but filtro is used as given, so
                // it must already be upper case to match. A leaf titled INÍCIO is always kept.
                if (!titulo.equals("INÍCIO")) {
                    if (!titulo.contains(filtro)) {
                        filhos.remove(filho);
                    }
                }
            } else {
                // Example with filtro "BOOST": the leaf "Traction Boost" stays, "Launch" is
                // removed, and a branch left with no children after the recursive call is removed
                // too.
                filho.filtrarFilhos(filtro);
                if (filho.getFilhos().size() == 0) {
                    filhos.remove(filho);
                }
            }
        }
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public String getTitulo() {
        return titulo;
    }

    public ItemOpcaoCor getCor() {
        return cor;
    }

    public PanelOpcao getPanel() {
        return panel;
    }

    public boolean isOpcaoUnica() {
        return opcaoUnica;
    }

    public boolean isOpcaoComum() {
        return opcaoComum;
    }

    public List<ItemOpcao> getFilhos() {
        return filhos;
    }

    public int getId() {
        return id;
    }

    public ItemOpcao getFilho(String titulo) {
        ItemOpcao retorno = null;
        for (ItemOpcao filho : filhos) {
            // Matches on a title prefix and returns the first match in list order, or null when
            // none matches.
            if (filho.getTitulo().startsWith(titulo)) {
                retorno = filho;
                break;
            }
        }
        return retorno;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass() is compared, so an instance of a subclass never equals a plain ItemOpcao even
        // when the ids match.
        if (o == null || getClass() != o.getClass()) return false;

        ItemOpcao itemOpcao = (ItemOpcao) o;

        return id == itemOpcao.id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "ItemOpcao{" +
            "id=" + id +
            ", titulo='" + titulo + '\'' +
            ", cor=" + cor +
            ", opcaoUnica=" + opcaoUnica +
            ", opcaoComum=" + opcaoComum +
            '}';
    }
}
