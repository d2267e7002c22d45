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
 * Removes questionable time tags by applying a local least-squares line fit.
 * 
 * Overview of the algorithm: <br>
 * 1. Split the trace index into segments of at most the segment length. A gap between two time tags larger than the maximum tag distance also ends a segment.<br>
 * 2. Validate that the quality of the time tags is good enough for further processing.<br>
 * 2a. If the fraction of removed (questionable) tags is too high, discard all the time tags from the segment.<br>
 * 2b. If there are not enough tags to perform statistical analysis, discard all the time tags from the segment.<br>
 * 3. Approximate the segment with a least-squares straight line like (time = m * block-number + b).<br>
 * 4. If the sum of the squared residuals is above the allowed misfit, remove the time tag with the highest absolute deviation from the approximated straight line
 * ("the outlier") and repeat from step 2.<br>
 * 5. Otherwise accept the current segment and continue with the next one.<br>
 */
public class LocalLeastSquaresBlockTagFilter implements BlockTagFilter {

	/**
	 * Precision for the means, the sums of squared deviations, the slope and the intercept. The
	 * residual loop further down uses BigDecimal arithmetic without a context, so its results are
	 * exact.
	 */
	private static final MathContext MATH_CONTEXT = new MathContext(24, RoundingMode.HALF_UP);

	final static Logger log = Logger.getLogger(LocalLeastSquaresBlockTagFilter.class.getName());

	private static final TimeSpan DEFAULT_MAX_TAG_DISTANCE = new TimeSpan.Builder().addSeconds(6.5).build();

	private static final int DEFAULT_MIN_NUMBER_OF_TAGS = 30;

	private static final TimeSpan DEFAULT_SEGMENT_LENGTH = new TimeSpan.Builder().addMinutes(15).build();

	private static final double DEFAULT_MAX_OUTLIER_RATIO = 0.3;

	private static final TimeSpan DEFAULT_MAX_RESIDUAL = new TimeSpan.Builder().addNanoSeconds(1200).build();

	/**
	 * Maximum of time between two consecutive time tags in a segment (the largest "time gap"). <p> A larger gap ends the current segment.
	 * 
	 * @see #DEFAULT_MAX_TAG_DISTANCE
	 */
	private final TimeSpan maxTagDistanceInSegment;

	/**
	 * Minimal number of time tags in a segment. <p> if a segment contains less tags, all its time tags are removed.
	 * 
	 * @see #DEFAULT_MIN_NUMBER_OF_TAGS
	 */
	private final int minNumberOfTimeTags;

	/**
	 * @see #DEFAULT_SEGMENT_LENGTH
	 */
	private final TimeSpan segmentLength;

	/**
	 * Fraction of a segment's time tags that may be removed as outliers, in ]0;1]. The base is the
	 * number of time tags the segment started with.
	 */
	private final double maxOutlierRatio;

	/**
	 * Kept as a BigDecimal of TimeSpan.getBigCount() so it can be squared and compared with
	 * residuals in the same count unit.
	 */
	private final BigDecimal maxResidualPerTag;

	/**
	 * The instant (end) of the first segment, null if the list contains no time tag
	 * 
	 * @param traceIndex
	 * @param segmentLength
	 * @return The instant where the first segment ends, null if there is none.
	 */
	private static TimeMoment endOfFirstSegment(final List<BlockTag> traceIndex, final TimeSpan segmentLength) {

		assert traceIndex != null : "The trace index must not be 'null'!";
		assert segmentLength != null : "The segment length must not be 'null'!";

		final TimeTag first = CubeUtils.getNextTimeTag(traceIndex.listIterator());

		if (first == null)
			return null;

		return TimeSpan.add(first.time(), segmentLength);
	}

	/**
	 * Removes the first occurrence of a specific block tag instance. Searching (and so removing) stops at the first match found in the list.
	 * 
	 * @param traceIndex An index of block tags.
	 * @param badTag A certain block tag instance. (not necessarily a time tag)
	 * @return Whether a tag instance was removed from the list.
	 */
	private static boolean discardFirstMatchingTag(final List<BlockTag> traceIndex, final BlockTag badTag) {

		assert traceIndex != null : "The trace index must not be 'null'!";
		assert badTag != null : "The bad block tag must not be 'null'!";

		Iterator<BlockTag> traceIndexIter = traceIndex.iterator();
		while (traceIndexIter.hasNext()) {

			BlockTag tag = traceIndexIter.next();

			// Identity, not equals(): RecordedTimeTag.equals can match a distinct tag with the
			// same fields, and only the exact instance chosen by the fit is removed.
			if (badTag == tag) {

				final int sizeBefore = traceIndex.size();
				traceIndexIter.remove();
				assert traceIndex.size() == sizeBefore - 1 : "Removing bad block tag failed!";
				return true;
			}
		}
		return false;
	}

