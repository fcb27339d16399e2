/*
 * Reads and writes unscaled integers, with the width chosen by the item's type. For 8-bit types it
 * uses one byte at position plus index. For 16-bit types it uses two bytes, low byte first,
 * starting at position plus twice the index. For any other type get returns 0 and set writes
 * nothing.
 */
package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;

public class RawBaseConverter implements Converter {

    @Override
    public Object get(final byte[] mapa, final DescricaoItemMapa descricao, final int index) {
        int intValor = 0;
        switch (descricao.getTipo()) {
            case MATRIZ8:
            case INT8: {
                final int pos = descricao.getPosicao() + index;
                // Masking with 0xFF reads the byte as unsigned, 0 to 255.
                final int valor = mapa[pos] & 0xFF;
                intValor = valor;
                break;

            }

            case MATRIZ16:
            case INT16: {
                // Each 16-bit entry spans two bytes, so entry n starts at 2n. Example: lo 0x34 at
                // pos and hi 0x12 at pos+1 give 0x1234, which is 4660.
                final int pos = descricao.getPosicao() + (index * 2);
                final int lo = mapa[pos] & 0xFF;
                final int hi = mapa[pos + 1] & 0xFF;
                intValor = hi;
                intValor <<= 8;
                intValor |= lo;
                break;
            }
            default:
                break;
        }
        return intValor;
    }

    @Override
    public void set(final byte[] mapa, final DescricaoItemMapa descricao, final Object valor, final int index) {
        final int intValor = ((Integer) valor).intValue();
        switch (descricao.getTipo()) {
            case MATRIZ8:
            case INT8: {
                final int pos = descricao.getPosicao() + index;
                // The cast keeps only the low eight bits, so 256 stores as 0, and -1 stores as a
                // byte that reads back as 255.
                mapa[pos] = (byte) intValor;
                break;
            }
            case MATRIZ16:
            case INT16: {
                // Only the low 16 bits of the value are written, so 70000 stores as 4464.
                final int lo = (intValor) & 0xFF;
                final int hi = (intValor >> 8) & 0xFF;

                final int pos = descricao.getPosicao() + (index * 2);
                mapa[pos] = (byte) lo;
                mapa[pos + 1] = (byte) hi;
                break;
            }
            default:
                break;
        }

    }

    @Override
    public boolean equals(final Object oldValue, final Object newValue) {
        final int oldInt = ((Integer) oldValue).intValue();
        final int newInt = ((Integer) newValue).intValue();
        return oldInt == newInt;
    }
}
