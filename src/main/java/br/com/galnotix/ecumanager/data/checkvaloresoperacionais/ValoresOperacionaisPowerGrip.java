/*
 * Checks the power-grip, gear, boost and traction settings held in a MotorMapa and writes a fixed
 * default back through set for each value that falls outside its allowed range. executar is the
 * single entry point. It first applies model-specific locks, then checks scalar settings group by
 * group. Next it validates either the per-gear or the per-speed traction tables, chosen by the
 * normalized control mode, and ends with the gear-ratio row. The private helpers read and write
 * the same MotorMapa, and several checks depend on values an earlier step already corrected, so
 * the order of calls inside executar matters. Every read casts the stored value to Integer and
 * unboxes it, so a null or non-Integer entry throws rather than being corrected.
 */
package br.com.galnotix.ecumanager.data.checkvaloresoperacionais;

import br.com.galnotix.ecumanager.data.CheckValoresOperacionais;
import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.enuns.EntradaEnum;
import br.com.galnotix.ecumanager.data.enuns.GearPrimeiraTrocaEnum;
import br.com.galnotix.ecumanager.data.enuns.PowerBoostTrocaEnum;
import br.com.galnotix.ecumanager.data.enuns.PowerTractionControleEnum;
import br.com.galnotix.ecumanager.data.enuns.SaidaEnum;

public class ValoresOperacionaisPowerGrip implements CheckValoresOperacionais {

