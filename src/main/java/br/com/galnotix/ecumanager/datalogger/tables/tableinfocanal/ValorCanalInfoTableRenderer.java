package br.com.galnotix.ecumanager.datalogger.tables.tableinfocanal;

import br.com.galnotix.ecumanager.data.enuns.DataloggerEnum;
import br.com.galnotix.ecumanager.datalogger.data.Canal;
import br.com.galnotix.ecumanager.datalogger.data.DataCanal;
import br.com.galnotix.ecumanager.datalogger.tables.tableinfocanal.motivo_corte.MotivoCorteValores;
import br.com.galnotix.ecumanager.datalogger.tables.tableminmax.MinMaxTableModel;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import java.awt.Component;
import java.awt.Font;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Renderizador dos valores aparecendo corretamente conforme o seu canal
 */
public class ValorCanalInfoTableRenderer extends DefaultTableCellRenderer {

    // Array com os canais q pode ter seu valor como botao
    private static int[] canaisBotoes = new int[]{
            DataloggerEnum.H_BOTAO_CORTE.getValue(),
            DataloggerEnum.H_BOTAO_NITRO.getValue(),
            DataloggerEnum.H_BOTAO_POWERSHIFT.getValue(),
            DataloggerEnum.H_BOTAO_EMBREAGEM.getValue(),
            DataloggerEnum.H_POWERBOOST_MAIS.getValue(),
            DataloggerEnum.H_POWERBOOST_MENOS.getValue(),
            DataloggerEnum.H_BOTAO_AR_CONDICIONADO.getValue()
    };

    // Array com os canais q pode ter seu valor como ativado/desativado
    private static int[] canaisAtivadosDesativados = new int[]{
            DataloggerEnum.H_CORRECAO_SONDA_LEARN.getValue(),
            DataloggerEnum.H_BOMBA_COMBUSTIVEL.getValue(),
            DataloggerEnum.H_VENTOINHA_MOTOR.getValue(),
            DataloggerEnum.H_VENTOINHA_AUX.getValue(),
            DataloggerEnum.H_VENTOINHA_AR.getValue(),
            DataloggerEnum.H_SHIFT_LIGHT.getValue(),
            DataloggerEnum.H_SHIFT_STAGE.getValue(),
            DataloggerEnum.H_COMANDO_VARIAVEL.getValue(),
            DataloggerEnum.H_SOLENOIDE_LENTA.getValue(),
            DataloggerEnum.H_EMBREAGEM_AR.getValue(),
            DataloggerEnum.H_VENTOINHA_AR.getValue(),
            DataloggerEnum.H_PRESSURE_STAGE.getValue(),
            DataloggerEnum.H_BOOSTER_1.getValue(),
            DataloggerEnum.H_BOOSTER_2.getValue(),
            DataloggerEnum.H_BOOSTER_3.getValue(),
            DataloggerEnum.H_BOOSTER_4.getValue(),
            DataloggerEnum.H_EMBREAGEM.getValue(),
            DataloggerEnum.H_NITROSIMPLES.getValue(),
            DataloggerEnum.H_LINE_LOCK.getValue()
    };

