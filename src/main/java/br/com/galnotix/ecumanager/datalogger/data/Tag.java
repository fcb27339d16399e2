/*
 * Serializable bean holding a name and a float position, read and written through plain getters
 * and setters that do no validation.
 */
package br.com.galnotix.ecumanager.datalogger.data;

import java.io.Serializable;

public class Tag implements Serializable {

    private String nome;

    private float posicao;

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public float getPosicao() {
        return posicao;
    }

    public void setPosicao(float posicao) {
        this.posicao = posicao;
    }
}
