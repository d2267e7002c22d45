package de.melrorio.gipp.common.seis.cube;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Builds Cube recordings block by block: a type byte (0x80..0xFE) followed by 7-bit content bytes.
 * <p>
 * {@link #recording} lays out a data-recorder file: the header, then one second after another 100
 * samples (the first one at the PPS edge, 0x90) and, right before the next PPS sample, a TAIP block
 * with the time of the last PPS sample and a delay block. The PPS sample of second k is tagged at
 * {@code start + k s + TAG_SHIFT_MS}; the last PPS sample gets no tag.
 */
public class CubeBytes {

	/** Tag time minus TAIP time: delay (5034 counts = 12290 us) minus FIR delay (ADS1282, linear, 100 Hz: 312290 us). */
	public static final int TAG_SHIFT_MS = -300;
	/** Delay block counts giving 12290 us. */
	public static final int DELAY_COUNTS = 5034;

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/** Appends a block with the given type and content bytes. */
	public CubeBytes block(int type, int... content) {
		out.write(type);
		for (int b : content)
			out.write(b & 0x7F);
		return this;
	}

	/** Appends a text block. */
	public CubeBytes text(int type, String text) {
		out.write(type);
		byte[] b = text.getBytes(StandardCharsets.US_ASCII);
		out.write(b, 0, b.length);
		return this;
	}

	/** Header fields of a 100 Hz ADS1282 recording (linear phase) of unit 123 starting at the given time. */
	public static String headerFields(int channels, LocalDateTime start) {
		return "GIPP_V=C1.6_10AE_01_4;DEV_NO=123;E_NAME=test;DAT_NO=1;CH_NUM=" + channels
			+ ";S_RATE=100;P_AMPL=16;C_MODE=0;A_CHOP=0;ACQ_ON=1;A_PHAS=0;D_FILT=31;A_FILT=0;GPS_ON=1;GPS_PO=0"
			+ ";S_DATE=" + start.format(DateTimeFormatter.ofPattern("yy-MM-dd"))
			+ ";S_TIME=" + start.format(DateTimeFormatter.ofPattern("HH:mm:ss")) + ";";
	}

	/** Appends a data-recorder sample block (0x90 at a PPS edge, else 0x80), 24-bit values. */
	public CubeBytes sample(boolean pps, int... values) {
		out.write(pps ? 0x90 : 0x80);
		for (int v : values) {
			out.write((v >> 17) & 0x7F);
			out.write((v >> 10) & 0x7F);
			out.write((v >> 3) & 0x7F);
			out.write(v & 0x07);
		}
		return this;
	}

	/** Appends an event-recorder sample block (0x98 at a PPS edge, else 0x88). */
	public CubeBytes erSample(boolean pps, boolean trigger, boolean rec, int a, int b) {
		int ra = a + 32767, rb = b + 32767;
		out.write(pps ? 0x98 : 0x88);
		out.write((trigger ? 0x40 : 0) | (rec ? 0x10 : 0) | ((ra & 3) << 2) | (rb & 3));
		out.write((ra >> 9) & 0x7F);
		out.write((ra >> 2) & 0x7F);
		out.write((rb >> 9) & 0x7F);
		out.write((rb >> 2) & 0x7F);
		return this;
	}

	/** Appends a TAIP block (UTC time of the last PPS, 18 s GPS-UTC offset, fresh position 52.38210 N 13.06450 E). */
	public CubeBytes taip(LocalDateTime utc) {
		return text(0xA0, ">RTM" + utc.format(DateTimeFormatter.ofPattern("HHmmss")) + "000"
			+ utc.format(DateTimeFormatter.ofPattern("ddMMyyyy")) + "18108100000<"
			+ ">RPV12345+5238210+0130645000000012<");
	}

	/** Appends a delay block (0xB0). */
	public CubeBytes delay(int counts) {
		return block(0xB0, counts >> 7, counts);
	}

	/** Appends a trailer (0xE0) and the end-of-file block (0xEF). */
	public CubeBytes trailer(LocalDateTime end) {
		text(0xE0, "E_DATE=" + end.format(DateTimeFormatter.ofPattern("yy-MM-dd"))
			+ ";E_TIME=" + end.format(DateTimeFormatter.ofPattern("HH:mm:ss")) + ";D_VOLT=12000;E_VOLT=11900;");
		return block(0xEF);
	}

	/** Sample value of a channel at a sample number, as {@link #recording} writes it. */
	public static int value(int channel, int sample) {
		return (sample * 37 + channel * 1000) % 20000 - 10000;
	}

	/**
	 * Appends one second of a data-recorder file: 100 samples of {@link #value} from sample number
	 * {@code first} on (the first one at the PPS edge), then the TAIP block with the time of that PPS
	 * sample and a delay block.
	 */
	public CubeBytes second(int channels, int first, LocalDateTime pps) {
		int[] v = new int[channels];
		for (int i = first; i < first + 100; i++) {
			for (int ch = 0; ch < channels; ch++)
				v[ch] = value(ch, i);
			sample(i == first, v);
		}
		return taip(pps).delay(DELAY_COUNTS);
	}

	/** A data-recorder file: header, {@code seconds} seconds (see {@link #second}), trailer. */
	public static CubeBytes recording(LocalDateTime start, int channels, int seconds) {
		CubeBytes c = new CubeBytes().text(0xF0, headerFields(channels, start));
		for (int s = 0; s < seconds; s++)
			c.second(channels, s * 100, start.plusSeconds(s));
		return c.trailer(start.plusSeconds(seconds));
	}

	public byte[] bytes() {
		return out.toByteArray();
	}

	/** Writes the bytes to a file and returns it. */
	public File write(File file) throws IOException {
		try (FileOutputStream f = new FileOutputStream(file)) {
			f.write(bytes());
		}
		return file;
	}
}
