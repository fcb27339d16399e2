/*
 * Keeps a value in tenths as a 16-bit unsigned count split across two places: the low byte sits in
 * this item's byte array, and the high byte sits in another map field, read and written through
 * motorMapa using the field given to the constructor. get joins the two halves and divides by ten;
 * set reverses this, writing the low byte directly and handing the high byte to motorMapa.set.
 * Both halves use the same index, so entry n of each field belongs to one value.
 */
package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;
import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Ms10LoHiConverter implements Converter {

    private MapaEnum campoMapa;
    private MotorMapa motorMapa;

    public Ms10LoHiConverter(final MapaEnum campoMapaHi, final MotorMapa motorMapa) {
        this.campoMapa = campoMapaHi;
        this.motorMapa = motorMapa;
    }

    @Override
    public Object get(final byte[] mapa, final DescricaoItemMapa descricao, final int index) {
        // Each entry takes one byte here, so the low byte of entry n sits at n.
        final int pos = descricao.getPosicao() + index;
        final int lo = mapa[pos] & 0xFF;
        // The other field's get result is cast to Integer, and masking keeps only its low eight
        // bits.
        final int hi = ((Integer) motorMapa.get(campoMapa, index)).intValue() & 0xFF;
        int intValor = hi;
        intValor <<= 8;
        intValor |= lo;
        // Example: hi 0x01 and lo 0x2C give 300, returned as 30.0.
        return round((double) intValor / 10);
    }

    @Override
    public void set(final byte[] mapa, final DescricaoItemMapa descricao, final Object valor, final int index) {
        final double dlbValue = ((Double) valor).doubleValue();
        final int intValue = (int) Math.round(dlbValue * 10);
        final int lo = (intValue) & 0xFF;
        // Going the other way, 30.0 becomes 300, split into lo 0x2C and hi 0x01.
        final int hi = (intValue >> 8) & 0xFF;

        final int pos = descricao.getPosicao() + index;
        mapa[pos] = (byte) lo;
        motorMapa.set(campoMapa, Integer.valueOf(hi), index);
    }

    @Override
    public boolean equals(final Object oldValue, final Object newValue) {
        double oldDouble = ((Double) oldValue).doubleValue();
        double newDouble = ((Double) newValue).doubleValue();
        oldDouble = round(oldDouble);
        newDouble = round(newDouble);
        return (oldDouble == newDouble);
    }

    private double round(final double valor) {
        return new BigDecimal(valor).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

}
