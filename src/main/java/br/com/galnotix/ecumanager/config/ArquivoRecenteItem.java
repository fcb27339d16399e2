/*
 * Holds one entry of the recent-files list; it is Serializable, and after construction only the
 * path and the type code can change, while name and date stay as given.
 */
package br.com.galnotix.ecumanager.config;

import java.io.Serializable;
import java.util.Date;

/**
 * Um arquivo da lista de recentes. tipo: "M" mapa, "P" PowerGrip, "L" log (nulo nos itens antigos,
 * tratados como mapa).
 */
public class ArquivoRecenteItem implements Serializable {

    /**
     * Fixed at 1L; changing it makes Java serialization refuse entries written with the old value.
     */
    private static final long serialVersionUID = 1L;

    private String nome;
    private Date data;
    private String endereco;
    private String tipo;

    public ArquivoRecenteItem(String nome, Date data, String endereco) {
        // Entries built without a type get "M", the map code.
        this(nome, data, endereco, "M");
    }

    public ArquivoRecenteItem(String nome, Date data, String endereco, String tipo) {
        this.nome = nome;
        this.data = data;
        this.endereco = endereco;
        this.tipo = tipo;
    }

    public String getNome() {
        return nome;
    }

    public Date getData() {
        return data;
    }

    public String getEndereco() {
        return endereco;
    }

    public void setEndereco(String endereco) {
        this.endereco = endereco;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }
}
