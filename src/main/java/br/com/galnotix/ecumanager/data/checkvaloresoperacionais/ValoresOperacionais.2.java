package br.com.galnotix.ecumanager.data.checkvaloresoperacionais;

import br.com.galnotix.ecumanager.data.ArredondamentoMapa;
import br.com.galnotix.ecumanager.data.CheckValoresOperacionais;
import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.enuns.EntradaEnum;
import br.com.galnotix.ecumanager.data.enuns.LargadaTipoEnum;
import br.com.galnotix.ecumanager.data.enuns.ModoBoostPwmEnum;
import br.com.galnotix.ecumanager.data.enuns.ModoIgnicaoEnum;
import br.com.galnotix.ecumanager.data.enuns.ModoMapaInjecaoIgnicao;
import br.com.galnotix.ecumanager.data.enuns.SaidaEnum;
import br.com.galnotix.ecumanager.data.enuns.SolenoideBoosterModoEnum;

public class ValoresOperacionais implements CheckValoresOperacionais {

	//---------------------------------------------------------------------------------------------------------------//
	/**
	 * Marks as not configured every input (1 to 7) currently set to the given input type.
	 */
	private void cancelarConfigEntrada(int tipoEntrada, MotorMapa motorMapa)
	{
		// The seven inputs live in two blocks (B0 for 1 to 3, B2 for 4 to 7), so both sets of keys
		// must be kept in step when inputs are added.
		int entrada1 = (int) motorMapa.get(MapaEnum.B0_CONFIG_ENTRADA_1);
		int entrada2 = (int) motorMapa.get(MapaEnum.B0_CONFIG_ENTRADA_2);
		int entrada3 = (int) motorMapa.get(MapaEnum.B0_CONFIG_ENTRADA_3);
		int entrada4 = (int) motorMapa.get(MapaEnum.B2_ENTRADAS_4);
		int entrada5 = (int) motorMapa.get(MapaEnum.B2_ENTRADAS_5);
		int entrada6 = (int) motorMapa.get(MapaEnum.B2_ENTRADAS_6);
		int entrada7 = (int) motorMapa.get(MapaEnum.B2_ENTRADAS_7);

		// Each input is compared on its own, so several inputs holding the same type are all
		// cleared, not just the first match.
		if (entrada1 == tipoEntrada)
		{
			entrada1 = EntradaEnum.E_NAO_CONFIGURADA.ordinal();
		}

		if (entrada2 == tipoEntrada)
		{
			entrada2 = EntradaEnum.E_NAO_CONFIGURADA.ordinal();
		}

		if (entrada3 == tipoEntrada)
		{
			entrada3 = EntradaEnum.E_NAO_CONFIGURADA.ordinal();
		}

		if (entrada4 == tipoEntrada)
		{
			entrada4 = EntradaEnum.E_NAO_CONFIGURADA.ordinal();
		}

		if (entrada5 == tipoEntrada)
		{
			entrada5 = EntradaEnum.E_NAO_CONFIGURADA.ordinal();
		}

		if (entrada6 == tipoEntrada)
		{
			entrada6 = EntradaEnum.E_NAO_CONFIGURADA.ordinal();
		}

		if (entrada7 == tipoEntrada)
		{
			entrada7 = EntradaEnum.E_NAO_CONFIGURADA.ordinal();
		}

		// All seven inputs are written back even when none matched; a write of an unchanged value
		// leaves the slot as it was.
		motorMapa.set(MapaEnum.B0_CONFIG_ENTRADA_1, entrada1);
		motorMapa.set(MapaEnum.B0_CONFIG_ENTRADA_2, entrada2);
		motorMapa.set(MapaEnum.B0_CONFIG_ENTRADA_3, entrada3);

		motorMapa.set(MapaEnum.B2_ENTRADAS_4, entrada4);
		motorMapa.set(MapaEnum.B2_ENTRADAS_5, entrada5);
		motorMapa.set(MapaEnum.B2_ENTRADAS_6, entrada6);
		motorMapa.set(MapaEnum.B2_ENTRADAS_7, entrada7);
	}
	//---------------------------------------------------------------------------------------------------------------//
	/**
	 * Resets the settings that the map's ECU model does not support, then runs the rounding pass.
	 */
	private void checkBloqueiosPorModulo(MotorMapa motorMapa)
	{
		int cilindros = (int) motorMapa.get(MapaEnum.B0_CONFIG_CILINDROS);
		int modoIgnicao = (int) motorMapa.get(MapaEnum.B0_CONFIG_MODO_IGNICAO);
		// The extra false argument is also passed to the matching set call on this key, so read
		// and write use the same form.
		int ventoinhaAuxRef = (int) motorMapa.get(MapaEnum.B2_VENTOINHA_AUX_REFERENCIA, false);
		int qtdeSondaInstalada = (int) motorMapa.get(MapaEnum.B2_WIDEBAND_EGT_QTDE_INSTALADA);
		int mapaCorrecaoInj = (int) motorMapa.get(MapaEnum.B2_INJ_CORR_SONDA_PRINCIPAL);
		int mapaEtpsQtdeModulos = (int) motorMapa.get(MapaEnum.B2_MAPA_ETPS_QTDE_MODULOS);
		int largadaTipo = (int) motorMapa.get(MapaEnum.B2_LARGADA_TIPO, false);
		int tipoSolenBoosterCtrl = (int) motorMapa.get(MapaEnum.B2_BOOSTER_MODO_CONTROLE);

		//---------------------------------------------------------------------------------------------------------------//
		ModeloECU modeloECU = motorMapa.getModeloECU();

		if (modeloECU == ModeloECU.FUEL_INJECT)
		{
			int modoMapaInjetor = ModoMapaInjecaoIgnicao.MAPA_2D.ordinal();
			motorMapa.set(MapaEnum.B2_CONFIG2_MAPA_INJ_3D_2D, modoMapaInjetor);

			int modoMapaIgnicao = ModoMapaInjecaoIgnicao.MAPA_2D.ordinal();
			motorMapa.set(MapaEnum.B2_CONFIG2_MAPA_IGN_3D_2D, modoMapaIgnicao);

			// Only 3 and 5 cylinders are forced to 4 here; other counts pass through unchanged.
			if (cilindros == 3 || cilindros == 5)
			{
				cilindros = 4;
				motorMapa.set(MapaEnum.B0_CONFIG_CILINDROS, cilindros);
				// Clearing the configured check here and after the ignition change below marks the
				// map as needing setup again, but only when one of these two base settings was
				// actually altered.
				motorMapa.set(MapaEnum.B0_CHECK_MAPA_CONFIGURADO, 0);
			}

			if (modoIgnicao == ModoIgnicaoEnum.IGN_SEQUENCIAL.ordinal())
			{
				modoIgnicao = ModoIgnicaoEnum.IGN_CENTELHA_PERDIDA.ordinal();

				motorMapa.set(MapaEnum.B0_CONFIG_MODO_IGNICAO, modoIgnicao);
				motorMapa.set(MapaEnum.B0_CHECK_MAPA_CONFIGURADO, 0);
			}

			// Boost solenoid control by speed is downgraded to the cut button, and launch by speed
			// to timed launch, since the wheel speed inputs are cancelled below.
			if (tipoSolenBoosterCtrl == SolenoideBoosterModoEnum.POR_VELOCIDADE.ordinal())
			{
				tipoSolenBoosterCtrl = SolenoideBoosterModoEnum.POR_BOTAO_CORTE.ordinal();

				motorMapa.set(MapaEnum.B2_BOOSTER_MODO_CONTROLE, tipoSolenBoosterCtrl);
			}

			if (largadaTipo == LargadaTipoEnum.POR_VELOCIDADE.ordinal())
			{
				largadaTipo = LargadaTipoEnum.POR_TEMPO.ordinal();
				
				motorMapa.set(MapaEnum.B2_LARGADA_TIPO, largadaTipo, false);
			}

			motorMapa.set(MapaEnum.B2_INJ_CORR_INDIVIDUAL_LIG_DESLIG, false);

			cancelarConfigEntrada(EntradaEnum.E_SENSOR_FASE.ordinal(), motorMapa);
			cancelarConfigEntrada(EntradaEnum.E_BOTAO_ALS.ordinal(), motorMapa);
			cancelarConfigEntrada(EntradaEnum.E_BOTAO_POWERSHIFT.ordinal(), motorMapa);
			cancelarConfigEntrada(EntradaEnum.E_BOTAO_POWERSHIFT_2STEP.ordinal(), motorMapa);
			cancelarConfigEntrada(EntradaEnum.E_BOTAO_VALET.ordinal(), motorMapa);
			cancelarConfigEntrada(EntradaEnum.E_VELOCIDADE_RODA.ordinal(), motorMapa);
			cancelarConfigEntrada(EntradaEnum.E_VELOCIDADE_RODA_2STEP.ordinal(), motorMapa);
			cancelarConfigEntrada(EntradaEnum.E_RPM_AUX_1.ordinal(), motorMapa);
			cancelarConfigEntrada(EntradaEnum.E_NIVEL_COMBUSTIVEL.ordinal(), motorMapa);

			// This runs after the cancel calls above, so input 5 ends up as air temperature even
			// if one of those calls had just cleared it; inputs 6 and 7 are cleared outright
			// whatever they held.
			motorMapa.set(MapaEnum.B2_ENTRADAS_5, EntradaEnum.E_TEMP_AR.ordinal());
			motorMapa.set(MapaEnum.B2_ENTRADAS_6, EntradaEnum.E_NAO_CONFIGURADA.ordinal());
			motorMapa.set(MapaEnum.B2_ENTRADAS_7, EntradaEnum.E_NAO_CONFIGURADA.ordinal());

			motorMapa.set(MapaEnum.B0_CONFIG_SAIDA_7, SaidaEnum.S_NAO_CONFIGURADA.ordinal());
			motorMapa.set(MapaEnum.B0_CONFIG_SAIDA_8, SaidaEnum.S_NAO_CONFIGURADA.ordinal());

			motorMapa.set(MapaEnum.B2_CONFIG2_INJETORES_3, SaidaEnum.S_NAO_CONFIGURADA.ordinal());
			motorMapa.set(MapaEnum.B2_CONFIG2_INJETORES_4, SaidaEnum.S_NAO_CONFIGURADA.ordinal());
			motorMapa.set(MapaEnum.B2_CONFIG2_INJETORES_5, SaidaEnum.S_NAO_CONFIGURADA.ordinal());

			// The auxiliary fan reference is kept if it already points at engine or air
			// temperature, both of which stay available; any other source falls back to engine
			// temperature.
			if (ventoinhaAuxRef != EntradaEnum.E_TEMP_MOTOR.ordinal() && ventoinhaAuxRef != EntradaEnum.E_TEMP_AR.ordinal())
			{
				ventoinhaAuxRef = EntradaEnum.E_TEMP_MOTOR.ordinal();
				motorMapa.set(MapaEnum.B2_VENTOINHA_AUX_REFERENCIA, ventoinhaAuxRef, false);
			}

			motorMapa.set(MapaEnum.B2_BOOST_PWM_MODO, ModoBoostPwmEnum.ROTACAO.ordinal());
			motorMapa.set(MapaEnum.B2_MAPA_ALS_LIG_DESLIG, false);
			motorMapa.set(MapaEnum.B2_POWERSHIFT_GEAR_LIG_DESLIG, false);
			motorMapa.set(MapaEnum.B2_FLAG_LIMITADOR_VALET_LIG_DESLIG, false);

			// The wideband/EGT probe count, main probe correction map and ETPS module count are
			// capped at 1; values of 0 or 1 are left alone.
			if (qtdeSondaInstalada > 1)
			{
				qtdeSondaInstalada = 1;

				motorMapa.set(MapaEnum.B2_WIDEBAND_EGT_QTDE_INSTALADA, qtdeSondaInstalada);
			}

			if (mapaCorrecaoInj > 1)
			{
				mapaCorrecaoInj = 1;

				motorMapa.set(MapaEnum.B2_INJ_CORR_SONDA_PRINCIPAL, mapaCorrecaoInj);
			}

			if (mapaEtpsQtdeModulos > 1)
			{
				mapaEtpsQtdeModulos = 1;

				motorMapa.set(MapaEnum.B2_MAPA_ETPS_QTDE_MODULOS, mapaEtpsQtdeModulos);
			}

			// Datalogger wide channels 2 to 8 are switched off, leaving only channel 1.
			motorMapa.set(MapaEnum.B3_FLAG_DATALOGGER_CANAL_WIDE_DIGITAL2, false);
			motorMapa.set(MapaEnum.B3_FLAG_DATALOGGER_CANAL_WIDE_DIGITAL3, false);
			motorMapa.set(MapaEnum.B3_FLAG_DATALOGGER_CANAL_WIDE_DIGITAL4, false);
			motorMapa.set(MapaEnum.B3_FLAG_DATALOGGER_CANAL_WIDE_DIGITAL5, false);
			motorMapa.set(MapaEnum.B3_FLAG_DATALOGGER_CANAL_WIDE_DIGITAL6, false);
			motorMapa.set(MapaEnum.B3_FLAG_DATALOGGER_CANAL_WIDE_DIGITAL7, false);
			motorMapa.set(MapaEnum.B3_FLAG_DATALOGGER_CANAL_WIDE_DIGITAL8, false);
		}
		else if (modeloECU == ModeloECU.POWER_INJECT || modeloECU == ModeloECU.POWER_INJECT_LCD)
		{
			int modoMapaInjetor = ModoMapaInjecaoIgnicao.MAPA_2D.ordinal();
			motorMapa.set(MapaEnum.B2_CONFIG2_MAPA_INJ_3D_2D, modoMapaInjetor);

			int modoMapaIgnicao = ModoMapaInjecaoIgnicao.MAPA_2D.ordinal();
			motorMapa.set(MapaEnum.B2_CONFIG2_MAPA_IGN_3D_2D, modoMapaIgnicao);

			motorMapa.set(MapaEnum.B2_INJ_CORR_INDIVIDUAL_LIG_DESLIG, false);

			cancelarConfigEntrada(EntradaEnum.E_BOTAO_VALET.ordinal(), motorMapa);
			cancelarConfigEntrada(EntradaEnum.E_VELOCIDADE_RODA.ordinal(), motorMapa);
			cancelarConfigEntrada(EntradaEnum.E_VELOCIDADE_RODA_2STEP.ordinal(), motorMapa);
			cancelarConfigEntrada(EntradaEnum.E_RPM_AUX_1.ordinal(), motorMapa);
			cancelarConfigEntrada(EntradaEnum.E_NIVEL_COMBUSTIVEL.ordinal(), motorMapa);

			motorMapa.set(MapaEnum.B2_ENTRADAS_6, EntradaEnum.E_NAO_CONFIGURADA.ordinal());
			motorMapa.set(MapaEnum.B2_ENTRADAS_7, EntradaEnum.E_NAO_CONFIGURADA.ordinal());

			motorMapa.set(MapaEnum.B2_CONFIG2_INJETORES_3, SaidaEnum.S_NAO_CONFIGURADA.ordinal());
			motorMapa.set(MapaEnum.B2_CONFIG2_INJETORES_4, SaidaEnum.S_NAO_CONFIGURADA.ordinal());
			motorMapa.set(MapaEnum.B2_CONFIG2_INJETORES_5, SaidaEnum.S_NAO_CONFIGURADA.ordinal());

			if (tipoSolenBoosterCtrl == SolenoideBoosterModoEnum.POR_VELOCIDADE.ordinal())
			{
				tipoSolenBoosterCtrl = SolenoideBoosterModoEnum.POR_BOTAO_CORTE.ordinal();

				motorMapa.set(MapaEnum.B2_BOOSTER_MODO_CONTROLE, tipoSolenBoosterCtrl);
			}

			motorMapa.set(MapaEnum.B2_BOOST_PWM_MODO, ModoBoostPwmEnum.ROTACAO.ordinal());
			motorMapa.set(MapaEnum.B2_FLAG_LIMITADOR_VALET_LIG_DESLIG, false);
		}
		else if (modeloECU == ModeloECU.PRO_INJECT)
		{
			int modoMapaInjetor = ModoMapaInjecaoIgnicao.MAPA_2D.ordinal();
			motorMapa.set(MapaEnum.B2_CONFIG2_MAPA_INJ_3D_2D, modoMapaInjetor);

			int modoMapaIgnicao = ModoMapaInjecaoIgnicao.MAPA_2D.ordinal();
			motorMapa.set(MapaEnum.B2_CONFIG2_MAPA_IGN_3D_2D, modoMapaIgnicao);

			motorMapa.set(MapaEnum.B2_INJ_CORR_INDIVIDUAL_LIG_DESLIG, false);

			motorMapa.set(MapaEnum.B2_ENTRADAS_6, EntradaEnum.E_NAO_CONFIGURADA.ordinal());
			motorMapa.set(MapaEnum.B2_ENTRADAS_7, EntradaEnum.E_NAO_CONFIGURADA.ordinal());

			motorMapa.set(MapaEnum.B2_CONFIG2_INJETORES_3, SaidaEnum.S_NAO_CONFIGURADA.ordinal());
			motorMapa.set(MapaEnum.B2_CONFIG2_INJETORES_4, SaidaEnum.S_NAO_CONFIGURADA.ordinal());
			motorMapa.set(MapaEnum.B2_CONFIG2_INJETORES_5, SaidaEnum.S_NAO_CONFIGURADA.ordinal());
		}

		// Rounding runs last for every model, including models matched by none of the branches, so
		// it sees the values already reset above.
		new ArredondamentoMapa(motorMapa).processar();
	}
	//---------------------------------------------------------------------------------------------------------------//
}