	/**
	 * 
	 * @param traceIndex A list of time tags and other block tag type instances
	 * @return The total number of discarded time tags.
	 */
	private static int discardAllTimeTags(List<BlockTag> traceIndex) {

		assert traceIndex != null : "The trace index must not be 'null'!";

		int removedCount = 0;

		ListIterator<BlockTag> iter = traceIndex.listIterator();
		while (iter.hasNext()) {

			BlockTag tag = iter.next();

			// Only TimeTag instances are removed; every other block tag stays in the list.
			if (tag instanceof TimeTag) {

				iter.remove();
				removedCount++;
			}
		}
		return removedCount;
	}

	/**
	 * Default constructor using <br>
	 * {@code 6.5} seconds as the maximum time span between two time tags in a segment,<br>
	 * {@code 30} as the minimal number of time tags per segment.<br>
	 * {@code 15} minutes as the length (span) of a segment.<br>
	 * {@code 0.3} as maximum fraction (30%) of questionable time tags (outliers) in a segment.<br>
	 * {@code 1200} ns as the maximum fitting residual per time tag
	 */
	public LocalLeastSquaresBlockTagFilter() {

		this(DEFAULT_MAX_TAG_DISTANCE, DEFAULT_MIN_NUMBER_OF_TAGS, DEFAULT_SEGMENT_LENGTH, DEFAULT_MAX_OUTLIER_RATIO, DEFAULT_MAX_RESIDUAL);
	}

	/**
	 * 
	 * @param maxTimeTagDistance {@link #maxTagDistanceInSegment}
	 * @param minNumberOfTags {@link #minNumberOfTimeTags}
	 * @param segmentLength {@link #segmentLength}
	 * @param maxOutlierRatio {@link #maxOutlierRatio}
	 * @param maxMisfitPerTag {@link #maxResidualPerTag}
	 */
	public LocalLeastSquaresBlockTagFilter(TimeSpan maxTimeTagDistance, int minNumberOfTags, TimeSpan segmentLength, double maxOutlierRatio,
			TimeSpan maxMisfitPerTag) {

		if (maxTimeTagDistance.lessThan(TimeSpan.SECOND))
			throw new IllegalArgumentException("The span between two time tags must be at least 1 second!");
		if (minNumberOfTags <= 0)
			throw new IllegalArgumentException("The minimal number of time tags must be a positive number!");
		// Example: with 30 required tags the segment must span at least 30 s, which the default 15
		// minutes passes. A null segment length is refused as well.
		if (segmentLength == null || segmentLength.lessThan(new TimeSpan.Builder().addSeconds(minNumberOfTags).build()))
			throw new IllegalArgumentException("The maximal segment length must be at least " + minNumberOfTags + " seconds long!");
		// With a ratio of exactly 1 the reject-ratio rule can never fire, because
		// removed/(remaining+removed) never exceeds 1.
		if (maxOutlierRatio <= 0 || maxOutlierRatio > 1)
			throw new IllegalArgumentException("The outlier ratio must be in the range ']0;1]' but was '" + maxOutlierRatio + "'.");
		// A zero limit would treat every nonzero misfit as too large. Outliers would then be
		// removed until the count or ratio rule discards the segment.
		if (maxMisfitPerTag == null || maxMisfitPerTag.isZeroLength())
			throw new IllegalArgumentException("The allowed misfit per tag must be a positive number!");

		this.maxTagDistanceInSegment = maxTimeTagDistance;
		this.minNumberOfTimeTags = minNumberOfTags;
		this.segmentLength = segmentLength;
		this.maxOutlierRatio = maxOutlierRatio;
		this.maxResidualPerTag = new BigDecimal(maxMisfitPerTag.getBigCount());
	}

