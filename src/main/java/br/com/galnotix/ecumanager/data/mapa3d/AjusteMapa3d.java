package br.com.galnotix.ecumanager.data.mapa3d;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.ModoMapaInjecaoIgnicao;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.control.TxtDouble;

/**
 * Rebuilds the 3D injection, ignition and learn maps after the RPM or MAP/TPS axes change,
 * interpolating from a backup of the old axes. carregarBackupEixos must run before the axes are
 * rewritten, or the backup matches the new axes and nothing moves.
 */
public class AjusteMapa3d {

    private int[] eixoRpmBk = new int[16];
    private double[] eixoMapTpsBk = new double[16];
    private ModoMapaInjecaoIgnicao modoMapaInjecao;
    private ModoMapaInjecaoIgnicao modoMapaIgnicao;
    private CalculoEixoMapa3d calculoEixo;

    public AjusteMapa3d() {
        MotorMapa motorMapa = MotorMapaFactory.getInstance();
        // The stored config value is used as an ordinal, so it must lie inside the enum's range or
        // this throws.
        this.modoMapaInjecao = ModoMapaInjecaoIgnicao.values()[(int) motorMapa.get(MapaEnum.B2_CONFIG2_MAPA_INJ_3D_2D)];
        this.modoMapaIgnicao = ModoMapaInjecaoIgnicao.values()[(int) motorMapa.get(MapaEnum.B2_CONFIG2_MAPA_IGN_3D_2D)];
        this.calculoEixo = new CalculoEixoMapa3d();
    }

    /**
     * Takes a snapshot of the current axes. processarMapa reads these arrays as the old grid, so
     * call this before any axis change.
     */
    public void carregarBackupEixos() {
        //Backup dos Eixos
        for (int i = 0; i < 16; i++) eixoRpmBk[i] = (Integer) MotorMapa3d.getValorEixoRpm(i);
        for (int i = 0; i < 16; i++) eixoMapTpsBk[i] = (Double) MotorMapa3d.getValorEixoMapTps(i);
    }

    /**
     * A new calculator rereads the mode and MAP limit from the map, so it sees settings changed
     * since construction.
     */
    public void recalcularEixosMapTps() {
        calculoEixo = new CalculoEixoMapa3d();
        calculoEixo.gravarEixoMapTpsMapa();
    }

    /**
     * Zera todo o Mapa 3D
     */
    public void zerarMapa3D() {
        if (modoMapaInjecao == ModoMapaInjecaoIgnicao.MAPA_3D) {
            //Bancada A
            for (int i = 0; i < 256; i++) MotorMapa3d.setValorInj3dA(i, 0.0);
            //Bancada B
            for (int i = 0; i < 100; i++) MotorMapa3d.setValorInj3dB(i, 0.0);
        }
        if (modoMapaIgnicao == ModoMapaInjecaoIgnicao.MAPA_3D) {
            //Ignição
            for (int i = 0; i < 256; i++) MotorMapa3d.setValorIgn3d(i, 0.0);
        }
    }

    /**
     * Recalcular os eixos do mapa e caso haja alteraçao recalcula o mapa
     */
    public void processarEixosEMapa(boolean recalcularEixos) {
        // Rebuilt on every call so the RPM and MAP limits are reread from the current config.
        calculoEixo = new CalculoEixoMapa3d();
        //Caso haja alteraçao tenta reajustar o mapa
        if (calculoEixo.recalcularRpm(recalcularEixos) | calculoEixo.recalcularMapTps(recalcularEixos)) {
            processarMapa();
        }
    }

