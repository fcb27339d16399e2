package br.com.galnotix.ecumanager.gui.principal;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.OpcaoInicio;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.amarelo.OpcaoDatalogger_Canais;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.amarelo.OpcaoDatalogger_Config;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul.OpcaoMapInjecao_AprendizadoSonda;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul.OpcaoMapInjecao_AvancoInjecao;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul.OpcaoMapInjecao_Bancada;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul.OpcaoMapInjecao_BancadaAxRpm;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul.OpcaoMapInjecao_BancadaBxRpm;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul.OpcaoMapInjecao_CorrecaMapTps;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul.OpcaoMapInjecao_CorrecaoIndividualCilindro;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul.OpcaoMapInjecao_CorrecaoRotacao;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul.OpcaoMapInjecao_CorrecaoSondaLambda;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul.OpcaoMapInjecao_CorrecaoTempAr;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul.OpcaoMapInjecao_CorrecaoTempMotor;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul.OpcaoMapInjecao_CorrecaoTensaoBateria;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul.OpcaoMapInjecao_Mapa3D;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul.auxiliares.OpcaoMapInjecao_Auxiliares_AceleracaoRapida;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul.auxiliares.OpcaoMapInjecao_Auxiliares_AuxiliarPartida;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul.auxiliares.OpcaoMapInjecao_Auxiliares_CorteDesaceleracao;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul.auxiliares.OpcaoMapInjecao_Auxiliares_MarchaLentaTps;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja.OpcaoFuncEsp_AntiLagRally;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja.OpcaoFuncEsp_AntiLagTurbo;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja.OpcaoFuncEsp_ArCondicionado;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja.OpcaoFuncEsp_BoostPorPwm;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja.OpcaoFuncEsp_ComandoVariavel;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja.OpcaoFuncEsp_ControleLargada;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja.OpcaoFuncEsp_ControleNitro;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja.OpcaoFuncEsp_CorteArrancada;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja.OpcaoFuncEsp_CorteBurnout;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja.OpcaoFuncEsp_Odometro;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja.OpcaoFuncEsp_PowerShiftGear;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja.OpcaoFuncEsp_PressureState;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja.OpcaoFuncEsp_ShiftStage;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja.OpcaoFuncEsp_Shiftlight;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja.OpcaoFuncEsp_SolenoideMarchaLenta;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja.OpcaoFuncEsp_SolenoidesBooster;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja.OpcaoFuncEsp_VentoinhaMotor;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.roxo.OpcaoMapas_DadosMapaEcu;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.verde.OpcaoRedeCan_Etps_Setup;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.verde.OpcaoRedeCan_WidebandEgt_Setup;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.verde_claro.OpcaoAlertas;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.verde_claro.OpcaoConfiguraLimites;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.verde_claro.OpcaoMemoriaLimites;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.verde_claro.OpcaoPreLimitador;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.verde_claro.OpcaoValetLimiter;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.vermelho.OpcaoMapIgnicao_AvancoRotacao;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.vermelho.OpcaoMapIgnicao_CargasBobina;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.vermelho.OpcaoMapIgnicao_CorrecaoMap;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.vermelho.OpcaoMapIgnicao_CorrecaoMarchaLenta;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.vermelho.OpcaoMapIgnicao_CorrecaoTempAr;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.vermelho.OpcaoMapIgnicao_CorrecaoTempMotor;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.vermelho.OpcaoMapIgnicao_CorrecaoTps;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.vermelho.OpcaoMapIgnicao_MapPrincIgnicao;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.vermelho.OpcaoMapIgnicao_Mapa3D;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.violeta.OpcaoConfigMod_DiagramaEntradasSaidas;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.violeta.OpcaoConfigMod_EntradasSensores;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.violeta.OpcaoConfigMod_Saidas;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;

@SuppressWarnings("serial")
public class TelaPrincipal
{
	private JTree arvore;
	private ItemOpcao galhoRoot;

	private JPanel criarPanelArvore()
	{
		DefaultFormBuilder fb = new DefaultFormBuilder(new FormLayout("fill:min:grow", "fill:min:grow"));
		fb.append(new JScrollPane(criarArvore()));

		return fb.getPanel();
	}

	private void executarFiltragemOpcoes(String textoFiltrar)
	{
		arvore.setModel(getArvoreModelFilter(textoFiltrar));
		expandirArvore();
		arvore.setSelectionRow(0);
	}

