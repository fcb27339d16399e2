/*
 * Builds the value arrays and text labels for both axes of the 16 x 16 3D map from the engine map
 * data, then assigns them to the horizontal and vertical axes according to the saved 3D map
 * configuration. processar must run before any getter, because every field keeps its default until
 * then. Mapa3dParser reads the axis choice and vertical order through these getters to place
 * cells. The axis fields hold references to the RPM and MAP/TPS arrays, not copies.
 * gravarSeguirAlvoEExibirRastro updates both display flags in memory and in the configuration
 * file.
 */
package br.com.galnotix.ecumanager.gui.principal.mapa3d;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.mapa3d.ConfigEixoMapaEnum;
import br.com.galnotix.ecumanager.data.mapa3d.EixoVerticalOrdemEnum;
import br.com.galnotix.ecumanager.data.mapa3d.MotorMapa3d;
import br.com.galnotix.ecumanager.data.mapa3d.gravacao.ConfigMapa3d;
import br.com.galnotix.ecumanager.data.mapa3d.gravacao.ConfigMapa3dArquivo;
import br.com.galnotix.ecumanager.data.mapa3d.gravacao.ConfigMapa3dGravacao;

import java.io.IOException;

/**
 * Objeto feito para ler a configuração dos eixos
 * e dos valores dos eixos.
 */
public class EixoMapa3dLoader {
    
    private double[] eixoHorizontal;
    private double[] eixoVertical;
    private String[] labelHorizontal;
    private String[] labelVertical;
    private boolean seguirAlvo;
    private boolean exibirRastro;
    private ModoOperacaoEnum modoOperacao;
    private ConfigEixoMapaEnum campoEixoHorizontal;
    private ConfigEixoMapaEnum campoEixoVertical;
    private EixoVerticalOrdemEnum ordemEixoVertical;
    
    public EixoMapa3dLoader() {
    }
    
    public void processar() {
        MotorMapa motorMapa = MotorMapaFactory.getInstance();
        // The stored mode is used as an ordinal into ModoOperacaoEnum, so it must be 0 to 2. Here
        // the mode only decides how many decimals the MAP/TPS labels get.
        this.modoOperacao = ModoOperacaoEnum.values()[(Integer) motorMapa.get(MapaEnum.B0_CONFIG_MODO_OPERACAO)];
        boolean modoTps = modoOperacao == ModoOperacaoEnum.ASPIRADO_TPS;
        
        double[] eixoRpm = new double[16];
        String[] labelRpm = new String[16];
        
        for (int i = 0; i < 16; i++) {
            // Values are truncated to int before labelling. For example, 3500.7 becomes 3500 and
            // is formatted with the default locale's grouping separator.
            eixoRpm[i] = ((int) MotorMapa3d.getValorEixoRpm(i));
            labelRpm[i] = String.format("%,d", Math.round(eixoRpm[i]));
        }
        
        double[] eixoMapTps = new double[16];
        String[] labelMapTps = new String[16];
        
        for (int i = 0; i < 16; i++) {
            eixoMapTps[i] = (double) MotorMapa3d.getValorEixoMapTps(i);
            if (modoTps) {
                // TPS mode uses one decimal and the MAP modes use two, so 12.5 shows as 12.5 or as
                // 12.50.
                labelMapTps[i] = String.format("%.01f", eixoMapTps[i]);
            } else {
                labelMapTps[i] = String.format("%.02f", eixoMapTps[i]);
            }
        }
        
        ConfigMapa3dGravacao gravacao = new ConfigMapa3dGravacao();
        ConfigMapa3dArquivo arq;
        try {
            // If the configuration file cannot be read, the defaults from lerPadrao are used and
            // processing continues.
            arq = gravacao.lerArquivo();
        } catch (IOException ex) {
            arq = gravacao.lerPadrao();
            ex.printStackTrace();
        }
        
        ConfigMapa3d config = new ConfigMapa3d();
        config.setArq(arq);
        
        campoEixoHorizontal = config.getEixoHorizontal();
        campoEixoVertical = config.getEixoVertical();
        ordemEixoVertical = config.getOrdemEixoVertical();
        seguirAlvo = config.isSeguirAlvo3d();
        exibirRastro = config.isExibirRastro3d();
        
        // Each axis field is assigned only for EIXO_RPM or EIXO_MAP_TPS. With any other value the
        // field keeps what it held before.
        switch (campoEixoHorizontal) {
            case EIXO_RPM:
                eixoHorizontal = eixoRpm;
                labelHorizontal = labelRpm;
                break;
            case EIXO_MAP_TPS:
                eixoHorizontal = eixoMapTps;
                labelHorizontal = labelMapTps;
                break;
        }
        
        switch (campoEixoVertical) {
            case EIXO_RPM:
                eixoVertical = eixoRpm;
                labelVertical = labelRpm;
                break;
            case EIXO_MAP_TPS:
                eixoVertical = eixoMapTps;
                labelVertical = labelMapTps;
                break;
        }
        
        // The reversal happens in place on the array the vertical axis points to. After it, index
        // 0 of getEixoVertical and getLabelVertical holds what was stored last.
        if (ordemEixoVertical == EixoVerticalOrdemEnum.DECRESCENTE) {
            this.inverterEixoVertical(eixoVertical, labelVertical);
        }
    }
    
