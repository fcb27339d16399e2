package br.com.galnotix.ecumanager.gui.monitoramento.configuracao.gravacao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Informações das configurações da tela de monitoramento em tempo real.
 * 
 */
public class ConfigMonitor implements Serializable {

    /**
     * XStream serializes these fields by name, so renaming them breaks reading of existing files.
     */
    private boolean exibir;
    /**
     * This list is never null after the default constructor, but setItens accepts any value,
     * including null.
     */
    private List<ConfigMonitorItem> itens;

    public ConfigMonitor() {
        itens = new ArrayList<>();
    }

    /** Exibir um painel com os itens cadastrados. */
    public boolean isExibir() {
        return exibir;
    }

    /** Exibir um painel com os itens cadastrados. */
    public void setExibir(boolean exibir) {
        this.exibir = exibir;
    }

    public List<ConfigMonitorItem> getItens() {
        return itens;
    }

    public void setItens(List<ConfigMonitorItem> itens) {
        this.itens = itens;
    }
}
