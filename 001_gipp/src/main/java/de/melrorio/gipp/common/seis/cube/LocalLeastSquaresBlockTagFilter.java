package de.melrorio.gipp.common.seis.cube;

import de.melrorio.gipp.common.string.StringUtils;
import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.common.time.TimeSpan;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Logger;

/**
 * A block filter for block lists (trace index) of cube data sets.
 * 
 * This filter scans the block list for suspicious time tags. To do this, it 
 * steps segment-wise through the block list and fits a least squares line 
 * into the list of time tags. Time tags which force a too bad fit are then 
 * removed from the index. If the number of bad time tags exceeds a certain 
 * rate, or a segment contains too few time tags, all time tags in the segment
 * are removed. Non-time tags are always kept.
 * 
 * IMPORTANT:
 * This filter may only be used on real-time block lists, i.e. the block 
 * sequence number is assumed to be a linear function of the block start time.
 */
public class LocalLeastSquaresBlockTagFilter implements BlockTagFilter 
{
	/**
	 * Precision and rounding configuration for the BigDecimal calculations.
	 */
	private static final MathContext MATH_CONTEXT = 
			new MathContext(24, RoundingMode.HALF_UP);

	/** Our logging handler. */
	final static Logger log = 
			Logger.getLogger(LocalLeastSquaresBlockTagFilter.class.getName());
	
	/** Maximal time that two neighboring time tags may be apart. */
	private final static TimeSpan DEFAULT_MAX_TAG_DISTANCE = 
			(new TimeSpan.Builder()).addSeconds(6.5d).build();

	/** Minimal number of time tags in a segment */
	private static final int DEFAULT_MIN_NUMBER_OF_TAGS = 30;

	/** Default length of the time window we want to examine. */
	private static final TimeSpan DEFAULT_SEGMENT_LENGTH = 
			(new TimeSpan.Builder()).addMinutes(15L).build();

	/** Allow a maximum of 30% bad tags in the given segment */ 
	private static final double DEFAULT_MAX_OUTLIER_RATIO = 0.3d;
	
	/** 
	 * Maximum allowed average difference between points on the OLS and the 
	 * real time tags.
	 */
	private static final TimeSpan DEFAULT_MAX_RESIDUAL =
			(new TimeSpan.Builder()).addNanoSeconds(1200L).build();
	
	/**
	 * Maximal time between two neighboring time tags.
	 * Internally the filter will not care if there is some other blocks in 
	 * between. However, if it detects a case where it finds two time tags too 
	 * far apart, it will directly start a new segment with the second one of 
	 * those two.
	 */
	private final TimeSpan maxTagDistanceInSegment;

	/** Minimal number of time tags required in a valid segment */
	private final int minNumberOfTimeTags;

	/** Length of the time window (segment) which is examined at once. */
	private final TimeSpan segmentLength;
	
	/** Maximum tolerated ratio of bad tags in the examined segment */
	private final double maxOutlierRatio;
	
	/** Allowed residual per time tag */	
	private final BigDecimal maxResidualPerTag;	
	
	/**
	 * Finds the end of the first recording "segment", i.e. the period of time 
	 * which is "interesting" for the algorithm.
	 * 
	 * @param traceIndex The trace index (block list). Must not be 'null'.
	 * @param segmentLength The configured length of an interesting segment.
	 *   Must not be 'null'.
	 * @return The end (or "cut off point") for the first "interesting" segment 
	 *   of recording to be examined, or 'null' if there is no time tag.
	 */
	private static TimeMoment endOfFirstSegment(
			List<BlockTag> traceIndex, TimeSpan segmentLength)
	{
		// Null when the index has no time tag at all. process() never dereferences it in that
		// case, because the end is compared only when a time tag is seen.
		assert traceIndex != null: "The trace index must not be 'null'!";
		assert segmentLength != null: "The segment length must not be 'null'!";

		TimeTag first = CubeUtils.getNextTimeTag(traceIndex.listIterator());
		if (first == null) {
			return null;
		} else {
			return TimeSpan.add(first.time(), segmentLength);
		}
	}
	
	/**
	 * Erases the first occurrence of the given block tag object (compared by
	 * identity) from the list.
	 *
	 * @param traceIndex The list (trace index) from which to remove the
	 * 		"suspect" (bad) time tag. Must not be 'null'.  
	 * @param badTag The "suspect" block tag to remove. Must not be 'null'.
	 * @return 'true' if the block tag was found (and removed), 'false' if the 
	 * 		corresponding block tag was not found (and therefore not removed).
	 */
	private static boolean discardFirstMatchingTag(
			List<BlockTag> traceIndex, BlockTag badTag)
	{
		assert traceIndex != null: "The trace index must not be 'null'!";
		assert badTag != null: "The bad block tag must not be 'null'!";
		Iterator<BlockTag> traceIndexIter = traceIndex.iterator();
		while (traceIndexIter.hasNext()) {
			BlockTag tag = traceIndexIter.next();
			// Compared by identity so that exactly the tag found as the outlier is removed, even
			// if another tag compares equal.
			if (badTag == tag) {
				traceIndexIter.remove();	
				assert ! traceIndex.contains(badTag): 
						"Removing bad block tag failed!";
				return true;
			} 
		}
		return false;
	}
	
