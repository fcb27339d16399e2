/*
 * Holds one wire of a connector as the diagram draws it: a label, an optional description, a
 * printed colour name and one or two stroke colours. Constructors without descricao or cor2 leave
 * those fields null, and the setters can change any field later.
 */
package br.com.galnotix.ecumanager.gui.principal.diagramaconector;

import java.awt.Color;

public class ConectorFio {
    
    private String nome;
    /**
     * May be null; the diagram then skips the italic line above the wire label.
     */
    private String descricao;
    private String nomeCor;
    /**
     * Must not be null when drawn, since the diagram calls equals on it; a white wire gets a grey
     * outline.
     */
    private Color cor;
    /**
     * Optional stripe colour drawn as a thin centre line over the main stroke; null gives a plain
     * wire.
     */
    private Color cor2;
    
    public ConectorFio(String nome, String nomeCor, Color cor) {
        this.nome = nome;
        this.nomeCor = nomeCor;
        this.cor = cor;
    }

    public ConectorFio(String nome, String descricao, String nomeCor, Color cor) {
        this.nome = nome;
        this.descricao = descricao;
        this.nomeCor = nomeCor;
        this.cor = cor;
    }
    
    public ConectorFio(String nome, String nomeCor, Color cor, Color cor2) {
        this.nome = nome;
        this.nomeCor = nomeCor;
        this.cor = cor;
        this.cor2 = cor2;
    }

    public ConectorFio(String nome, String descricao, String nomeCor, Color cor, Color cor2) {
        this.nome = nome;
        this.descricao = descricao;
        this.nomeCor = nomeCor;
        this.cor = cor;
        this.cor2 = cor2;
    }
    
    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public String getNomeCor() {
        return nomeCor;
    }

    public void setNomeCor(String nomeCor) {
        this.nomeCor = nomeCor;
    }

    public Color getCor() {
        return cor;
    }

    public void setCor(Color cor) {
        this.cor = cor;
    }

    public Color getCor2() {
        return cor2;
    }

    public void setCor2(Color cor2) {
        this.cor2 = cor2;
    }
    
}
