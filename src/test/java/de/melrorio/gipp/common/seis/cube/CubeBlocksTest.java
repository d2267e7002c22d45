/*
 * Tests the Cube block decoders and the trace indexing on bytes built by CubeBytes. Single blocks
 * are read from a stream that starts just after their type byte, and read returns the type byte of
 * the block that follows. Whole recordings are written to temporary files and indexed through
 * TraceInfo. The block-tag filters then prune that index of time tags.
 */
package de.melrorio.gipp.common.seis.cube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.common.time.TimeSpan;

public class CubeBlocksTest {

	private static final LocalDateTime START = LocalDateTime.of(2024, 3, 1, 12, 0, 0);

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The content bytes of the first block and the following type byte. */
	private static ByteArrayInputStream content(CubeBytes c) {
		// The appended 0xEF block puts a type byte after the content; the single read skips the
		// first block's own type byte.
		ByteArrayInputStream in = new ByteArrayInputStream(c.block(0xEF).bytes());
		in.read();
		return in;
	}

	@Test
	public void decodes24BitSamples() throws Exception {
		DataRecorderSampleBlock block = new DataRecorderSampleBlock();
		// The values -1, 2^23 - 1 and -2^23 test the 24-bit sign extension; read stops at the 0xEF
		// that follows and returns it.
		assertEquals(0xEF, block.read(content(new CubeBytes().sample(false, -1, 8388607, -8388608, 0))));
		// Four values of four content bytes each give four channels.
		assertEquals(4, block.getNumberOfChannels());
		assertEquals(-1, block.getValue(0));
		assertEquals(8388607, block.getValue(1));
		assertEquals(-8388608, block.getValue(2));
		assertEquals(0, block.getValue(3));
	}

	@Test
	public void decodesEventRecorderSamples() throws Exception {
		EventRecorderSampleBlock block = new EventRecorderSampleBlock();
		// Values at the edges of the 16-bit range with the trigger flag set; the second read
		// reuses the same object and must replace every value and flag.
		block.read(content(new CubeBytes().erSample(false, true, false, 32768, -32767)));
		assertEquals(32768, block.getValue(0));
		assertEquals(-32767, block.getValue(1));
		assertTrue(block.isTriggerSample());
		assertFalse(block.isRecordButtonPressed());
		block.read(content(new CubeBytes().erSample(false, false, true, -5, 6)));
		assertEquals(-5, block.getValue(0));
		assertEquals(6, block.getValue(1));
		assertFalse(block.isTriggerSample());
		assertTrue(block.isRecordButtonPressed());
	}

	@Test
	public void taipTimeIsUtcThroughLeapSecondList() throws Exception {
		// UTC 12:00:00 with a stale GPS-UTC offset of 17 s is GPS 12:00:17, i.e. UTC 11:59:59 (18 s in 2024)
		TaipBlock taip = new TaipBlock();
		taip.read(content(new CubeBytes().text(0xA0, ">RTM12000000001032024171081000000<>RPV12345+5238210+0130645000000012<")));
		// The time comes from the leap-second list: the block's own 17 s is only reported as the
		// source offset, while the 18 s from the list is applied.
		assertEquals("2024-03-01T11:59:59.000000", taip.getTime().toIsoString());
		assertEquals(Integer.valueOf(17), taip.getSourceOffset());
		assertEquals(Integer.valueOf(18), taip.getAppliedOffset());
		assertTrue(taip.isValid());
	}

	@Test
	public void timeTagIsTaipPlusDelayMinusFilterDelay() throws Exception {
		// A 5 s, 3 channel recording, appended to a new TraceInfo.
		TraceInfo trace = new TraceInfo().append(CubeBytes.recording(START, 3, 5).write(tmp.newFile("24030112.123")));
		// 5 PPS samples, the last one gets no tag
		assertEquals(4, trace.getTimeTagCount());
		// 12:00:00 + 12290 us - 312290 us
		assertEquals("2024-03-01T11:59:59.700000", trace.getFirstTimeTag().time().toIsoString());
		// Four tags one second apart: 11:59:59.7 + 3 s.
		assertEquals("2024-03-01T12:00:02.700000", trace.getLastTimeTag().time().toIsoString());
		// Tag numbers count samples, 100 per second, so three seconds apart gives 300.
		assertEquals(300, trace.getLastTimeTag().number() - trace.getFirstTimeTag().number());
	}

	@Test
	public void localLeastSquaresFilterDropsBadTag() throws Exception {
		CubeBytes c = new CubeBytes().text(0xF0, CubeBytes.headerFields(3, START));
		for (int s = 0; s < 40; s++)
			c.second(3, s * 100, START.plusSeconds(s == 20 ? 21 : s));
		// 40 seconds give 39 tags, because the last PPS sample gets none.
		TraceInfo trace = new TraceInfo().append(c.trailer(START.plusSeconds(40)).write(tmp.newFile("24030112.123")));
		assertEquals(39, trace.getTimeTagCount());

		List<BlockTag> index = new LocalLeastSquaresBlockTagFilter().process(trace.getIndex());
		trace.setIndex(index);
		// The filter drops only the outlying tag, leaving 38.
		assertEquals(38, trace.getTimeTagCount());
		TimeTag first = trace.getFirstTimeTag();
		// Each kept tag must lie on the first tag's line at 100 samples per second; for example,
		// 500 samples later must be exactly 5 s later.
		for (BlockTag tag : index)
			if (tag instanceof TimeTag)
				assertEquals(first.time().add(TimeSpan.SECOND.multiply((tag.number() - first.number()) / 100.0)),
					((TimeTag) tag).time());
	}

	@Test
	public void ruleFilterDropsBothTagsOfATooClosePair() throws Exception {
		// PPS tags at 18, 19, 19.7, 20, 21 and 22 s: 19.7 and 20 are too close
		long[] millis = { 18000, 19000, 19700, 20000, 21000, 22000 };
		TimeMoment start = TimeMoment.parse("2024-03-01T12:00:00");
		File file = tmp.newFile("24030112.123");
		List<BlockTag> index = new ArrayList<BlockTag>();
		for (int i = 0; i < millis.length; i++)
			index.add(new VirtualTimeTag(i, file, i, start.add(TimeSpan.MILLISECOND.multiply(millis[i]))));
		// Returns the number of tags removed and edits the list in place: 19.7 s and 20 s lie only
		// 0.3 s apart, so both go, leaving 0, 1, 4 and 5.
		assertEquals(2, RuleBasedBlockTagFilter.removeNonPpsTimeTags(index));
		assertEquals(Arrays.asList(0L, 1L, 4L, 5L), Arrays.asList(index.get(0).number(), index.get(1).number(),
			index.get(2).number(), index.get(3).number()));
	}

	@Test
	public void traceSplitsWhereFileNumberDoesNotFollow() throws Exception {
		TraceInfo trace = new TraceInfo().append(CubeBytes.recording(START, 3, 2).write(tmp.newFile("24030112.123")));
		File next = tmp.newFile("24030113.123"), gap = tmp.newFile("24030114.123");
		// Same header with DAT_NO=2, which follows the first file's 1; DAT_NO=3 skips a number, so
		// that file does not continue the trace.
		new CubeBytes().text(0xF0, CubeBytes.headerFields(3, START).replace("DAT_NO=1", "DAT_NO=2")).write(next);
		new CubeBytes().text(0xF0, CubeBytes.headerFields(3, START).replace("DAT_NO=1", "DAT_NO=3")).write(gap);
		assertTrue(trace.isContinuous(next));
		assertFalse(trace.isContinuous(gap));
	}
}
