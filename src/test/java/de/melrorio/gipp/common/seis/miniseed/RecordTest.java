/*
 * Tests reading and writing of miniSEED Record objects. Covered are Steim-1 and Steim-2 decoding
 * of records from another library, multi-record round trips, the fixed header and blockette 1000,
 * and continuity checks in MiniseedTraceWriter. The helpers build a sample pattern that needs
 * every difference width, read records until read returns -1, and flatten their samples into one
 * array. They also encode samples into chained 512-byte big-endian records: each record's last
 * sample becomes the next record's bias, and its start time follows from its first sample's index
 * at 100 Hz.
 */
package de.melrorio.gipp.common.seis.miniseed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.common.time.TimeSpan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RecordTest {

    /**
     * Samples whose differences need every Steim-2 width in turn: 4, 5, 6, 8, 10, 15 and 30 bits
     * (7, 6, 5, 4, 3, 2 and 1 differences per word); under Steim-1 they need bytes, shorts and ints.
     */
    static double[] pattern(int n) {
        // Base difference of each run; run k uses size[k % 7], reduced by 0 to 2 through i % 3.
        int[] size = {7, 15, 31, 127, 511, 16383, 500000000};
        double[] v = new double[n];
        int k = 0;
        // k counts runs and i counts samples; v[0] stays 0.
        for (int i = 1; i < n; k++) {
            // Run k holds 7 - k % 7 samples: 7 with base 7, 6 with base 15, down to 1 with base
            // 500000000, after which the cycle repeats.
            for (int j = 0; j < 7 - k % 7 && i < n; j++, i++) {
                int d = size[k % 7] - (i % 3);
                // Each step moves toward the other sign, so the values stay bounded: v[1] = 0 + 6
                // = 6, v[2] = 6 - 5 = 1, v[3] = 1 - 7 = -6, v[4] = -6 + 6 = 0.
                v[i] = v[i - 1] + ((v[i - 1] > 0) ? -d : d);
            }
        }
        return v;
    }

    static List<Record> readAll(InputStream in) throws Exception {
        List<Record> records = new ArrayList<Record>();
        Record r = new Record();
        // A new Record is made after each successful read, since the list keeps the one just
        // added.
        while (r.read(in) != -1) {
            records.add(r);
            r = new Record();
        }
        return records;
    }

    static double[] samples(List<Record> records) throws Exception {
        List<Double> values = new ArrayList<Double>();
        for (Record r : records)
            for (double x : r.getSampleData())
                values.add(x);
        double[] result = new double[values.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = values.get(i);
        return result;
    }

    /** Encodes the samples into as many records as needed, each continuing the previous one. */
    static List<Record> encode(double[] v, EncodingFormat encoding, TimeMoment start) throws Exception {
        List<Record> records = new ArrayList<Record>();
        double bias = 0;
        for (int i = 0; i < v.length;) {
            Record r = new Record(512, ByteOrder.BIG_ENDIAN, encoding, true);
            r.setStationId("SYN").setChannelId("HHZ").setSequenceNumber(records.size() + 1);
            r.setSamplePeriod(0.01);
            // Sample i starts i × 10^7 ns = i × 10 ms after start; for example, sample 300 starts
            // 3 s later.
            r.setStartTime(start.add(new TimeSpan(BigInteger.valueOf(i * 10000000L))));
            // putSampleData packs as many samples from index i on as fit and returns how many it
            // took; bias is the previous record's last sample, and 0 for the first record.
            i += r.putSampleData(v, i, bias);
            bias = r.lastSampleValue();
            records.add(r);
        }
        return records;
    }

    @Test
    public void steimDecodesForeignRecordsAndRoundTripsEveryDifferenceWidth() throws Exception {
        // The two resources hold pattern(700) packed by another miniSEED library into 512 byte records.
        String[] files = {"syn-steim1.mseed", "syn-steim2.mseed"};
        EncodingFormat[] codes = {EncodingFormat.STEIM_1, EncodingFormat.STEIM_2};
        for (int c = 0; c < 2; c++) {
            List<Record> foreign = readAll(getClass().getResourceAsStream(files[c]));
            // The encoding is taken from each foreign record's own header.
            assertEquals(codes[c], foreign.get(0).getCodec());
            // The decoded samples must equal the pattern exactly, with zero tolerance.
            assertArrayEquals(pattern(700), samples(foreign), 0);

            // 3000 samples do not fit one 512-byte record, so the round trip also crosses records
            // and tests the bias chaining.
            double[] v = pattern(3000);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (Record r : encode(v, codes[c], TimeMoment.parse("2021-03-04T05:06:07.000000")))
                r.write(out);
            List<Record> back = readAll(new ByteArrayInputStream(out.toByteArray()));
            assertTrue(back.size() > 1);
            assertArrayEquals(v, samples(back), 0);
            // The last record's lastSampleValue must equal the final sample.
            assertEquals(v[v.length - 1], back.get(back.size() - 1).lastSampleValue(), 0);
        }
    }

    @Test
    public void headerFieldsAndBlockette1000AreWrittenAndReadBack() throws Exception {
        // Little-endian, so the binary header fields below are read in that order.
        Record r = new Record(512, ByteOrder.LITTLE_ENDIAN, EncodingFormat.STEIM_2, true);
        r.setStationId("ABCDE").setLocationId("01").setChannelId("HHN").setNetworkId("XY").setSequenceNumber(42);
        r.setSamplePeriod(0.01);
        TimeMoment start = TimeMoment.parse("2021-03-04T05:06:07.123456");
        r.setStartTime(start);
        r.setTimingQualityValue((byte) 77);
        r.putSampleData(new double[] {5, -3, 100000, 7}, 0, 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        r.write(out);
        byte[] raw = out.toByteArray();

        assertEquals(512, raw.length);
        // The first 20 bytes are a six-digit sequence number, the quality code D, one blank, then
        // the station, location, channel and network codes.
        assertEquals("000042D ABCDE01HHNXY", new String(raw, 0, 20, "US-ASCII"));
        ByteBuffer b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(2021, b.getShort(20));
        // 4 March 2021 is day 31 + 28 + 4 = 63 of the year.
        assertEquals(63, b.getShort(22));
        // Number of samples, from the four values packed above.
        assertEquals(4, b.getShort(30));
        // The word at offset 46 gives where blockette 1000 starts, and that blockette begins with
        // its type number.
        int b1000 = b.getShort(46);
        assertEquals(1000, b.getShort(b1000));
        assertEquals(11, raw[b1000 + 4]); // Steim-2
        assertEquals(0, raw[b1000 + 5]); // little endian
        assertEquals(9, raw[b1000 + 6]); // 2^9 = 512 bytes

        Record back = readAll(new ByteArrayInputStream(raw)).get(0);
        assertEquals("ABCDE", back.getStationId());
        assertEquals("01", back.getLocationId());
        assertEquals("HHN", back.getChannelId());
        assertEquals("XY", back.getNetworkId());
        assertEquals(42, back.getSequenceNumber());
        // The start time comes back with its microseconds.
        assertEquals(start, back.getStartTime());
        // A 0.01 s period reads back as 100 samples per second.
        assertEquals(100.0, back.getSampleRate(), 0);
        assertEquals(77, back.getTimingQualityValue());
        assertEquals(ByteOrder.LITTLE_ENDIAN, back.getByteOrder());
        assertEquals(EncodingFormat.STEIM_2, back.getCodec());
        assertArrayEquals(new double[] {5, -3, 100000, 7}, back.getSampleData(), 0);
    }

    @Test
    public void writerRefusesARecordAfterADiscontinuity() throws Exception {
        // 1500 samples need at least three records.
        double[] v = pattern(1500);
        TimeMoment start = TimeMoment.parse("2021-03-04T05:06:07.000000");
        List<Record> records = encode(v, EncodingFormat.STEIM_1, start);
        assertTrue(records.size() >= 3);
        // The third record starts one second late: it no longer continues the second one.
        Record late = records.get(2);
        // Moves the third record's start 10^9 ns later than encode set it.
        late.setStartTime(late.getStartTime().add(new TimeSpan(BigInteger.valueOf(1000000000L))));
        assertTrue(Record.isContinuous(records.get(0), records.get(1)));
        assertFalse(Record.isContinuous(records.get(1), late));

        // The writer is set up from the first record; append returns false for a record that does
        // not continue the last one it accepted.
        MiniseedTraceWriter writer = MiniseedTraceWriter.newFromMiniseed(records.get(0), null, false);
        assertTrue(writer.append(records.get(0)));
        assertTrue(writer.append(records.get(1)));
        assertFalse(writer.append(late));
    }
}
