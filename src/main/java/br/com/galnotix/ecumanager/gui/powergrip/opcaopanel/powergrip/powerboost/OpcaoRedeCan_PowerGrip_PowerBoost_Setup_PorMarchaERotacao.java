/*
 * Builds the power boost setup panel for one gear: six RPM reference fields, each paired with a
 * pressure field, laid out next to an XY chart of pressure against RPM. Each field is bound to one
 * indexed entry of a map whose enum constant name ends with the gear number. Focusing a field
 * highlights its point on the chart. After eventoCarregar, value changes redraw the chart, and
 * edits in the focused RPM field push neighbouring RPM values apart. eventoCarregar relies on the
 * arrays and chart that criarPanelConteudo creates.
 */
package br.com.galnotix.ecumanager.gui.powergrip.opcaopanel.powergrip.powerboost;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.gui.chart.xy.GraficoXY;
import br.com.galnotix.ecumanager.gui.control.TxtCampo;
import br.com.galnotix.ecumanager.gui.control.TxtDouble;
import br.com.galnotix.ecumanager.gui.control.TxtInt;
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

import javax.swing.FocusManager;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class OpcaoRedeCan_PowerGrip_PowerBoost_Setup_PorMarchaERotacao
	extends PanelOpcao {
	
	/**
	 * Gear number, appended to the enum constant names. A gear with no matching
	 * GERAL_POWER_BOOST_* constants makes MapaEnum.valueOf throw IllegalArgumentException.
	 */
	private int marcha;
	private JLabel lblEspaco[];
	private JLabel lblPos[], lblTempo[], lblPressao[];
	private TxtInt txtRotacao[];
	private TxtDouble txtPressao[];
	private GraficoXY grafico;
	/**
	 * Guards adicionarEventoAtualizacaoValores so that repeated loads register each value-change
	 * trigger only once.
	 */
	private boolean eventosAdicionadosControles = false;
	
	public OpcaoRedeCan_PowerGrip_PowerBoost_Setup_PorMarchaERotacao( int marcha ) {
		// The gear number goes to the superclass as the index and is also appended to the title.
		super(
			R.get( "powergrip.op.powerboost.setup.caminho" ),
			R.get( "powergrip.op.powerboost.setup.title.porrotacaomarcha" )
				+ " " + marcha,
			ItemOpcaoCor.VERDE,
			marcha
		);
	}
	
	@Override
	protected JPanel criarPanelConteudo() {
		// The constructor never assigns marcha, so it is read from index here. The field builders
		// below need it for their enum lookups.
		marcha = index;
		lblPos = new JLabel[ 6 ];
		lblTempo = new JLabel[ 6 ];
		lblPressao = new JLabel[ 6 ];
		lblEspaco = new JLabel[ 6 ];
		txtRotacao = new TxtInt[ 6 ];
		txtPressao = new TxtDouble[ 6 ];
		
		
		// Two columns with a 10dlu gap, holding the value table on the left and the chart on the
		// right, both aligned to the top.
		DefaultFormBuilder builder = new DefaultFormBuilder(
			new FormLayout(
				"pref, 10dlu, pref",
				"top:pref"
			)
		);
		builder.append( criarPanelTempoPressao() );
		builder.append( criarPanelGraficos() );
		builder.border( Borders.DIALOG );
		
		return builder.getPanel();
	}
	
	private JPanel criarPanelGraficos() {
		DefaultFormBuilder builder = new DefaultFormBuilder(
			new FormLayout(
				"pref",
				"10dlu, pref"
			)
		);
		
		// Skips the 10dlu spacer row, so the chart starts slightly lower than the table's header.
		builder.nextRow();
		builder.append( criarPanelGrafico() );
		
		return builder.getPanel();
	}

	private JPanel criarPanelGrafico() {
		grafico = new GraficoXY(
			6,
			R.get( "powergrip.op.powerboost.setup.rotacao" ) + " (rpm)",
			R.get( "powergrip.op.powerboost.setup.pressao" ) + " (bar)",
			"#,000",
			"#0.00",
			false
		);
		
		// Placeholder points at 1000, 2000 … 6000 rpm with Y 10 (i = 0 gives 1000, i = 5 gives
		// 6000). eventoCarregar replaces them with the field values.
		for( int i = 0; i < txtRotacao.length; i++ ) {
			grafico.atualizarValorX( i,( i + 1 ) * 1000 );
			grafico.atualizarValorY( i, 10 );
		}
		grafico.setColorLine( new Color( 70, 130, 180 ) );
		
		JPanel panel =  grafico.getPanel();
		panel.setPreferredSize( new Dimension( 500, 250 ) );
		grafico.setIntervaloMakeXY( 99d, 0.04d );
		grafico.iniciarDesdeZeroX( false );
		
		return panel;
	}
	
	private JPanel criarPanelTempoPressao() {
		// Six "pref, pref" pairs joined by commas give twelve row specs: one row for data and one
		// for spacing per line.
		StringBuilder rowDefs = new StringBuilder();
		for( int i = 1; i <= 6; i++ ) {
			rowDefs.append( "pref, pref" );
			if( i <= 5 ) rowDefs.append( ", " );
		}
		
		DefaultFormBuilder builder = new DefaultFormBuilder(
			new FormLayout(
				"right:30dlu, 4dlu, pref, 4dlu, pref, 4dlu, pref, 4dlu, pref",
				rowDefs.toString()
			)
		);
		
		// Three horizontal dialog units converted to pixels. This sets the size of the empty
		// spacer labels.
		int tamanhoEspacos =
			DefaultUnitConverter.getInstance().dialogUnitXAsPixel(
				3,
				builder.getPanel()
			);
		
		JLabel lblEspacoInicial = new JLabel();
		lblEspacoInicial.setPreferredSize( new Dimension( tamanhoEspacos, tamanhoEspacos ) );
		// Header row: blank cells under the position and unit columns, with centred titles over
		// the rotation and pressure columns. A span of 9 stretches a spacer across all nine
		// columns.
		builder.append( "" );
		builder.appendTitle(
			R.get( "powergrip.op.powerboost.setup.rotacao" )
		).setHorizontalAlignment( SwingConstants.CENTER );
		builder.append( "" );
		builder.appendTitle(
			R.get( "powergrip.op.powerboost.setup.pressao" )
		).setHorizontalAlignment( SwingConstants.CENTER );
		builder.append( "" );
		builder.append( lblEspacoInicial, 9 );
		
		lblEspacoInicial = new JLabel();
		lblEspacoInicial.setPreferredSize( new Dimension( tamanhoEspacos, tamanhoEspacos ) );
		builder.append( lblEspacoInicial, 9 );
		
		for( int pos = 1; pos <= lblTempo.length; pos++ ) {
			int i = pos - 1;
			lblPos[ i ] = new JLabel( "#" );
			lblTempo[ i ] = new JLabel( "rpm" );
			lblPressao[ i ] = new JLabel( "bar" );
			txtRotacao[ i ] = criarCampoRotacao( pos );
			txtPressao[ i ] = criarCampoPressao( pos );
			
			builder.append( lblPos[ i ] );
			builder.append( txtRotacao[ i ], lblTempo[ i ] );
			builder.append( txtPressao[ i ], lblPressao[ i ] );
			if( pos < 5 ) {
				lblEspaco[ i ] = new JLabel();
				lblEspaco[ i ].setPreferredSize( new Dimension( tamanhoEspacos, tamanhoEspacos ) );
				builder.append( lblEspaco[ i ], 9 );
			}
		}
		
		return builder.getPanel();
	}
	
	private TxtInt criarCampoRotacao( int pos ) {
		// Each field leaves 100 rpm for every field before and after it. Field pos=1 allows
		// 100..15500 and pos=6 allows 600..16000, so the fields can always sit at least 100 rpm
		// apart.
		int limiteInferior = 100 * pos;
		int limiteSuperior =
			16000 - 100 * ( txtRotacao.length - pos );
		
		TxtInt txt = new TxtInt( 5 )
			.minMax( limiteInferior, limiteSuperior )
			.setIncrDescr( 100 )
			.setCampoMapa(
				MapaEnum.valueOf( "GERAL_POWER_BOOST_REFERENCIA_RPM" + marcha ),
				pos - 1
			)
		;
		txtRotacao[ pos - 1 ] = txt;
		
		// Only the RPM fields get arrow-key focus movement.
		adicionarEventoSetasFoco( txt );
		// Focus highlights this field's X point, and losing focus clears the highlight. pos is
		// captured per field.
		txt.addFocusListener( new FocusListener() {
			@Override public void focusLost( FocusEvent e ) {
				grafico.removerMarcacao();
			}
			@Override public void focusGained( FocusEvent e ) {
				grafico.marcarValorX( pos - 1 );
			}
		} );
		
		return txt;
	}
	private TxtDouble criarCampoPressao( int pos ) {
		TxtDouble txt = new TxtDouble( 1, 2 )
			.minMax( 0d, 6d )
			.setIncrDescr( 0.05 )
			.setCampoMapa(
				MapaEnum.valueOf( "GERAL_POWER_BOOST_PRESSAO" + marcha ),
				pos - 1
			);
		
		txt.addFocusListener( new FocusListener() {
			@Override public void focusLost( FocusEvent e ) {
				grafico.removerMarcacao();
			}
			@Override public void focusGained( FocusEvent e ) {
				grafico.marcarValorY( pos - 1 );
			}
		} );
		
		txtPressao[ pos - 1 ] = txt;
		
		return txt;
	}
	
	/**
	 * Left at caret 0 moves focus to the previous component. Right with the caret at the end of
	 * the text moves it to the next one. Other keys are left to the field.
	 */
	private void adicionarEventoSetasFoco( final TxtCampo txt ) {
		txt.addKeyListener( new KeyAdapter() {
			@Override public void keyPressed( KeyEvent e ) {
				int caret = txt.getCaretPosition();
				FocusManager focusManager = FocusManager.getCurrentManager();
				if( e.getKeyCode() == KeyEvent.VK_LEFT && caret == 0 ) {
					focusManager.focusPreviousComponent();
				} else if( e.getKeyCode() == KeyEvent.VK_RIGHT && caret == txt.getText().length() ) {
					focusManager.focusNextComponent();
				}
			}
		} );
	}
	
	private void adicionarEventoAtualizacaoValores() {
		for( int i = 0; i < txtRotacao.length; i++ ) {
			final int pos = i + 1;
			
			txtRotacao[ i ].setGatilhoAteracaoValor( () -> {
				TxtInt txt = txtRotacao[ pos - 1 ];
				int valor = txt.getValue();
				
				// Neighbours are adjusted only when the change comes from the field the user is
				// in. Values set from elsewhere just update the chart.
				boolean temFoco =
					FocusManager.getCurrentManager().getFocusOwner() == txt;
				
				if( temFoco )
					tratarAlteracaoValoresRotacao( pos );
				
				grafico.atualizarValorX( pos - 1, valor );
				
				if( temFoco )
					grafico.marcarValorX( pos - 1 );
			} );
		}
		
		for( int i = 0; i < txtPressao.length; i++ ) {
			final int pos = i + 1;
			// Pressure values have no ordering rule. They only update the chart and re-mark the
			// point when the field has focus.
			txtPressao[ i ].setGatilhoAteracaoValor( () -> {
				TxtDouble txt = txtPressao[ pos - 1 ];
				double valor = txt.getValue();
				grafico.atualizarValorY( pos - 1, valor );
				if( FocusManager.getCurrentManager().getFocusOwner() == txt )
					grafico.marcarValorY( pos - 1 );
			} );
		}
	}
	
	// Keeps the RPM values strictly increasing around the edited field
	private void tratarAlteracaoValoresRotacao( int pos ) {
		// Example with values 1000..6000 where field 3 is set to 5500. The backward loop keeps
		// 2000 and 1000. The forward loop raises field 4 to 5600 and field 5 to 5700, then keeps
		// 6000. Each pass compares against the value just settled.
		int valorAtual = txtRotacao[ pos - 1 ].getValue();
		
		int valorAnterior = valorAtual;
		for( int i = pos - 2; i >= 0; i-- ) {
			int valor = txtRotacao[ i ].getValue();
			if( valor >= valorAnterior ) {
				valor = valorAnterior - 100;
				try {
					// Turning the trigger off stops this setValue from re-entering the change
					// handler. The finally block turns it back on even if setValue throws.
					txtRotacao[ i ].setExecutarGatilhoAlteracaoValores( false );
					txtRotacao[ i ].setValue( valor );
				} finally {
					txtRotacao[ i ].setExecutarGatilhoAlteracaoValores( true );
				}
			}
			valorAnterior = valor;
		}
		
		valorAnterior = valorAtual;
		for( int i = pos; i < txtRotacao.length; i++ ) {
			int valor = txtRotacao[ i ].getValue();
			if( valor <= valorAnterior ) {
				valor = valorAnterior + 100;
				try {
					txtRotacao[ i ].setExecutarGatilhoAlteracaoValores( false );
					txtRotacao[ i ].setValue( valor );
				} finally {
					txtRotacao[ i ].setExecutarGatilhoAlteracaoValores( true );
				}
			}
			valorAnterior = valor;
		}
		
		// Redraws the neighbours that may have changed, skipping hidden fields. The caller updates
		// the edited field's own X value afterwards.
		for( int i = txtRotacao.length - 1; i >= pos; i-- )
			if( txtRotacao[ i ].isVisible() )
				grafico.atualizarValorX( i, txtRotacao[ i ].getValue() );
		for( int i = 0; i < pos - 1; i++ )
			if( txtRotacao[ i ].isVisible() )
				grafico.atualizarValorX( i, txtRotacao[ i ].getValue() );
	}
	
	@Override
	public void eventoCarregar() {
		if( !eventosAdicionadosControles ) {
			adicionarEventoAtualizacaoValores();
			eventosAdicionadosControles = true;
		}
		
		// Clears the chart, then redraws all six points from the current field values, so stale
		// placeholder or earlier points disappear.
		grafico.limparValoresGrafico();
		for( int i = 0; i < txtRotacao.length; i++ ) {
			grafico.atualizarValorX( i, txtRotacao[ i ].getValue() );
			grafico.atualizarValorY( i, txtPressao[ i ].getValue() );
		}
	}
	
}
