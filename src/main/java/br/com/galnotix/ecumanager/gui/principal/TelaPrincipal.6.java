package br.com.galnotix.ecumanager.gui.principal;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.mapa3d.MotorSondaLearn;
import br.com.galnotix.ecumanager.data.mapa3d.rastro.MotorRastroMapa3d;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.ecu.EcuDataloggerComandoRapido;
import br.com.galnotix.ecumanager.ecu.exception.EcuException;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.alertas.MotorAlerta;
import br.com.galnotix.ecumanager.gui.powergrip.TelaPowerGripPanel;
import br.com.galnotix.ecumanager.gui.principal.calibracao.TelaCalibracao;
import br.com.galnotix.ecumanager.gui.principal.odometro.TelaOdometro;
import br.com.galnotix.ecumanager.gui.principal.senha.TelaOpcaoSenha;
import br.com.galnotix.ecumanager.internacionalizacao.R;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import net.java.balloontip.BalloonTip;
import net.java.balloontip.utils.TimingUtils;

public class TelaPrincipal {

    private JFrame tela;
    private JToggleButton botaoTempoReal;
    private JButton botaoTrocarMapa;
    private JButton botaoNovoMapa;
    private JButton botaoSalvarCopiaMapa;
    private JButton botaoResetarMapa;
    private JButton botaoAbrir;
    private JButton botaoCancelar;
    private JButton botaoLerEcu;
    private JButton botaoEnviarEcu;
    private JButton botaoPartidaMotor;
    private JButton botaoZerarMinMax;
    private JButton botaoPinheirinho;
    private JButton botaoDatalogger;
    private TelaPowerGripPanel powerGripPanel;
    private JTree arvore;
    private JLabel lblStatusConectado;
    private boolean lendoMapaEcu = false;
    private boolean modoTempoReal = false;
    private boolean mapaPowerGripVerificadoTempoReal = false;
    private boolean naoNotificarTempoReal = false;
    private boolean operacaoTrocaMapa = false;
    private boolean finalizarTempoRealLerMapa = false;
    public boolean isEcuConectada = false;
    private boolean mapaAberto = false;

    private void trocarMapa() {
		confirmarAlteracoesMemoriaFlash(false);
        
        SwingUtilities.invokeLater(() -> {
            // Exibir tela de seleção
            if (new TelaTrocarMapaEcu(tela).abrir()) {

                // Troca bem sucedida
                operacaoTrocaMapa = true;

                lerEcuCarregando();
            }
        });
	}

    private void salvarCopiaMapa() {
        confirmarAlteracoesMemoriaFlash(false);

        SwingUtilities.invokeLater(() -> {
            // Exibir tela para salvar cópia
            new TelaSalvarCopiaMapaEcu(tela).abrir();
        });

    }

