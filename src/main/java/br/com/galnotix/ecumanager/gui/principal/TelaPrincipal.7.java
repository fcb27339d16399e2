package br.com.galnotix.ecumanager.gui.principal;

import br.com.galnotix.ecumanager.config.versao.VerificaVersao;
import br.com.galnotix.ecumanager.config.versao.VersaoControl;
import br.com.galnotix.ecumanager.config.versao.firmware.VersaoFirmware;
import br.com.galnotix.ecumanager.data.DispositivoConectadoEnum;
import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.ModoBancadaBEnum;
import br.com.galnotix.ecumanager.data.enuns.ModoMapaInjecaoIgnicao;
import br.com.galnotix.ecumanager.data.enuns.ModoOperacaoEnum;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcuListener;
import br.com.galnotix.ecumanager.ecu.EcuBootloaderIdentificacao;
import br.com.galnotix.ecumanager.ecu.EcuIdentificacao;
import br.com.galnotix.ecumanager.ecu.TipoConexaoEcu;
import br.com.galnotix.ecumanager.ecu.exception.EcuException;
import br.com.galnotix.ecumanager.ecu.exception.EcuSemComunicacaoException;
import br.com.galnotix.ecumanager.ecu.exception.EcuVersionNotSuportedException;
import br.com.galnotix.ecumanager.ecu.exception.EcuVersionOlderException;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;
import java.awt.Color;
import java.awt.Font;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

import net.java.balloontip.BalloonTip;
import net.java.balloontip.utils.TimingUtils;

public class TelaPrincipal
{

    private JFrame tela;
    private PanelOpcao panelOpcaoAberto;
    private JToggleButton botaoTempoReal;
    private JButton botaoLerEcu;
    private JButton botaoEnviarEcu;
    private JButton botaoSenha;
    private JButton botaoOdometro;
    private JToggleButton botaoMonitoramento;
    private JButton botaoZerarMinMax;
    private JTree arvore;
    private ItemOpcao galhoRoot;
    private JLabel lblStatusConectado;
    private JLabel lblStatusDesatualizado;
    private JLabel lblStatusModoDtc;
    private JLabel lblStatusDadosEcu;
    private boolean bloquearSelecaoPanelArvore = false;
    private boolean emProcessoAtualizarAmbiente = false;
    private boolean modoTempoReal = false;
    private boolean ocorreuAutoSaveTemporizado = false;
    private boolean mapaPowerGripVerificadoTempoReal = false;
    public boolean isEcuConectada = false;
    private boolean mapaAberto = false;
    private boolean firmwareDesatualizado;
    private boolean ecuSoftwareOlder;


