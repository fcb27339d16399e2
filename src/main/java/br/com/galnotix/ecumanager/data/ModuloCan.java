/*
 * Lists the CAN-bus modules the program recognizes, each with a numeric id, a display name and a
 * classpath icon path. getById scans the constants in declaration order and returns null when no
 * id matches.
 */
package br.com.galnotix.ecumanager.data;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public enum ModuloCan {
    ETPS(71, "E-TPS Control", "/images/produtos/etps_small.png"),
    WIDEBAND42(52, "Wideband Digital 4.2", "/images/produtos/wideband_small.png"),
    WIDEBAND49(53, "Wideband Digital 4.9", "/images/produtos/wideband_small.png"),
    WIDEBAND42_EGT(54, "Wideband + EGT 4.2", "/images/produtos/wideband_small.png"),
    WIDEBAND49_EGT(55, "Wideband + EGT 4.9", "/images/produtos/wideband_small.png"),
    POWERGRIP(61, "PowerGrip", "/images/produtos/powergrip_small.png");

    /**
     * Several constants share an icon path, but every id is distinct, so getById matches at most
     * one constant.
     */
    private int id;
    private String nome;
    private String imagem;

    private ModuloCan(int id, String nome, String imagem) {
        this.id = id;
        this.nome = nome;
        this.imagem = imagem;
    }

    public int getId() {
        return id;
    }

    public String getNome() {
        return nome;
    }

    /**
     * Loads a new ImageIcon from the classpath resource on each call; nothing is cached.
     */
    public Icon getImagem() {
        return new ImageIcon(getClass().getResource(imagem));
    }

    public static ModuloCan getById(int id) {
        ModuloCan retorno = null;
        for (ModuloCan modulo : ModuloCan.values()) {
            if (modulo.getId() == id) {
                retorno = modulo;
                break;
            }
        }
        return retorno;
    }
}
