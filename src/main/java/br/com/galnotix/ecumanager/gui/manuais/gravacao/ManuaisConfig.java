/*
 * Serializable holder for the saved per-manual entries that ManuaisConfigGravacao writes and reads
 * as XML; a new instance starts with an empty, mutable list.
 */
package br.com.galnotix.ecumanager.gui.manuais.gravacao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ManuaisConfig implements Serializable {

    List<ManuaisConfigItem> itens;

    public ManuaisConfig() {
        itens = new ArrayList<>();
    }

    public List<ManuaisConfigItem> getItens() {
        return itens;
    }

    public void setItens(List<ManuaisConfigItem> itens) {
        this.itens = itens;
    }


}