	/**
	 * Discards all time tags from the given (trace) index. Non-time tags are 
	 * kept.
	 * 
	 * @param traceIndex The list to remove the time tags from.
	 * @return The number of removed time tags.
	 */
	private static int discardAllTimeTags(List<BlockTag> traceIndex)
	{
		assert traceIndex != null: "The trace index must not be 'null'!";
		int removedCount = 0;
		ListIterator<BlockTag> iter = traceIndex.listIterator();
		while (iter.hasNext()) {
			BlockTag tag = iter.next();
			if (tag instanceof TimeTag) {
				iter.remove();
				removedCount++;
			}
		}
		return removedCount;
	}
	
	/** 
	 * Constructs a filter with the default settings.
	 */
	public LocalLeastSquaresBlockTagFilter()
	{
		// Defaults: at most 6.5 s between tags, at least 30 tags, 15-minute segments, at most 30%
		// removed, and 1200 ns RMS residual.
		this(DEFAULT_MAX_TAG_DISTANCE, DEFAULT_MIN_NUMBER_OF_TAGS,
				DEFAULT_SEGMENT_LENGTH, DEFAULT_MAX_OUTLIER_RATIO,
				DEFAULT_MAX_RESIDUAL); 
	}
	
	/**
	 * Constructs a block filter with the given settings.
	 *  
	 * @param maxTimeTagDistance Maximum distance between two time tags in the
	 * 		index. If the time tags are further apart from each other than this 
	 * 		time the current analysis segment is interrupted. Must be at least
	 * 		one second.
	 * @param minNumberOfTags Minimal number of time tags in a "segment" to 
	 * 		apply analysis on. Must be positive.
	 * @param segmentLength Length of a "segment". Must be at least 
	 * 		minNumberOfTags seconds long.
	 * @param maxOutlierRatio Maximum fraction of "bad tags" in a segment, in 
	 * 		the range ]0;1]. If exceeded, all time tags of the segment are
	 * 		discarded.
	 * @param maxMisfitPerTag Maximum residual per time tag in the current 
	 * 		segment. If the total misfit exceeds this limit, the "worst" tag 
	 * 		is discarded.
	 */
	public LocalLeastSquaresBlockTagFilter(
			TimeSpan maxTimeTagDistance, int minNumberOfTags, 
			TimeSpan segmentLength, double maxOutlierRatio, 
			TimeSpan maxMisfitPerTag)
	{
		// Validate arguments
		if (maxTimeTagDistance.lessThan(TimeSpan.SECOND)) {
			throw new IllegalArgumentException("The span between two time tags " +
					"must be at least 1 second!");
		}
		if (minNumberOfTags <= 0) {
			throw new IllegalArgumentException("The minimal number of time tags " +
					"must be a positive number!");
		}
		if ( (segmentLength == null) || 
			segmentLength.lessThan((new TimeSpan.Builder()).addSeconds(minNumberOfTags).build()) ) {
			throw new IllegalArgumentException("The maximal segment length must be " +
					"at least " + minNumberOfTags + " seconds long!");
		}
		if ((maxOutlierRatio <= 0) || (maxOutlierRatio > 1)) {
			throw new IllegalArgumentException("The outlier ratio must be in the " +
					"range ']0;1]' but was '" + maxOutlierRatio + "'.");
		}
		if ( (maxMisfitPerTag != null) && maxMisfitPerTag.isZeroLength()) {
			throw new IllegalArgumentException("The allowed misfit per tag must be " +
					"a positive number!");
		}		
		
		// Set properties
		this.maxTagDistanceInSegment = maxTimeTagDistance;
		this.minNumberOfTimeTags = minNumberOfTags;
		this.segmentLength = segmentLength;		
		this.maxOutlierRatio = maxOutlierRatio;
		// Kept in the same getBigCount() units as the tag times, so the residual compares directly
		// with the fitted errors.
		this.maxResidualPerTag = new BigDecimal(((maxMisfitPerTag != null) ? maxMisfitPerTag : DEFAULT_MAX_RESIDUAL).getBigCount());
	}
	
