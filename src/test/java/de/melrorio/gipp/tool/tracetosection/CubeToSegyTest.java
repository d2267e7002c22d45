/*
 * Runs CubeToSegy in a child JVM on one generated cube recording, with a project of two shots and
 * two receivers, and reads back the Seismic Unix file it writes for each receiver. Both receivers
 * use unit c0123 and differ only in channel p0 and p1, so channel c of the recording lands in
 * crp_<c+1>.su. Every sample is compared with CubeBytes.value at the index the shot time selects.
 */
package de.melrorio.gipp.tool.tracetosection;

import static org.junit.Assert.assertEquals;

import de.melrorio.gipp.common.seis.cube.CubeBytes;
import de.melrorio.gipp.tool.ToolProcess;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CubeToSegyTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Two traces of 0.7 s per receiver, the second starting 50 ms after the first ends: the
     * first read ends right before a TAIP block, and the second must still find its samples.
     */
    @Test
    public void writesSeismicUnixReceiverGathersFromCubeFiles() throws Exception {
        File dir = tmp.getRoot();
        // unit c0123, 2 channels, 100 Hz; sample i is at 12:00:00 - 0.3 s + i * 10 ms
        CubeBytes.recording(LocalDateTime.of(2021, 3, 1, 12, 0, 0), 2, 120).write(new File(tmp.newFolder("cube"), "21030112.123"));
        Files.write(new File(dir, "project.txt").toPath(), Arrays.asList(
                "S s1 52.38 13.06 35 1 2021-03-01T12:01:00",
                "S s2 52.39 13.07 36 2 2021-03-01T12:01:00.75",
                "R r1 52.40 13.10 40 1 c0123 p0 2021-03-01T12:00:00 2021-03-01T12:05:00",
                "R r2 52.41 13.11 41 2 c0123 p1 2021-03-01T12:00:00 2021-03-01T12:05:00"));
        tmp.newFolder("out");
        Process p = ToolProcess.builder(CubeToSegy.class.getName(), "--project=project.txt", "--receiver-gather",
                "--trace-length=0.7", "--segy-format=SUXDR", "--output-dir=out", "cube")
                .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "log.txt")).start();
        assertEquals(0, p.waitFor());

        for (int channel = 0; channel < 2; channel++) {
            ByteBuffer su = ByteBuffer.wrap(Files.readAllBytes(new File(dir, "out/crp_" + (channel + 1) + ".su").toPath()));
            // These files have no 3600-byte file header: just two traces, each a 240-byte header
            // plus 70 four-byte samples (0.7 s at 100 Hz).
            assertEquals(2 * (240 + 70 * 4), su.capacity());
            // shot s1 in UTM zone 33 as whole metres
            assertEquals(367955, su.getInt(72));
            assertEquals(5805075, su.getInt(76));
            // With sample i at -0.3 s + i x 10 ms, shot s1 at 60 s gives i = 60.3 / 0.01 = 6030,
            // and shot s2 at 60.75 s gives 6105.
            int[] firstSample = { 6030, 6105 };
            for (int t = 0; t < 2; t++) {
                int pos = t * (240 + 70 * 4);
                // The record number is the shot number and the trace number is the receiver
                // number. Offset 116 holds the 10000 µs interval.
                assertEquals(t + 1, su.getInt(pos + 8));
                assertEquals(channel + 1, su.getInt(pos + 12));
                assertEquals(70, su.getShort(pos + 114));
                assertEquals(10000, su.getShort(pos + 116));
                for (int j = 0; j < 70; j++)
                    assertEquals(CubeBytes.value(channel, firstSample[t] + j), su.getFloat(pos + 240 + 4 * j), 0);
            }
        }
    }
}
