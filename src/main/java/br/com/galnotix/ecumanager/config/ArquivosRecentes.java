package br.com.galnotix.ecumanager.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Raiz do arquivo XML da lista de arquivos recentes.
 */
public class ArquivosRecentes {

    /**
     * Starts empty, and only setLista can make it null.
     */
    private List<ArquivoRecenteItem> lista = new ArrayList<>();

    public List<ArquivoRecenteItem> getLista() {
        return lista;
    }

    public void setLista(List<ArquivoRecenteItem> lista) {
        this.lista = lista;
    }
}
