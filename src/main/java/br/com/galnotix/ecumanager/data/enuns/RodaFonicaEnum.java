/*
 * Lists thirty constants with no fields or methods; the trailing numbers match each ordinal, so
 * any constant added before the end would shift every later ordinal.
 */
package br.com.galnotix.ecumanager.data.enuns;

public enum RodaFonicaEnum{
	FONICA_60__2,//0
	FONICA_48__2,//1
	FONICA_36__1,//2
	FONICA_36__2,//3
	FONICA_24__1,//4
	FONICA_12__1,//5
	FONICA_12__3,//6
	FONICA_2_1_2_1_2_1,//7
	FONICA_32__1,//8
	FONICA_32__2,//9
	FONICA_30__1,//10
	FONICA_30__2,//11
	FONICA_24__2,//12
	FONICA_16__1,//13
	FONICA_16__2,//14
	FONICA_16__3,//15
	FONICA_15__1,//16
	FONICA_15__2,//17
	FONICA_15__3,//18
	FONICA_12__2,//19
	FONICA_2_1_2_1,//20
	FONICA_36__2__2__2,//21
	FONICA_CRESCENTE,//22
	FONICA_DECRESCENTE,//23
	FONICA_12_1,//24
	FONICA_2_VIRA,//25
	FONICA_3_VIRA,//26
	FONICA_4_VIRA,//27
    FONICA_12_VIRA,//28
    FONICA_36__2__1;//29
}
