/*
 * Immutable holder of three strings that are set once in the constructor and only read afterwards.
 * Nothing is checked, so any of them may be null.
 */
package br.com.galnotix.ecumanager.datalogger.tables.tableinfocanal.motivo_corte;

/**
 * Um motivo de corte: grupo, descrição e unidade (ou detalhe).
 */
public class MotivoCorteItem {

    private final String name;
    private final String value;
    private final String unit;

    public MotivoCorteItem(String name, String value, String unit) {
        this.name = name;
        this.value = value;
        this.unit = unit;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getUnit() {
        return unit;
    }
}
