/*
 * Colors the cells of a map table. Selected cells turn navy with white text. Other cells have
 * their row and column remapped through the axis loader, then turn gray (the bank B injection
 * edge), light blue with a tooltip (a recorded trace in real-time mode), or the chart's cell color
 * with contrasting text. While the chart, loader or trace flag is unset, that step is skipped.
 */
package br.com.galnotix.ecumanager.gui.principal.mapa3d.control;

import br.com.galnotix.ecumanager.data.mapa3d.ConfigEixoMapaEnum;
import br.com.galnotix.ecumanager.data.mapa3d.EixoVerticalOrdemEnum;
import br.com.galnotix.ecumanager.data.mapa3d.rastro.MotorRastroMapa3d;
import br.com.galnotix.ecumanager.data.mapa3d.rastro.RastroMapa3d;
import br.com.galnotix.ecumanager.gui.chart.area.GraficoArea;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.gui.principal.mapa3d.EixoMapa3dLoader;
import br.com.galnotix.ecumanager.gui.principal.mapa3d.TipoMapa3dEnum;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Implementação do <code>TableCellRenderer</code> para sobrescrever as cores e texto das células
 * na tabela do gráfico.
 * 
 */
public class FormattedTableCellRenderer extends DefaultTableCellRenderer {
	
	private GraficoArea graficoArea;	// Referencia para o grafico que está direcionando a tabela
	private TipoMapa3dEnum tipoMapa;	// Possui o tipo de mapa que compõe a tabela
	private EixoMapa3dLoader eixoLoader;
	private boolean exibirRastro;

	/**
	 * Construtor que inicializa referencias e atributos.
	 */
	public FormattedTableCellRenderer(TipoMapa3dEnum tipoMapa) {
		super();
		this.tipoMapa  = tipoMapa;
		setHorizontalAlignment(SwingConstants.RIGHT);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// SETTERS E GETTERS ///////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void setGraficoArea(GraficoArea graficoArea) {
		this.graficoArea = graficoArea;
	}
	public void setExibirRastro(boolean exibirRastro) {
		this.exibirRastro = exibirRastro;
	}
	public void setEixoLoader(EixoMapa3dLoader eixoLoader) {
		this.eixoLoader = eixoLoader;
	}
	
	/**
	 * Sobrescrita do metodo base apenas para verificação dos valores das células e definição das cores apropriadas.
	 * 
	 */
	@Override 
	public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column ) {
		
		Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// DefaultTableCellRenderer returns itself, a JLabel, so this cast holds, and the same
		// label is reused for every cell.
		JLabel label = (JLabel)component;
		
		if (!isSelected) {
			
			int l = row;
			int c = column;
			
			if (eixoLoader != null) {

				// With TPS on the horizontal axis, row and column are swapped so l and c index the
				// map grid rather than the table.
				if (eixoLoader.getCampoEixoHorizontal() == ConfigEixoMapaEnum.EIXO_MAP_TPS) {
					l = column;
					c = row;
				}
	
				// A descending vertical axis mirrors that axis index over 0..15. For example, with
				// TPS horizontal, table row 0 becomes c = 15.
				if (eixoLoader.getOrdemEixoVertical() == EixoVerticalOrdemEnum.DECRESCENTE) {
					if (eixoLoader.getCampoEixoHorizontal() == ConfigEixoMapaEnum.EIXO_MAP_TPS)
						c = 15 - c;
					else
						l = 15 - l;
				}
				
			}

			// Tests the remapped l and c, so the gray block follows map coordinates. For example,
			// l = 3 is gray for every c.
			if (tipoMapa == TipoMapa3dEnum.INJECAO_BANCADA_B && (l < 6 || c < 6)) {
				label.setBackground(Color.GRAY);
			} else {
				
				MotorRastroMapa3d motorRastro = MotorRastroMapa3d.getInstance();
				
				// Aplica cor diferente para as celulas em que existe rastro registrado
				RastroMapa3d rastro = null;
				if (exibirRastro && TelaPrincipal.instance.isModoTempoReal()) {
					RastroMapa3d r = motorRastro.getValor(l, c);
					if (r != null) {
						rastro = r;
					}
				}
				if (rastro != null) {
					label.setBackground(new Color(176, 224, 230));
					label.setForeground(Color.BLACK);
					label.setToolTipText(rastro.getValorExibicao());
				} else {
					// Cleared because the label is reused, so a trace tooltip would otherwise
					// carry over to later cells.
					label.setToolTipText(null);
					if (graficoArea != null) {
						// Takes the unmapped row and column, unlike the gray and trace lookups.
						Color cor = graficoArea.getColorCell(row, column);
						label.setBackground(cor);
						
						// Rec. 709 luma. Pure red (255,0,0) gives about 54.2, which is below 128,
						// so its text is white.
						double fator = 0.2126*cor.getRed() + 0.7152*cor.getGreen() + 0.0722*cor.getBlue();
						if (fator < 128) {
							label.setForeground(Color.WHITE);
						} else {
							label.setForeground(Color.BLACK);
						}
					}
				}
			}

		} else {
			label.setBackground(new Color(0, 0, 128));
			label.setForeground(Color.WHITE);
		}
		
		return component;
	}

}