	private void criarModulosOpcoes()
	{
		PanelOpcao.BLOQUEAR_GRAVACAO_SET_VALUE = true;

		// resetar
		ItemOpcao.ID_GENERATOR = 0;

		// galho principal
		ItemOpcao galhoRoot = new ItemOpcao(R.get("telaprincipal.opcao.opcoessistema"));

		// galho inicio
		galhoRoot.add(new ItemOpcao(R.get("telaprincipal.opcao.inicio"), ItemOpcaoCor.CINZA, true, new OpcaoInicio()));

		// galho assistente programável
		galhoRoot.getFilhos().add(new ItemOpcao(R.get("telaprincipal.opcao.assistenteprog"), ItemOpcaoCor.CINZA_ASSISTENTE, true, null));

		// galho dados ECU do mapa
		galhoRoot.getFilhos().add(new ItemOpcao(R.get("telaprincipal.opcao.dadosmapa"), ItemOpcaoCor.ROXO, true, new OpcaoMapas_DadosMapaEcu()));

		// galho injecao
		galhoRoot //
				.add(new ItemOpcao(R.get("telaprincipal.opcao.mapasinjecao"), ItemOpcaoCor.AZUL, null) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.inj.mapa3d"), ItemOpcaoCor.AZUL, new OpcaoMapInjecao_Mapa3D())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.inj.mapasinjecao"), ItemOpcaoCor.AZUL, new OpcaoMapInjecao_Bancada())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.inj.bancadaarpm"), ItemOpcaoCor.AZUL, new OpcaoMapInjecao_BancadaAxRpm())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.inj.bancadabrpm"), ItemOpcaoCor.AZUL, new OpcaoMapInjecao_BancadaBxRpm())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.inj.correcaorotacao"), ItemOpcaoCor.AZUL, new OpcaoMapInjecao_CorrecaoRotacao())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.inj.correcaosonda"), ItemOpcaoCor.AZUL, new OpcaoMapInjecao_CorrecaoSondaLambda())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.inj.sondalearn"), ItemOpcaoCor.AZUL, new OpcaoMapInjecao_AprendizadoSonda())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.inj.correcaotps"), ItemOpcaoCor.AZUL, new OpcaoMapInjecao_CorrecaMapTps())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.inj.correcaotempmotor"), ItemOpcaoCor.AZUL,
								new OpcaoMapInjecao_CorrecaoTempMotor())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.inj.correcaotempar"), ItemOpcaoCor.AZUL, new OpcaoMapInjecao_CorrecaoTempAr())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.inj.correcaobateria"), ItemOpcaoCor.AZUL, new OpcaoMapInjecao_CorrecaoTensaoBateria())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.inj.correcaoindividualcilindro"), ItemOpcaoCor.AZUL,
								new OpcaoMapInjecao_CorrecaoIndividualCilindro())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.inj.avancoinjecao"), ItemOpcaoCor.AZUL, new OpcaoMapInjecao_AvancoInjecao())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.inj.auxiliares"), ItemOpcaoCor.AZUL, null) //
								.add(new ItemOpcao(R.get("telaprincipal.opcao.inj.auxiliares.marchalentatps"), ItemOpcaoCor.AZUL, new OpcaoMapInjecao_Auxiliares_MarchaLentaTps())) //
								.add(new ItemOpcao(R.get("telaprincipal.opcao.inj.auxiliares.aceleracaorapida"), ItemOpcaoCor.AZUL,
										new OpcaoMapInjecao_Auxiliares_AceleracaoRapida())) //
								.add(new ItemOpcao(R.get("telaprincipal.opcao.inj.auxiliares.auxiliarpartida"), ItemOpcaoCor.AZUL,
										new OpcaoMapInjecao_Auxiliares_AuxiliarPartida())) //
								.add(new ItemOpcao(R.get("telaprincipal.opcao.inj.auxiliares.cortedesaceleracao"), ItemOpcaoCor.AZUL,
										new OpcaoMapInjecao_Auxiliares_CorteDesaceleracao()))));

		// galho ignicao
		galhoRoot.getFilhos() //
				.add(new ItemOpcao(R.get("telaprincipal.opcao.mapasigncao"), ItemOpcaoCor.VERMELHO, null) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.ign.mapa3d"), ItemOpcaoCor.VERMELHO, new OpcaoMapIgnicao_Mapa3D())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.ign.mapaprincipalrpmmap"), ItemOpcaoCor.VERMELHO, new OpcaoMapIgnicao_MapPrincIgnicao())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.ign.avancorpm"), ItemOpcaoCor.VERMELHO, new OpcaoMapIgnicao_AvancoRotacao())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.ign.correcaotps"), ItemOpcaoCor.VERMELHO, new OpcaoMapIgnicao_CorrecaoTps())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.ign.correcaomap"), ItemOpcaoCor.VERMELHO, new OpcaoMapIgnicao_CorrecaoMap())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.ign.correcaotempmotor"), ItemOpcaoCor.VERMELHO, new OpcaoMapIgnicao_CorrecaoTempMotor())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.ign.correcaotempar"), ItemOpcaoCor.VERMELHO, new OpcaoMapIgnicao_CorrecaoTempAr())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.ign.correcaomarchalenta"), ItemOpcaoCor.VERMELHO, new OpcaoMapIgnicao_CorrecaoMarchaLenta())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.ign.cargasbobina"), ItemOpcaoCor.VERMELHO, new OpcaoMapIgnicao_CargasBobina())));

		galhoRoot.getFilhos() //
				.add(new ItemOpcao(R.get("telaprincipal.opcao.protecoesmotor"), ItemOpcaoCor.VERDE_CLARO, null) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.protecoesmotor.prelimitadores"), ItemOpcaoCor.VERDE_CLARO, new OpcaoPreLimitador())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.protecoesmotor.config"), ItemOpcaoCor.VERDE_CLARO, new OpcaoConfiguraLimites())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.protecoesmotor.valetlimiter"), ItemOpcaoCor.VERDE_CLARO, new OpcaoValetLimiter())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.protecoesmotor.memorialimite"), ItemOpcaoCor.VERDE_CLARO, new OpcaoMemoriaLimites())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.protecoesmotor.alertas"), ItemOpcaoCor.VERDE_CLARO, new OpcaoAlertas())));

		galhoRoot.getFilhos() //
				.add(new ItemOpcao(R.get("telaprincipal.opcao.funcoesespeciais"), ItemOpcaoCor.LARANJA, null) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.esp.corteburnout"), ItemOpcaoCor.LARANJA, new OpcaoFuncEsp_CorteBurnout())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.esp.cortearrancada"), ItemOpcaoCor.LARANJA, new OpcaoFuncEsp_CorteArrancada())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.esp.controlelargada"), ItemOpcaoCor.LARANJA, new OpcaoFuncEsp_ControleLargada())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.esp.shiftlight"), ItemOpcaoCor.LARANJA, new OpcaoFuncEsp_Shiftlight())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.esp.shiftstage"), ItemOpcaoCor.LARANJA, new OpcaoFuncEsp_ShiftStage())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.esp.powershiftgean"), ItemOpcaoCor.LARANJA, new OpcaoFuncEsp_PowerShiftGear())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.esp.pressurestage"), ItemOpcaoCor.LARANJA, new OpcaoFuncEsp_PressureState())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.esp.solenoidesbooster"), ItemOpcaoCor.LARANJA, new OpcaoFuncEsp_SolenoidesBooster())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.esp.boostpwm"), ItemOpcaoCor.LARANJA, new OpcaoFuncEsp_BoostPorPwm())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.esp.antilagturbo"), ItemOpcaoCor.LARANJA, new OpcaoFuncEsp_AntiLagTurbo())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.esp.antilagrally"), ItemOpcaoCor.LARANJA, new OpcaoFuncEsp_AntiLagRally())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.esp.controlenitro"), ItemOpcaoCor.LARANJA, new OpcaoFuncEsp_ControleNitro())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.esp.solenoitemarchalenta"), ItemOpcaoCor.LARANJA, new OpcaoFuncEsp_SolenoideMarchaLenta())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.esp.ventoinhamotor"), ItemOpcaoCor.LARANJA, new OpcaoFuncEsp_VentoinhaMotor())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.esp.arcondicionado"), ItemOpcaoCor.LARANJA, new OpcaoFuncEsp_ArCondicionado())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.esp.comandovariavel"), ItemOpcaoCor.LARANJA, new OpcaoFuncEsp_ComandoVariavel())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.esp.odometro"), ItemOpcaoCor.LARANJA, new OpcaoFuncEsp_Odometro())));

		galhoRoot.getFilhos() //
				.add(new ItemOpcao(R.get("telaprincipal.opcao.configmodulo"), ItemOpcaoCor.VIOLETA, null) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.config.configinicial"), ItemOpcaoCor.VIOLETA, null)) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.config.entradas"), ItemOpcaoCor.VIOLETA, new OpcaoConfigMod_EntradasSensores())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.config.saidas"), ItemOpcaoCor.VIOLETA, new OpcaoConfigMod_Saidas())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.config.diagramaentradassaidas"), ItemOpcaoCor.VIOLETA, new OpcaoConfigMod_DiagramaEntradasSaidas())));

		galhoRoot.getFilhos() //
				.add(new ItemOpcao(R.get("telaprincipal.opcao.datalogger"), ItemOpcaoCor.AMARELO, null) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.dlog.configuracoes"), ItemOpcaoCor.AMARELO, new OpcaoDatalogger_Config())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.dlog.selecionarcanais"), ItemOpcaoCor.AMARELO, new OpcaoDatalogger_Canais())));

		galhoRoot.getFilhos() //
				.add(new ItemOpcao(R.get("telaprincipal.opcao.redecan"), ItemOpcaoCor.VERDE, null) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.can.widebanddigital"), ItemOpcaoCor.VERDE, new OpcaoRedeCan_WidebandEgt_Setup())) //
						.add(new ItemOpcao(R.get("telaprincipal.opcao.can.etps"), ItemOpcaoCor.VERDE, new OpcaoRedeCan_Etps_Setup())));

		PanelOpcao.BLOQUEAR_GRAVACAO_SET_VALUE = false;

		// setar main
		this.galhoRoot = galhoRoot;
	}

}