    /**
     * Recalcular os valores do mapa
     */
    public void processarMapa() {
        // Matrix is indexed [line = MAP/TPS][column = RPM]; the flat map stores column-major,
        // index c*16+l. For example, c=2, l=3 gives index 35.
        double[][] mapa3d = new double[16][16];
        //------------------------------------------------------------------------------------------

        if (modoMapaInjecao == ModoMapaInjecaoIgnicao.MAPA_3D) {
            //Valor min max tinjA
            TxtDouble txtMs = new TxtDouble(2, 3)
                    .minMax(0d, 30d)
                    .setIncrDescr(0.001);

            //Bancada A-------------------------------------------------------------------------
            //Copia os os valores do mapa para uma matriz
            for (int c = 0; c < 16; c++) {
                for (int l = 0; l < 16; l++) {
                    // Bank A holds the full 16x16 grid, 256 values.
                    mapa3d[l][c] = (Double) MotorMapa3d.getValorInj3dA(c * 16 + l);
                }
            }
            //Da matriz recalcula o mapa novamente
            double[] retornoMapa = calculoEixo.valorMapaBancadaAIgnicao(calculoEixo.reajustarMapa(mapa3d, eixoRpmBk, eixoMapTpsBk, false));
            //Coloca o retorno do mapa com novos valores na memoria injeção A
            for (int i = 0; i < retornoMapa.length; i++)
                MotorMapa3d.setValorInj3dA(i, txtMs.tratarMinMax(retornoMapa[i]));

            //Bancada B-------------------------------------------------------------------------
            //Copia apenas os valores válidos
            int limitBancadaB = 5;
            // Bank B stores only the 10x10 block where both line and column exceed 5, in the same
            // column-major order: 100 values. Cells outside the block are zero and are not written
            // back.
            int pos = 0;
            for (int c = 0; c < 16; c++) {
                for (int l = 0; l < 16; l++) {
                    if (l > limitBancadaB && c > limitBancadaB) {
                        mapa3d[l][c] = (Double) MotorMapa3d.getValorInj3dB(pos);
                        pos++;
                    } else {
                        mapa3d[l][c] = 0d;
                    }
                }
            }
            //Da matriz recalcula o mapa novamente
            retornoMapa = calculoEixo.valorMapaBancadaB(calculoEixo.reajustarMapa(mapa3d, eixoRpmBk, eixoMapTpsBk, true));
            //Coloca o retorno do mapa com novos valores na memoria injeção B
            for (int i = 0; i < retornoMapa.length; i++)
                MotorMapa3d.setValorInj3dB(i, txtMs.tratarMinMax(retornoMapa[i]));

            //MapaLearn-------------------------------------------------------------------------
            //Ajustar mapa learn
            MotorSondaLearn motorSondaLearn = MotorSondaLearn.getInstance();
            // The learn map shares the grid layout of bank A and is rescaled the same way, but it
            // is not clamped.
            double[] mapaSondaLearn = motorSondaLearn.getMapaConvertido();
            //Copia os os valores do mapa para uma matriz
            for (int c = 0; c < 16; c++) {
                for (int l = 0; l < 16; l++) {
                    mapa3d[l][c] = mapaSondaLearn[c * 16 + l];
                }
            }
            //Da matriz recalcula o mapa novamente
            retornoMapa = calculoEixo.valorMapaBancadaAIgnicao(calculoEixo.reajustarMapa(mapa3d, eixoRpmBk, eixoMapTpsBk, false));
            //Coloca o retorno do mapa com novos valores no mapa learn
            motorSondaLearn.setMapaConvertido(retornoMapa);
            //Caso o usuario esteja online manda atualização para mapa para a ecu
            if (ComunicadorEcu.getCurrentInstance().isModoTempoReal())
                try {
                    // In real-time mode the rescaled learn map is pushed to the ECU at once. A
                    // failure is reported and does not stop the ignition rework below.
                    motorSondaLearn.enviarMapaEcu();
                } catch (Exception e) {
                    TrataErro.tratar(e);
                }
        }

        //------------------------------------------------------------------------------------------

        if (modoMapaIgnicao == ModoMapaInjecaoIgnicao.MAPA_3D) {
            //Valor min max avanço de ignição
            TxtDouble txtAvancoIgn = new TxtDouble(2, 2)
                    .minMax(-15d, 48.75d)
                    .setIncrDescr(0.25);

            //Copia os os valores do mapa para uma matriz
            for (int l = 0; l < 16; l++) {
                for (int c = 0; c < 16; c++) {
                    mapa3d[l][c] = (Double) MotorMapa3d.getValorIgn3d(c * 16 + l);
                }
            }
            //Da matriz recalcula o mapa novamente
            double[] retornoMapa = calculoEixo.valorMapaBancadaAIgnicao(calculoEixo.reajustarMapa(mapa3d, eixoRpmBk, eixoMapTpsBk, false));
            //Coloca o retorno do mapa com novos valores na memoria Ignicao
            for (int i = 0; i < retornoMapa.length; i++)
                MotorMapa3d.setValorIgn3d(i, txtAvancoIgn.tratarMinMax(retornoMapa[i]));
        }
    }

}
