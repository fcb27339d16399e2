/*
 * Pairs each supported firing order with a numeric code and a display name. getByCodigo turns a
 * stored code back into a constant by scanning every value in declaration order.
 */
package br.com.galnotix.ecumanager.data.enuns;

import br.com.galnotix.ecumanager.internacionalizacao.R;

public enum FiringOrderEnum {
    /**
     * Only this name is fetched through R.get, evaluated once when the enum class initializes; all
     * other names are literal strings.
     */
    FIRING_ORDER_NAO_CONFIGURADA(0,R.get("firingorder.naoconfigurada")),
    /**
     * Codes group by cylinder count: for one to six cylinders the tens digit equals the count,
     * while eight-cylinder orders use 80 through 91.
     */
    FIRING_ORDER_1(10,"1"),
    FIRING_ORDER_1_2(20,"1-2"),
    FIRING_ORDER_1_2_3(30,"1-2-3"),
    FIRING_ORDER_1_3_2(31,"1-3-2"),
    FIRING_ORDER_1_3_4_2(40,"1-3-4-2"),
    FIRING_ORDER_1_4_3_2(41,"1-4-3-2"),
    FIRING_ORDER_1_3_2_4(42,"1-3-2-4"),
    FIRING_ORDER_1_2_4_3(43,"1-2-4-3"),
    FIRING_ORDER_1_2_3_4(44,"1-2-3-4"),
    FIRING_ORDER_1_4_2_3(45,"1-4-2-3"),
    FIRING_ORDER_1_2_4_5_3(50,"1-2-4-5-3"),
    FIRING_ORDER_1_3_5_4_2(51,"1-3-5-4-2"),
    FIRING_ORDER_1_2_3_4_5(52,"1-2-3-4-5"),
    FIRING_ORDER_1_4_2_5_3(53,"1-4-2-5-3"),
    FIRING_ORDER_1_4_5_2_3(54,"1-4-5-2-3"),
    FIRING_ORDER_1_5_3_2_4(55,"1-5-3-2-4"),
    FIRING_ORDER_1_5_3_6_2_4(60,"1-5-3-6-2-4"),
    FIRING_ORDER_1_6_5_4_3_2(61,"1-6-5-4-3-2"),
    FIRING_ORDER_1_4_2_5_3_6(62,"1-4-2-5-3-6"),
    FIRING_ORDER_5_3_6_2_4_1(63,"5-3-6-2-4-1"),
    FIRING_ORDER_1_6_2_4_3_5(64,"1-6-2-4-3-5"),
    FIRING_ORDER_1_8_7_3_6_5_4_2(80,"1-8-7-3-6-5-4-2"),
    FIRING_ORDER_1_8_7_2_6_5_4_3(81,"1-8-7-2-6-5-4-3"),
    FIRING_ORDER_1_8_4_3_6_5_7_2(82,"1-8-4-3-6-5-7-2"),
    FIRING_ORDER_1_6_2_5_8_3_7_4(83,"1-6-2-5-8-3-7-4"),
    FIRING_ORDER_1_5_6_3_4_2_7_8(84,"1-5-6-3-4-2-7-8"),
    FIRING_ORDER_1_5_4_8_7_2_6_3(85,"1-5-4-8-7-2-6-3"),
    FIRING_ORDER_1_5_4_2_6_3_7_8(86,"1-5-4-2-6-3-7-8"),
    FIRING_ORDER_1_5_3_7_4_8_2_6(87,"1-5-3-7-4-8-2-6"),
    FIRING_ORDER_1_3_7_2_6_5_4_8(88,"1-3-7-2-6-5-4-8"),
    FIRING_ORDER_1_2_7_8_4_5_6_3(89,"1-2-7-8-4-5-6-3"),
    FIRING_ORDER_1_2_7_3_4_5_6_8(90,"1-2-7-3-4-5-6-8"),
    FIRING_ORDER_1_5_4_8_6_3_7_2(91,"1-5-4-8-6-3-7-2");

    /**
     * Codes are unique across constants, so the first match in getByCodigo is the only one.
     */
    private int codigo;
    private String nome;

    private FiringOrderEnum(int codigo, String nome){
        this.codigo = codigo;
        this.nome = nome;
    }

    public int getCodigo(){
        return this.codigo;
    }

    public String getNome(){
        return this.nome;
    }

    /**
     * Any code with no match, such as 70, yields FIRING_ORDER_NAO_CONFIGURADA rather than null.
     */
    public static FiringOrderEnum getByCodigo(final int codigo){
        for (FiringOrderEnum item : FiringOrderEnum.values()){
            if (item.getCodigo() == codigo){
                return item;
            }
        }
        return FiringOrderEnum.FIRING_ORDER_NAO_CONFIGURADA;
    }
}
