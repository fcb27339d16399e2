package br.com.galnotix.ecumanager.data.enuns;

//10bar (0,5v-4,5v)
//10bar (1v-5v)
//17bar (0,5v-4,5v)
//12bar (1v-4v)
//11bar (1,2v-4v)
//12bar (0,5v-4,5v)
public enum SensorEnum
{
	/**
	 * Names read range then voltage span: SENSOR_12BAR_10_40 is 12bar over 1V to 4V.
	 */
	SENSOR_10BAR_05_45,//0
	SENSOR_10BAR_10_50,//1
	SENSOR_17BAR_05_45,//2
	SENSOR_12BAR_10_40,//3
	SENSOR_11BAR_12_40,//4
	SENSOR_12BAR_05_45;//5
	
	/**
	 * Positions match the ordinals above, so opcaoSensor[3] labels SENSOR_12BAR_10_40.
	 */
	public static final String[] opcaoSensor = {"10bar (0,5 - 4,5V)","10bar (1 - 5V)","17bar (0,5 - 4,5V)","12bar (1 - 4V)","11bar (1,2 - 4V)","12bar (0,5 - 4,5V)"};
	
}