    private void resetarMapa() {
        confirmarAlteracoesMemoriaFlash(false);

        // Confirmar a ação junto ao usuário
        int opcao = JOptionPane.showConfirmDialog(
                tela,
                R.get("telaprincipal.msgconfirmaresetmapa"),
                R.get("msg.atencao"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE
        );

        // Any answer other than Yes, including closing the dialog, cancels the reset.
        if (opcao != JOptionPane.YES_OPTION) {
            return;
        }

        // Desabilitar o botão enquanto o comando é processado
        botaoResetarMapa.setEnabled(false);

        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {

            @Override
            protected Void doInBackground() throws Exception {
                // Solicitar reset da ECU
                try {
                    ComunicadorEcu.getCurrentInstance().resetarMapaAtual();
                } catch (Exception e) {
                    throw e;
                }
                return null;
            }

            @Override
            protected void done() {
                // Reabilitar o botão
                botaoResetarMapa.setEnabled(true);
                
                // Se a ação ocorreu com sucesso
                try {
                    get();
                    
                    // This flag is set before the reload so the map read does not send real-time
                    // notifications.
                    naoNotificarTempoReal = true;
                    
                    // Efetua a recuperação de mapa e exibe tela de carregamento até que termine
                    operacaoTrocaMapa = true;

                    lerEcuCarregando();

                    // This thread only polls until the read ends and does nothing afterwards.
                    new Thread(() -> {
                        // Aguardar até que esteja parado de ler o mapa
                        while (lendoMapaEcu) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } catch (Exception ex) {
                    // get() wraps failures from doInBackground in an ExecutionException, so the
                    // real cause is unwrapped here.
                    Exception cause = (Exception) ex.getCause();
                    // ECU errors are shown to the user. Anything else is only logged.
                    if (cause instanceof EcuException) {
                        TrataErro.tratar(tela, cause);
                    } else {
                        ex.printStackTrace();
                        TrataErro.gravarLog(cause);
                    }
                }
            }
        };

        worker.execute();
	}
	
	private void calibrar() {
        confirmarAlteracoesMemoriaFlash(false);

        // Exibir tela de calibração
        SwingUtilities.invokeLater(() -> {
            // Antes de ir para Calibração, gravar as alterações
            confirmarAlteracoesMemoriaFlash(true);
            
            // Calibration is opened on the Swing thread, and the check below runs after abrir
            // returns.
            new TelaCalibracao(tela).abrir();

            // Após fechar a Calibração, verificar se é necessário ler a ECU novamente
            if (isModoTempoReal()) {
                // The re-read runs on its own thread because it polls the read flag, which must
                // not block the Swing thread.
                new Thread(() -> {
                    // Exibir mensagem de carregamento
                    TelaCarregandoEcu telaCarregandoEcu = new TelaCarregandoEcu(tela);
                    telaCarregandoEcu.abrir();

                    try {
                        // If the ECU is disconnected, nothing is read, but finally still closes
                        // the loading dialog.
                        if (!isEcuConectada) {
                            return;
                        }

                        // Aguardar a finalização da gravação para iniciar a leitura do mapa
                        try {Thread.sleep(1000);} catch (InterruptedException e) {e.printStackTrace();}

                        naoNotificarTempoReal = true;

                        // Ler o mapa da ECU
                        lerEcu();

                        if (lendoMapaEcu) {
                            // Aguardar leitura do mapa da ECU
                            try {
                                while (lendoMapaEcu) {
                                    Thread.sleep(100);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } finally {
                        telaCarregandoEcu.fechar();
                    }
                }).start();
            }
        });
	}
	
	private void configurarSenha() {
        confirmarAlteracoesMemoriaFlash(false);

        SwingUtilities.invokeLater(() -> {
            // Exibir a tela de opções de senha
            new TelaOpcaoSenha(tela).abrir();
        });
	}

    private void abrirOdometro() {
        SwingUtilities.invokeLater(() -> {
            new TelaOdometro(tela).abrir();
        });
    }

    //#regiao Recorrente

    /**
     * Flag para indicar o estado atual da luz do botão de Datalogger
     */
    private boolean flagLuzDatalogger = false;

    /**
     * Executa o comando Rápido de Datalogger
     */
    private void executarComandoRapidoDatalogger() {
        try {
            ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
            EcuDataloggerComandoRapido retorno = comunicadorEcu.processarComandoRapidoDatalogger(false);
            atualizarStatusBotaoDatalogger(retorno);
        } catch (Exception ex) {
            TrataErro.tratar(ex);
        }
    }

    /**
     * Atualiza o status do botão da Datalogger
     * @param retorno Retorno do comando Rápido de Datalogger
     */
    private void atualizarStatusBotaoDatalogger(EcuDataloggerComandoRapido retorno) {
        // While the logger is recording, each call swaps the icon, so repeated calls make it
        // blink. A null result counts as not recording.
        if (retorno != null && retorno.isGravando()) {
            // Datalogger gravando: alterna a luz do botão
            if (flagLuzDatalogger) {
                SwingUtilities.invokeLater(() -> {
                    botaoDatalogger.setIcon(new ImageIcon(getClass().getResource("/images/rec_on.png")));
                });
            } else {
                SwingUtilities.invokeLater(() -> {
                    botaoDatalogger.setIcon(new ImageIcon(getClass().getResource("/images/rec_off.png")));
                });
            }

            // Inverte a flag
            flagLuzDatalogger = !flagLuzDatalogger;

        } else {
            // Datalogger sem gravação
            SwingUtilities.invokeLater(() -> {
                botaoDatalogger.setIcon(new ImageIcon(getClass().getResource("/images/rec_off.png")));
            });
        }

        SwingUtilities.invokeLater(() -> {
            // The button is enabled only while the ECU is connected, whatever the recording state.
            botaoDatalogger.setEnabled(isEcuConectada);
        });
    }

    //#endregion

    private void entrarEmTempoReal() {
        // Verificar se há mapa em edição que necessita ser salvo
        if (!verificarMapaEmEdicaoNaoSalvo(true)) {
            // When the user declines to handle unsaved edits, both interfaces are put back to not
            // in real-time mode.
            botaoTempoReal.setSelected(false);
            botaoTempoReal.setEnabled(isEcuConectada);
            powerGripPanel.setBotaoTempoRealSelected(false);
            modoTempoReal = false;
            return;
        }

        // Verificar se necessita pegar os dados vindos do PowerGrip
        if (!mapaPowerGripVerificadoTempoReal) {
            // Verificar se há mapa em edição que necessita ser salvo
            if (!powerGripPanel.verificarMapaEmEdicaoNaoSalvo(true)) {
                botaoTempoReal.setSelected(false);
                botaoTempoReal.setEnabled(isEcuConectada);
                powerGripPanel.setBotaoTempoRealSelected(false);
                modoTempoReal = false;
                return;
            }
        } else {
            // The PowerGrip check is skipped once, and the marker is cleared so the next entry
            // checks again.
            mapaPowerGripVerificadoTempoReal = false;
        }
        
        modoTempoReal = true;
        
        // Desabilita o botão Tempo Real nas duas interfaces
        botaoTempoReal.setEnabled(false);
        powerGripPanel.setBotaoTempoRealEnabled(false);
        // This flag is set before lerEcu is queued so that the waiting thread below cannot see
        // "not reading" before the read has even started.
        lendoMapaEcu = true;
        // The flag starts true and only a successful read clears it. If it is still set after the
        // wait, the entry is refused.
        finalizarTempoRealLerMapa = true;

        // Exibe tela de aguarde
        TelaCarregandoEcu telaCarregandoEcu = new TelaCarregandoEcu(tela);
        telaCarregandoEcu.abrir();

        // Realiza a leitura do mapa da ECU
        SwingUtilities.invokeLater(this::lerEcu);

        // Aguarda até o fim da leitura
        new Thread(() -> {
            try {
                // Aguardar até que seja finalizado a leitura dos mapas na ECU antes de colocar no tempo real 
                while (lendoMapaEcu) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Se a leitura não liberou a entrada, não entrar no Tempo Real
                if (finalizarTempoRealLerMapa) {
                    SwingUtilities.invokeLater(() -> {
                        botaoTempoReal.setSelected(false);
                    });
                    modoTempoReal = false;
                    return;
                }

                // There is a brief pause between the ECU read and the PowerGrip read.
                try {Thread.sleep(5);} catch (InterruptedException e) {e.printStackTrace();}

                // Solicitar a leitura do PowerGrip            
                powerGripPanel.lerPowerGrip();

                // Aguardar até que seja finalizado a leitura dos mapas no Power Grip antes de colocar no tempo real 
                while (powerGripPanel.isLendoMapaEcu()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Se a leitura não liberou a entrada, não entrar no Tempo Real
                if (powerGripPanel.isFinalizarTempoRealLerMapa()) {
                    SwingUtilities.invokeLater(() -> {
                        botaoTempoReal.setSelected(false);
                    });
                    modoTempoReal = false;
                    return;
                }

                // Colocar as duas interfaces em Tempo Real
                // Abre o módulo de Tempo real
                if (!entrarModuloTempoReal()) {
                    return;
                }

                // Marcar o botão
                powerGripPanel.setBotaoTempoRealSelected(true);

                // Iniciar o monitoramento de alertas
                MotorAlerta.getInstance().iniciarMonitoramento();

                // Limpar o rastro do mapa 3D
                MotorRastroMapa3d.getInstance().zerar();

                // Exibir os botões de Tempo Real
                SwingUtilities.invokeLater(this::exibirBotoesTempoReal);

                // Verificar o assistente de programação
                verificarAssistenteProgramacao();

            } finally {
                // Reabilitar o botão
                SwingUtilities.invokeLater(() -> {
                    botaoTempoReal.setEnabled(true);
                });

                // Remover a mensagem de carregamento
                telaCarregandoEcu.fechar();
            }
        }).start();
    }

    /**
     * This method blocks while it polls the read flags, so it must not run on the Swing thread. It
     * returns false, with modoTempoReal cleared, when either read did not allow entry or edit mode
     * could not be entered.
     */
    private boolean entrarModuloTempoReal() {
        // Aguardar até que seja finalizado a leitura dos mapas na ECU antes de colocar no tempo real
        if (lendoMapaEcu) {
            try {
                while (lendoMapaEcu) {
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Aguardar até que seja finalizado a leitura dos mapas no Power Grip antes de colocar no tempo real 
        if (powerGripPanel.isLendoMapaEcu()) {
            try {
                while (powerGripPanel.isLendoMapaEcu()) {
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Se a leitura não liberou a entrada, não entrar no Tempo Real
        if (finalizarTempoRealLerMapa) {
            SwingUtilities.invokeLater(() -> {
                botaoTempoReal.setSelected(false);
            });
            modoTempoReal = false;
            return false;
        }

        // Se a leitura não liberou a entrada, não entrar no Tempo Real
        if (powerGripPanel.isFinalizarTempoRealLerMapa()) {
            SwingUtilities.invokeLater(() -> {
                botaoTempoReal.setSelected(false);
            });
            modoTempoReal = false;
            return false;
        }

        // Iniciar o motor de medição
        MotorSondaLearn.getInstance().iniciarMonitoramento();

        // Colocar a ECU em Tempo Real
        ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
        try {
            // Edit mode has to be entered before the real-time flag is set. The worker threads
            // below loop on that flag, so none of them start if this fails.
            comunicadorEcu.entrarModoEdicao();
        } catch (Exception e) {
            tratarErroTempoReal(e);
            return false;
        }
        // This flag controls all three worker threads started below. Setting it to false from any
        // path stops them all.
        comunicadorEcu.setModoTempoReal(true);

        new Thread(() -> {
            while (comunicadorEcu.isModoTempoReal()) {
                try {
                    // Enviar a notificação de Tempo Real
                    comunicadorEcu.notificarTempoReal();

                    // Aguarda para a nova operação
                    Thread.sleep(900);
                } catch (EcuException ee) {
                    tratarErroTempoReal(ee);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
            System.out.println("Saiu do notificador");
        }).start();

        // Exibe o tempo para gravação do mapas na EEPROM
        new Thread(() -> {
            // The timer adds up 100 ms sleeps and acts once it reaches 1000, so the countdown
            // shown on the send button drops by one roughly every second.
            int timer = 0;
            while (comunicadorEcu.isModoTempoReal()) {
                if (timer >= 1000) {
                    // Buscar pelo tempo atual para autogravação na EEPROM
                    try {
                        int contadorAlteracoes = comunicadorEcu.getContadorAlteracoes();
                        // The counter has three states: a positive value is seconds left before
                        // the auto-save, zero means save now, and a negative value means no change
                        // is pending. For example, 3 shows "(03 s)" and is stored back as 2.
                        if (contadorAlteracoes > 0) {
                            // Exibir o tempo atual no botão
                            final int valorExibir = contadorAlteracoes;
                            SwingUtilities.invokeLater(() -> {
                                botaoEnviarEcu.setText(String.format("%s (%02d s)", R.get("telaprincipal.botaosalvarecu"), valorExibir));
                            });
                            contadorAlteracoes--;
                            comunicadorEcu.setContadorAlteracoes(contadorAlteracoes);
                        } else if (contadorAlteracoes == 0) {
                            // Confirmar a gravação as alterações na memória Flash
                            confirmarAlteracoesMemoriaFlash(false);
                        } else {
                            // Restaurar o texto no botão
                            SwingUtilities.invokeLater(() -> {
                                botaoEnviarEcu.setText(R.get("telaprincipal.botaosalvarecu"));
                            });
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // Garantir que o tempo real continue acionado
                    if (!botaoTempoReal.isSelected()) {
                        sairDoTempoReal();
                    }

                    // Reinicia a contagem
                    timer = 0;
                }
                try {
                    Thread.sleep(100);
                    timer+=100;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        // Verifica se o mapa foi alterado para habilitar o botão cancelar
        new Thread(() -> {
            // This check runs about every 500 ms. It compares the working map with the base map by
            // bytes, map name and module name.
            int timer = 0;
            while (comunicadorEcu.isModoTempoReal()) {

                if (timer >= 500) {
                    try {
                        byte[] mapa = MotorMapaFactory.getInstance().getMapa();
                        byte[] basedMapa = MotorMapaFactory.getBasedMapa().getMapa();

                        String nomeMapa = MotorMapaFactory.getInstance().getNomeMapa();
                        String nomeBasedMapa = MotorMapaFactory.getBasedMapa().getNomeMapa();

                        String nomeModulo = MotorMapaFactory.getInstance().getNomeModulo();
                        String nomeBasedModulo = MotorMapaFactory.getBasedMapa().getNomeModulo();

                        // The map bytes, map name and module name must all match for the maps to
                        // count as equal. Any single difference enables Cancel.
                        boolean mapasIguais = Arrays.equals(mapa, basedMapa) && nomeMapa.equals(nomeBasedMapa) && nomeModulo.equals(nomeBasedModulo);

                        SwingUtilities.invokeLater(() -> {
                            // Habilitar o Botão cancelar se os mapas são diferentes
                            botaoCancelar.setEnabled(!mapasIguais);

                            // When the maps match again, the counter is set to -1 so that no
                            // auto-save is left pending.
                            if (mapasIguais) {
                                // Desativar a contagem para gravação
                                ComunicadorEcu.getCurrentInstance().setContadorAlteracoes(-1);
                            }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    timer = 0;
                }
                try {
                    Thread.sleep(100);
                    timer+=100;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Once real-time mode has ended, Cancel is disabled again.
            SwingUtilities.invokeLater(() -> {botaoCancelar.setEnabled(false);});
        }).start();

        // Colocar o PowerGrip em Tempo Real
        powerGripPanel.entrarModuloTempoReal();

        return true;
    }

    /**
     * This opens the loading dialog and does a blocking ECU read on a worker thread. When the ECU
     * is disconnected it only opens and closes the dialog.
     */
    private void lerEcuCarregando() {
        new Thread(() -> {
            // Exibir mensagem de carregamento
            TelaCarregandoEcu telaCarregandoEcu = new TelaCarregandoEcu(tela);
            telaCarregandoEcu.abrir();

            try {
                if (!isEcuConectada) {
                    return;
                }

                naoNotificarTempoReal = true;

                // Ler o mapa da ECU
                lerEcu();

                if (lendoMapaEcu) {
                    // Aguardar leitura do mapa da ECU
                    try {
                        while (lendoMapaEcu) {
                            Thread.sleep(100);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                telaCarregandoEcu.fechar();
            }
        }).start();
    }

    /**
     * Trata erros do Tempo Real
     * @param ex Exception
     */
    private void tratarErroTempoReal(Exception ex) {
        // The error is marked on the communicator before exiting, and its buffers are emptied, so
        // the shutdown does not reuse a broken exchange.
        ComunicadorEcu.getCurrentInstance().marcarErro();

        modoTempoReal = false;
        botaoTempoReal.setSelected(false);
        powerGripPanel.setBotaoTempoRealSelected(false);

        BalloonTip balao = new BalloonTip(lblStatusConectado, R.get("telaprincipal.msgtemporealdesativado"));
        TimingUtils.showTimedBalloon(balao, 2000);

        exibirNomeMapaTitulo();
        ComunicadorEcu.getCurrentInstance().esvaziarBuffers();

        // This blocks until pending reads and writes finish, so this handler also blocks the
        // thread it runs on.
        sairModuloTempoReal();

        // Exibir o nome do mapa no título
        exibirNomeMapaTitulo();

        // Exibir os botões de Tempo Real
        SwingUtilities.invokeLater(this::exibirBotoesTempoReal);

        // Tratamento de erros
        if (ex instanceof EcuException) {
            TrataErro.tratar(ex);
        } else {
            TrataErro.gravarLog(ex);
        }
    }

    /**
     * Efetua a saída do tempo real em todos os módulos
     */
    public void sairDoTempoReal() {
        //Encerrar o Tempo Real
        sairModuloTempoReal();

        // Parar o motor de alerta
        MotorAlerta.getInstance().finalizarMonitoramento();

        // The flag is cleared before sairAmbienteTempoReal so that the buttons refresh in their
        // normal, non-real-time layout.
        modoTempoReal = false;

        // Efetua as Saidas
        sairAmbienteTempoReal();
        powerGripPanel.sairAmbienteTempoReal();
    }

    /**
     * Exibir as opções gerais após a saída do tempo real
     */
    private void sairAmbienteTempoReal() {
        SwingUtilities.invokeLater(() -> {
            botaoTempoReal.setSelected(false);

            // Exibir os botões gerais
            exibirBotoesTempoReal();

            // Selecting the first tree row and loading a blank map make sure no map from the
            // real-time session stays open.
            arvore.setSelectionRow(0);

            // Limpa o mapa
            iniciarMapaEmBranco();

            mapaAberto = false;

            // Atualizar o ambiente
            atualizarAmbiente();

            BalloonTip balao = new BalloonTip(lblStatusConectado, R.get("telaprincipal.msgtemporealdesativado"));
            TimingUtils.showTimedBalloon(balao, 2000);
        });
    }


    /**
     * Exibir os botões de acordo com o modo que está sendo executado atualmente
     */
    private void exibirBotoesTempoReal() {
        // Exibir os botões de acordo com o status do Tempo Real
        MotorMapa motorMapa = MotorMapaFactory.getInstance();
        ModeloECU modeloECU = motorMapa.getModeloECU();
        boolean isBoxInject = modeloECU == ModeloECU.BOX_INJECT;
        boolean isProInject = modeloECU == ModeloECU.PRO_INJECT;

        botaoNovoMapa.setVisible(!modoTempoReal);
        botaoAbrir.setVisible(!modoTempoReal);
        botaoLerEcu.setVisible(!modoTempoReal);
        botaoTrocarMapa.setVisible(modoTempoReal);
        botaoSalvarCopiaMapa.setVisible(modoTempoReal);
        botaoResetarMapa.setVisible(modoTempoReal);
        botaoCancelar.setVisible(modoTempoReal);
        // The engine-start button appears only in real-time mode, and only for the BOX_INJECT and
        // PRO_INJECT models.
        botaoPartidaMotor.setVisible(modoTempoReal && (isBoxInject || isProInject));
        botaoPinheirinho.setEnabled(modoTempoReal);
        botaoZerarMinMax.setEnabled(modoTempoReal);

        botaoTempoReal.setEnabled(isEcuConectada);
        if (modoTempoReal) {
            botaoEnviarEcu.setText(R.get("telaprincipal.botaosalvarecu"));
            botaoEnviarEcu.setToolTipText(R.get("telaprincipal.botaosalvarecu_tip"));
        } else {
            botaoEnviarEcu.setText(R.get("telaprincipal.botaoenviarecu"));
            botaoEnviarEcu.setToolTipText(R.get("telaprincipal.botaoenviarecu_tip"));
        }

        // Exibir as opções de acordo com o Tempo do Real
        tratarExibicaoOpcoesBarra();

        // Exibir as opções no Tempo do Real
        tratarExibicaoOpcoesBarra();
    }

    /**
     * Efetua a saída do Tempo Real.
     */
    public void sairModuloTempoReal() {
        // This method blocks its caller until pending reads and writes finish, or until the ECU
        // disconnects, polling every 100 ms.
        ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();

        AtomicBoolean processando = new AtomicBoolean(true);
        MotorSondaLearn.getInstance().pararMonitoramento();

        // Clearing the flag first makes the notifier, countdown and change-check threads leave
        // their loops.
        comunicadorEcu.setModoTempoReal(false);

        new Thread(() -> {
            try {
                // Aguardar brevemente antes de verificar as leituras
                try {Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}

                // Aguardar até que seja finalizado a leitura dos mapas na ECU
                if (lendoMapaEcu) {
                    try {
                        while (lendoMapaEcu) {
                            Thread.sleep(100);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Aguardar até que seja finalizado a leitura dos mapas no Power Grip
                if (powerGripPanel.isLendoMapaEcu()) {
                    try {
                        while (powerGripPanel.isLendoMapaEcu()) {
                            Thread.sleep(100);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Aguardar até que os mapas pendentes sejam gravados
                while ((comunicadorEcu.getListaMapasGravar().size() > 0
                        || comunicadorEcu.getListaMapasGravarPowerGrip().size() > 0) && comunicadorEcu.isEcuConectada()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // This runs only after the queues have drained or the ECU has disconnected.
                    comunicadorEcu.setAgendarGravacaoNaRam(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } finally {
                // This is released in finally so that the wait below cannot block forever if the
                // thread throws.
                processando.set(false);
            }
        }).start();

        // Aguardar até que termine de processar o último notifier
        while (processando.get()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Forçando o PowerGrip sair do Tempo Real...
        powerGripPanel.sairModuloTempoReal();

        // Sai do Tempo real ECU
        try {
            comunicadorEcu.sairModoEdicao();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
