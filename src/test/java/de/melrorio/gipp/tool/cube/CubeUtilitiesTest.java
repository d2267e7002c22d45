/*
 * Drives the cube command-line tools through their main methods on recordings that CubeBytes
 * builds byte by byte in a temporary folder, and checks their printed text, written files and exit
 * codes. The stdout and exitCode helpers come from CubeConvertersTest, so each tool's printed
 * output is read as one string. The checksum test depends on its own order of steps: it adds a
 * checksum and verifies it, then corrupts and restores one byte, then removes the block and
 * expects the original bytes back.
 */
package de.melrorio.gipp.tool.cube;

import static de.melrorio.gipp.tool.cube.CubeConvertersTest.exitCode;
import static de.melrorio.gipp.tool.cube.CubeConvertersTest.stdout;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.zip.CRC32;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.melrorio.gipp.common.seis.cube.CubeBytes;

/** cubesum, cubeinspect, cubeaux and cubeevent on recordings of {@link CubeBytes}. */
public class CubeUtilitiesTest {

	private static final LocalDateTime START = LocalDateTime.of(2024, 3, 1, 12, 0, 0);

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void cubesumAddsVerifiesAndRemovesChecksum() throws Exception {
		File cube = CubeBytes.recording(START, 3, 2).write(tmp.newFile("24030112.123"));
		File dir = tmp.newFolder("sum"), back = tmp.newFolder("back");
		// A fresh recording has no checksum block, so verification reports n/a instead of a
		// failure.
		assertTrue(stdout(CubeSum::main, cube.getPath()).endsWith("24030112.123 : n/a  (Cube data does not contain checksum information.)\n"));

		stdout(CubeSum::main, "--add", "--output-dir=" + dir, cube.getPath());
		File summed = new File(dir, cube.getName());
		byte[] bytes = Files.readAllBytes(summed.toPath());
		// CRC-32 of all bytes from the header up to the checksum block, which stands before the end-of-file block
		int block = bytes.length - 17;
		CRC32 crc = new CRC32();
		crc.update(bytes, 0, block);
		// The 17 bytes are the formatted block: one delimiter byte, the seven characters of
		// CRC-32=, eight hex digits and a closing delimiter byte. ISO-8859-1 maps each byte to one
		// char, so the two non-ASCII delimiters compare directly with the format string.
		assertEquals(String.format("\u00ecCRC-32=%08x\u00ef", crc.getValue()),
			new String(bytes, block, 17, StandardCharsets.ISO_8859_1));
		assertTrue(stdout(CubeSum::main, summed.getPath()).endsWith(" : okay\n"));
		// The SUMMARY format counts checksum blocks, so a single --add must give exactly one.
		assertTrue(stdout(CubeInfo::main, "--format=SUMMARY", summed.getPath()).contains("checksum blocks:  1"));

		// Flipping one bit at offset 1000, inside the checksummed range, must make verification
		// fail. The second flip restores the byte, so the removal below starts from a correctly
		// summed file.
		bytes[1000] ^= 0x01;
		Files.write(summed.toPath(), bytes);
		assertTrue(stdout(CubeSum::main, summed.getPath()).endsWith(" : FAIL  (Checksum mismatch!)\n"));
		bytes[1000] ^= 0x01;
		Files.write(summed.toPath(), bytes);

		stdout(CubeSum::main, "--remove", "--output-dir=" + back, summed.getPath());
		// Removing the block that --add wrote gives back the original file byte for byte.
		assertArrayEquals(Files.readAllBytes(cube.toPath()), Files.readAllBytes(new File(back, cube.getName()).toPath()));
		// Asking for --add and --remove together ends with exit code 64.
		assertEquals(64, exitCode(CubeSum.class, "--add", "--remove", cube.getPath()));
	}

	@Test
	public void cubesumWritesEveryFileToStandardOutput() throws Exception {
		File first = CubeBytes.recording(START, 3, 2).write(tmp.newFile("24030112.123"));
		File second = CubeBytes.recording(START.plusHours(1), 3, 2).write(tmp.newFile("24030113.123"));
		ByteArrayOutputStream both = new ByteArrayOutputStream();
		both.write(Files.readAllBytes(first.toPath()));
		both.write(Files.readAllBytes(second.toPath()));
		// Without --output-dir, --remove writes each file's resulting bytes to standard output in
		// argument order. These files carry no checksum, so the output equals the two files
		// joined.
		assertEquals(both.toString(), stdout(CubeSum::main, "--remove", first.getPath(), second.getPath()));
	}

	@Test
	public void cubeinspectReportsAndRepairsBufferOverrun() throws Exception {
		// Three samples are built by hand. The second carries the 24-bit limits 8388607 and
		// -8388608 on its first two channels. The two blocks before the third sample make up the
		// single overrun the report expects, with three lost samples.
		File cube = new CubeBytes().text(0xF0, CubeBytes.headerFields(3, START))
			.sample(true, 1, 2, 3).sample(false, 8388607, -8388608, 5)
			.block(0xC0, 1).block(0xC2, 0, 0, 3)
			.sample(false, 4, 5, 6).trailer(START.plusSeconds(1)).write(tmp.newFile("24030112.123"));
		String report = stdout(CubeInspect::main, cube.getPath());
		assertTrue(report.contains("number of samples:  3"));
		// Clipped values are counted per channel: only the first two channels reach a limit. Only
		// one sample holds clipped values.
		assertTrue(report.contains("clipped values count:         1         1         0"));
		assertTrue(report.contains("buffer overruns:  1  (3 lost samples)"));
		assertTrue(report.contains("clipped samples:  1"));

		File dir = tmp.newFolder("repaired");
		stdout(CubeInspect::main, "--repair-buffer-overrun", "--output-dir=" + dir, cube.getPath());
		// The repaired copy gets .modified before the extension. In the DEBUG dump, the three lost
		// samples come back as zero samples #4 to #6, between the clipped sample and the last one.
		String dump = stdout(CubeInfo::main, "--format=DEBUG", new File(dir, "24030112.modified.123").getPath());
		assertTrue(dump.contains("SAMPLE    [8388607][-8388608][5]\n#0000000004    SAMPLE    [0][0][0]\n"
			+ "#0000000005    SAMPLE    [0][0][0]\n#0000000006    SAMPLE    [0][0][0]\n#0000000007    SAMPLE    [4][5][6]\n"));
	}

