/*
 * Variant of CheckCampo for map fields stored as integers: loading treats any non-zero value as
 * checked, and storing writes 1 or 0. Unlike the parent, it reads and writes without
 * campoMapaIndex, using the same ordinal rule to pick the PowerGrip or standard map.
 */
package br.com.galnotix.ecumanager.gui.control;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.MotorMapaPowerGripFactory;

public class CheckCampoInt extends CheckCampo {

    @Override
    public void carregarValorMapa() {
        if (campoMapa != MapaEnum.VAZIO) {
            MotorMapa motorBasedMapa;
            MotorMapa motorMapa;
            if (campoMapa.ordinal() > MapaEnum.B3_CHECK_MAPA.ordinal()) {
                motorBasedMapa = MotorMapaPowerGripFactory.getBasedMapa();
                motorMapa = MotorMapaPowerGripFactory.getInstance();
            } else {
                motorBasedMapa = MotorMapaFactory.getBasedMapa();
                motorMapa = MotorMapaFactory.getInstance();
            }
            // The stored object must be an Integer; a stored 2 shows as checked and is saved back
            // as 1.
            setValorInicial(((int) motorBasedMapa.get(campoMapa)) != 0);
            setSelected(((int) motorMapa.get(campoMapa)) != 0);
        }
    }

    @Override
    public void gravarValorMapa() {
        if (campoMapa != MapaEnum.VAZIO) {
            MotorMapa motorMapa;
            if (campoMapa.ordinal() > MapaEnum.B3_CHECK_MAPA.ordinal()) {
                motorMapa = MotorMapaPowerGripFactory.getInstance();
            } else {
                motorMapa = MotorMapaFactory.getInstance();
            }
            motorMapa.set(campoMapa, isSelected() ? 1 : 0);
        }
    }
}