    public void confirmarAlteracoesMemoriaFlash (boolean atualizarBasedMapa)
    {
        ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
        if (!comunicadorEcu.isModoTempoReal())
        {
            return;
        }

        try
        {
            boolean mapasIguais = true;
            byte[] mapa = MotorMapaFactory.getInstance().getMapa();
            byte[] mapaBased = MotorMapaFactory.getBasedMapa().getMapa();
            for (int i = 0; i < 2 * 1024; i++)
            {
                if (mapa[i] != mapaBased[i])
                {
                    mapasIguais = false;
                    break;
                }
            }
            String nomeMapa = MotorMapaFactory.getInstance().getNomeMapa();
            String nomeBasedMapa = MotorMapaFactory.getBasedMapa().getNomeMapa();
            String nomeModulo = MotorMapaFactory.getInstance().getNomeModulo();
            String nomeBasedModulo = MotorMapaFactory.getBasedMapa().getNomeModulo();
            if (mapasIguais)
            {
                mapasIguais = nomeMapa.equals(nomeBasedMapa);
            }
            if (mapasIguais)
            {
                mapasIguais = nomeModulo.equals(nomeBasedModulo);
            }

            comunicadorEcu.setContadorAlteracoes(-1);
            if (!mapasIguais) //se mapa nao foi alterado nao pede para salvar a flash
            {
                comunicadorEcu.setAgendarGravacaoNaRam(true);
                if (atualizarBasedMapa)
                {
                    MotorMapaFactory.getBasedMapa().setMapa(mapa, false);
                    MotorMapaFactory.getBasedMapa().setNomeMapa(nomeMapa);
                    MotorMapaFactory.getBasedMapa().setNomeMapa(nomeModulo);
                    ocorreuAutoSaveTemporizado = false;
                }
                else
                {
                    ocorreuAutoSaveTemporizado = true;
                }
                BalloonTip balao = new BalloonTip(this.lblStatusConectado, R.get("telaprincipal.msgsmartsaveexecutado"));
                TimingUtils.showTimedBalloon(balao, 2000);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void executarBotaoTempoReal ()
    {
        mapaPowerGripVerificadoTempoReal = true;
        botaoTempoReal.doClick();
    }

    public void executarBotaoMonitoramento ()
    {
        botaoMonitoramento.doClick();
    }

    private void atualizarArvoreMantendoPosicao ()
    {
        if (!processarAlteracaoImpactoArvore())
        {
            return;
        }
        ItemOpcao opcao = (ItemOpcao) arvore.getSelectionPath().getLastPathComponent();
        try
        {
            bloquearSelecaoPanelArvore = true;
            executarFiltragemOpcoes("");
            expandirArvore();
            boolean localizou = false;
            if (opcao.getPanel() != null && !opcao.getPanel().is3DChart())
            {
                int qtdItens = this.arvore.getRowCount();
                for (int i = 0; i < qtdItens; i++)
                {
                    ItemOpcao opcaoPos = (ItemOpcao) this.arvore.getPathForRow(i).getLastPathComponent();
                    if (opcaoPos.equals(opcao))
                    {
                        this.arvore.setSelectionRow(i);
                        this.arvore.scrollRowToVisible(i);
                        localizou = true;
                        break;
                    }
                }
            }
            if (!localizou)
            {
                this.arvore.setSelectionRow(0);
                this.arvore.scrollRowToVisible(0);
                tratarMudancaItemArvore((ItemOpcao) this.arvore.getPathForRow(0).getLastPathComponent());
            }
        } finally
        {
            bloquearSelecaoPanelArvore = false;
        }
    }

    /**
     * ultimos valores lidos do mapa, usados para saber se a arvore precisa ser atualizada
     */
    private ModoBancadaBEnum ultimoModoBancadaB; //modo bancada b
    private ModoOperacaoEnum ultimoModoOperacao; //modo operacao
    private ModeloECU ultimoModeloEcu;
    private ModoMapaInjecaoIgnicao ultimoModoMapaInj;
    private ModoMapaInjecaoIgnicao ultimoModoMapaIgn;

    private boolean processarAlteracaoImpactoArvore ()
    {
        MotorMapa motorMapa = MotorMapaFactory.getInstance();
        ModoBancadaBEnum modoBancadaB = ModoBancadaBEnum.values()[((Integer) motorMapa.get(MapaEnum.B0_CONFIG_MODO_BANCADA_B))];
        ModoOperacaoEnum modoOperacao = ModoOperacaoEnum.values()[((Integer) motorMapa.get(MapaEnum.B0_CONFIG_MODO_OPERACAO))];
        ModeloECU modeloEcu = MotorMapaFactory.getInstance().getModeloECU();
        ModoMapaInjecaoIgnicao modoMapaInj = ModoMapaInjecaoIgnicao.values()[((Integer) motorMapa.get(MapaEnum.B2_CONFIG2_MAPA_INJ_3D_2D))];
        ModoMapaInjecaoIgnicao modoMapaIgn = ModoMapaInjecaoIgnicao.values()[((Integer) motorMapa.get(MapaEnum.B2_CONFIG2_MAPA_IGN_3D_2D))];

        boolean continuar = false;
        if (modoBancadaB != ultimoModoBancadaB)
        {
            continuar = true;
            ultimoModoBancadaB = modoBancadaB;
            System.out.println("Alterado: " + ultimoModoBancadaB);
        }
        if (modoOperacao != ultimoModoOperacao)
        {
            continuar = true;
            ultimoModoOperacao = modoOperacao;
        }
        if (modeloEcu != ultimoModeloEcu)
        {
            continuar = true;
            ultimoModeloEcu = modeloEcu;
        }
        if (modoMapaInj != ultimoModoMapaInj)
        {
            continuar = true;
            ultimoModoMapaInj = modoMapaInj;
        }
        if (modoMapaIgn != ultimoModoMapaIgn)
        {
            continuar = true;
            ultimoModoMapaIgn = modoMapaIgn;
        }

        return continuar;
    }

    public void abrirDiagramaEntradasSaidas ()
    {
        int qtdItens = this.arvore.getRowCount();
        for (int i = 0; i < qtdItens; i++)
        {
            ItemOpcao opcaoPos = (ItemOpcao) this.arvore.getPathForRow(i).getLastPathComponent();
            if (opcaoPos.getTitulo().equals(R.get("telaprincipal.opcao.config.diagramaentradassaidas")))
            {
                try
                {
                    while (bloquearSelecaoPanelArvore)
                    {
                        Thread.sleep(100);
                    }
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                final int finalI = i;
                SwingUtilities.invokeLater(() -> arvore.setSelectionRow(finalI));
            }
        }
        setarTabModulo(ModuloEnum.ECUMANAGER);
    }

    public void abrirConfigEntradasESensores ()
    {
        int qtdItens = this.arvore.getRowCount();
        for (int i = 0; i < qtdItens; i++)
        {
            ItemOpcao opcaoPos = (ItemOpcao) this.arvore.getPathForRow(i).getLastPathComponent();
            if (opcaoPos.getTitulo().equals(R.get("telaprincipal.opcao.config.entradas")))
            {
                try
                {
                    while (bloquearSelecaoPanelArvore)
                    {
                        Thread.sleep(100);
                    }
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                this.arvore.setSelectionRow(i);
            }
        }
        setarTabModulo(ModuloEnum.ECUMANAGER);
    }

    public void abrirPanelWelcome ()
    {
        if (this.arvore == null)
        {
            return;
        }
        this.arvore.setSelectionRow(0);
        tratarMudancaItemArvore((ItemOpcao) galhoRoot.getFilhos().get(0));
    }

    public void abrirAlertas ()
    {
        int qtdItens = this.arvore.getRowCount();
        for (int i = 0; i < qtdItens; i++)
        {
            ItemOpcao opcaoPos = (ItemOpcao) this.arvore.getPathForRow(i).getLastPathComponent();
            if (opcaoPos.getTitulo().equals(R.get("telaprincipal.opcao.protecoesmotor.alertas")))
            {
                this.arvore.setSelectionRow(i);
            }
        }
        setarTabModulo(ModuloEnum.ECUMANAGER);
    }

    public void abrirTelaAbertura ()
    {
        TelaAbertura telaAbertura = new TelaAbertura();
        telaAbertura.abrir();
        this.tela.setVisible(false);
        this.arvore.setSelectionRow(0);

        this.arvore.requestFocus();
    }

    public void atualizarPanelOpcoesAberto ()
    {
        try
        {
            PanelOpcao.BLOQUEAR_GRAVACAO_SET_VALUE = true;
            this.panelOpcaoAberto.eventoAntesCarregarMapa();
            this.panelOpcaoAberto.carregarDadosDoMapa();
            this.panelOpcaoAberto.eventoCarregar();
        } finally
        {
            new Thread(() ->
            {
                try
                {
                    Thread.sleep(500);
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                if (emProcessoAtualizarAmbiente)
                {
                    return;
                }
                PanelOpcao.BLOQUEAR_GRAVACAO_SET_VALUE = false;
            }).start();
        }
    }

    private boolean verificarOpcaoGrafico3D ()
    {
        return panelOpcaoAberto.is3DChart();
    }

    /**
     * cria a barra de status
     */
    private JToolBar criarBarraStatus ()
    {
        JToolBar barra = new JToolBar();
        barra.setFloatable(false);
        barra.add(new JLabel(String.format(R.get("telaprincipal.barrastatus"), VersaoControl.getVersion())));
        barra.addSeparator();
        barra.add(criarLabelStatusConectado());
        barra.add(criarLabelStatusModoDtc());
        barra.add(criarLabelStatusDesatualizado());
        barra.addSeparator();
        barra.add(criarLabelStatusDadosEcu());
        processarStatusEcu(false, null, null);
        return barra;
    }

    private void criarEventosEcu ()
    {
        final ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
        comunicadorEcu.setListenerPrioritario(new ComunicadorEcuListener()
        {
            @Override
            public void dispositivoConectado (TipoConexaoEcu tipoConexaoEcu)
            {
                if (tipoConexaoEcu == TipoConexaoEcu.ECU)
                {
                    boolean sucesso = false;
                    ecuSoftwareOlder = false;
                    EcuBootloaderIdentificacao dadosBootloader = null;
                    EcuIdentificacao dadosEcu = null;
                    try
                    {
                        Thread.yield();
                        dadosBootloader = comunicadorEcu.getInformacaoBootloaderPelaEcu();
                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    try
                    {
                        // ate 3 tentativas de ler a identificacao enquanto a ECU estiver conectada
                        int numTentativas = 1;
                        while (dadosEcu == null && comunicadorEcu.isEcuConectada())
                        {
                            try
                            {
                                dadosEcu = comunicadorEcu.getIdentificacao();
                            } catch (EcuSemComunicacaoException e)
                            {
                                throw e;
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                                if (numTentativas >= 3)
                                {
                                    throw e;
                                }
                                numTentativas++;
                                comunicadorEcu.liberarDispositivo();
                                Thread.sleep(200);
                            }
                        }

                        isEcuConectada = true;
                        sucesso = true;
                        processarStatusEcu(true, dadosEcu, dadosBootloader);          //mostra informacao na tela
                    } catch (EcuVersionNotSuportedException e)
                    {
                        exibirMensagemEcuNaoSuportada();
                    } catch (EcuVersionOlderException e)
                    {
                        TrataErro.tratar(e);
                        ecuSoftwareOlder = true;
                    } catch (EcuException e)
                    {
                        TrataErro.tratar(e);
                    } catch (Exception e)
                    {
                        TrataErro.gravarLog(e);
                    }
                    isEcuConectada = sucesso;
                    if (!sucesso)
                    {
                        processarStatusEcu(false, null, dadosBootloader);
                    }
                }
            }

            @Override
            public void dispositivoDesconectado (TipoConexaoEcu tipoConexaoEcu)
            {
                modoTempoReal = false;
                if (tipoConexaoEcu == TipoConexaoEcu.ECU)
                {
                    isEcuConectada = false;
                    ecuSoftwareOlder = false;
                    SwingUtilities.invokeLater(() -> processarStatusEcu(false, null, null));
                }
            }
        });
    }

    /**
     * processa o status da ECU apos a leitura da ECU
     */
    private void processarStatusEcu (boolean conectado, EcuIdentificacao dadosEcu, EcuBootloaderIdentificacao dadosBootloader)
    {
        String mensagem;
        if (conectado)
        {
            this.lblStatusConectado.setBackground(new Color(0, 100, 0));
            this.lblStatusConectado.setText(" " + R.get("barrastatus.ecuconectada") + " ");
            firmwareDesatualizado = verificarEcuDesatualizada();
            this.lblStatusDesatualizado.setVisible(firmwareDesatualizado);
            this.lblStatusModoDtc.setVisible(dadosEcu.isModoDtc());
            if (dadosEcu.getModelo() != null)
            {
                this.lblStatusDadosEcu.setText(String.format(R.get("barrastatus.dadosecu"), dadosEcu.getModelo().getNome(), dadosEcu.getSerial(), dadosEcu.getVersaoSoftware(), dadosEcu.getVersaoEdicaoMapa(), dadosEcu.getRevisaoProcessador()));
                if (ComunicadorEcu.getCurrentInstance().getDispositivoConectado() != DispositivoConectadoEnum.ECU)
                {
                    this.lblStatusDadosEcu.setText(this.lblStatusDadosEcu.getText() + " [" + R.get("barrastatus.monitorcan") + "]");
                }
            }
            mensagem = R.get("barrastatus.msgconectado");
            if (firmwareDesatualizado)
            {
                mensagem += " - " + R.get("barrastatus.msgecudesatualizada");
            }
        } else if (ecuSoftwareOlder)
        {
            this.lblStatusConectado.setBackground(new Color(0, 100, 0));
            this.lblStatusConectado.setText(" " + R.get("barrastatus.conectado") + " ");
            this.lblStatusDadosEcu.setText(String.format(R.get("barrastatus.dadosmonitor"), dadosBootloader.getModelo().getNome(), dadosBootloader.getNumSerie(), dadosBootloader.getVersaoSoftwareFormatado()));

            mensagem = R.get("barrastatus.msgconectado");
            mensagem += " - " + R.get("barrastatus.msgecudesatualizada");

            atualizarEcuDesatualizada();
        } else if (dadosBootloader != null && dadosBootloader.getModelo() == ModeloECU.MONITOR_CAN)
        {
            this.lblStatusConectado.setBackground(new Color(0, 100, 0));
            this.lblStatusConectado.setText(" " + R.get("barrastatus.monitorconectado") + " ");
            this.lblStatusDadosEcu.setText(String.format(R.get("barrastatus.dadosmonitor"), dadosBootloader.getModelo().getNome(), dadosBootloader.getNumSerie(), dadosBootloader.getVersaoSoftwareFormatado()));
            mensagem = R.get("barrastatus.msgconectado");
            if (firmwareDesatualizado)
            {
                mensagem += " - " + R.get("barrastatus.msgecudesatualizada");
            }
        } else
        {
            this.lblStatusConectado.setBackground(new Color(178, 34, 34));
            this.lblStatusConectado.setText(" " + R.get("barrastatus.ecudesconectada") + " ");
            this.lblStatusDadosEcu.setText("");
            this.lblStatusDesatualizado.setVisible(false);
            this.lblStatusModoDtc.setVisible(false);
            mensagem = R.get("barrastatus.msgdesconectado");
        }

        this.botaoLerEcu.setEnabled(conectado);
        this.botaoEnviarEcu.setEnabled(conectado && mapaAberto);
        this.botaoSenha.setEnabled(conectado);
        this.botaoZerarMinMax.setEnabled(conectado && modoTempoReal);

        if (conectado)
        {
            ModeloECU modeloEcu = dadosEcu.getModelo();
            if (modeloEcu != null)
            {
                switch (modeloEcu)
                {
                    case PRO_INJECT:
                    case BOX_INJECT:
                        botaoOdometro.setVisible(true);
                        break;
                    case FUEL_INJECT:
                    case POWER_INJECT:
                    case POWER_INJECT_LCD:
                        botaoOdometro.setVisible(false);
                        break;
                    default:
                        break;
                }
            } else
            {
                botaoOdometro.setVisible(false);
            }

        } else
        {
            botaoOdometro.setVisible(false);
        }

        exibirBotoesTempoReal();
        if (!conectado)
        {
            botaoTempoReal.setSelected(false);
        }

        BalloonTip balao = new BalloonTip(this.lblStatusConectado, mensagem);
        TimingUtils.showTimedBalloon(balao, 1500);
    }

    /**
     * verifica se o firmware da ecu esta desatualizado
     */
    private boolean verificarEcuDesatualizada ()
    {
        try
        {
            if (ecuSoftwareOlder)
            {
                return true;
            }
            if (!this.isEcuConectada)
            {
                return false;
            }
            VersaoFirmware versaoDisponivel = VerificaVersao.getVersaoDefinicaoFirmwareLocalSistema();
            int versaoFirmwareEcu = ComunicadorEcu.getCurrentInstance().getVersaoSoftwareEcu();
            if (versaoFirmwareEcu >= versaoDisponivel.getVersaoFirmware() && versaoFirmwareEcu != 0xFF)
            {
                return false;
            }
            return true;
        } catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }

    }

    /**
     * cria a label do status: conectado
     */
    private JLabel criarLabelStatusConectado ()
    {
        this.lblStatusConectado = new JLabel();
        this.lblStatusConectado.setHorizontalTextPosition(SwingConstants.CENTER);
        this.lblStatusConectado.setForeground(Color.WHITE);
        Font f = this.lblStatusConectado.getFont();
        this.lblStatusConectado.setFont(new Font(f.getName(), Font.BOLD, f.getSize()));
        this.lblStatusConectado.setOpaque(true);
        this.lblStatusConectado.setBorder(new BevelBorder(javax.swing.border.BevelBorder.RAISED));
        return this.lblStatusConectado;
    }

    /**
     * cria a label do status: firmware desatualizado
     */
    private JLabel criarLabelStatusDesatualizado ()
    {
        this.lblStatusDesatualizado = new JLabel();
        this.lblStatusDesatualizado.setHorizontalTextPosition(SwingConstants.CENTER);
        this.lblStatusDesatualizado.setForeground(Color.WHITE);
        this.lblStatusDesatualizado.setBackground(new Color(255, 140, 0));
        Font f = this.lblStatusDesatualizado.getFont();
        this.lblStatusDesatualizado.setFont(new Font(f.getName(), Font.BOLD, f.getSize()));
        this.lblStatusDesatualizado.setOpaque(true);
        this.lblStatusDesatualizado.setBorder(new BevelBorder(javax.swing.border.BevelBorder.RAISED));
        this.lblStatusDesatualizado.setText(" " + R.get("barrastatus.firmwaredesatualizado") + " ");
        return this.lblStatusDesatualizado;
    }

}