	@Override
	public List<BlockTag> process(List<BlockTag> inIndex)
	{
		// Validate inputs		
		if ((inIndex == null) || (inIndex.size() == 0)) {
			throw new IllegalArgumentException("The input block list (\"trace index\") " +
					"must not be empty!");
		}
		// Prepare output index
		List<BlockTag> outIndex = new ArrayList<BlockTag>(inIndex.size());

		// Prepare statistical information
		int incompleteSegmentTagCount = 0;
		int badSegmentTagCount = 0;
		int outlierTagCount = 0;
		
		ListIterator<BlockTag> inputListIter = inIndex.listIterator();
		List<BlockTag> segment = new LinkedList<BlockTag>();
		// Each segment ends at the first time tag at or after its start time plus segmentLength.
		TimeMoment endOfSegment = endOfFirstSegment(inIndex, segmentLength);

		// Copy all good blocks to the (new) trace index
		while (inputListIter.hasNext()) {
			
			// Just copy all other tags and extract all "relevant" time tags into
			// a segment list.			
			int segmentTimeTagCount = 0;
			int segmentRemovedCount = 0;
			// Reset for every segment. This makes a tag pushed back on a gap always accepted next
			// time round, so every outer pass consumes at least one tag.
			TimeMoment segmentCurrentEndTime = null;			
			interruptable_while_loop:
			do {
				BlockTag tag = inputListIter.next();
				// We do not care about non-time tags at this moment => keep them
				if (tag instanceof TimeTag) {
					TimeTag timeTag = (TimeTag) tag;
					
					// If we had a defined "last" end-time and the new time tag 
					// is further away than allowed, then we complete the segment  
					if (segmentCurrentEndTime != null) {
						if (TimeSpan.diff(timeTag.time(), segmentCurrentEndTime).moreThan(maxTagDistanceInSegment)) {
							// Put the tag back in the input list index
							inputListIter.previous();
							// Segment finished, start new one at next time tag
							endOfSegment = TimeSpan.add(timeTag.time(), segmentLength);
							break interruptable_while_loop;
						}						
					}					
					
					// Otherwise simply add the tag to the segment
					segment.add(tag);
					segmentTimeTagCount++;
					segmentCurrentEndTime = timeTag.time();
					
					// Check if the segment length has been reached
					if (timeTag.time().afterOrAt(endOfSegment)) {
						// Segment finished with this tag, the next one starts after it
						endOfSegment = TimeSpan.add(timeTag.time(), segmentLength);
						// The tag reaching the end time stays in this segment, and the next
						// segment is measured from it.
						break interruptable_while_loop;
					} 
				} else {
					// Our segment also contains the non-time tag blocks because 
					// we really only want to delete the trouble time tags.
					segment.add(tag);
				}
			} while (inputListIter.hasNext());
			
			// Now check the data for validity and remove outliers or finish the segment early, 
			// if we have to copy all or none of the tags
			correcting_time_tags_loop:
			while (true) {
				// Check for minimal number of time tags
				if (segmentTimeTagCount < minNumberOfTimeTags) {
					// Also reached after outlier removal drops the count below the minimum. Then
					// all remaining time tags of the segment go, while non-time tags stay.
					if (inputListIter.hasNext()) {
						log.fine("Not enough time tags left in " + segmentLength.toString() + " segment for statistical analysis." +
								" Discarding the remaining " + segmentTimeTagCount + " time tags!");
					} else {
						log.fine("End of trace index reached. Ignoring the last " + segmentTimeTagCount + " time tags!" +
								" (Need at least " + minNumberOfTimeTags + " tags for meaningful statistical analysis.)");
					}
					incompleteSegmentTagCount += discardAllTimeTags(segment);
					segmentTimeTagCount = 0;
					segmentRemovedCount = 0;
					break correcting_time_tags_loop;
				}
				// Check for number of bad tags				
				if ((double) segmentRemovedCount / (segmentTimeTagCount+segmentRemovedCount) > this.maxOutlierRatio) {
					log.fine("More than " + StringUtils.roundedNumber(this.maxOutlierRatio*100, 0, 1) + "% of " +
							"the time tags in the segment are of questionable quality. Discarding the remaining " + 
							segmentTimeTagCount + " time tags as well! ");	
					badSegmentTagCount += discardAllTimeTags(segment);
					segmentTimeTagCount = 0;
					segmentRemovedCount = 0;
					break correcting_time_tags_loop;
				} 
				// Now check the residual
				
				// Cumulate sums
				BigDecimal xSum = BigDecimal.ZERO;
				BigDecimal ySum = BigDecimal.ZERO;
				for (BlockTag tag : segment) {
					if (tag instanceof TimeTag) {
						TimeTag timeTag = (TimeTag) tag;
						xSum = xSum.add(BigDecimal.valueOf(timeTag.number()));
						ySum = ySum.add(new BigDecimal(timeTag.time().getBigCount()));
					}
				}
				assert (segmentTimeTagCount > 0): "The number of time tags in the " +
						"segment must be positive!";				
				BigDecimal xMean = xSum.divide(BigDecimal.valueOf(segmentTimeTagCount),MATH_CONTEXT);
				BigDecimal yMean = ySum.divide(BigDecimal.valueOf(segmentTimeTagCount),MATH_CONTEXT);
						
				BigDecimal xxBar = BigDecimal.ZERO;
				BigDecimal xyBar = BigDecimal.ZERO;
				for (BlockTag tag : segment) {
					if (tag instanceof TimeTag) {
						TimeTag timeTag = (TimeTag) tag;
						BigDecimal xDelta = BigDecimal.valueOf(timeTag.number()).subtract(xMean);
						BigDecimal yDelta = new BigDecimal(timeTag.time().getBigCount()).subtract(yMean);
						xxBar = xxBar.add(xDelta.multiply(xDelta),MATH_CONTEXT);
						xyBar = xyBar.add(xDelta.multiply(yDelta),MATH_CONTEXT);
					}
				}
				// Needs at least two distinct tag numbers in the segment. Otherwise xxBar is zero
				// and divide throws ArithmeticException.
				BigDecimal beta1 = xyBar.divide(xxBar,MATH_CONTEXT);
				BigDecimal beta0 = yMean.subtract(beta1.multiply(xMean),MATH_CONTEXT);
				log.finer("Fitted line: y = " + beta1.toPlainString() + " * x + " + beta0.toPlainString() );
				
				// Now we have the slope of our line fit and we can check the 
				// difference of the current points to their predicted values. 
				BlockTag outlierTag = null;
				BigDecimal outlierError = BigDecimal.ZERO;
				
				BigDecimal totalMisfit = BigDecimal.ZERO;
				for (BlockTag tag : segment) {
					if (tag instanceof TimeTag) {
						TimeTag timeTag = (TimeTag) tag;
						BigDecimal fittedTime = beta1.multiply(BigDecimal.valueOf(timeTag.number())).add(beta0);
						BigDecimal absError = fittedTime.subtract(new BigDecimal(timeTag.time().getBigCount())).abs();
						totalMisfit = totalMisfit.add(absError.pow(2));
						// Strictly greater, so on equal errors the earlier tag is chosen. Since
						// the error starts at zero, a tag is always found when the total misfit is
						// above the threshold.
						if (absError.compareTo(outlierError) == 1) {
							outlierTag = tag;
							outlierError = absError;
						}
					}
				}
				// Comparing the sum of squared errors with residual² × count means the RMS error
				// must stay within the residual. For example, 30 tags at 1200 give a limit of
				// 43,200,000.
				BigDecimal maxMisfit = maxResidualPerTag.multiply(maxResidualPerTag).multiply(BigDecimal.valueOf(segmentTimeTagCount));
				if (totalMisfit.compareTo(maxMisfit) > 0) {
					// The total misfit of the time tags is above the threshold 
					// => the error is just to big to continue with this 
					// segment => find and eliminate the bad tag
					log.fine("Removing suspicious time tag at sample #" +outlierTag.number());
					// Exactly one tag is removed per pass, so the loop ends after at most
					// segmentTimeTagCount passes.
					if (discardFirstMatchingTag(segment, outlierTag)) {
						// Only the segment is modified, the input index stays untouched
						segmentTimeTagCount--;
						segmentRemovedCount++;
						outlierTagCount++;
					} else {
						throw new IllegalStateException("Detected a suspicious " +
								"time tag but failed to remove it from the " +
								"trace index!");
					}					
				} else {
					// OK, accept the segment as-is
					log.fine("Finished analyzing \"segment\". " + segmentTimeTagCount + " good time tags remain.");			
					break correcting_time_tags_loop;
				}
			} // end of correcting time tags loop
			
			// When we finished the segment, keep all the remaining blocks
			outIndex.addAll(segment);
			// The segment list is reused for the next segment.
			segment.clear();
			// and continue with the next segment (containing at least one new block)
		}
		
		// If the output equals the input, return the input list and free the copy.
		if (inIndex.equals(outIndex)) {
			log.info("No bad time tags found in the index!");
			outIndex.clear();
			return inIndex;
		} 
		log.info("Removed " + String.format("%8d", outlierTagCount) + " suspected outlier time tags.");
		log.info("Removed " + String.format("%8d", badSegmentTagCount) + " tags where the overall timing quality of the surrounding tags is too bad.");
		log.info("Removed " + String.format("%8d", incompleteSegmentTagCount) + " time tags where the density of surrounding tags was to sparse.");
		return outIndex;
	}

}
