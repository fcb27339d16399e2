/*
 * Holds an ECU odometer reading: total and partial distances, an enable flag and alert settings.
 * It has no logic; the numbers start at 0 and the flags at false until set.
 */
package br.com.galnotix.ecumanager.ecu;

public class EcuOdometro {
    private boolean habilitado;
    private double total;
    private double parcial;
    private boolean alertaHabilitado;
    /**
     * alertaKm and alertaKmAntes are independent values; nothing here checks how they relate to
     * total or parcial.
     */
    private double alertaKm;
    private double alertaKmAntes;

    public boolean isHabilitado() {
        return habilitado;
    }

    public void setHabilitado(boolean habilitado) {
        this.habilitado = habilitado;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public double getParcial() {
        return parcial;
    }

    public void setParcial(double parcial) {
        this.parcial = parcial;
    }

    public boolean isAlertaHabilitado() {
        return alertaHabilitado;
    }

    public void setAlertaHabilitado(boolean alertaHabilitado) {
        this.alertaHabilitado = alertaHabilitado;
    }

    public double getAlertaKm() {
        return alertaKm;
    }

    public void setAlertaKm(double alertaKm) {
        this.alertaKm = alertaKm;
    }

    public double getAlertaKmAntes() {
        return alertaKmAntes;
    }

    public void setAlertaKmAntes(double alertaKmAntes) {
        this.alertaKmAntes = alertaKmAntes;
    }

}
