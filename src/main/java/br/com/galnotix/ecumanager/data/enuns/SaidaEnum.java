/*
 * Lists the forty-one output functions and keeps, in opcaoSaida, one label per constant so that
 * opcaoSaida[constant.ordinal()] gives that constant's display text. The trailing numbers are the
 * ordinals, and the constants and the array must stay in the same order and length.
 */
package br.com.galnotix.ecumanager.data.enuns;

import br.com.galnotix.ecumanager.internacionalizacao.R;

public enum SaidaEnum
{
	S_BOMBA_COMBUSTIVEL,//0
	S_VENTOINHA_MOTOR,//1
	S_SHIFT_LIGHT,//2
	S_SHIFT_STAGE,//3
	S_COMANDO_VARIAVEL,//4
	S_SOLENOIDE_LENTA,//5
	S_EMBREAGEM_AR,//6
	S_VENTOINHA_AR,//7
	S_PRESSURE_STAGE,//8
	S_BOOSTER_1,//9
	S_BOOSTER_2,//10
	S_BOOSTER_3,//11
	S_BOOSTER_4,//12
	S_BOOST_PWM,//13
	S_IGN_A,//14
	S_IGN_B,//15
	S_IGN_C,//16
	S_IGN_D,//17
	S_IGN_E,//18
	S_IGN_F,//19
	S_IGN_G,//20
	S_IGN_H,//21
	S_BOOST_IN,//22
	S_BOOST_OUT,//23
	S_LENTA_PWM,//24
	S_EMBREAGEM,//25
	S_LINE_LOCK,//26
	S_INJETORES_A,//27
	S_INJETORES_B,//28
	S_VENTOINHA_AUX,//29
	S_INJETORES_C,//30
	S_INJETORES_D,//31
	S_INJETORES_E,//32
	S_INJETORES_F,//33
	S_INJETORES_G,//34
	S_INJETORES_H,//35
	S_NAO_CONFIGURADA,//36
	S_CONTAGIROS,//37
	S_PARTIDA_MOTOR, //38
	S_INJETOR_GASOLINA, //39
	S_NITRO_SIMPLES; //40
	
	/**
	 * Filled once when the enum class is initialized, so each entry holds what R.get returned for
	 * its key at that moment. Entry order mirrors the constants: index 29 is the ventoinhaaux key
	 * for S_VENTOINHA_AUX, between the injetores_b and injetores_c keys just as the constants are.
	 * A new constant needs a matching key inserted at the same index.
	 */
	public static String[] opcaoSaida = {R.get("saida.bombacombustivel"), R.get("saida.ventoinhamotor"), R.get("saida.shiftlight"), R.get("saida.shiftstage"), 
							  R.get("saida.comandovariavel"), R.get("saida.solenoidemarchalenta"), R.get("saida.embreagemarcond"), R.get("saida.ventoinhaarcond"), 
							  R.get("saida.pressurestage"), R.get("saida.solenoidebooster1"), R.get("saida.solenoidebooster2"), R.get("saida.solenoidebooster3"), 
							  R.get("saida.solenoidebooster4"), R.get("saida.solenoideboostpwm"), R.get("saida.ignicaoa"), R.get("saida.ignicaob"), 
							  R.get("saida.ignicaoc"), R.get("saida.ignicaod"), R.get("saida.ignicaoe"), R.get("saida.ignicaof"), 
							  R.get("saida.ignicaog"), R.get("saida.ignicaoh"), R.get("saida.valvulaboostin"), R.get("saida.valvulaboostout"), 
							  R.get("saida.solenoidelentapwm"), R.get("saida.embreagem"), R.get("saida.linelock"), R.get("saida.injetores_a"), 
							  R.get("saida.injetores_b"), R.get("saida.ventoinhaaux"), R.get("saida.injetores_c"), R.get("saida.injetores_d"),  
							  R.get("saida.injetores_e"), R.get("saida.injetores_f"), R.get("saida.injetores_g"), R.get("saida.injetores_h"),
							  R.get("saida.naoconfigurada"), R.get("saida.contagiros"),R.get("saida.partidamotor"), R.get("saida.injetorgasolina"),
							  R.get("saida.nitrosimples")};

}
