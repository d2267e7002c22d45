package de.melrorio.gipp.common.swing;

import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.common.time.TimeSpan;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Utility class for computing "nice numbers" in an interval.</p>
 * <p>A "nice number" is for example a round number like "1.0" or "0.5" or "10.0".</p>
 */
public class NiceNumbers {
    
    
    /**
     * <p>Computes a given number of nice numbers in a given interval.</p>
     * @param lower The lower bound of the interval to compute "nice numbers" in.
     * @param upper The upper bound of the interval to compute "nice numbers" in.
     * @param maxNumber The maximum number of "nice numbers" to compute.
     * @return A list of "nice numbers" in the given interval. The list is independent of any other object.
     * @throws NullPointerException If the given bounds are <code>null</code>.
     * @throws IllegalArgumentException If the given bounds do not satisfy "lower < upper" or the number of requested "nice numbers" is smaller than "1".
     */
    public static List<TimeMoment> getNiceNumbers(final TimeMoment lower, final TimeMoment upper, final int maxNumber) {
        // Null and ordering are checked before any arithmetic on the bounds.
        if(lower==null) throw new NullPointerException("The given lower bound argument was 'null'!");
        if(upper==null) throw new NullPointerException("The given upper bound argument was 'null'!");
        if(!lower.before( upper )) throw new IllegalArgumentException("The lower bound ("+ lower +") must be before the upper bound ("+ upper +")!");
        if(maxNumber<1) throw new IllegalArgumentException("The requested number of nice numbers ('"+ maxNumber +"') must be at least '1'");
        
        //Step 1: Calculate the length of the whole interval.
        final TimeSpan intervalLength = TimeSpan.diff(upper, lower);
        
        
        //Step 2: Select a "nice" time unit depending on the interval length.
        
        //The following tick unit, that is a "nice number" in terms of time, will be used to calculate the tick positions on the time axis:
        final TimeSpan tickUnit;
        
        // lessThan is strict, so an interval of exactly 10 µs falls to the next branch. Example: a
        // 45 s interval selects a 10 s unit.
        if( intervalLength.lessThan( (new TimeSpan.Builder()).addMicroSeconds(10).build() ) ) {
            tickUnit = TimeSpan.MICROSECOND;
        } else if ( intervalLength.lessThan( (new TimeSpan.Builder()).addMicroSeconds(100).build() ) ) {
            tickUnit = TimeSpan.multiply(TimeSpan.MICROSECOND, 10.0);
        } else if ( intervalLength.lessThan( (new TimeSpan.Builder()).addMilliSeconds(1).build() ) ) {
            tickUnit = TimeSpan.multiply(TimeSpan.MICROSECOND, 100.0);
        } else if ( intervalLength.lessThan( (new TimeSpan.Builder()).addMilliSeconds(10).build() ) ) {
            tickUnit = TimeSpan.MILLISECOND;
        } else if ( intervalLength.lessThan( (new TimeSpan.Builder()).addMilliSeconds(100).build() ) ) {
            tickUnit = TimeSpan.multiply(TimeSpan.MILLISECOND, 10.0);
        } else if ( intervalLength.lessThan( (new TimeSpan.Builder()).addSeconds(1).build() ) ) {
            tickUnit = TimeSpan.multiply(TimeSpan.MILLISECOND, 100.0);
        } else if ( intervalLength.lessThan( (new TimeSpan.Builder()).addSeconds(10).build() ) ) {
            tickUnit = TimeSpan.SECOND;
        } else if ( intervalLength.lessThan( (new TimeSpan.Builder()).addSeconds(30).build() ) ) {
            tickUnit = TimeSpan.multiply(TimeSpan.SECOND, 5.0);
        } else if ( intervalLength.lessThan( (new TimeSpan.Builder()).addMinutes(1).build() ) ) {
            tickUnit = TimeSpan.multiply(TimeSpan.SECOND, 10.0);
        } else if ( intervalLength.lessThan( (new TimeSpan.Builder()).addMinutes(10).build() ) ) {
            tickUnit = TimeSpan.MINUTE;
        } else if ( intervalLength.lessThan( (new TimeSpan.Builder()).addMinutes(30).build() ) ) {
            tickUnit = TimeSpan.multiply(TimeSpan.MINUTE, 5.0);
        } else if ( intervalLength.lessThan( (new TimeSpan.Builder()).addHours(1).build() ) ) {
            tickUnit = TimeSpan.multiply(TimeSpan.MINUTE, 10.0);
        } else if ( intervalLength.lessThan( (new TimeSpan.Builder()).addHours(5).build() ) ) {
            tickUnit = TimeSpan.multiply(TimeSpan.MINUTE, 30.0);
        } else if ( intervalLength.lessThan( (new TimeSpan.Builder()).addHours(12).build() ) ) {
            tickUnit = TimeSpan.HOUR;
        } else if ( intervalLength.lessThan( (new TimeSpan.Builder()).addDays(1).build() ) ) {
            tickUnit = TimeSpan.multiply(TimeSpan.HOUR, 6.0);
        } else if ( intervalLength.lessThan( (new TimeSpan.Builder()).addDays(7).build() ) ) {
            tickUnit = TimeSpan.DAY;
        } else if ( intervalLength.lessThan( (new TimeSpan.Builder()).addDays(14).build() ) ) {
            tickUnit = TimeSpan.multiply(TimeSpan.DAY, 2.0);
        } else if ( intervalLength.lessThan( (new TimeSpan.Builder()).addDays(35).build() ) ) {
            tickUnit = TimeSpan.WEEK;
        } else {
            // Every interval of 35 days or more uses 4 weeks. The spacing computed below limits
            // how many ticks this yields.
            tickUnit = TimeSpan.multiply(TimeSpan.WEEK, 4.0);
        }
        
        
        //Step 3: Calculate the first tick position.
        // (Round the lower bound up to the next multiple of the tick unit.)
        BigDecimal first_tick = new BigDecimal(lower.getBigCount())
                .divide(new BigDecimal(tickUnit.getBigCount()), 0, RoundingMode.CEILING)
                .multiply(new BigDecimal(tickUnit.getBigCount()))
                .setScale(0, RoundingMode.HALF_UP);
        
        // Calculate the last tick position.
        // (Round the upper bound down to the previous multiple of the tick unit.)
        BigDecimal last_tick = new BigDecimal(upper.getBigCount())
                .divide(new BigDecimal(tickUnit.getBigCount()), 0, RoundingMode.FLOOR)
                .multiply(new BigDecimal(tickUnit.getBigCount()))
                .setScale(0, RoundingMode.HALF_UP);
        
        
        //Step 4: Calculate the tick positions taking the maximum number of ticks into account.
        final List<TimeMoment> ticks = new ArrayList<TimeMoment>(maxNumber);
        
        // Both bounds round to the same multiple of the unit, so a single tick is enough.
        if( first_tick.equals( last_tick ) ) {
            ticks.add( new TimeMoment( first_tick.setScale(0, RoundingMode.HALF_UP).toBigInteger() ) ); //first_tick and last_tick are the same value -> only one tick required
        } else {
            if( maxNumber==1 ) {
                // The midpoint is rounded up to a multiple of the unit. First 0, last 50, unit 10:
                // 25 → 2.5 units → 3 → 30.
                BigDecimal a = last_tick.add( first_tick ).divide( new BigDecimal(2), MathContext.DECIMAL64 ); //(first_tick + last_tick) / 2
                a = a.divide( new BigDecimal(tickUnit.getBigCount()), MathContext.DECIMAL64 ); // a / tick_unit
                a = a.setScale(0, RoundingMode.CEILING).multiply( new BigDecimal(tickUnit.getBigCount()) ); // round_up(a) * tick_unit
                if( first_tick.compareTo( last_tick )<0 ) // no multiple of the unit lies between the bounds otherwise
                    ticks.add( new TimeMoment( a.setScale(0, RoundingMode.HALF_UP).toBigInteger() ) );
            } else {
                //Find the size of the gap between two ticks that satisfies the requested number of intervals, using this formula:
                //gap = (last_tick - first_tick) / (max_num - 1)
                BigDecimal interval = last_tick.subtract( first_tick ).divide( new BigDecimal(maxNumber-1), MathContext.DECIMAL64 );
                // The gap is rounded up to whole tick units, so every tick stays on a multiple.
                // Because the gap is at least (last - first)/(maxNumber - 1), no more than
                // maxNumber ticks result. Example: 0..100, unit 10, max 4: 33.3 → 4 units → 40,
                // giving 0, 40, 80.
                interval = interval.divide( new BigDecimal( tickUnit.getBigCount() ), MathContext.DECIMAL64 );
                interval = interval.setScale(0, RoundingMode.CEILING);
                interval = interval.multiply( new BigDecimal( tickUnit.getBigCount() ) );
                
                // Includes last_tick when it is hit. If no multiple lies between the bounds,
                // first_tick exceeds last_tick and nothing is added.
                for( BigDecimal i=first_tick; i.compareTo(last_tick)<=0; i=i.add( interval ) ) {
                    ticks.add( new TimeMoment( i.setScale(0, RoundingMode.HALF_UP).toBigInteger() ) );
                }
            }
        }
        
        
        // A new list is created on each call.
        return ticks;
    }
    
    
    /**
     * <p>Computes a given number of "nice numbers" in a given interval.</p>
     * 
     * @param lower The lower bound of the interval.
     * @param upper The upper bound of the interval.
     * @param maxNumber The maximum number of "nice numbers" to compute.
     * @return An array of "nice numbers" in the given interval. The array is independent of any object.
     * @throws IllegalArgumentException If the given bounds do not satisfy "lower < upper" or the number of requested "nice numbers" is smaller than "2".
     */
    public static double[] getNiceNumbers(final double lower, final double upper, final int maxNumber) {
        final double[] buffer = new double[maxNumber];
        int i = 0;
        if( upper <= lower ) throw new IllegalArgumentException( "The lower bound ("+ lower +") must be smaller than the upper bound ("+ upper +")!" );
        if( maxNumber<2 ) throw new IllegalArgumentException( "The requested number of nice numbers ('"+ maxNumber +"') must be at least '2'" );
        
        /* delta is here not the same as gap.
         * gap is the delta between two nice numbers.
         * delta is the distance from min to max in terms of the range offset. */
        double delta = (upper-lower)/(maxNumber-1); /* calculate the delta */
        
        //adjust delta we get something like [1..10] and keep track of the
        //adjustment factor.
        double scale = 1.0;
        // Normalizes delta into [1, 10] and keeps the power of ten in scale. 0..0.37 with 5
        // values: delta 0.0925 becomes 9.25 with scale 0.01.
        while( delta>10.0 ) {
            delta /= 10.0;
            scale *= 10.0;
        }
        while( delta<1.0 ) {
            delta *= 10.0;
            scale /= 10.0;
        }
        
        //nice has to be assigned one of these values:
        // 2, 2.5, 5 or 10
        double nice;
        
        // Picks the smallest of 2, 2.5, 5 or 10 that is at least delta, so the step never falls
        // below (upper - lower)/(maxNumber - 1). This bounds the count to maxNumber.
        if( delta<=2.0 )
            nice = 2.0 * scale;
        else if( delta<=2.5 )
            nice = 2.5 * scale;
        else if( delta<=5.0 )
            nice = 5.0 * scale;
        else
            nice = 10.0 * scale;
        
        // first and last are the outermost multiples of nice inside [lower, upper]: 0..37 with
        // nice 10 gives 0 and 30.
        double first = Math.ceil( lower / nice ) * nice;
        double last  = Math.floor( upper / nice ) * nice;
        
        for( double f = first; f<=last; f += nice ) {
            buffer[i++] = f;
        }
        
        // Trims to the values actually produced. This may be none: 0.1..0.9 with 2 gives delta
        // 0.8, nice 1.0, first 1.0 > last 0.0.
        final double[] result = new double[i];
        /* Note: buffer may contain less than maxNumber values */
        System.arraycopy( buffer,0,result,0,Math.min( buffer.length,i ) );
        
        // A new array is created on each call.
        return result;
    }
}
