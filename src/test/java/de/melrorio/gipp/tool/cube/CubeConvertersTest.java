/*
 * Runs cube2mseed, cube2ascii and cubeinfo on a recording written before each test, and checks
 * their output files, standard output and exit codes. Tools that return normally run in this JVM
 * through stdout, which swaps System.out for a buffer and restores it afterwards. Cases that need
 * an exit code run in a child JVM built by ToolProcess, with standard error discarded and the
 * child killed once waitFor is done.
 */
package de.melrorio.gipp.tool.cube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.melrorio.gipp.common.seis.cube.CubeBytes;
import de.melrorio.gipp.common.seis.miniseed.Record;
import de.melrorio.gipp.tool.ToolProcess;

/**
 * cube2mseed, cube2ascii and cubeinfo on a 40 s, 3 channel recording of {@link CubeBytes}: the PPS
 * sample of second k (sample number 100 k) is tagged 2024-03-01 12:00:00 + k s - 0.3 s.
 */
public class CubeConvertersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File cube;

	/**
	 * Matches a tool's static main, so CubeToMseed::main and the others can be passed to stdout.
	 */
	interface Main {
		void main(String[] args) throws Exception;
	}

	/** Runs a tool's main in this JVM and returns its standard output. */
	static String stdout(Main tool, String... args) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The buffer stays in place only for the call; a tool that calls System.exit would end
		// this JVM, which is why exit codes use a child process.
		System.setOut(new PrintStream(out, true));
		try {
			tool.main(args);
		} finally {
			// Restored even when main throws, so later tests print to the real stream again.
			System.setOut(old);
		}
		return out.toString();
	}

	/** Runs a tool in a child JVM and returns its exit code. */
	static int exitCode(Class<?> tool, String... args) throws Exception {
		return exitCode(ProcessBuilder.Redirect.DISCARD, tool, args);
	}

	/** Runs a tool in a child JVM, its standard output going to out, and returns its exit code. */
	static int exitCode(ProcessBuilder.Redirect out, Class<?> tool, String... args) throws Exception {
		// Starts the tool's class by name with the tests' class path; standard error is dropped
		// and standard output goes to out.
		Process p = ToolProcess.builder(tool.getName(), args).redirectError(ProcessBuilder.Redirect.DISCARD).redirectOutput(out).start();
		try {
			return p.waitFor();
		} finally {
			// Also runs when waitFor is interrupted, so no child process outlives the test.
			p.destroyForcibly();
		}
	}

	@Before
	public void writeRecording() throws Exception {
		// A new 40 s, 3 channel recording for each test.
		cube = CubeBytes.recording(LocalDateTime.of(2024, 3, 1, 12, 0, 0), 3, 40).write(tmp.newFile("24030112.123"));
	}

	@Test
	public void cube2mseedWritesWindowPerChannel() throws Exception {
		File dir = tmp.newFolder("out");
		// A 5 s window from 12:00:10, written as INT-32 samples in 512-byte records.
		stdout(CubeToMseed::main, "--output-dir=" + dir, "--record-size=512", "--encoding=INT-32",
			"--trace-start=2024-03-01T12:00:10", "--trace-length=5", cube.getPath());
		for (int ch = 0; ch < 3; ch++) {
			// One file per channel, the suffix ending in the channel number; the name joins the
			// unit c0123 with the window start 24-03-01 12:00:10.
			File file = new File(dir, "c0123240301120010.pri" + ch);
			// Whole 512-byte records only.
			assertEquals(0, file.length() % 512);
			List<Double> samples = new ArrayList<>();
			try (InputStream in = new FileInputStream(file)) {
				Record record = new Record();
				while (record.read(in) > 0) {
					assertEquals(512, record.size());
					if (samples.isEmpty())
						assertEquals("2024-03-01T12:00:10.000000", record.getStartTime().toIsoString());
					for (double v : record.getSampleData())
						samples.add(v);
				}
			}
			// 5 s at 100 Hz is 500 samples.
			assertEquals(500, samples.size());
			// 12:00:10 is sample 1030 (11:59:59.7 + 10.3 s)
			for (int i = 0; i < 500; i++)
				assertEquals(CubeBytes.value(ch, 1030 + i), samples.get(i), 0.0);
		}
	}

	@Test
	public void cube2asciiWritesSamplesWithTimes() throws Exception {
		String[] lines = stdout(CubeToAscii::main, "--resample=NONE", cube.getPath()).split("\n");
		assertTrue(lines[3].contains("recording unit:  c0123"));
		// The first line after eight header lines is sample 0: value(ch, 0) = ch × 1000 - 10000
		// gives -10000, -9000 and -8000.
		assertEquals("2024-03-01  11:59:59.700000  -10000  -9000  -8000", lines[8]);
		// Sample 3800 at 11:59:59.7 + 38 s: 3800 × 37 = 140600, and 140600 % 20000 - 10000 =
		// -9400.
		assertEquals("2024-03-01  12:00:37.700000  -9400  -8400  -7400", lines[lines.length - 1]);
		// Eight header lines plus samples 0 to 3800, so the output stops at the PPS sample of
		// second 38, the last one that has a tag.
		assertEquals(8 + 3801, lines.length);

		lines = stdout(CubeToAscii::main, "--resample=NONE", "--format=CHANNEL1", cube.getPath()).split("\n");
		assertTrue(lines[0].contains("first sample: 2024-03-01 11:59:59.700000"));
		// Only the second channel: value(1, 0) = -9000, then value(1, 1) = 37 + 1000 - 10000 =
		// -8963.
		assertEquals("-9000", lines[1]);
		assertEquals("-8963", lines[2]);

		// a WNRO correction of one week
		lines = stdout(CubeToAscii::main, "--resample=NONE", "--format=DATA", "--wnro-correction=1", cube.getPath()).split("\n");
		// DATA prints no header lines, and every time moves seven days, from 2024-03-01 to
		// 2024-03-08.
		assertEquals("2024-03-08  11:59:59.700000  -10000  -9000  -8000", lines[0]);

		// a window opening days before the recording: one file for its one day
		File dir = tmp.newFolder("days");
		// 604800 s is one week from 27 February, but only 1 March holds data, so a single file
		// results, named from the first sample at 11:59:59.
		stdout(CubeToAscii::main, "--output-dir=" + dir, "--trace-start=2024-02-27T00:00:00", "--trace-length=604800", cube.getPath());
		assertEquals(Arrays.asList("c0123240301115959.txt"), Arrays.asList(dir.list()));
	}

	@Test
	public void cubeinfoDescribesFile() throws Exception {
		String info = stdout(CubeInfo::main, cube.getPath());
		assertTrue(info.contains("recording unit:  c0123"));
		assertTrue(info.contains("sample rate:  100 samples per second"));
		String summary = stdout(CubeInfo::main, "--format=SUMMARY", cube.getPath());
		// 40 s × 100 samples = 4000 sample blocks, less the 40 PPS blocks, gives 3960.
		assertTrue(summary.contains("plain sample blocks:  3960"));
		// One TAIP block per second.
		assertTrue(summary.contains("TAIP (GPS) blocks:  40"));
		String taip = stdout(CubeInfo::main, "--format=TAIP", cube.getPath());
		// The last TAIP block, second 39; GPS time is UTC plus 18 s: 12:00:39 + 18 s = 12:00:57.
		assertTrue(taip.contains("utc-time=2024-03-01T12:00:39.000 src-leap=+18s iers-leap=+18s gps-time=2024-03-01T12:00:57 lat=+52.38210 lon=+13.06450"));
		String debug = stdout(CubeInfo::main, "--format=DEBUG", cube.getPath());
		// The first PPS sample, holding the values of sample 0.
		assertTrue(debug.contains("PPS-SAMPLE  [-10000][-9000][-8000]"));
	}

	@Test
	public void cube2mseedTakesRecordingsUntilLeapListExpires() throws Exception {
		File dir = tmp.newFolder("leap");
		// Two recordings of the same unit, one year apart, in a folder of their own.
		File inside = CubeBytes.recording(LocalDateTime.of(2026, 9, 15, 8, 0, 0), 3, 40).write(new File(dir, "26091508.123"));
		File after = CubeBytes.recording(LocalDateTime.of(2027, 9, 15, 8, 0, 0), 3, 40).write(new File(dir, "27091508.123"));
		assertEquals(0, exitCode(CubeToMseed.class, "--output-dir=" + dir, inside.getPath()));
		// The exit code is not checked here; the listing below requires that no output appears for
		// the 2027 recording.
		exitCode(CubeToMseed.class, "--output-dir=" + dir, after.getPath());
		// Only the 2026 recording gives three channel files, named from its first sample at
		// 07:59:59.7.
		assertEquals(Arrays.asList("26091508.123", "27091508.123", "c0123260915075959.pri0", "c0123260915075959.pri1",
			"c0123260915075959.pri2"), Arrays.asList(dir.list()).stream().sorted().toList());
	}

	/**
	 * The timeout turns a tool that hangs on the cut file into a failed test rather than a blocked
	 * run.
	 */
	@Test(timeout = 20000)
	public void cubeinfoEndsOnFileCutInsideHeader() throws Exception {
		File cut = tmp.newFile("24030113.123"), out = tmp.newFile("out.txt");
		// Keeps the first 100 bytes, which end inside the header text.
		Files.write(cut.toPath(), Arrays.copyOf(Files.readAllBytes(cube.toPath()), 100));
		// The tool has already printed the file name when it exits with 99.
		assertEquals(99, exitCode(ProcessBuilder.Redirect.to(out), CubeInfo.class, cut.getPath()));
		assertTrue(new String(Files.readAllBytes(out.toPath())).contains("file name:  24030113.123"));
	}

	@Test
	public void errorCases() throws Exception {
		File text = tmp.newFile("notes.txt");
		Files.write(text.toPath(), "no Cube".getBytes());
		// Both no arguments and a value outside the format list end with 64.
		assertEquals(64, exitCode(CubeToMseed.class));
		assertEquals(64, exitCode(CubeToAscii.class, "--format=XYZ", cube.getPath()));
		// cubeinfo prints nothing for a file that is not a Cube recording.
		assertEquals("", stdout(CubeInfo::main, text.getPath()));
	}
}
