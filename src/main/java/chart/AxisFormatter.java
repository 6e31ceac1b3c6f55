package chart;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.DecimalFormat;

/**
 * Labels the dashboard's amount axes with whole sales totals, grouped: 12500.4 reads "12,500".
 */
public class AxisFormatter extends ValueFormatter {

    private final DecimalFormat format = new DecimalFormat("###,###,##0");

    @Override
    public String getFormattedValue(float value) {
        return format.format(value);
    }
}