	@Override
	public List<BlockTag> process(final List<BlockTag> inIndex) {

		// An empty list is rejected, not returned unchanged.
		if (inIndex == null || inIndex.size() == 0)
			throw new IllegalArgumentException("The input block list (\"trace index\") must not be empty!");

		// Collects the accepted tags of all segments.
		final List<BlockTag> outIndex = new ArrayList<BlockTag>(inIndex.size());

		int incompleteSegmentTagCount = 0;
		int badSegmentTagCount = 0;
		int outlierTagCount = 0;

		ListIterator<BlockTag> inputListIter = inIndex.listIterator();
		List<BlockTag> segment = new LinkedList<BlockTag>();

		// Null only if inIndex holds no time tag. In that case no TimeTag branch runs, so it is
		// never compared.
		TimeMoment endOfSegment = endOfFirstSegment(inIndex, this.segmentLength);

		/*
		 * Iterate the whole (input) list
		 */
		while (inputListIter.hasNext()) {

			// -- segment preparation --------------------------- //

			int segmentTimeTagCount = 0;
			// Outliers removed from the current segment. Added to segmentTimeTagCount it gives the
			// size the segment started with.
			int segmentRemovedCount = 0;

			// Time of the last time tag added to this segment. It is null at segment start, so the
			// first tag never fails the gap test.
			TimeMoment segmentCurrentEndTime = null;

			// Search the next segment
			do {
				final BlockTag tag = inputListIter.next();
				if (tag instanceof TimeTag) {

					final TimeTag timeTag = (TimeTag) tag;

					// After previous() the outer loop starts a new segment with
					// segmentCurrentEndTime null. This tag is then accepted there, so the loop
					// cannot stall on it.
					if ((segmentCurrentEndTime != null) && (TimeSpan.diff(timeTag.time(), segmentCurrentEndTime).moreThan(this.maxTagDistanceInSegment))) {

						// Step back so that this time tag starts the next
						// segment
						inputListIter.previous();

						// Force the start of the next segment (since we
						// already passed the "default end")
						endOfSegment = TimeSpan.add(timeTag.time(), this.segmentLength);

						// Leave segment searching
						break;
					}

					segment.add(tag);
					++segmentTimeTagCount;

					segmentCurrentEndTime = timeTag.time();

					// Search for segment end
					if (timeTag.time().afterOrAt(endOfSegment)) {

						endOfSegment = TimeSpan.add(timeTag.time(), this.segmentLength);

						// Segment time span complete
						break;
					}
				}
				else {

					// Keep all non-time tags
					segment.add(tag);
				}
			} while (inputListIter.hasNext());

			// -- detect and remove outliers ----------------------------- //

			while (true) {

				// ...not enough tags left..

				if (segmentTimeTagCount < this.minNumberOfTimeTags) {

					if (inputListIter.hasNext()) // Not the last segment.
						log.fine("Not enough time tags left in " + this.segmentLength.toString() + " segment for statistical analysis. Discarding the remaining "
								+ segmentTimeTagCount + " time tags!");
					else
						// (The last segment is often quite short)
						log.fine("End of trace index reached. Ignoring the last " + segmentTimeTagCount + " time tags! (Need at least " + this.minNumberOfTimeTags
								+ " tags for meaningful statistical analysis.)");

					// Non-time tags of the segment are kept and still reach outIndex after the
					// break.
					incompleteSegmentTagCount += discardAllTimeTags(segment);
					segmentTimeTagCount = 0;
					segmentRemovedCount = 0;

					break;
				}

				// ...to many outlier and inconsistencies...

				final double tagRejectRatio = (double) segmentRemovedCount / (segmentTimeTagCount + segmentRemovedCount);
				if (tagRejectRatio > this.maxOutlierRatio) {

					log.fine("More than " + StringUtils.roundedNumber(this.maxOutlierRatio * 100, 0, 1)
							+ "% of the time tags in the segment are of questionable quality. Discarding the remaining " + segmentTimeTagCount + " time tags as well! ");

					badSegmentTagCount += discardAllTimeTags(segment);
					segmentTimeTagCount = 0;
					segmentRemovedCount = 0;

					break;
				}

				// ...otherwise apply a least-squares fit to find the "worst"
				// time tag in this segment...

				BigDecimal xSum = BigDecimal.ZERO;
				BigDecimal ySum = BigDecimal.ZERO;

				for (BlockTag tag : segment) {

					if (tag instanceof TimeTag) {

						final TimeTag timeTag = (TimeTag) tag;

						xSum = xSum.add(BigDecimal.valueOf(timeTag.number()));
						ySum = ySum.add(new BigDecimal(timeTag.time().getBigCount()));
					}
				}

				// Holds because the count rule above already broke out for counts below
				// minNumberOfTimeTags, which the constructor keeps positive.
				assert segmentTimeTagCount > 0 : "The number of time tags in the segment must be positive!";

				// x is the block number and y the time as a TimeSpan count; the line predicts time
				// from block number.
				final BigDecimal xMean = xSum.divide(BigDecimal.valueOf(segmentTimeTagCount), MATH_CONTEXT);
				final BigDecimal yMean = ySum.divide(BigDecimal.valueOf(segmentTimeTagCount), MATH_CONTEXT);

				// Further preparation
				BigDecimal xxBar = BigDecimal.ZERO;
				BigDecimal xyBar = BigDecimal.ZERO;

				for (BlockTag tag : segment) {

					if (tag instanceof TimeTag) {

						final TimeTag timeTag = (TimeTag) tag;

						final BigDecimal xDelta = BigDecimal.valueOf(timeTag.number()).subtract(xMean);
						final BigDecimal yDelta = new BigDecimal(timeTag.time().getBigCount()).subtract(yMean);

						// Sxx is zero when all time tags share one block number. The slope
						// division below then throws ArithmeticException.
						xxBar = xxBar.add(xDelta.multiply(xDelta), MATH_CONTEXT);
						xyBar = xyBar.add(xDelta.multiply(yDelta), MATH_CONTEXT);
					}
				}

				// y = beta1 * x + beta0

				final BigDecimal beta1 = xyBar.divide(xxBar, MATH_CONTEXT);
				final BigDecimal beta0 = yMean.subtract(beta1.multiply(xMean), MATH_CONTEXT);

				log.finer("Fitted line: y = " + beta1.toPlainString() + " * x + " + beta0.toPlainString());

				// Find the time tag with the highest absolute misfit

				BlockTag outlierTag = null;
				BigDecimal outlierError = BigDecimal.ZERO;

				BigDecimal totalMisfit = BigDecimal.ZERO;

				for (BlockTag tag : segment) {

					if (tag instanceof TimeTag) {

						final TimeTag timeTag = (TimeTag) tag;

						// No MathContext here, so fitted times, residuals and squares are exact.
						final BigDecimal fittedTime = beta1.multiply(BigDecimal.valueOf(timeTag.number())).add(beta0);
						final BigDecimal absError = fittedTime.subtract(new BigDecimal(timeTag.time().getBigCount())).abs();

						totalMisfit = totalMisfit.add(absError.pow(2));

						// Strictly greater, so on ties the earlier tag in list order stays the
						// candidate. With a perfect fit outlierTag stays null, but totalMisfit is
						// then zero and the removal branch is not entered.
						if (absError.compareTo(outlierError) == 1) {

							outlierTag = tag;
							outlierError = absError;
						}
					}
				}

				// Limit = r² × n with the current tag count n. Default example: 1200 × 1200 × 30 =
				// 43,200,000, in squared getBigCount units.
				final BigDecimal maxMisfit = maxResidualPerTag.multiply(maxResidualPerTag).multiply(BigDecimal.valueOf(segmentTimeTagCount));
				if (totalMisfit.compareTo(maxMisfit) > 0) {

					log.fine("Removing suspicious time tag at sample #" + outlierTag.number());

					// False would mean the chosen tag is missing from the segment it was taken
					// from.
					if (!discardFirstMatchingTag(segment, outlierTag)) {

						throw new IllegalStateException("Detected a suspicious time tag but failed to remove it from the trace index!");
					}

					segmentTimeTagCount--;
					segmentRemovedCount++;
					outlierTagCount++;
				}
				else {

					log.fine("Finished analyzing \"segment\". " + segmentTimeTagCount + " good time tags remain.");

					// Leave "outlier removal loop"
					break;
				}
			}

			// -- accept the remaining tags of the segment ------ //

			outIndex.addAll(segment);
			// The same LinkedList instance is reused for every segment.
			segment.clear();
		}

		// The following condition is false if we removed at least one
		// bad time tag in one of the segments.
		if (inIndex.equals(outIndex)) {

			// The input list instance itself is returned, not the copy. The list equality above
			// relies on the tags' equals().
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
