/*
 * Writes one miniSEED file holding two channels of the same 3000-sample random walk, then runs
 * each miniSEED tool on it in a separate JVM. Each test checks exit codes, printed text and
 * written files. writeInput runs before every test, so each test gets a fresh input file and an
 * empty out folder in a new temporary folder. run stores the child's standard output in the stdout
 * field, which the assertions after each call read. read and samples parse written files back into
 * records and one sample array, so outputs can be compared with values.
 */
package de.melrorio.gipp.tool.miniseed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.melrorio.gipp.common.seis.EquallySpacedTimeSeries;
import de.melrorio.gipp.common.seis.miniseed.EncodingFormat;
import de.melrorio.gipp.common.seis.miniseed.MiniseedTraceWriter;
import de.melrorio.gipp.common.seis.miniseed.Record;
import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.common.time.TimeSpan;
import de.melrorio.gipp.tool.ToolProcess;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs each miniSEED tool from its main on two channels (Steim-1 HHZ, Steim-2 HHN) written by the project's writer. */
public class MiniseedToolsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * 3000 samples at 100 Hz span 30 s, from 05:06:07.000 to 05:06:36.990.
     */
    private static final int N = 3000;
    private final double[] values = new double[N];
    private File input;
    private File out;
    private String stdout;

    @Before
    public void writeInput() throws Exception {
        // The fixed seed gives the same walk on every run, so exact sample values can be asserted.
        Random random = new Random(7);
        // values[0] stays 0. Each step adds a value in [-100, 99], and every hundredth step adds
        // one in [-1000000, 999999], so the data mix small and large differences for the Steim
        // encoders.
        for (int i = 1; i < N; i++)
            values[i] = values[i - 1] + random.nextInt(i % 100 == 0 ? 2000000 : 200) - (i % 100 == 0 ? 1000000 : 100);
        input = tmp.newFile("in.mseed");
        out = tmp.newFolder("out");
        FileOutputStream os = new FileOutputStream(input);
        // Both channels go onto one stream in turn, so the file holds all HHZ records followed by
        // all HHN records. mseedrecover relies on this order when it joins its outputs.
        for (String channel : new String[] {"HHZ", "HHN"}) {
            MiniseedTraceWriter w = MiniseedTraceWriter.newStreamWriter(os, "ST01", channel, "XX", "");
            w.setEncoding(channel.equals("HHZ") ? EncodingFormat.STEIM_1 : EncodingFormat.STEIM_2);
            // The 512-byte size fixes the record offsets that mseedrecover cuts at.
            w.setRecordSize(512);
            w.append(new EquallySpacedTimeSeries(TimeMoment.parse("2021-03-04T05:06:07.000000"),
                    TimeSpan.parse("0.01"), new double[][] {values}));
            w.close();
        }
        os.close();
    }

    /** Runs a tool's main in a child JVM (it calls System.exit), keeps its stdout and returns the exit code. */
    private int run(String tool, String... args) throws Exception {
        // Every call overwrites the same stdout.txt and the stdout field, so assertions must read
        // stdout before the next run.
        File log = new File(tmp.getRoot(), "stdout.txt");
        int rc = ToolProcess.builder("de.melrorio.gipp.tool.miniseed." + tool, args).directory(tmp.getRoot()).redirectOutput(log)
                .redirectError(new File(tmp.getRoot(), "stderr.txt")).start().waitFor();
        stdout = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        return rc;
    }

    private static List<Record> read(File file) throws Exception {
        List<Record> records = new ArrayList<Record>();
        try (InputStream in = new FileInputStream(file)) {
            Record r = new Record();
            // The loop ends when read returns -1. A new Record is made after each successful read,
            // so the list holds distinct objects.
            while (r.read(in) != -1) {
                records.add(r);
                r = new Record();
            }
        }
        return records;
    }

    private static double[] samples(List<Record> records) throws Exception {
        double[] result = new double[0];
        for (Record r : records) {
            double[] s = r.getSampleData();
            // The array grows by each record's sample count, and the new samples are copied to its
            // end, keeping record order.
            result = Arrays.copyOf(result, result.length + s.length);
            System.arraycopy(s, 0, result, result.length - s.length, s.length);
        }
        return result;
    }

    @Test
    public void mseedinfo() throws Exception {
        // Counting records with the project's own reader gives the number of lines INDEX must
        // print.
        int records = read(input).size();
        assertEquals(0, run("MseedInfo", "--format=SUMMARY", input.getPath()));
        // The HHZ summary line shows 8 records and 3000 samples at 100 Hz for the Steim-1 channel.
        assertEquals("XX,   ,  ST01, HHZ, 2021-03-04 05:06:07.000000 to 2021-03-04 05:06:36.990000,      "
                + "8 records, 100.00 Hz,       3000 samples", stdout.split("\n")[0]);
        assertTrue(stdout.split("\n")[1].startsWith("XX,   ,  ST01, HHN, "));
        assertEquals(0, run("MseedInfo", "--format=INDEX", input.getPath()));
        // INDEX prints one line per record, across both channels.
        assertEquals(records, stdout.split("\n").length);
        assertTrue(stdout.startsWith("#000001:  ST01, HHZ, 2021-03-04 05:06:07.000000 to "));
        // NONE is not accepted as a format and gives exit code 64.
        assertEquals(64, run("MseedInfo", "--format=NONE", input.getPath()));
    }

    @Test
    public void mseed2ascii() throws Exception {
        assertEquals(0, run("MseedToAscii", "--format=DATA", input.getPath()));
        String[] lines = stdout.split("\n");
        // DATA prints one line per sample for both channels, so 2 x 3000 lines. lines[1] is the
        // second HHZ sample at 07.010, and the last line is the last HHN sample at 36.990.
        assertEquals(2 * N, lines.length);
        // The walk holds whole numbers only, so the long cast matches the printed value.
        assertEquals("2021-03-04  05:06:07.010000  " + (long) values[1], lines[1]);
        assertEquals("2021-03-04  05:06:36.990000  " + (long) values[N - 1], lines[2 * N - 1]);
        assertEquals(0, run("MseedToAscii", "--format=HEADER", input.getPath()));
        assertTrue(stdout.contains("#            station: ST01\n#            network: XX\n#            channel: HHN"));
        // HEADER prints a block for each channel, so HHN's names and HHZ's Steim-1 encoding both
        // appear.
        assertTrue(stdout.contains("#    sample encoding: STEIM_1"));
        // An output directory that does not exist gives exit code 64.
        assertEquals(64, run("MseedToAscii", "--output-dir=" + new File(out, "missing"), input.getPath()));
    }

    @Test
    public void mseed2mseed() throws Exception {
        File rules = tmp.newFile("rules.txt");
        // The rule maps ST01 HHZ with any network, location and time to channel BHZ, network GE
        // and location 00, keeping the station (*).
        Files.write(rules.toPath(), "# sta chan net loc after before | sta chan net loc\nST01 HHZ * * * * * BHZ GE 00\n"
                .getBytes(StandardCharsets.US_ASCII));
        // The expected names show that --set-station applies only to the HHN records chosen by
        // --match-channel, while HHZ is renamed by the rule. Both channels are recoded as Steim-2
        // in 1024-byte records.
        assertEquals(0, run("MseedToMseed", "--output-dir=" + out, "--rules=" + rules, "--match-channel=HHN",
                "--set-station=NEW", "--encoding=STEIM-2", "--record-size=1024", input.getPath()));
        // Output names are the lowercase station, the start as yymmddHHMMSS, and the lowercase
        // channel as extension.
        List<Record> bhz = read(new File(out, "st01210304050607.bhz"));
        List<Record> hhn = read(new File(out, "new210304050607.hhn"));
        assertEquals(2, out.list().length);
        for (List<Record> records : Arrays.asList(bhz, hhn)) {
            // Recoding must keep every sample exactly (tolerance 0).
            assertArrayEquals(values, samples(records), 0);
            assertEquals(1024, records.get(0).size());
            assertEquals(EncodingFormat.STEIM_2, records.get(0).getCodec());
        }
        assertEquals("GE", bhz.get(0).getNetworkId());
        assertEquals("00", bhz.get(0).getLocationId());
        // HHN matches no rule, so it keeps network XX.
        assertEquals("XX", hhn.get(0).getNetworkId());
    }

    @Test
    public void mseedrecover() throws Exception {
        byte[] data = Files.readAllBytes(input.toPath());
        byte[] garbage = new byte[512];
        new Random(3).nextBytes(garbage);
        ByteArrayOutputStream damaged = new ByteArrayOutputStream();
        // The damaged file is 512 random bytes, then the first 4096 input bytes, more random
        // bytes, then everything from byte 2048 on, then 300 random bytes. The four records
        // between bytes 2048 and 4095 therefore appear twice.
        damaged.write(garbage);
        damaged.write(data, 0, 4096);
        damaged.write(garbage);
        damaged.write(data, 2048, data.length - 2048); // four records twice
        damaged.write(garbage, 0, 300);
        File file = tmp.newFile("damaged.mseed");
        Files.write(file.toPath(), damaged.toByteArray());

        assertEquals(0, run("MseedRecover", "--output-dir=" + out, file.getPath()));
        ByteArrayOutputStream recovered = new ByteArrayOutputStream();
        recovered.write(Files.readAllBytes(new File(out, "st01210304050607.hhz").toPath()));
        recovered.write(Files.readAllBytes(new File(out, "st01210304050607.hhn").toPath()));
        // Recovery skips the random bytes and keeps each record once, so the HHZ file followed by
        // the HHN file equals the input byte for byte.
        assertArrayEquals(data, recovered.toByteArray());
        // A negative start offset gives exit code 64.
        assertEquals(64, run("MseedRecover", "--start-offset=-1", file.getPath()));

        // the offsets count from the start of each input file: the first record of the later file is recovered
        File late = tmp.newFile("late.mseed");
        Files.write(late.toPath(), damaged.toByteArray());
        File both = tmp.newFolder("both");
        // In the window 0 to 600, the input's first record starts at byte 0. The later file's
        // first record starts at byte 512, after its leading random bytes. Both fall inside only
        // because offsets restart with each file.
        assertEquals(0, run("MseedRecover", "--output-dir=" + both, "--start-offset=0", "--stop-offset=600", input.getPath(),
                late.getPath()));
        assertEquals(3, both.list().length);
    }

    @Test
    public void mseedrename() throws Exception {
        assertEquals(0, run("MseedRename", "--output-dir=" + out, "--template=%N/%S/%Y-%j/%C_%H%M%s.%r.%e", "--dry-run",
                input.getPath()));
        // --dry-run must leave the output folder empty.
        assertEquals(0, out.list().length);
        assertEquals(0, run("MseedRename", "--output-dir=" + out, "--template=%N/%S/%Y-%j/%C_%H%M%s.%r.%e",
                "--transfer-mode=MOVE", input.getPath()));
        // The path traces the template: %N is XX, %S is ST01, %Y-%j is 2021-063 (31 + 28 + 4 = day
        // 63), %C is HHZ, %H%M%s is 050607, %r is the rate 100 and %e is mseed.
        assertTrue(new File(out, "XX/ST01/2021-063/HHZ_050607.100.mseed").isFile());
        // MOVE removes the source file.
        assertFalse(input.exists());
        // Without input files the tool exits with 66.
        assertEquals(66, run("MseedRename", "--output-dir=" + out));
    }

    @Test
    public void mseed2pdas() throws Exception {
        assertEquals(0, run("MseedToPdas", "--output-dir=" + out, input.getPath()));
        // One output file per channel, HHZ first, then HHN.
        String[] names = {"p1999153.063", "p2999153.063"};
        for (int c = 0; c < 2; c++) {
            byte[] pdas = Files.readAllBytes(new File(out, names[c]).toPath());
            String text = new String(pdas, StandardCharsets.US_ASCII);
            // Binary samples start right after the DATA line and its six bytes, CRLF included.
            int data = text.indexOf("DATA\r\n") + 6;
            // Header lines end in CRLF. The DATASET value is the file name's first eight
            // characters upper-cased, followed by 063.
            assertTrue(text.startsWith("DATASET " + names[c].substring(0, 8).toUpperCase() + "063\r\nFILE_TYPE LONG\r\n"));
            // DATE is month-day-year of the start, 4 March 2021.
            assertTrue(text.contains("SIGNAL " + (c == 0 ? "HHZ" : "HHN") + "\r\nDATE 03-04-21\r\nTIME 05:06:07.000"));
            ByteBuffer b = ByteBuffer.wrap(pdas, data, pdas.length - data).order(ByteOrder.LITTLE_ENDIAN);
            // The rest of the file is exactly 3000 little-endian 32-bit integers (12000 bytes),
            // equal to values in order.
            assertEquals(4 * N, b.remaining());
            for (int i = 0; i < N; i++)
                assertEquals(values[i], b.getInt(), 0);
        }
    }
}
