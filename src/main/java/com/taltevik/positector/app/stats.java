/*
 * Accumulates numeric readings into a running count, sum and sum of squares, and tracks the
 * minimum and maximum together with the precision of the reading that set each. Readings that are
 * ignored or empty are skipped. Min and max are formatted at their own precision; mean and
 * standard deviation are formatted with one digit more than the minimum's precision, and each
 * getter returns a zero result when too few readings exist.
 */
package com.taltevik.positector.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class stats
{
    private class localReading
    {
        float value;
        int precision;
    }

    List<Float> items =new ArrayList<Float>();
    Float maxValue;
    Float minValue;
    /**
     * The precision of whichever reading is currently the minimum; getMean, getStdev, getMeanVal
     * and getMeanSig all use it plus one.
     */
    int minPrecision;
    int maxPrecision;
    Boolean minSet=false;
    Boolean maxSet=false;

    int count = 0;
    double sum = 0;
    double sumSQ = 0;

    public void addReading(reading read)
    {
        // Ignored readings and empty values add nothing; a null value would throw here.
        if (!Boolean.valueOf(read.ignored) && !read.value.equals("")){
        // significant is unboxed to int, so a reading with null significant throws
        // NullPointerException.
        addReading(Double.valueOf(read.valueNoLocale()),read.significant);
}
    }

    public void addReading(double value, int precision)
    {
        this.items.add(Float.valueOf((float)value));
        this.count++;
        this.sum += value;
        this.sumSQ += value * value;
        // The first reading sets both min and max. Strict comparisons mean that on a tie the
        // earlier reading keeps its precision.
        if(!this.minSet || (value < this.minValue))
        {
            this.minValue = (float) value;
            this.minPrecision = precision;
            this.minSet = true;
        }
        if(!this.maxSet || (value > this.maxValue))
        {
            this.maxValue = (float) value;
            this.maxPrecision = precision;
            this.maxSet = true;
        }
    }

    private String float2string(float value, int precision)
    {
        // Uses the default locale, so getMin and getMax may show a comma separator while getMean
        // and getStdev, formatted with Locale.US, always use a dot.
        String formatString = "%." + precision + "f";
        return String.format(formatString, value);
    }
    private String double2string(double value, int precision)
    {
        return String.format(Locale.US,"%." + precision + "f", value);
    }
    public String getMin()
    {
        String result = "0.0";
        if(this.minSet)
        {
            result = this.float2string(this.minValue,this.minPrecision);
        }
        return result;
    }
    public String getMax()
    {
        String result = "0.0";
        if(this.maxSet)
        {
            result = this.float2string(this.maxValue,this.maxPrecision);
        }
        return result;
    }
    public String getStdev()
    {
        String result = "0.0";
        double value;

        if(this.count > 1)
        {
            value = getStdevVal();
            // True only when value is NaN, which happens if the sums overflowed to infinity.
            if(value != value)
            {
                return "0.0";
            }
            else
            {
                result = this.double2string(value,this.minPrecision + 1);
            }
        }
        return result;
    }

    public String getMean()
    {
        String result = "0.0";
        if(this.count > 0)
        {
            result = this.double2string(this.sum / this.count,this.minPrecision + 1);
        }
        return result;
    }
    public String getCount()
    {
        return Integer.toString(this.count);
    }

    public Float getMinVal()
    {
        if (minSet){
        return minValue;}
        return 0f;
    }

    public Float getMaxVal()
    {
        if (maxSet){
        return maxValue;}
        return 0f;
    }

    public Double getStdevVal()
    {
        double result = 0.0;
        if(this.count > 1)
        {
            // Sample variance from the running sums; Math.abs removes a tiny negative caused by
            // rounding when all values are equal. For 1, 2, 3: 14 - 36/3 = 2, divided by 2 gives
            // 1, so the deviation is 1.
            result = Math.abs(this.sumSQ - (this.sum * this.sum)/count);
            result /= count -1;
            result = Math.sqrt(result);
        }
        return result;
    }

    public Float getMeanVal()
    {
        if(this.count > 0)
        {
            // formatted in the default locale, then the decimal separator is normalised to '.'
            return Float.valueOf(String.format(
                    "%." + (this.minPrecision + 1) + "f", this.sum / this.count).replace(",","."));
        }
        return 0.0f;
    }

    public int getMeanSig()
    {
        if(this.count > 0)
        {
            // Matches the number of decimals getMean and getMeanVal use.
            return this.minPrecision + 1;
        }
        return 0;
    }

    public Integer getCountVal()
    {
        return Integer.valueOf(this.count);
    }
}