	 /**
	  * Checks run in a fixed sequence: model locks, grip outputs, gear, boost and traction
	  * scalars, then the traction tables for the selected mode, and finally the gear-ratio row.
	  */
	 @Override
	 public void executar(MotorMapa motorMapa) {

		 // Runs before any range check, so the gear values it forces for some ECU models are
		 // already in the map when the gear checks below read them.
		 checkBloqueiosPorModulo(motorMapa);
		 
		 // The seven grip outputs are each read once up front and compared against SaidaEnum
		 // ordinals stored in the map.
		 int pgSaida1 = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_GRIP_SAIDA_1, false);
		 int pgSaida2 = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_GRIP_SAIDA_2, false);
		 int pgSaida3 = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_GRIP_SAIDA_3, false);
		 int pgSaida4 = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_GRIP_SAIDA_4, false);
		 int pgSaida5 = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_GRIP_SAIDA_5, false);
		 int pgSaida6 = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_GRIP_SAIDA_6, false);
		 int pgSaida7 = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_GRIP_SAIDA_7, false);
		 // An output holding the fuel pump or the engine fan is moved to a fixed replacement for
		 // its slot, so afterwards no grip output holds either of those two. For example, output 3
		 // set to S_VENTOINHA_MOTOR becomes S_LINE_LOCK, while an output holding any other value
		 // is left untouched.
		 if (pgSaida1 == SaidaEnum.S_BOMBA_COMBUSTIVEL.ordinal() || pgSaida1 == SaidaEnum.S_VENTOINHA_MOTOR.ordinal()) {
			 pgSaida1 = SaidaEnum.S_BOOST_IN.ordinal();
			 motorMapa.set(MapaEnum.GERAL_POWER_GRIP_SAIDA_1, pgSaida1, false);
		 }
		 if (pgSaida2 == SaidaEnum.S_BOMBA_COMBUSTIVEL.ordinal() || pgSaida2 == SaidaEnum.S_VENTOINHA_MOTOR.ordinal()) {
			 pgSaida2 = SaidaEnum.S_BOOST_OUT.ordinal();
			 motorMapa.set(MapaEnum.GERAL_POWER_GRIP_SAIDA_2, pgSaida2, false);
		 }
		 if (pgSaida3 == SaidaEnum.S_BOMBA_COMBUSTIVEL.ordinal() || pgSaida3 == SaidaEnum.S_VENTOINHA_MOTOR.ordinal()) {
			 pgSaida3 = SaidaEnum.S_LINE_LOCK.ordinal();
			 motorMapa.set(MapaEnum.GERAL_POWER_GRIP_SAIDA_3, pgSaida3, false);
		 }
		 if (pgSaida4 == SaidaEnum.S_BOMBA_COMBUSTIVEL.ordinal() || pgSaida4 == SaidaEnum.S_VENTOINHA_MOTOR.ordinal()) {
			 pgSaida4 = SaidaEnum.S_SOLENOIDE_LENTA.ordinal();
			 motorMapa.set(MapaEnum.GERAL_POWER_GRIP_SAIDA_4, pgSaida4, false);
		 }
		 if (pgSaida5 == SaidaEnum.S_BOMBA_COMBUSTIVEL.ordinal() || pgSaida5 == SaidaEnum.S_VENTOINHA_MOTOR.ordinal()) {
			 pgSaida5 = SaidaEnum.S_SHIFT_LIGHT.ordinal();
			 motorMapa.set(MapaEnum.GERAL_POWER_GRIP_SAIDA_5, pgSaida5, false);
		 }
		 if (pgSaida6 == SaidaEnum.S_BOMBA_COMBUSTIVEL.ordinal() || pgSaida6 == SaidaEnum.S_VENTOINHA_MOTOR.ordinal()) {
			 pgSaida6 = SaidaEnum.S_SHIFT_STAGE.ordinal();
			 motorMapa.set(MapaEnum.GERAL_POWER_GRIP_SAIDA_6, pgSaida6, false);
		 }
		 if (pgSaida7 == SaidaEnum.S_BOMBA_COMBUSTIVEL.ordinal() || pgSaida7 == SaidaEnum.S_VENTOINHA_MOTOR.ordinal()) {
			 pgSaida7 = SaidaEnum.S_PRESSURE_STAGE.ordinal();
			 motorMapa.set(MapaEnum.GERAL_POWER_GRIP_SAIDA_7, pgSaida7, false);
		 }

		 // On/off flags here and below follow one rule: 1 stays 1, and any other value, negatives
		 // included, is written back as 0.
		 int gearLigDeslig = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_GEAR_LIG_DESLIG, false);
		 if (gearLigDeslig != 1) {
			 gearLigDeslig = 0;
			 motorMapa.set(MapaEnum.GERAL_POWER_GEAR_LIG_DESLIG, gearLigDeslig, false);
		 }
		 int gearCorteLigDeslig = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_GEAR_CORTE_LIG_DESLIG, false);
		 if (gearCorteLigDeslig != 1) {
			 gearCorteLigDeslig = 0;
			 motorMapa.set(MapaEnum.GERAL_POWER_GEAR_CORTE_LIG_DESLIG, gearCorteLigDeslig, false);
		 }
		 int gearIgnLigDeslig = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_GEAR_IGN_LIG_DESLIG, false);
		 if (gearIgnLigDeslig != 1) {
			 gearIgnLigDeslig = 0;
			 motorMapa.set(MapaEnum.GERAL_POWER_GEAR_IGN_LIG_DESLIG, gearIgnLigDeslig, false);
		 }
		 // The four cut levels must lie in 1..11, and anything else becomes 11. That is the same
		 // value checkBloqueiosPorModulo forces for some models, so those forced values pass
		 // unchanged.
		 int gearNivelCorte1 = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_GEAR_GEAR_NIVEL_CORTE_1, false);
		 int gearNivelCorte2 = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_GEAR_GEAR_NIVEL_CORTE_2, false);
		 int gearNivelCorte3 = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_GEAR_GEAR_NIVEL_CORTE_3, false);
		 int gearNivelCorte4 = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_GEAR_GEAR_NIVEL_CORTE_4, false);
		 if (gearNivelCorte1 < 1 || gearNivelCorte1 > 11) {
			 gearNivelCorte1 = 11;
			 motorMapa.set(MapaEnum.GERAL_POWER_GEAR_GEAR_NIVEL_CORTE_1, gearNivelCorte1, false);
		 }
		 if (gearNivelCorte2 < 1 || gearNivelCorte2 > 11) {
			 gearNivelCorte2 = 11;
			 motorMapa.set(MapaEnum.GERAL_POWER_GEAR_GEAR_NIVEL_CORTE_2, gearNivelCorte2, false);
		 }
		 if (gearNivelCorte3 < 1 || gearNivelCorte3 > 11) {
			 gearNivelCorte3 = 11;
			 motorMapa.set(MapaEnum.GERAL_POWER_GEAR_GEAR_NIVEL_CORTE_3, gearNivelCorte3, false);
		 }
		 if (gearNivelCorte4 < 1 || gearNivelCorte4 > 11) {
			 gearNivelCorte4 = 11;
			 motorMapa.set(MapaEnum.GERAL_POWER_GEAR_GEAR_NIVEL_CORTE_4, gearNivelCorte4, false);
		 }

		 int gearDeteccaoMarcha = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_GEAR_DETECCAO_MARCHA, false);
		 if (gearDeteccaoMarcha != 1) {
			 gearDeteccaoMarcha = 0;
			 motorMapa.set(MapaEnum.GERAL_POWER_GEAR_DETECCAO_MARCHA, gearDeteccaoMarcha, false);
		 }
		 int gearRpmCorte = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_GEAR_RPM_CORTE, false);
		 // Accepted range is 10..160 inclusive; for example, 5 and 200 both become 35.
		 if (gearRpmCorte < 10 || gearRpmCorte > 160) {
			 gearRpmCorte = 35;
			 motorMapa.set(MapaEnum.GERAL_POWER_GEAR_RPM_CORTE, gearRpmCorte, false);
		 }
		 int gearQtdeTrocas = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_GEAR_QTDE_TROCAS, false);
		 // Only an upper bound applies: a count above 3 is capped at 3, while zero or a negative
		 // count is kept as read.
		 if (gearQtdeTrocas > 3) {
			 gearQtdeTrocas = 3;
			 motorMapa.set(MapaEnum.GERAL_POWER_GEAR_QTDE_TROCAS, gearQtdeTrocas, false);
		 }
		 int gearT1 = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_GEAR_T1, false);
		 int gearT2 = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_GEAR_T2, false);
		 int gearT3 = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_GEAR_T3, false);
		 int gearT4 = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_GEAR_T4, false);
		 // T1..T4 are only checked for being at least 1. Each has its own default, stepping down
		 // through 100, 90, 80 and 70, and no upper limit or ordering between them is enforced.
		 if (gearT1 < 1) {
			 gearT1 = 100;
			 motorMapa.set(MapaEnum.GERAL_POWER_GEAR_T1, gearT1, false);
		 }
		 if (gearT2 < 1) {
			 gearT2 = 90;
			 motorMapa.set(MapaEnum.GERAL_POWER_GEAR_T2, gearT2, false);
		 }
		 if (gearT3 < 1) {
			 gearT3 = 80;
			 motorMapa.set(MapaEnum.GERAL_POWER_GEAR_T3, gearT3, false);
		 }
		 if (gearT4 < 1) {
			 gearT4 = 70;
			 motorMapa.set(MapaEnum.GERAL_POWER_GEAR_T4, gearT4, false);
		 }
		 int gearIntervalo = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_GEAR_INVERVALO, false);
		 int gearCorteFrente = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_GEAR_CORTE_FRENTE, false);
		 int gearRearmeFrente = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_GEAR_REARME_FRENTE, false);
		 int gearCorteTras = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_GEAR_CORTE_TRAS, false);
		 int gearRearmeTras = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_GEAR_REARME_TRAS, false);
		 int gearSensibilidade = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_GEAR_SENSIBILIDADE, false);
		 int gearTpsMin = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_GEAR_TPS_MIN, false);
		 // The interval must lie in 1..50 and defaults to 6.
		 if (gearIntervalo < 1 || gearIntervalo > 50) {
			 gearIntervalo = 6;
			 motorMapa.set(MapaEnum.GERAL_POWER_GEAR_INVERVALO, gearIntervalo, false);
		 }
		 // Front cut and front re-arm use windows offset by one (128..248 and 127..247), each with
		 // its own default; the two values are not compared with each other.
		 if (gearCorteFrente < 128 || gearCorteFrente > 248) {
			 gearCorteFrente = 145;
			 motorMapa.set(MapaEnum.GERAL_POWER_GEAR_CORTE_FRENTE, gearCorteFrente, false);
		 }
		 if (gearRearmeFrente < 127 || gearRearmeFrente > 247) {
			 gearRearmeFrente = 130;
			 motorMapa.set(MapaEnum.GERAL_POWER_GEAR_REARME_FRENTE, gearRearmeFrente, false);
		 }
		 // The rear pair uses 2..122 for the cut and 1..123 for the re-arm, defaulting to 105 and
		 // 120.
		 if (gearCorteTras > 122 || gearCorteTras < 2) {
			 gearCorteTras = 105;
			 motorMapa.set(MapaEnum.GERAL_POWER_GEAR_CORTE_TRAS, gearCorteTras, false);
		 }
		 if (gearRearmeTras > 123 || gearRearmeTras < 1) {
				 gearRearmeTras = 120;
			 motorMapa.set(MapaEnum.GERAL_POWER_GEAR_REARME_TRAS, gearRearmeTras, false);
		 }
		 // Sensitivity and minimum TPS are bounded above only. Sensitivity above 7 resets to 5,
		 // while a TPS above 100 is clamped to exactly 100.
		 if (gearSensibilidade > 7) {
			 gearSensibilidade = 5;
			 motorMapa.set(MapaEnum.GERAL_POWER_GEAR_SENSIBILIDADE, gearSensibilidade, false);
		 }
		 if (gearTpsMin > 100) {
			 gearTpsMin = 100;
			 motorMapa.set(MapaEnum.GERAL_POWER_GEAR_TPS_MIN, gearTpsMin, false);
		 }

		 // The first-shift direction keeps only the PUXA or EMPURRA ordinals; every other stored
		 // value becomes QUALQUER_SENTIDO.
		 int gearPrimeiraTroca = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_GEAR_PRIMEIRA_TROCA);
		 if (gearPrimeiraTroca != GearPrimeiraTrocaEnum.PUXA.ordinal() && gearPrimeiraTroca != GearPrimeiraTrocaEnum.EMPURRA.ordinal()) {
			 gearPrimeiraTroca = GearPrimeiraTrocaEnum.QUALQUER_SENTIDO.ordinal();
			 motorMapa.set(MapaEnum.GERAL_POWER_GEAR_PRIMEIRA_TROCA, gearPrimeiraTroca);
		 }
		 int gearSentido = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_GEAR_SENTIDO);
		 if (gearSentido != 1) {
			 gearSentido = 0;
			 motorMapa.set(MapaEnum.GERAL_POWER_GEAR_SENTIDO, gearSentido);
		 }
		 int gearInvertido = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_GEAR_INVERTIDO, false);
		 if (gearInvertido != 1) {
			 gearInvertido = 0;
			 motorMapa.set(MapaEnum.GERAL_POWER_GEAR_INVERTIDO, gearInvertido, false);
		 }
		 int gearForcaVolts = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_GEAR_FORCA_VOLTS, false);
		 // Values above 1 are clamped to 1 and values at or below 1 are kept, so unlike the flags
		 // above, this one is not folded to 0 or 1.
		 if (gearForcaVolts > 1) {
			 gearForcaVolts = 1;
			 motorMapa.set(MapaEnum.GERAL_POWER_GEAR_FORCA_VOLTS, gearForcaVolts, false);
		 }
		 int gearDuranteBurnout = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_GEAR_DURANTE_BURNOUT, false);
		 if (gearDuranteBurnout != 1) {
			 gearDuranteBurnout = 0;
			 motorMapa.set(MapaEnum.GERAL_POWER_GEAR_DURANTE_BURNOUT, gearDuranteBurnout, false);
		 }

		 // Boost
		 int boostLigDeslig = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_BOOST_LIG_DESLIG, false);
		 if (boostLigDeslig != 1) {
			 boostLigDeslig = 0;
			 motorMapa.set(MapaEnum.GERAL_POWER_BOOST_LIG_DESLIG, boostLigDeslig, false);
		 }
		 int boostTrocaEstagio = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_BOOST_TROCA_ESTAGIO);
		 // Stage-change mode accepts the seven values 0..6, and anything else resets to 0. This
		 // must happen before the automatic-map check below, which compares the normalized value
		 // against PowerBoostTrocaEnum ordinals.
		 switch (boostTrocaEstagio) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				break;
			default:
				boostTrocaEstagio = 0;
				motorMapa.set(MapaEnum.GERAL_POWER_BOOST_TROCA_ESTAGIO, boostTrocaEstagio);
				break;
		 }
		 int boostAutomaticoMap = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_BOOST_AUTOMATICO_MAP, false);
		 int boostAutoDesativar = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_BOOST_AUTO_DESATIVAR, false);
		 // A map value under 10 is replaced by 10, or by 11 when the stage mode is
		 // POR_GEAR_E_ROTACAO, POR_MARCHA_E_ROTACAO or POR_BOTAO_E_ROTACAO; values of 10 or more
		 // are kept.
		 if (boostAutomaticoMap < 10) {
			 if (boostTrocaEstagio != PowerBoostTrocaEnum.POR_GEAR_E_ROTACAO.ordinal()
					 && boostTrocaEstagio != PowerBoostTrocaEnum.POR_MARCHA_E_ROTACAO.ordinal()
					 && boostTrocaEstagio != PowerBoostTrocaEnum.POR_BOTAO_E_ROTACAO.ordinal()) {
				 boostAutomaticoMap = 10;
			 } else {
				 boostAutomaticoMap = 11;
			 }
			 motorMapa.set(MapaEnum.GERAL_POWER_BOOST_AUTOMATICO_MAP, boostAutomaticoMap, false);
		 }
		 // Any map value above 10, whether read or just set to 11, forces the auto-disable value
		 // to at least 5. For example, map 3 with stage mode POR_MARCHA_E_ROTACAO becomes 11, and
		 // an auto-disable of 2 then becomes 5.
		 if (boostAutomaticoMap > 10 && boostAutoDesativar < 5) {
			 boostAutoDesativar = 5;
			 motorMapa.set(MapaEnum.GERAL_POWER_BOOST_AUTO_DESATIVAR, boostAutoDesativar, false);
		 }
		 int boostQtdeEstagio = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_BOOST_QTDE_ESTAGIOS, false);
		 // Stage count must lie in 1..6 and defaults to 3.
		 if (boostQtdeEstagio < 1 || boostQtdeEstagio > 6) {
			 boostQtdeEstagio = 3;
			 motorMapa.set(MapaEnum.GERAL_POWER_BOOST_QTDE_ESTAGIOS, boostQtdeEstagio, false);
		 }
		 int boostPressaoBurnoutTwoStep = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_BOOST_PRESSAO_BURNOUT_TWO_STEP, false);
		 // The pressure settings below share an upper limit of 120 but have no lower limit, and
		 // each has its own reset value.
		 if (boostPressaoBurnoutTwoStep > 120) {
			 boostPressaoBurnoutTwoStep = 20;
			 motorMapa.set(MapaEnum.GERAL_POWER_BOOST_PRESSAO_BURNOUT_TWO_STEP, boostPressaoBurnoutTwoStep, false);
		 }
		 int boostPressaoBurnout = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_BOOST_PRESSAO_BURNOUT, false);
		 if (boostPressaoBurnout > 120) {
			 boostPressaoBurnout = 16;
			 motorMapa.set(MapaEnum.GERAL_POWER_BOOST_PRESSAO_BURNOUT, boostPressaoBurnout, false);
		 }
		 int boostPressaoLargada = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_BOOST_PRESSAO_LARGADA, false);
		 if (boostPressaoLargada > 120) {
			 boostPressaoLargada = 20;
			 motorMapa.set(MapaEnum.GERAL_POWER_BOOST_PRESSAO_LARGADA, boostPressaoLargada, false);
		 }
		 int boostPressaoInicial = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_BOOST_PRESSAO_INICIAL, false);
		 if (boostPressaoInicial > 120) {
			 boostPressaoInicial = 10;
			 motorMapa.set(MapaEnum.GERAL_POWER_BOOST_PRESSAO_INICIAL, boostPressaoInicial, false);
		 }
		 int boostBoostMais = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_BOOST_BOOST_MAIS, false);
		 if (boostBoostMais > 120) {
			 boostBoostMais = 10;
			 motorMapa.set(MapaEnum.GERAL_POWER_BOOST_BOOST_MAIS, boostBoostMais, false);
		 }
		 int boostBoostMenos = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_BOOST_BOOST_MENOS, false);
		 if (boostBoostMenos > 120) {
			 boostBoostMenos = 10;
			 motorMapa.set(MapaEnum.GERAL_POWER_BOOST_BOOST_MENOS, boostBoostMenos, false);
		 }
		 // This upper check runs after the minimum-of-5 rule above, so a value above 60 ends at
		 // 10, which still satisfies that minimum.
		 if (boostAutoDesativar > 60) {
			 boostAutoDesativar = 10;
			 motorMapa.set(MapaEnum.GERAL_POWER_BOOST_AUTO_DESATIVAR, boostAutoDesativar, false);
		 }
		 
		 // Twelve indexed pressure points are checked. A point above 120 is replaced by i*2 + 2
		 // regardless of its neighbours, so index 0 becomes 2 and index 11 becomes 24.
		 for (int i = 0; i < 12; i++) {
			 int boostPressao = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_BOOST_PRESSAO, i, false);
			 if (boostPressao > 120) {
				 boostPressao = i*2 + 2;
				 motorMapa.set(MapaEnum.GERAL_POWER_BOOST_PRESSAO, boostPressao, i, false);
			 }
		 }

		 // Traction
		 int tractionLigDeslig = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_LIG_DESLIG, false);
		 if (tractionLigDeslig != 1) {
			 tractionLigDeslig = 0;
			 motorMapa.set(MapaEnum.GERAL_POWER_TRACTION_LIG_DESLIG, tractionLigDeslig, false);
		 }
		 int pneu2StepLigDeslig = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_PNEU_2STEP_LIG_DESLIG, false);
		 // Unlike the 0/1 flags, this field keeps only 10; every other value, including 0 and 1,
		 // is written back as 5.
		 if (pneu2StepLigDeslig != 10) {
			 pneu2StepLigDeslig = 5;
			 motorMapa.set(MapaEnum.GERAL_POWER_TRACTION_PNEU_2STEP_LIG_DESLIG, pneu2StepLigDeslig, false);
		 }
		 int tractionPneuComTracaoTipo = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_PNEU_COM_TRACAO_TIPO, false);
		 int tractionPneuComTracaoA = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_PNEU_COM_TRACAO_A, false);
		 int tractionPneuComTracaoB = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_PNEU_COM_TRACAO_B, false);
		 int tractionPneuComTracaoC = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_PNEU_COM_TRACAO_C, false);
		 int tractionPneuComTracaoSensor = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_PNEU_COM_TRACAO_SENSOR, false);
		 int tractionPneuComTracaoDentes = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_PNEU_COM_TRACAO_DENTES, false);
		 // The tyre with traction is validated by these rules: type 0 or 1 (above 1 resets to 0),
		 // A in 27..80, B in 4..80, C in 8..21, a 0/1 sensor flag, and a tooth count in 4..120
		 // defaulting to 60.
		 if (tractionPneuComTracaoTipo > 1) {
			 tractionPneuComTracaoTipo = 0;
			 motorMapa.set(MapaEnum.GERAL_POWER_TRACTION_PNEU_COM_TRACAO_TIPO, tractionPneuComTracaoTipo, false);
		 }
		 if (tractionPneuComTracaoA > 80 || tractionPneuComTracaoA < 27) {
			 tractionPneuComTracaoA = 39;
			 motorMapa.set(MapaEnum.GERAL_POWER_TRACTION_PNEU_COM_TRACAO_A, tractionPneuComTracaoA, false);
		 }
		 if (tractionPneuComTracaoB > 80 || tractionPneuComTracaoB < 4) {
			 tractionPneuComTracaoB = 10;
			 motorMapa.set(MapaEnum.GERAL_POWER_TRACTION_PNEU_COM_TRACAO_B, tractionPneuComTracaoB, false);
		 }
		 if (tractionPneuComTracaoC > 21 || tractionPneuComTracaoC < 8) {
			 tractionPneuComTracaoC = 15;
			 motorMapa.set(MapaEnum.GERAL_POWER_TRACTION_PNEU_COM_TRACAO_C, tractionPneuComTracaoC, false);
		 }
		 if (tractionPneuComTracaoSensor != 1) {
			 tractionPneuComTracaoSensor = 0;
			 motorMapa.set(MapaEnum.GERAL_POWER_TRACTION_PNEU_COM_TRACAO_SENSOR, tractionPneuComTracaoSensor, false);
		 }
		 if (tractionPneuComTracaoDentes > 120 || tractionPneuComTracaoDentes < 4) {
			 tractionPneuComTracaoDentes = 60;
			 motorMapa.set(MapaEnum.GERAL_POWER_TRACTION_PNEU_COM_TRACAO_DENTES, tractionPneuComTracaoDentes, false);
		 }
		 // Uses the same bounds and defaults as the tyre-with-traction block above, field for
		 // field.
		 int tractionPneuSemTracaoTipo = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_PNEU_SEM_TRACAO_TIPO, false);
		 int tractionPneuSemTracaoA = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_PNEU_SEM_TRACAO_A, false);
		 int tractionPneuSemTracaoB = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_PNEU_SEM_TRACAO_B, false);
		 int tractionPneuSemTracaoC = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_PNEU_SEM_TRACAO_C, false);
		 int tractionPneuSemTracaoSensor = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_PNEU_SEM_TRACAO_SENSOR, false);
		 int tractionPneuSemTracaoDentes = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_PNEU_SEM_TRACAO_DENTES, false);
		 if (tractionPneuSemTracaoTipo > 1) {
			 tractionPneuSemTracaoTipo = 0;
			 motorMapa.set(MapaEnum.GERAL_POWER_TRACTION_PNEU_SEM_TRACAO_TIPO, tractionPneuSemTracaoTipo, false);
		 }
		 if (tractionPneuSemTracaoA > 80 || tractionPneuSemTracaoA < 27) {
			 tractionPneuSemTracaoA = 39;
			 motorMapa.set(MapaEnum.GERAL_POWER_TRACTION_PNEU_SEM_TRACAO_A, tractionPneuSemTracaoA, false);
		 }
		 if (tractionPneuSemTracaoB > 80 || tractionPneuSemTracaoB < 4) {
			 tractionPneuSemTracaoB = 10;
			 motorMapa.set(MapaEnum.GERAL_POWER_TRACTION_PNEU_SEM_TRACAO_B, tractionPneuSemTracaoB, false);
		 }
		 if (tractionPneuSemTracaoC > 21 || tractionPneuSemTracaoC < 8) {
			 tractionPneuSemTracaoC = 15;
			 motorMapa.set(MapaEnum.GERAL_POWER_TRACTION_PNEU_SEM_TRACAO_C, tractionPneuSemTracaoC, false);
		 }
		 if (tractionPneuSemTracaoSensor != 1) {
			 tractionPneuSemTracaoSensor = 0;
			 motorMapa.set(MapaEnum.GERAL_POWER_TRACTION_PNEU_SEM_TRACAO_SENSOR, tractionPneuSemTracaoSensor, false);
		 }
		 if (tractionPneuSemTracaoDentes > 120 || tractionPneuSemTracaoDentes < 4) {
			 tractionPneuSemTracaoDentes = 60;
			 motorMapa.set(MapaEnum.GERAL_POWER_TRACTION_PNEU_SEM_TRACAO_DENTES, tractionPneuSemTracaoDentes, false);
		 }
		 int tractionPneuInvertido = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_PNEU_INVERTIDO, false);
		 if (tractionPneuInvertido != 1) {
			 tractionPneuInvertido = 0;
			 motorMapa.set(MapaEnum.GERAL_POWER_TRACTION_PNEU_INVERTIDO, tractionPneuInvertido, false);
		 }
		 int tractionCronometro = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_CRONOMETRO, false);
		 int tractionPinheirinho = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_PINHEIRINHO, false);
		 // The timer must lie in 2..50 and defaults to 12.
		 if (tractionCronometro < 2 || tractionCronometro > 50) {
			 tractionCronometro = 12;
			 motorMapa.set(MapaEnum.GERAL_POWER_TRACTION_CRONOMETRO, tractionCronometro, false);
		 }
		 if (tractionPinheirinho != 1) {
			 tractionPinheirinho = 0;
			 motorMapa.set(MapaEnum.GERAL_POWER_TRACTION_PINHEIRINHO, tractionPinheirinho, false);
		 }

		 int tractionAtraso = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_ATRASO, false);
		 // The map 1 delay is only bounded above: more than 30 resets to 8.
		 if (tractionAtraso > 30) {
			 tractionAtraso = 8;
			 motorMapa.set(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_ATRASO, tractionAtraso, false);
		 }
		 int tractionControle = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_CONTROLE, false);
		 if (tractionControle != 1) {
			 tractionControle = 0;
			 motorMapa.set(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_CONTROLE, tractionControle, false);
		 }
		 int tractionTpsMin = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_TPS_MIN, false);
		 if (tractionTpsMin > 100) {
			 tractionTpsMin = 80;
			 motorMapa.set(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_TPS_MIN, tractionTpsMin, false);
		 }
		 int tractionBoostLigDeslig = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_TRACTION_BOOST_LIG_DESLIG, false);
		 if (tractionBoostLigDeslig != 1) {
			 tractionBoostLigDeslig = 0;
			 motorMapa.set(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_TRACTION_BOOST_LIG_DESLIG, tractionBoostLigDeslig, false);
		 }
		 int tractionBoostVelocidadeMin = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_BOOST_VELOCIDADE_MIN, false);
		 // The minimum speed has only a lower bound: values below 20 jump to 50, and large values
		 // are kept.
		 if (tractionBoostVelocidadeMin < 20) {
			 tractionBoostVelocidadeMin = 50;
			 motorMapa.set(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_BOOST_VELOCIDADE_MIN, tractionBoostVelocidadeMin, false);
		 }
		 int tractionBoostTpsMin = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_BOOST_TPS_MIN, false);
		 // The boost TPS minimum must lie in 10..100 and defaults to 20.
		 if (tractionBoostTpsMin < 10 || tractionBoostTpsMin > 100) {
			 tractionBoostTpsMin = 20;
			 motorMapa.set(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_BOOST_TPS_MIN, tractionBoostTpsMin, false);
		 }
		 int tractionBoostDestrMin = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_BOOST_DESTR_MIN, false);
		 // The minimum and maximum boost-slip values are each checked against 250 on their own,
		 // with defaults 10 and 25; the two are not compared with each other.
		 if (tractionBoostDestrMin > 250) {
			 tractionBoostDestrMin = 10;
			 motorMapa.set(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_BOOST_DESTR_MIN, tractionBoostDestrMin, false);
		 }
		 int tractionBoostDestrMax = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_BOOST_DESTR_MAX, false);
		 if (tractionBoostDestrMax > 250) {
			 tractionBoostDestrMax = 25;
			 motorMapa.set(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_BOOST_DESTR_MAX, tractionBoostDestrMax, false);
		 }
		 int tractionBoostInc = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_BOOST_INC, false);
		 // Step sizes must lie in 1..60, while their caps are bounded only above, at 50. Increment
		 // defaults are 3 and 20, and decrement defaults are 5 and 10.
		 if (tractionBoostInc > 60 || tractionBoostInc < 1) {
			 tractionBoostInc = 3;
			 motorMapa.set(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_BOOST_INC, tractionBoostInc, false);
		 }
		 int tractionBoostIncMax = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_BOOST_INC_MAX, false);
		 if (tractionBoostIncMax > 50) {
			 tractionBoostIncMax = 20;
			 motorMapa.set(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_BOOST_INC_MAX, tractionBoostIncMax, false);
		 }
		 int tractionBoostDec = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_BOOST_DEC, false);
		 if (tractionBoostDec > 60 || tractionBoostDec < 1) {
			 tractionBoostDec = 5;
			 motorMapa.set(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_BOOST_DEC, tractionBoostDec, false);
		 }
		 int tractionBoostDecMax = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_BOOST_DEC_MAX, false);
		 if (tractionBoostDecMax > 50) {
			 tractionBoostDecMax = 10;
			 motorMapa.set(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_BOOST_DEC_MAX, tractionBoostDecMax, false);
		 }
		 int tractionEntradaCorte = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_ENTRADA_CORTE, false);
		 // Entry and exit cut values both use 1..250, defaulting to 200 and 150 respectively.
		 if (tractionEntradaCorte < 1 || tractionEntradaCorte > 250) {
			 tractionEntradaCorte = 200;
			 motorMapa.set(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_ENTRADA_CORTE, tractionEntradaCorte, false);
		 }
		 int tractionSaidaCorte = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_SAIDA_CORTE, false);
		 if (tractionSaidaCorte < 1 || tractionSaidaCorte > 250) {
			 tractionSaidaCorte = 150;
			 motorMapa.set(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_SAIDA_CORTE, tractionSaidaCorte, false);
		 }
		 int tractionZerarTrocaEstagio = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_BOOST_ZERAR_TROCA_ESTAGIO, false);
		 if (tractionZerarTrocaEstagio != 1) {
			 tractionZerarTrocaEstagio = 0;
			 motorMapa.set(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_BOOST_ZERAR_TROCA_ESTAGIO, tractionZerarTrocaEstagio, false);
		 }

		 // Traction Controle
		 int tractionVelocidadeMarcha = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_MARCHA_VELOCIDADE, false);
		 // These three values are read before the mode switch but are checked only in the per-gear
		 // branch; on the per-speed branch they stay as read.
		 int tractionQtdMarcha = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_QTDE_MARCHA, false);
		 int tractionFaixaCorte = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_FAIXA_CORTE, false);
		 int tractionFaixaAtraso = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_FAIXA_ATRASO, false);

		 // Control mode accepts 0, 1 or 2, and anything else becomes 0. The normalized value then
		 // selects which set of tables is validated.
		 switch (tractionVelocidadeMarcha) {
			case 0:
			case 1:
			case 2:
				break;
			default:
				tractionVelocidadeMarcha = 0;
				motorMapa.set(MapaEnum.GERAL_POWER_TRACTION_MARCHA_VELOCIDADE, tractionVelocidadeMarcha);
				break;
		 }

		 // POR_MARCHA and POR_GEAR share the per-gear tables; any other mode value falls through
		 // to the per-speed tables in the else branch.
		 if (tractionVelocidadeMarcha == PowerTractionControleEnum.POR_MARCHA.ordinal()
				 || tractionVelocidadeMarcha == PowerTractionControleEnum.POR_GEAR.ordinal()) {
			 // Por Marchas
			 if (tractionQtdMarcha < 1 || tractionQtdMarcha > 4) {
				 // The gear count is clamped into 1..4 here, and tratarTractionRpmLimite rereads
				 // it from the map afterwards, so that helper scans between one and four RPM rows.
				 tractionQtdMarcha = 4;
				 motorMapa.set(MapaEnum.GERAL_POWER_TRACTION_QTDE_MARCHA, tractionQtdMarcha, false);
			 }
			 if (tractionFaixaCorte > 250) {
				 tractionFaixaCorte = 10;
				 motorMapa.set(MapaEnum.GERAL_POWER_TRACTION_FAIXA_CORTE, tractionFaixaCorte, false);
			 }
			 if (tractionFaixaAtraso > 250) {
				 tractionFaixaAtraso = 50;
				 motorMapa.set(MapaEnum.GERAL_POWER_TRACTION_FAIXA_ATRASO, tractionFaixaAtraso, false);
			 }
			 // All four gear tables are checked regardless of the configured gear count.
			 for (int marcha = 1; marcha <= 4; marcha ++) {
				 checkLinhaTractionMarcha(motorMapa, marcha);
			 }
			 // Must run after the loop above, because it derives the limit from the last RPM point
			 // of each gear row, which the loop has already forced into 10..160.
			 tratarTractionRpmLimite(motorMapa);
		 } else {
			 // Por velocidade
			 checkLinhaTractionVelocidade(motorMapa);
			 // Both per-speed tables are checked in this branch, and neither check depends on the
			 // other's result.
			 checkLinhaTractionNivel(motorMapa);
		 }

		 // Runs for every control mode, whichever traction branch was taken above.
		 checkLinhaDeteccaoMarcha(motorMapa);
	 }

	 /**
	  * Clears each of the eight grip input slots whose stored EntradaEnum ordinal equals valor by
	  * setting it to E_NAO_CONFIGURADA. Several matching slots are all cleared, and all eight are
	  * written back even when none matched.
	  */
	 private void cancelarConfigEntrada(int valor, MotorMapa motorMapa) {
		 int entrada1 = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_GRIP_ENTRADA_1);
		 int entrada2 = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_GRIP_ENTRADA_2);
		 int entrada3 = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_GRIP_ENTRADA_3);
		 int entrada4 = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_GRIP_ENTRADA_4);
		 int entrada5 = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_GRIP_ENTRADA_5);
		 int entrada6 = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_GRIP_ENTRADA_6);
		 int entrada7 = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_GRIP_ENTRADA_7);
		 int entrada8 = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_GRIP_ENTRADA_8);
		 if (entrada1 == valor) {
			 entrada1 = EntradaEnum.E_NAO_CONFIGURADA.ordinal();
		 }
		 if (entrada2 == valor) {
			 entrada2 = EntradaEnum.E_NAO_CONFIGURADA.ordinal();
		 }
		 if (entrada3 == valor) {
			 entrada3 = EntradaEnum.E_NAO_CONFIGURADA.ordinal();
		 }
		 if (entrada4 == valor) {
			 entrada4 = EntradaEnum.E_NAO_CONFIGURADA.ordinal();
		 }
		 if (entrada5 == valor) {
			 entrada5 = EntradaEnum.E_NAO_CONFIGURADA.ordinal();
		 }
		 if (entrada6 == valor) {
			 entrada6 = EntradaEnum.E_NAO_CONFIGURADA.ordinal();
		 }
		 if (entrada7 == valor) {
			 entrada7 = EntradaEnum.E_NAO_CONFIGURADA.ordinal();
		 }
		 if (entrada8 == valor) {
			 entrada8 = EntradaEnum.E_NAO_CONFIGURADA.ordinal();
		 }
		 motorMapa.set(MapaEnum.GERAL_POWER_GRIP_ENTRADA_1, entrada1);
		 motorMapa.set(MapaEnum.GERAL_POWER_GRIP_ENTRADA_2, entrada2);
		 motorMapa.set(MapaEnum.GERAL_POWER_GRIP_ENTRADA_3, entrada3);
		 motorMapa.set(MapaEnum.GERAL_POWER_GRIP_ENTRADA_4, entrada4);
		 motorMapa.set(MapaEnum.GERAL_POWER_GRIP_ENTRADA_5, entrada5);
		 motorMapa.set(MapaEnum.GERAL_POWER_GRIP_ENTRADA_6, entrada6);
		 motorMapa.set(MapaEnum.GERAL_POWER_GRIP_ENTRADA_7, entrada7);
		 motorMapa.set(MapaEnum.GERAL_POWER_GRIP_ENTRADA_8, entrada8);
	 }

	 /**
	  * Applies per-model restrictions. FUEL_INJECT, POWER_INJECT and POWER_INJECT_LCD lose any
	  * input assigned to fuel level. Those three plus PRO_INJECT get the gear ignition setting
	  * written as false and all four cut levels forced to 11. Other models pass through unchanged.
	  */
	 private void checkBloqueiosPorModulo(MotorMapa motorMapa) {
		 ModeloECU modeloECU = motorMapa.getModeloECU();
		 if (modeloECU == ModeloECU.FUEL_INJECT
				 || modeloECU == ModeloECU.POWER_INJECT
				 || modeloECU == ModeloECU.POWER_INJECT_LCD) {
			 cancelarConfigEntrada(EntradaEnum.E_NIVEL_COMBUSTIVEL.ordinal(), motorMapa);
		 }
		 if (modeloECU == ModeloECU.FUEL_INJECT
				 || modeloECU == ModeloECU.POWER_INJECT
				 || modeloECU == ModeloECU.POWER_INJECT_LCD
				 || modeloECU == ModeloECU.PRO_INJECT) {
			 motorMapa.set(MapaEnum.GERAL_POWER_GEAR_IGN_LIG_DESLIG, false);
			 motorMapa.set(MapaEnum.GERAL_POWER_GEAR_GEAR_NIVEL_CORTE_1, 11);
			 motorMapa.set(MapaEnum.GERAL_POWER_GEAR_GEAR_NIVEL_CORTE_2, 11);
			 motorMapa.set(MapaEnum.GERAL_POWER_GEAR_GEAR_NIVEL_CORTE_3, 11);
			 motorMapa.set(MapaEnum.GERAL_POWER_GEAR_GEAR_NIVEL_CORTE_4, 11);
		 }
	 }

	 /**
	  * Makes the six-point speed row strictly increasing, with a floor of x + 10 at each index x,
	  * then caps index x at 250 + x. The first pass rereads index x on each iteration, so a value
	  * pushed up as the neighbour in the previous step becomes the base for the next. For example,
	  * an all-zero row becomes 10, 11, 12, 13, 14, 15.
	  */
	 private void checkLinhaTractionVelocidade(MotorMapa motorMapa) {

		 MapaEnum campo = MapaEnum.GERAL_POWER_TRACTION_MAPA_1_VELOCIDADE;

		 // Only indices 0..4 get the floor; index 5 is read only as the neighbour and ends at
		 // least one above index 4.
		 for (int x = 0; x < 5; x++) {
			 int valor = (Integer) motorMapa.get(campo, x, false);
			 int valorProximo = (Integer) motorMapa.get(campo, x + 1, false);
			 if (valor < x + 10) {
				 valor = x + 10;
				 motorMapa.set(campo, valor, x, false);
			 }
			 if (valor >= valorProximo) {
				 valorProximo = valor + 1;
				 motorMapa.set(campo, valorProximo, x + 1, false);
			 }
		 }

		 int y = 250;
		 // Each cap is one above the previous one (250 up to 255), so capping after the first pass
		 // keeps the row strictly increasing; for example, 300 and 301 become 250 and 251.
		 for (int x = 0; x < 6; x++) {
			 int valor = (Integer) motorMapa.get(campo, x, false);
			 if (valor > y) {
				 valor = y;
				 motorMapa.set(campo, valor, x, false);
			 }
			 y++;
		 }
	 }

	 /**
	  * Applies the same increasing-row rule to the eight slip points, with floor x + 1 and caps
	  * 248..255, so an all-zero row becomes 1 through 8. It then resets any of the five delay
	  * points above 160 to 0, and any of the three cut-level points above 10 to 0. Those two rows
	  * are not required to increase.
	  */
	 private void checkLinhaTractionNivel(MotorMapa motorMapa) {

		 MapaEnum campo = MapaEnum.GERAL_POWER_TRACTION_MAPA_1_SLIP;

		 for (int x = 0; x < 7; x++) {
			 int valor = (Integer) motorMapa.get(campo, x, false);
			 int valorProximo = (Integer) motorMapa.get(campo, x + 1, false);
			 if (valor < x + 1) {
				 valor = x + 1;
				 motorMapa.set(campo, valor, x, false);
			 }
			 if (valor >= valorProximo) {
				 valorProximo = valor + 1;
				 motorMapa.set(campo, valorProximo, x + 1, false);
			 }
		 }

		 int y = 248;
		 for (int x = 0; x < 8; x++) {
			 int valor = (Integer) motorMapa.get(campo, x, false);
			 if (valor > y) {
				 valor = y;
				 motorMapa.set(campo, valor, x, false);
			 }
			 y++;
		 }

		 // Checar atraso
		 campo = MapaEnum.GERAL_POWER_TRACTION_MAPA_1_RETARDO;
		 for (int x = 0; x < 5; x++) {
			 int valor = (Integer) motorMapa.get(campo, x, false);
			 if (valor > 160) {
				 valor = 0;
				 motorMapa.set(campo, valor, x, false);
			 }
		 }

		// Checar corte
		 campo = MapaEnum.GERAL_POWER_TRACTION_MAPA_1_NIVEL_CORTE;
		 for (int x = 0; x < 3; x++) {
			 int valor = (Integer) motorMapa.get(campo, x, false);
			 if (valor > 10) {
				 valor = 0;
				 motorMapa.set(campo, valor, x, false);
			 }
		 }
	 }

	 /**
	  * Validates the tables of one gear, finding each MapaEnum constant by appending the gear
	  * number to a fixed prefix. valueOf throws IllegalArgumentException when no constant has that
	  * name, so the caller's gear range must match the constants that exist.
	  */
	 private void checkLinhaTractionMarcha(MotorMapa motorMapa, int marcha) {

		 MapaEnum campo = MapaEnum.valueOf("GERAL_POWER_TRACTION_TEMPO" + marcha);
		 // The six time points are made strictly increasing with a floor of x + 1. For example, an
		 // all-zero row becomes 1..6, and 3, 2, 9, 9, 10, 0 becomes 3, 4, 9, 10, 11, 12.
		 for (int x = 0; x < 5; x++) {
			 int valor = (Integer) motorMapa.get(campo, x, false);
			 int valorProximo = (Integer) motorMapa.get(campo, x + 1, false);
			 if (valor < x + 1) {
				 valor = x + 1;
				 motorMapa.set(campo, valor, x, false);
			 }
			 if (valor >= valorProximo) {
				 valorProximo = valor + 1;
				 motorMapa.set(campo, valorProximo, x + 1, false);
			 }
		 }

		 final int QTD_PONTOS = 6;
		 int y = 195;
		 // Caps apply to indices 0..4 only, rising from 195 to 199; index 5 is not limited by this
		 // loop.
		 for (int x = 0; x < 5; x++) {
			 int valor = (Integer) motorMapa.get(campo, x, false);
			 if (valor > y) {
				 valor = y;
				 motorMapa.set(campo, valor, x, false);
			 }
			 y++;
		 }

		 // For each of the six points, the RPM value must lie in 10..160, else it becomes 10. Cut
		 // values above 10 and delay values above 160 reset to 0, and no ordering is enforced on
		 // these rows.
		 for (int x = 0; x < 6; x++) {
			 campo = MapaEnum.valueOf("GERAL_POWER_TRACTION_RPM" + marcha);
			 int valor = (Integer) motorMapa.get(campo, x, false);
			 if (valor < 10 || valor > 160) {
				 valor = 10;
				 motorMapa.set(campo, valor, x, false);
			 }
			 campo = MapaEnum.valueOf("GERAL_POWER_TRACTION_CORTE" + marcha);
			 valor = (Integer) motorMapa.get(campo, x, false);
			 if (valor > 10) {
				 valor = 0;
				 motorMapa.set(campo, valor, x, false);
			 }
			 campo = MapaEnum.valueOf("GERAL_POWER_TRACTION_ATRASO" + marcha);
			 valor = (Integer) motorMapa.get(campo, x, false);
			 if (valor > 160) {
				 valor = 0;
				 motorMapa.set(campo, valor, x, false);
			 }
		 }
	 }

	 /**
	  * Makes gear ratios 1..6 non-decreasing by raising each ratio from gear 2 upward to its
	  * predecessor when it is lower. The loop runs in gear order and rereads the predecessor, so a
	  * raise carries forward: ratios 40, 30, 35 become 40, 40, 40. Equal neighbours are allowed,
	  * and the first ratio is never changed.
	  */
	 private void checkLinhaDeteccaoMarcha(MotorMapa motorMapa) {
		 for (int x = 2; x <= 6; x++) {
			 int marchaAtual = (Integer) motorMapa.get(MapaEnum.valueOf("GERAL_DETECCAO_MARCHA_" + x + "_RATIO"), false);
			 int marchaAnterior = (Integer) motorMapa.get(MapaEnum.valueOf("GERAL_DETECCAO_MARCHA_" + (x - 1) + "_RATIO"), false);
			 if (marchaAnterior > marchaAtual) {
				 marchaAtual = marchaAnterior;
				 motorMapa.set(MapaEnum.valueOf("GERAL_DETECCAO_MARCHA_" + x + "_RATIO"), marchaAtual, false);
			 }
		 }
	 }

	 /**
	  * Keeps an RPM limit that is already in 10..160. Otherwise it rebuilds the limit as one above
	  * the highest last-point RPM (index 5) across the configured gears; for example, a gear count
	  * of 3 with last points 60, 90 and 70 gives 91. The gear count was clamped earlier in
	  * executar, so at least one row is scanned and valorMax ends at a real RPM, not at its
	  * initial 0.
	  */
	 private void tratarTractionRpmLimite(MotorMapa motorMapa) {
		 int rpmLimite = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_RPM_LIMITE, false);
		 if (rpmLimite < 10 || rpmLimite > 160) {
			 int tractionQtdMarcha = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_QTDE_MARCHA, false);

			 final int QTD_PONTOS = 6;
			 int valorMax = 0;
			 for (int marcha = 1; marcha <= tractionQtdMarcha; marcha++) {
				 int rpm = (Integer) motorMapa.get(MapaEnum.valueOf("GERAL_POWER_TRACTION_RPM" + marcha), QTD_PONTOS - 1, false);
				 if (rpm > valorMax) {
					 valorMax = rpm;
				 }
			 }

			 rpmLimite = valorMax + 1;
			 motorMapa.set(MapaEnum.GERAL_POWER_TRACTION_RPM_LIMITE, rpmLimite, false);
		 }
	 }
}
