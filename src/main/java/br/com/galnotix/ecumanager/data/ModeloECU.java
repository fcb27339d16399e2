package br.com.galnotix.ecumanager.data;

/**
 * Modelos de ECU. O id é o byte mais alto do número de série (byte 14 da identificação).
 * A ordem das constantes não pode mudar: o backup grava o ordinal com um dígito.
 */
public enum ModeloECU {
    /**
     * New models go at the end. One digit per ordinal leaves room for ten constants, indexes 0 to
     * 9.
     */
    FUEL_INJECT(11, "Fuel Inject", "/images/modelo_fuel_inject.png"),
    POWER_INJECT(21, "Power Inject", "/images/modelo_power_inject.png"),
    POWER_INJECT_LCD(22, "Power Inject LCD", "/images/modelo_power_inject_lcd.png"),
    PRO_INJECT(31, "Pro Inject", "/images/modelo_pro_inject.png"),
    BOX_INJECT(41, "Box Inject", "/images/modelo_box_inject.png"),
    MONITOR_CAN(81, "Monitor CAN", "/images/modelo_monitor_can.png");

    private int id;
    private String nome;
    private String imagem;

    private ModeloECU(int id, String nome, String imagem) {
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
     * Caminho da imagem no classpath.
     */
    public String getImagem() {
        return imagem;
    }

    /**
     * Returns null when no model has that id.
     */
    public static ModeloECU getById(int id) {
        // Ids are distinct, so the first match is the only one.
        ModeloECU retorno = null;
        for (ModeloECU modelo : ModeloECU.values()) {
            if (modelo.getId() == id) {
                retorno = modelo;
                break;
            }
        }
        return retorno;
    }
}
