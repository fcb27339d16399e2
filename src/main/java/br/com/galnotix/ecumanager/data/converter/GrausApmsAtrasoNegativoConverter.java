/*
 * Uses the parent's 0.25-step byte encoding but shows values negated: get flips the parent's
 * result, and set flips the input before the parent stores its magnitude.
 */
package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class GrausApmsAtrasoNegativoConverter extends GrausApmsAtrasoConverter implements Converter {

    @Override
    public Object get(byte[] mapa, DescricaoItemMapa descricao, int index) {
        // Byte 8 reads as 2.0 in the parent and comes back as -2.0.
        return round((Double) super.get(mapa, descricao, index) * -1);
    }

    @Override
    public void set(byte[] mapa, DescricaoItemMapa descricao, Object valor, int index) {
        double valorDbl = ((Double) valor);
        // Negating first means -1.5 reaches the parent as 1.5, which stores 6.
        valorDbl = round(valorDbl * -1);

        super.set(mapa, descricao, valorDbl, index);
    }

    private double round(double valor) {
        return new BigDecimal(valor).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }
}
