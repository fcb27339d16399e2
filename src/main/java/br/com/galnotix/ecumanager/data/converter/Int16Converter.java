/*
 * Reads and writes a 16-bit little-endian unsigned value as a double in thousandths. Each entry is
 * two bytes wide, so entry index starts at the item's position plus twice the index.
 */
package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Int16Converter implements Converter {

    @Override
    public Object get(byte[] mapa, DescricaoItemMapa descricao, int index) {

        int pos = (descricao.getPosicao() + index * 2);
        int lo = (mapa[pos] & 0xFF);
        int hi = (mapa[pos + 1] & 0xFF);
        // Low byte first: bytes 0xE8 and 0x03 combine to 1000, which get returns as 1.0. The range
        // is 0.0 to 65.535.
        int intValor = hi;
        intValor <<= 8;
        intValor |= lo;

        return round(intValor / 1000d);
    }

    @Override
    public void set(byte[] mapa, DescricaoItemMapa descricao, Object obj, int index) {

        double dlbValue = ((Double) obj).doubleValue();
        // 1.2346 times 1000 rounds to 1235, which splits into low byte 0xD3 and high byte 0x04.
        int intValue = (int) Math.round(dlbValue * 1000);
        int lo = intValue & 0xFF;
        int hi = ((intValue >> 8) & 0xFF);

        int pos = (descricao.getPosicao() + index * 2);
        mapa[pos] = (byte) lo;
        mapa[pos + 1] = (byte) hi;
    }

    @Override
    public boolean equals(Object oldValue, Object newValue) {
        // Rounds to three decimals, the precision a stored value can hold.
        double oldDouble = ((Double) oldValue);
        double newDouble = ((Double) newValue);

        oldDouble = round(oldDouble);
        newDouble = round(newDouble);

        return oldDouble == newDouble;
    }

    private double round(double valor) {
        return new BigDecimal(valor).setScale(3, RoundingMode.HALF_UP).doubleValue();
    }
}