	@Test
	public void cubeauxListsChannelsWithTimes() throws Exception {
		CubeBytes c = new CubeBytes().text(0xF0, CubeBytes.headerFields(3, START));
		// Each pass adds one second of data. At second 10, three auxiliary blocks follow, so their
		// lines carry the time 12:00:10.
		for (int s = 0; s < 35; s++) {
			c.second(3, s * 100, START.plusSeconds(s));
			if (s == 10) // 25.00 Celsius, 12.456 V, AUX text "HI"
				c.block(0xCE, 0, 19, 68).block(0xC8, 0, 97, 40).block(0xD1, 0x44, 'H', 'I');
		}
		File cube = c.trailer(START.plusSeconds(35)).write(tmp.newFile("24030112.123"));
		String all = stdout(CubeAux::main, cube.getPath());
		// The first output line is the GPS fix in the data that CubeBytes wrote, at the recording
		// start.
		assertTrue(all.startsWith("2024-03-01 12:00:00  c0123  +52.382100  +13.064500  no-data   8  3D-GPS\n"));
		assertTrue(all.contains("2024-03-01 12:00:10  c0123   25.00 Celsius\n"));
		// The 12.456 V reading is printed rounded to two decimals.
		assertTrue(all.contains("2024-03-01 12:00:10  c0123   12.46 Volt\n"));
		assertTrue(all.contains("2024-03-01 12:00:10  c0123  HI\n"));
		// --channel=TEMP keeps only the temperature line.
		assertEquals("2024-03-01 12:00:10  c0123   25.00 Celsius\n", stdout(CubeAux::main, "--channel=TEMP", cube.getPath()));
	}

	@Test
	public void cubeeventListsEventsSamplesAndBattery() throws Exception {
		// Prefixing GIPP=ER; and swapping the version field turn the two-channel header into the
		// kind CubeEvent reads. The file also takes the .Q12 extension.
		String header = "GIPP=ER;" + CubeBytes.headerFields(2, START).replace("C1.6_10AE_01_4", "ER1.0_10AE");
		CubeBytes c = new CubeBytes().text(0xF0, header);
		for (int s = 0; s < 35; s++) {
			for (int i = 0; i < 100; i++) {
				// Each second has 100 samples, and only i == 0 gets the first flag. Sample 50 of
				// second 5 gets the second flag and is followed by a 0xB8 block. The first two
				// samples of second 6 get the third flag; these are the lines the REC format
				// lists.
				c.erSample(i == 0, s == 5 && i == 50, s == 6 && i < 2, i - 50, -i);
				if (s == 5 && i == 50)
					c.block(0xB8, 0, 0, 0);
			}
			c.taip(START.plusSeconds(s));
			if (s == 7)
				c.block(0xC8, 0, 97, 40);
		}
		File er = c.trailer(START.plusSeconds(35)).write(tmp.newFile("24030112.Q12"));
		// the PPS sample of second k is tagged at 12:00:00 + k s - 0.31229 s (FIR delay, no delay block)
		String[] events = stdout(CubeEvent::main, er.getPath()).split("\n");
		// The four lines are three header lines and one line for the single event.
		assertEquals(4, events.length);
		assertTrue(events[3].matches("Event #1    2024-03-01T12:00:0\\d\\.\\d{6}   \\(GPS ok\\)"));
		// Second 6 starts at 12:00:06 - 0.31229 s = 12:00:05.687710, and its next sample follows
		// 10 ms later. For i = 0 and 1, the values i - 50 and -i give -50, 0 and -49, -1.
		assertEquals(Arrays.asList("2024-03-01T12:00:05.687710     -50       0  1  0", "2024-03-01T12:00:05.697710     -49      -1  1  0"),
			Arrays.asList(stdout(CubeEvent::main, "--format=REC", er.getPath()).split("\n")).subList(3, 5));
		String[] all = stdout(CubeEvent::main, "--format=ALL", er.getPath()).split("\n");
		assertEquals(3 + 3500, all.length);
		// ALL lists all 35 x 100 samples after three header lines. Sample 50 of second 5 lies at
		// 12:00:05 - 0.31229 s + 0.5 s = 12:00:05.187710, with values 0 and -50 and only the event
		// flag set.
		assertEquals("2024-03-01T12:00:05.187710       0     -50  0  1", all[3 + 550]);
		// The 0xC8 block written after second 7 is reported as the battery voltage at 12:00:07.
		assertTrue(stdout(CubeEvent::main, "--format=BATTERY", er.getPath()).endsWith("2024-03-01 12:00:07  battery  12.46V\n"));

		File cube = CubeBytes.recording(START, 3, 2).write(tmp.newFile("24030112.123"));
		// A plain recording from CubeBytes.recording yields no output at all.
		assertEquals("", stdout(CubeEvent::main, cube.getPath()));
	}
}
