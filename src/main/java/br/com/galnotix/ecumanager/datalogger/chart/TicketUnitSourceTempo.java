/*
 * Supplies tick sizes for the time axis by taking the unit JFreeChart would pick, rounding it to
 * two decimals and never going below the log's time fraction. Whole-number sizes are labelled
 * without decimals and all others with two.
 */
package br.com.galnotix.ecumanager.datalogger.chart;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.NumberTickUnitSource;
import org.jfree.chart.axis.TickUnit;

/**
 * {@link NumberTickUnitSource} para o eixo de tempo.
 */
public class TicketUnitSourceTempo extends NumberTickUnitSource {

	private float fracaoTempo;
	private NumberTickUnit minTick;

	public TicketUnitSourceTempo(float fracaoTempo) {
		this.fracaoTempo = fracaoTempo;
		this.minTick = new NumberTickUnit(fracaoTempo, new DecimalFormat("#,##0.00"));
	}

	@Override
	public TickUnit getCeilingTickUnit(double size) {
		TickUnit tickUnit = super.getCeilingTickUnit(size);

		// Example: with fracaoTempo 0.1, a standard unit of 0.05 gives minTick (0.1, labelled
		// "0.10"), while 2.0 becomes a tick labelled with no decimals.
		double procSize = round(tickUnit.getSize());
		if (procSize < fracaoTempo)		
			return minTick;
		
		int intSize = (int) procSize;

		DecimalFormat format;
		if (procSize == intSize)
			format = new DecimalFormat("#,##0");
		else
			format = new DecimalFormat("#,##0.00");
		tickUnit = new NumberTickUnit(procSize, format);

		return tickUnit;
	}

	private double round(double valor) {
		return new BigDecimal(valor).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
	
}
