package de.melrorio.gipp.common.seis.cube;

import de.melrorio.gipp.common.time.TimeSpan;

import java.util.logging.Logger;

/**
 * Container for the treatment of "fringe samples", i.e. the samples before the first and after the
 * last time tag of a CUBE trace.
 *
 */
public class FringeSampleUtils {

    /** Log facility of this class. */
    private static final Logger log = Logger.getLogger(FringeSampleUtils.class.getName());

    /**
     * Available treatments of fringe samples. The command line parsing matches three-letter prefixes
     * (SKI, NOM, CON), so new constants need a distinct prefix.
     */
    public static enum FringeSampleTreatment {
        SKIP, NOMINAL, CONSTANT
    };


    /**
     * Adjust the time tag information of the given {@link TraceInfo} instance
     * based on the given fringe sample treatment method.
     *
     * @param traceInfo The trace to be adjusted.
     * @param treatment How to treat the fringe samples.
     * @throws TimingQualityException If there are not enough time tags for the treatment.
     */
    public static void includeFringeSamples(TraceInfo traceInfo, FringeSampleTreatment treatment)
            throws TimingQualityException {
        if (traceInfo == null) {
            throw new NullPointerException("Trace information is 'null'.");
        }

        switch (treatment) {
        case SKIP:
            log.fine("Discard samples before the first and after the last GPS (time) fix!");
            break;
        case NOMINAL:
            if (traceInfo.getTimeTagCount() < 1) {
                throw new TimingQualityException("Not enough time information " +
                        "available to use fringe samples! Need at least one valid time tag.");
            }
            // 1 s and the nominal sample rate give the nominal sample spacing.
            final TimeSpan deltaT = new TimeSpan.Builder().addSeconds(1).build();
            final long deltaN = traceInfo.getSampleRate();
            traceInfo.timetagFirstSample(deltaT, deltaN);
            traceInfo.timetagLastSample(deltaT, deltaN);
            log.info("Enable access to samples before the first and after the last" +
                    " GPS (time) fix (assuming a perfect sample rate of " +
                    traceInfo.getSampleRate() + " Hz).");
            break;
        case CONSTANT:
            if (traceInfo.getTimeTagCount() < 2) {
                throw new TimingQualityException("Not enough time information " +
                        "available to use fringe samples! Need at least two valid time tags.");
            }
            // The drift rate is measured between the first and the last time tag.
            final TimeSpan deltaTa = TimeSpan.diff(
                    traceInfo.getLastTimeTag().time(),
                    traceInfo.getFirstTimeTag().time());
            final long deltaNa = traceInfo.getLastTimeTag().number()
                    - traceInfo.getFirstTimeTag().number();
            traceInfo.timetagFirstSample(deltaTa, deltaNa);
            traceInfo.timetagLastSample(deltaTa, deltaNa);
            log.info("Enable access to samples before the first and after the last" +
                    " GPS (time) fix (assuming a constant time drift over the whole recording).");
            break;
        default:
            throw new UnsupportedOperationException("Oops! The" +
                    " fringe sample treatment method '" + treatment +
                    "' was not implemented yet! Please choose a different one.");
        }
    }

}