    /**
     * Swaps elements symmetrically around the middle. With 16 entries, index 0 swaps with 15, 1
     * with 14, and so on up to 7 with 8. Values and labels are reversed in separate loops, so they
     * stay paired when both arrays have the same length.
     */
    private void inverterEixoVertical(double[] valor, String[] eixo) {
        /* Troca posições dos valores */
        for (int i = 0; i < (valor.length / 2); i++) {
            double temp = valor[i];
            valor[i] = valor[valor.length - 1 - i];
            valor[valor.length - 1 - i] = temp;
        }
        
        /* Troca posições dos labels */
        for (int i = 0; i < (eixo.length / 2); i++) {
            String temp = eixo[i];
            eixo[i] = eixo[eixo.length - 1 - i];
            eixo[eixo.length - 1 - i] = temp;
        }
    }
    
    /**
     * Reads the current file, or the defaults when reading fails, changes only these two settings
     * and writes the whole configuration back. A failed write is only printed, and the in-memory
     * fields keep the new values.
     */
    public void gravarSeguirAlvoEExibirRastro(boolean seguirAlvo, boolean exibirRastro) {
        this.seguirAlvo = seguirAlvo;
        this.exibirRastro = exibirRastro;
        
        ConfigMapa3dGravacao gravacao = new ConfigMapa3dGravacao();
        ConfigMapa3dArquivo arq;
        
        try {
            try {
                arq = gravacao.lerArquivo();
            } catch (IOException ex) {
                arq = gravacao.lerPadrao();
                ex.printStackTrace();
            }
            
            arq.setSeguirAlvo3d(seguirAlvo);
            arq.setExibirRastro3d(exibirRastro);
            
            gravacao.salvarArquivo(arq);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public double[] getEixoHorizontal() {
        return eixoHorizontal;
    }

    public double[] getEixoVertical() {
        return eixoVertical;
    }

    public String[] getLabelHorizontal() {
        return labelHorizontal;
    }

    public String[] getLabelVertical() {
        return labelVertical;
    }

    public boolean isSeguirAlvo() {
        return seguirAlvo;
    }

    public boolean isExibirRastro() {
        return exibirRastro;
    }

    public ModoOperacaoEnum getModoOperacao() {
        return modoOperacao;
    }

    public ConfigEixoMapaEnum getCampoEixoHorizontal() {
        return campoEixoHorizontal;
    }

    public ConfigEixoMapaEnum getCampoEixoVertical() {
        return campoEixoVertical;
    }

    public EixoVerticalOrdemEnum getOrdemEixoVertical() {
        return ordemEixoVertical;
    }
}
