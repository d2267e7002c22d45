/*
 * Writes two one-station miniSEED files and small project files of shots and receivers, runs
 * MseedToSegy in a child JVM, and reads the SEG-Y output back to check headers and IBM-float
 * samples. Each sample equals the station's base plus its index, so a value in a trace shows which
 * part of the data was cut out. The first test's second run gives no input paths, so it depends on
 * the index cache the first run wrote. The other tests check project-file exit codes and call the
 * gather-list parser directly.
 */
package de.melrorio.gipp.tool.segy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.melrorio.gipp.common.seis.EquallySpacedTimeSeries;
import de.melrorio.gipp.common.seis.miniseed.MiniseedTraceWriter;
import de.melrorio.gipp.common.seis.segy.SegyUtils;
import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.common.time.TimeSpan;
import de.melrorio.gipp.tool.ToolProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MseedToSegyTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs a tool's main in a child JVM (it calls System.exit) and returns the exit code. */
    static int run(File dir, String main, String... args) throws Exception {
        // Standard error is merged into log.txt together with standard output.
        return ToolProcess.builder(main, args).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "log.txt")).start().waitFor();
    }

    /** Reads sample j of trace t of a SEG-Y file; checks the trace count, sample count and interval. */
    static float[][] readSegy(File file, int traces, int samples, int micros, int[] ffid, int[] chan) throws Exception {
        // ByteBuffer reads big-endian by default, the byte order SEG-Y uses.
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
        // Offsets 3212, 3216 and 3220 lie in the 400-byte binary header after the 3200-byte text
        // header. They hold traces per ensemble, sample interval in microseconds and samples per
        // trace.
        assertEquals(samples, b.getShort(3220));
        assertEquals(micros, b.getShort(3216));
        assertEquals(traces, b.getShort(3212));
        // The file must hold exactly the 3600 header bytes plus, per trace, a 240-byte header and
        // four bytes per sample.
        assertEquals(3600 + traces * (240 + 4 * samples), b.capacity());
        float[][] result = new float[traces][samples];
        for (int t = 0; t < traces; t++) {
            int pos = 3600 + t * (240 + 4 * samples);
            // In the trace header, offset 8 holds the field record number, 12 the trace number
            // within it, and 114 the sample count.
            assertEquals(ffid[t], b.getInt(pos + 8));
            assertEquals(chan[t], b.getInt(pos + 12));
            assertEquals(samples, b.getShort(pos + 114));
            for (int j = 0; j < samples; j++)
                result[t][j] = SegyUtils.ibmRealBitsToFloat(b.getInt(pos + 240 + 4 * j));
        }
        return result;
    }

    static void writeMiniseed(File file, String station, int base) throws Exception {
        MiniseedTraceWriter w = MiniseedTraceWriter.newStreamWriter(new FileOutputStream(file), station, "p0", "XX", "");
        double[] s = new double[12000]; // 2 minutes at 100 Hz from 12:00:00
        for (int i = 0; i < s.length; i++)
            s[i] = base + i;
        w.append(new EquallySpacedTimeSeries(TimeMoment.parse("2021-03-01T12:00:00"), TimeSpan.MILLISECOND.multiply(10.0),
                new double[][] { s }));
        w.close();
    }

    @Test
    public void writesShotGathersAndReusesTheIndexCache() throws Exception {
        File dir = tmp.getRoot();
        File ms = tmp.newFolder("ms");
        writeMiniseed(new File(ms, "a.mseed"), "STAA", 0);
        writeMiniseed(new File(ms, "b.mseed"), "STAB", 100000);
        // The number before each shot time becomes the record number, and the number before each
        // station the trace number. Both receivers read channel p0 from 12:00 to 12:05.
        Files.write(new File(dir, "project.txt").toPath(), Arrays.asList(
                "# shots and receivers",
                "S s1 52.38 13.06 35 1 2021-03-01T12:01:00",
                "S s2 52.39 13.07 36 2 2021-03-01T12:01:55  # data ends after 5 s",
                "R r1 52.40 13.10 40 1 STAA p0 2021-03-01T12:00:00 2021-03-01T12:05:00",
                "R r2 52.41 13.11 41 2 STAB p0 2021-03-01T12:00:00 2021-03-01T12:05:00"));
        tmp.newFolder("out");
        tmp.newFolder("out2");

        // Ten seconds at 100 Hz give 1000 samples at 10000 µs, and each shot writes a gather named
        // csp_<shot>.segy.
        assertEquals(0, run(dir, "de.melrorio.gipp.tool.segy.MseedToSegy", "--project=project.txt", "--trace-length=10",
                "--output-dir=out", "--index-cache=index.cache", "ms"));
        float[][] csp1 = readSegy(new File(dir, "out/csp_1.segy"), 2, 1000, 10000, new int[] { 1, 1 }, new int[] { 1, 2 });
        // Shot 1 at 12:01:00 is 60 s in, so receiver 1's trace runs from sample 6000 to 6999, and
        // receiver 2's trace starts at 100000 + 6000.
        assertEquals(6000f, csp1[0][0], 0);
        assertEquals(6999f, csp1[0][999], 0);
        assertEquals(106000f, csp1[1][0], 0);
        // the second shot's traces are padded with their mean
        float[][] csp2 = readSegy(new File(dir, "out/csp_2.segy"), 2, 1000, 10000, new int[] { 2, 2 }, new int[] { 1, 2 });
        assertEquals(11999f, csp2[0][499], 0);
        // Shot 2 at 12:01:55 starts at sample 11500, but the data end at 11999, so only 500
        // samples exist. The rest is filled with their mean, (11500 + 11999) / 2 = 11749.5.
        assertEquals(11749.5f, csp2[0][500], 0);
        assertTrue(new File(dir, "index.cache").length() > 0);

        // no input paths: only the cached index can give the data
        assertEquals(0, run(dir, "de.melrorio.gipp.tool.segy.MseedToSegy", "--project=project.txt", "--trace-length=10",
                "--output-dir=out2", "--index-cache=index.cache", "--receiver-gather=2"));
        // The receiver gather crp_2 holds one trace per shot for receiver 2: record numbers 1 and
        // 2, trace number 2 in both.
        float[][] crp2 = readSegy(new File(dir, "out2/crp_2.segy"), 2, 1000, 10000, new int[] { 1, 2 }, new int[] { 2, 2 });
        assertEquals(106000f, crp2[0][0], 0);
        // Shot 2 at 115 s on STAB gives 100000 + 11500.
        assertEquals(111500f, crp2[1][0], 0);
    }

    @Test
    public void projectFileErrorsEndWithTheirExitCodes() throws Exception {
        File dir = tmp.getRoot();
        String main = "de.melrorio.gipp.tool.segy.MseedToSegy";
        Files.write(new File(dir, "overlap.txt").toPath(), Arrays.asList(
                "S s1 52.38 13.06 35 1 2021-03-01T12:01:00",
                "R r1 52.40 13.10 40 1 STAA p0 2021-03-01T12:00:00 2021-03-01T12:05:00",
                "R r2 52.41 13.11 41 2 STAA p0 2021-03-01T12:04:00 2021-03-01T12:06:00"));
        Files.write(new File(dir, "badline.txt").toPath(), Arrays.asList("S s1 52.38 13.06 high 1 2021-03-01T12:01:00"));
        // Without --project the tool exits with 64, and with a missing project file with 66.
        assertEquals(64, run(dir, main, "x.mseed"));
        assertEquals(66, run(dir, main, "--project=missing.txt", "x.mseed"));
        // Two receivers on STAA p0 whose windows share 12:04 to 12:05, and a shot line with a
        // non-numeric field, are both rejected with 78.
        assertEquals(78, run(dir, main, "--project=overlap.txt", "x.mseed"));
        assertEquals(78, run(dir, main, "--project=badline.txt", "x.mseed"));
    }

    @Test
    public void gatherListsSelectSinglesAndRanges() {
        MseedToSegy tool = new MseedToSegy(new String[0]);
        // A comma separates items, and a..b is an inclusive range.
        Selection<Integer> list = tool.parseIntegerRange("1,4..6");
        for (int i : new int[] { 1, 4, 5, 6 })
            assertTrue(list.contains(i));
        for (int i : new int[] { 0, 2, 3, 7 })
            assertFalse(list.contains(i));
        // An empty list selects every number.
        assertTrue(tool.parseIntegerRange("").contains(12345));
    }
}