    /**
     * Renders each value by channel: a disconnected marker first, then the three single-channel
     * cases, then buttons, on/off flags and gear, and otherwise the channel's own number format.
     * The font is reset on every call because Swing reuses this one label for every cell.
     */
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {

        JLabel component =
                (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        TableModel model = table.getModel();
        DataCanal dataCanal;

        // Verifica se é uma tabela de info dos canais
        if (model instanceof CanalInfoTableModel) {
            CanalInfoTableModel modelCanalInfo = (CanalInfoTableModel) model;
            // The row index is used directly as the index into the log's data list, so the table
            // rows must stay in the same order as getListaDados().
            dataCanal = modelCanalInfo.getLog().getListaDados().get(row);
        } else {
            // Any model that is not a CanalInfoTableModel is cast to MinMaxTableModel, so this
            // renderer only works on those two table models.
            MinMaxTableModel modelMinMax = (MinMaxTableModel) model;
            dataCanal = modelMinMax.getLog().getListaDados().get(row);
        }

        Canal canal = dataCanal.getCanal();
        boolean isCanalDesconectado = false;
        boolean isCanalBotao = false;
        boolean isCanalAtivadoDesativado = false;
        boolean isCanalMarcha = false;
        boolean isCanalPowerGearNivelCorte = false;
        boolean isCanalMotivoCorte = false;
        boolean isCanalModoBurnout = false;

        // The disconnected value is compared with equals against the cell value, so both must be
        // the same boxed type. A Float will never equal a Double, for example.
        if (canal.getDesconectado() != null && canal.getDesconectado().equals(value)) {
            isCanalDesconectado = true; // Pega se o canal deve mostrar desconectado "---"
        } else if (canal.getId() == DataloggerEnum.H_POWERGEAR_NIVEL_CORTE.getValue()) {
            isCanalPowerGearNivelCorte = true;
        } else if (canal.getId() == DataloggerEnum.H_MOTIVO_CORTE.getValue()) {
            isCanalMotivoCorte = true;
        } else if (canal.getId() == DataloggerEnum.H_MODO_BURNOUT.getValue()) {
            isCanalModoBurnout = true;
        } else {
            // Pega se é um canal botao
            for (int id : canaisBotoes) {
                if (canal.getId() == id) {
                    isCanalBotao = true;
                    break;
                }
            }

            // Pega se é um canal ativado/desativado
            for (int id : canaisAtivadosDesativados) {
                if (canal.getId() == id) {
                    isCanalAtivadoDesativado = true;
                    break;
                }
            }

            // Verifica se o canal injecao avanco estiver negativo o mesmo deve aparecer desconectado
            if (canal.getId() == DataloggerEnum.H_INJ_AVANCO.getValue()) {
                // The unboxing cast throws ClassCastException unless the cell value is a Float.
                // The same applies to every (float) value cast below.
                float valor = (float) value;
                isCanalDesconectado = (valor < 0f);
            }

            // Verifica se é um canal de marcha
            if (canal.getId() == DataloggerEnum.H_MARCHA_ATUAL.getValue()) {
                isCanalMarcha = true;
            }
        }

        // Verifica se o canal nao pode mais existir (desconectado)
        if (isCanalDesconectado) {
            component.setText("---");
        } else if (isCanalPowerGearNivelCorte) {
            // Casting to int truncates toward zero, so 10.9 shows as 10. Any level of 11 or above
            // shows the "max" text instead of the number.
            int valorInteiro = (int) ((float) value);
            if (valorInteiro >= 11) {
                component.setText(R.get("teladatalogger.info.max"));
            } else {
                component.setText(String.valueOf(valorInteiro));
            }
        } // Verifica se o canal deve ser motivo corte conforme a tabela
        else if (isCanalMotivoCorte) {
            int valorInteiro = (int) ((float) value);
            // Truncation picks the table row, so 3.7 reads the entry at index 3.
            component.setText(MotivoCorteValores.get(valorInteiro).getValue());
        } else if (isCanalModoBurnout) {
            int valorInteiro = (int) ((float) value);
            // For burnout mode 0 means on and 1 means off, which is the reverse of the on/off
            // channels below. Any other value is shown as a plain number.
            if (valorInteiro == 0) {
                component.setText(R.get("teladatalogger.info.ativado"));
            } else if (valorInteiro == 1) {
                component.setText(R.get("teladatalogger.info.desativado"));
            } else {
                component.setText(String.valueOf(valorInteiro));
            }
        }
        // Verifica se o canal deve ser botao pressionado ou solto
        else if (isCanalBotao) {
            int valorInteiro = (int) ((float) value);
            // For buttons 0 reads as pressed and 1 as released. Any other value is shown as a
            // plain number.
            if (valorInteiro == 0) {
                component.setText(R.get("teladatalogger.info.pressionado"));
            } else if (valorInteiro == 1) {
                component.setText(R.get("teladatalogger.info.solto"));
            } else {
                component.setText(String.valueOf(valorInteiro));
            }
        }
        // Verifica se o canal deve ser ativado ou desativado
        else if (isCanalAtivadoDesativado) {
            int valorInteiro = (int) ((float) value);
            if (valorInteiro == 0) {
                component.setText(R.get("teladatalogger.info.desativado"));
            } else if (valorInteiro == 1) {
                component.setText(R.get("teladatalogger.info.ativado"));
            } else {
                component.setText(String.valueOf(valorInteiro));
            }
        }
        // Verifica se é um canal de marcha
        else if (isCanalMarcha) {
            int valorInteiro = (int) ((float) value);
            String texto;
            switch (valorInteiro) {
                case 0:
                    texto = "R";
                    break;
                case 1:
                    texto = "N";
                    break;
                default:
                    // Gears are shifted by one after reverse and neutral, so a raw 2 shows as "1"
                    // and a raw 5 shows as "4".
                    texto = String.valueOf(valorInteiro - 1);
            }

            component.setText(texto);
        } else {
            // Formata o numero conforme o formato do canal
            DecimalFormat decimalFormat = new DecimalFormat(canal.getFormato(),
                    new DecimalFormatSymbols(new Locale("pt", "BR")));
            // The Brazilian locale makes the comma the decimal separator, so with a pattern such
            // as "0.0" the value 12.5 prints as "12,5".
            component.setText(decimalFormat.format(value));
        }

        // Alinha o texto a direita
        component.setHorizontalTextPosition(SwingConstants.RIGHT);
        // The text is right-aligned so numbers line up in the column.
        component.setHorizontalAlignment(SwingConstants.RIGHT);

        // Pega a fonte padrao do sistema
        Font font = UIManager.getDefaults().getFont("Label.font");

        // Verifica se o canal é motivo de corte para usar uma fonte um pouco menor
        if (dataCanal.getCanal().getId() == DataloggerEnum.H_MOTIVO_CORTE.getValue()) {
            // Coloca a nova fonte para este numero de linha
            component.setFont(font.deriveFont(font.getSize() - 1f));
        } else {
            // Coloca a fonte padrao do sistema
            component.setFont(font);
        }

        // Canais selecionados ficam em negrito
        if (dataCanal.isSelecionado()) {
            // deixa a fonte em negrito
            component.setFont(component.getFont().deriveFont(Font.BOLD));
        } else {
            // deixa a fonte sem em negrito
            component.setFont(component.getFont().deriveFont(Font.PLAIN));
        }

        return component;
    }
}
