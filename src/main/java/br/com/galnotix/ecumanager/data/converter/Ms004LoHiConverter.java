/*
 * Splits a 16-bit count of 0.04 steps across two map fields. The low byte sits in this item's
 * array, and the high byte sits in the field passed to the constructor, reached through the
 * supplied MotorMapa's get and set with the same index. get joins both halves and scales by 0.04,
 * and set does the reverse and writes both halves.
 */
package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;
import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Ms004LoHiConverter implements Converter {

    private static final double INCREMENTO = 0.04;

    /**
     * Field holding the high byte. Its values must come back as Integer, since get casts the
     * result of motorMapa.get to Integer.
     */
    private MapaEnum campoMapa;
    private MotorMapa motorMapa;

    public Ms004LoHiConverter(MapaEnum campoMapaHi, MotorMapa motorMapa) {
        super();
        this.campoMapa = campoMapaHi;
        this.motorMapa = motorMapa;
    }

    @Override
    public Object get(byte[] mapa, DescricaoItemMapa descricao, int index) {
        // Each entry takes one byte here, so the low byte of entry n sits at n.
        int pos = (descricao.getPosicao() + index);
        int lo = (mapa[pos] & 0xFF);
        // Low byte 0x2C with high byte 0x01 gives 300, which reads as 12.0. The largest value,
        // 65535, reads as 2621.4.
        int hi = (((Integer) motorMapa.get(campoMapa, index)).intValue() & 0xFF);
        int intValor = hi;
        intValor <<= 8;
        intValor |= lo;

        return round(intValor * INCREMENTO);
    }

    @Override
    public void set(byte[] mapa, DescricaoItemMapa descricao, Object obj, int index) {

        double dlbValue = ((Double) obj).doubleValue();
        // 12.0 divided by 0.04 rounds to 300, which splits into low byte 44 and high byte 1. Bits
        // above the sixteenth are dropped.
        int intValue = (int) Math.round(dlbValue / INCREMENTO);
        int lo = intValue & 0xFF;
        int hi = ((intValue >> 8) & 0xFF);

        int pos = (descricao.getPosicao() + index);
        mapa[pos] = (byte) lo;

        // The high half goes through the other field with the same index, after the low half is
        // already stored here.
        motorMapa.set(campoMapa, hi, index);
    }

    @Override
    public boolean equals(Object oldValue, Object newValue) {
        double oldDouble = ((Double) oldValue);
        double newDouble = ((Double) newValue);

        oldDouble = round(oldDouble);
        newDouble = round(newDouble);

        return oldDouble == newDouble;
    }

    private double round(double valor) {
        return new BigDecimal(valor).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }
}
