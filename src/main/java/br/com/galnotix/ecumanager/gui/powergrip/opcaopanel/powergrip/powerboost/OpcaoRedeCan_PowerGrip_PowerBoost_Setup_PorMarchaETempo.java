/*
 * Builds the power boost setup panel for one gear, with a fixed 0 s start point, an initial
 * pressure and five time/pressure points, next to an XY chart that shows the curve. Each text
 * field is bound to an entry of a per-gear map (GERAL_POWER_BOOST_REFERENCIA_TEMPO or
 * GERAL_POWER_BOOST_PRESSAO plus the gear number), and chart point 0 takes the initial pressure
 * while points 1 to 5 follow the five rows. The value triggers are attached only on the first
 * eventoCarregar. From then on, editing a time field moves its neighbours so the times stay
 * strictly increasing, and focusing a field highlights its point on the chart.
 */
package br.com.galnotix.ecumanager.gui.powergrip.opcaopanel.powergrip.powerboost;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.gui.chart.xy.GraficoXY;
import br.com.galnotix.ecumanager.gui.control.TxtCampo;
import br.com.galnotix.ecumanager.gui.control.TxtDouble;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.swing.FocusManager;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class OpcaoRedeCan_PowerGrip_PowerBoost_Setup_PorMarchaETempo extends PanelOpcao
{
   /**
    * Gear number; it is appended to the MapaEnum names, so it must be set before any field is
    * created.
    */
   private int marcha;
   
   /**
    * Pressure at time 0, bound to index 0 of the gear's pressure map and drawn as chart point 0.
    */
   private TxtDouble txtPressaoInicial;

   /**
    * Vertical spacers between rows. Only indexes 0 to 3 are created, so index 4 stays null.
    */
   private JLabel[] lblEspaco;

   private JLabel[] lblPos;

   private JLabel[] lblTempo;

   private JLabel[] lblPressao;

   private TxtDouble[] txtTempo;

   private TxtDouble[] txtPressao;

   /**
    * Six-point chart: index 0 is (0 s, initial pressure) and index i holds txtTempo[i-1] and
    * txtPressao[i-1].
    */
   private GraficoXY grafico;

   /**
    * Guards against attaching the value triggers twice when eventoCarregar runs again.
    */
   private boolean eventosAdicionadosControles = false;

   public OpcaoRedeCan_PowerGrip_PowerBoost_Setup_PorMarchaETempo(int marcha)
   {
      super(R.get("powergrip.op.powerboost.setup.caminho"), R.get("powergrip.op.powerboost.setup.title.portempomarcha") + " " + marcha, ItemOpcaoCor.VERDE, marcha);
   }

   @Override
   protected JPanel criarPanelConteudo()
   {
      // The arrays are allocated here, before the sub-panels are built, because
      // criarPanelTempoPressao fills them and criarPanelGrafico reads txtTempo.length.
      this.marcha = this.index;
      this.lblPos = new JLabel[5];
      this.lblTempo = new JLabel[5];
      this.lblPressao = new JLabel[5];
      this.lblEspaco = new JLabel[5];
      this.txtTempo = new TxtDouble[5];
      this.txtPressao = new TxtDouble[5];

      // Two columns with a 10 dlu gap: the input form on the left, the chart on the right, both
      // aligned to the top.
      DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 10dlu, pref", "top:pref"));
      builder.append(criarPanelTempoPressao());
      builder.append(criarPanelGraficos());

      builder.border(Borders.DIALOG);

      return builder.getPanel();
   }

   private JPanel criarPanelGraficos()
   {
      // The empty 10 dlu first row pushes the chart down to roughly line up below the form's
      // header.
      DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref", "10dlu, pref"));
      builder.nextRow();
      builder.append(criarPanelGrafico());

      return builder.getPanel();
   }

   private JPanel criarPanelGrafico()
   {
      this.grafico = new GraficoXY(6, R.get("powergrip.op.powerboost.setup.tempo") + " (s)", R.get("powergrip.op.powerboost.setup.pressao") + " (bar)", "#0.00", "#0.00", false);

      // Placeholder points (initial value plus one per time field) until the real values are loaded
      for (int i = 0; i <= txtTempo.length; i++)
      {
         // The loop runs i from 0 to 5 (six points), giving x = 1000, 2000 … 6000 and y = 10.
         grafico.atualizarValorX(i, (i + 1) * 1000);
         grafico.atualizarValorY(i, 10.0);
      }

      grafico.setColorLine(new Color(70, 130, 180));

      JPanel panel = grafico.getPanel();
      panel.setPreferredSize(new Dimension(500, 250));
      // Sets the chart's make interval to 0.09 on X and 0.04 on Y.
      grafico.setIntervaloMakeXY(0.09, 0.04);

      return panel;
   }

   private JPanel criarPanelTempoPressao()
   {
      StringBuilder rowDefs = new StringBuilder();
      // Seven pairs of rows (header, initial row and five points, each followed by a spacer row)
      // give the 14 row specs.
      for (int i = 1; i <= 7; i++)
      {
         rowDefs.append("pref, pref");
         if (i <= 6)
            rowDefs.append(", ");
      }

      // Nine columns: row label, then time field and its unit, then pressure field and its unit,
      // with 4 dlu gaps between them.
      DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("right:30dlu, 4dlu, pref, 4dlu, pref, 4dlu, pref, 4dlu, pref", rowDefs.toString()));

      // The spacers are 3 dialog units tall, converted to pixels against this panel.
      int tamanhoEspacos = DefaultUnitConverter.getInstance().dialogUnitXAsPixel(3, builder.getPanel());

      JLabel lblEspacoInicial = new JLabel();
      lblEspacoInicial.setPreferredSize(new Dimension(tamanhoEspacos, tamanhoEspacos));

      builder.append("");
      builder.appendTitle(R.get("powergrip.op.powerboost.setup.tempo")).setHorizontalAlignment(JLabel.CENTER);
      builder.append("");
      builder.appendTitle(R.get("powergrip.op.powerboost.setup.pressao")).setHorizontalAlignment(JLabel.CENTER);

      builder.append("");
      // Spans all nine columns, so the spacer fills a row by itself.
      builder.append(lblEspacoInicial, 9);

      builder.append(R.get("powergrip.op.powerboost.setup.inicial"));
      builder.append(criarCampoTempoZero(), new JLabel("s"));
      builder.append(criarCampoPressaoInicial(), new JLabel("bar"));

      lblEspacoInicial = new JLabel();
      lblEspacoInicial.setPreferredSize(new Dimension(tamanhoEspacos, tamanhoEspacos));
      builder.append(lblEspacoInicial, 9);

      for (int pos = 1; pos <= lblTempo.length; pos++)
      {
         int i = pos - 1;
         this.lblPos[i] = new JLabel("#");
         this.lblTempo[i] = new JLabel("s");
         this.lblPressao[i] = new JLabel("bar");
         this.txtTempo[i] = criarCampoTempo(pos);
         this.txtPressao[i] = criarCampoPressao(pos);

         builder.append(this.lblPos[i]);
         builder.append(this.txtTempo[i], this.lblTempo[i]);
         builder.append(this.txtPressao[i], this.lblPressao[i]);

         // No spacer after the fifth row, so the panel ends on the last field.
         if (pos < 5)
         {
            this.lblEspaco[i] = new JLabel();
            this.lblEspaco[i].setPreferredSize(new Dimension(tamanhoEspacos, tamanhoEspacos));
            builder.append(lblEspaco[i], 9);
         }
      }

      return builder.getPanel();
   }

   private TxtDouble criarCampoTempoZero()
   {
      // A disabled field shown as 0.00 that marks the fixed start time of the curve. It is not
      // bound to any map.
      TxtDouble txt = new TxtDouble(2, 2).format("0.00");
      txt.setEnabled(false);
      txt.setValue(0.0);

      return txt;
   }

   private TxtDouble criarCampoPressaoInicial()
   {
      TxtDouble txt = new TxtDouble(1, 2).minMax(0.0, 6.0).setIncrDescr(0.05).setCampoMapa(MapaEnum.valueOf("GERAL_POWER_BOOST_PRESSAO"  + this.marcha), 0);
      // Besides updating chart point 0, the point is marked only while the user is in this field,
      // so loading values does not leave a highlight.
      txt.setGatilhoAteracaoValor(() -> 
      {
         double valor = txtPressaoInicial.getValue();
         if (FocusManager.getCurrentManager().getFocusOwner() == txtPressaoInicial)
            grafico.marcarValorY(0);

         grafico.atualizarValorY(0, valor);
      });

      txt.addFocusListener(new FocusListener()
      {
         @Override
         public void focusLost(FocusEvent e)
         {
            grafico.removerMarcacao();
         }

         @Override
         public void focusGained(FocusEvent e)
         {
            grafico.marcarValorY(0);
         }
      });

      this.txtPressaoInicial = txt;
      return txt;
   }

   private TxtDouble criarCampoTempo(int pos)
   {
      // Leaves room for 0.1 s steps on each side: for pos 2 the range is 0.1 to 19.7, so five
      // increasing times always fit.
      double limiteInferior = 0.1 * (pos - 1);
      double limiteSuperior = 0.1 * (5 - pos);

      TxtDouble txt = new TxtDouble(2, 2).minMax(0.0 + limiteInferior, 20.0 - limiteSuperior).setIncrDescr(0.1).format("0.00")
                                         .setCampoMapa(MapaEnum.valueOf("GERAL_POWER_BOOST_REFERENCIA_TEMPO" + this.marcha), pos - 1);
      this.txtTempo[pos - 1] = txt;

      // Only the time fields let the arrow keys leave the field at the ends of the text.
      adicionarEventoSetasFoco(txt);
      txt.addFocusListener(new FocusListener()
      {
         @Override
         public void focusLost(FocusEvent e)
         {
            grafico.removerMarcacao();
         }

         @Override
         public void focusGained(FocusEvent e)
         {
            grafico.marcarValorX(pos);
         }
      });

      return txt;
   }

   private TxtDouble criarCampoPressao(int pos)
   {
      TxtDouble txt = new TxtDouble(1, 2).minMax(0.0, 6.0).setIncrDescr(0.05).setCampoMapa(MapaEnum.valueOf("GERAL_POWER_BOOST_PRESSAO" + this.marcha), pos);
      txt.addFocusListener(new FocusListener()
      {
         @Override
         public void focusLost(FocusEvent e)
         {
            grafico.removerMarcacao();
         }

         @Override
         public void focusGained(FocusEvent e)
         {
            grafico.marcarValorY(pos);
         }
      });

      this.txtPressao[pos - 1] = txt;

      return txt;
   }

   private void adicionarEventoSetasFoco(TxtCampo txt)
   {
      txt.addKeyListener(new KeyAdapter()
      {
         @Override
         public void keyPressed(KeyEvent e)
         {
            int caret = txt.getCaretPosition();
            FocusManager focusManager = FocusManager.getCurrentManager();

            // Focus moves only when the caret is already at the start (left arrow) or at the end
            // (right arrow), so arrow keys still move the caret inside the text.
            if (e.getKeyCode() == KeyEvent.VK_LEFT && caret == 0)
               focusManager.focusPreviousComponent();
            else if (e.getKeyCode() == KeyEvent.VK_RIGHT && caret == txt.getText().length())
               focusManager.focusNextComponent();
         }
      });
   }

   private void adicionarEventoAtualizacaoValores()
   {
      // Each lambda reads its field again through pos, which is a final copy of the loop index.
      for (int i = 0; i < txtTempo.length; i++)
      {
         final int pos = i + 1;

         this.txtTempo[i].setGatilhoAteracaoValor(() -> 
         {
            TxtDouble txt = this.txtTempo[pos - 1];

            double valor = txt.getValue();
            boolean temFoco = FocusManager.getCurrentManager().getFocusOwner() == txt;

            // The neighbours are adjusted only for edits made in the focused field, so values
            // written while loading or set by a cascade do not start another cascade.
            if (temFoco)
               tratarAlteracaoValoresTempo(pos);

            this.grafico.atualizarValorX(pos, valor);

            // The highlight is set again after the point moves, so the marker follows the new
            // value.
            if (temFoco)
               this.grafico.marcarValorX(pos);
         });
      }

      for (int i = 0; i < txtPressao.length; i++)
      {
         final int pos = i + 1;

         this.txtPressao[i].setGatilhoAteracaoValor(() -> 
         {
            TxtDouble txt = this.txtPressao[pos - 1];
            double valor = txt.getValue();

            this.grafico.atualizarValorY(pos, valor);
            if (FocusManager.getCurrentManager().getFocusOwner() == txt)
               this.grafico.marcarValorY(pos);
         });
      }
   }

   // Keeps the times strictly increasing: neighbours of the edited field are pushed at least 0.1 s away
   private void tratarAlteracaoValoresTempo(int pos)
   {
      double valorAtual = this.txtTempo[pos - 1].getValue();

      double valorAnterior = valorAtual;

      // Walks backwards from the field just before the edited one. Each earlier time must be at
      // least 0.1 below the next one: with 1.0, 2.0 and pos 3 set to 1.5, index 1 becomes 1.4 and
      // index 0 stays 1.0.
      for (int i = pos - 2; i >= 0; i--)
      {
         double valor = this.txtTempo[i].getValue();

         if (valor >= valorAnterior)
         {
            valor = round(valorAnterior - 0.1);

            try
            {
               // The trigger is switched off so this setValue does not re-enter the value handler,
               // and the finally block switches it back on even if setValue throws.
               this.txtTempo[i].setExecutarGatilhoAlteracaoValores(false);
               this.txtTempo[i].setValue(valor);
            }
            finally
            {
               this.txtTempo[i].setExecutarGatilhoAlteracaoValores(true);
            }
         }

         valorAnterior = valor;
      }

      valorAnterior = valorAtual;
      // Works the same way forwards: with times 3.0, 4.0 after editing the previous field to 3.5,
      // index 2 becomes 3.6 and 4.0 is kept, because it is already above 3.6.
      for (int i = pos; i < this.txtTempo.length; i++)
      {
         double valor = this.txtTempo[i].getValue();

         if (valor <= valorAnterior)
         {
            valor = round(valorAnterior + 0.1);

            try
            {
               this.txtTempo[i].setExecutarGatilhoAlteracaoValores(false);
               this.txtTempo[i].setValue(valor);
            }
            finally
            {
               this.txtTempo[i].setExecutarGatilhoAlteracaoValores(true);
            }
         }

         valorAnterior = valor;
      }

      // The chart points of the shifted fields are refreshed here, because their own triggers were
      // off while they were changed. The edited field's point is updated by its caller.
      for (int i = this.txtTempo.length - 1; i >= pos; i--)
         if (this.txtTempo[i].isVisible())
            this.grafico.atualizarValorX(i + 1, this.txtTempo[i].getValue());

      for (int i = 0; i < pos - 1; i++)
         if (this.txtTempo[i].isVisible())
            this.grafico.atualizarValorX(i + 1, this.txtTempo[i].getValue());

   }

   /**
    * On load, rebuilds the chart from the field values and resets each time field's range. The
    * lower bound becomes 0.1·pos (pos 1 is 0.1 to 19.6, pos 5 is 0.5 to 20.0), so no point can sit
    * at the fixed 0 s start.
    */
   private void tratarMinMaxTempoTroca()
   {
      int posVisivel = this.txtTempo.length;

      this.grafico.atualizarValorX(0, 0.0);
      this.grafico.atualizarValorY(0, this.txtPressaoInicial.getValue());

      for (int i = 0; i < this.txtTempo.length; i++)
      {
         int pos = i + 1;
         double limiteInferior = 0.1 * pos;
         double limiteSuperior = 20.0 - 0.1 * (posVisivel - pos);

         this.txtTempo[i].minMax(limiteInferior, limiteSuperior);
         // Each value is written back after its new bounds are set, and then it is copied into the
         // chart.
         this.txtTempo[i].setValue(this.txtTempo[i].getValue());
         this.grafico.atualizarValorX(i + 1, this.txtTempo[i].getValue());
         this.grafico.atualizarValorY(i + 1, this.txtPressao[i].getValue());
      }
   }

   @Override
   public void eventoCarregar()
   {
      if (!this.eventosAdicionadosControles)
      {
         adicionarEventoAtualizacaoValores();
         this.eventosAdicionadosControles = true;
      }

      // The chart is cleared before tratarMinMaxTempoTroca redraws all six points from the fields.
      this.grafico.limparValoresGrafico();
      tratarMinMaxTempoTroca();
   }

   private double round(double valor)
   {
      // new BigDecimal(double) takes the exact binary value and rounds it half-up to two decimals,
      // so a sum such as 3.5 + 0.1 comes back as 3.6 without float residue.
      return new BigDecimal(valor).setScale(2, RoundingMode.HALF_UP).doubleValue();
   }
}
