package de.melrorio.gipp.common.time;

import de.melrorio.gipp.common.file.FileUtils;
import de.melrorio.gipp.common.platform.PlatformInfo;
import de.melrorio.gipp.common.string.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Logger;

/**
 * This is a utility class to allow access to the leap seconds list.
 */
public class LeapSecondInfo {
	/**
	 * The value for the TAI-UTC offset when it was introduced as 10 seconds.
	 */
	static final int INITIAL_UTC_TAI_OFFSET = 10;

	/**
	 * The default logger object.
	 */
	static final Logger log = Logger.getLogger(LeapSecondInfo.class.getName());

	/**
	 * The name of the evironment variable that can indicate the location of a
	 * leap-seconds.list file.
	 */
	private static final String LEAP_SECONDS_ENVIRONMENT = "GIPPTOOLS_LEAP";

	/**
	 * The default name of a leap-seconds.list file.
	 */
	private static final String DEFAULT_LEAP_SECONDS_FILENAME = "leap-seconds.list";

	/**
	 * The filesystem locations where a file with leap second list can be found.
	 */
	private static final List<File> LEAP_SECONDS_FILES = Arrays.asList(new File[] {
			new File(System.getProperty("user.dir"), DEFAULT_LEAP_SECONDS_FILENAME),
			new File(System.getProperty("user.home"), ".gipp" + File.separator + DEFAULT_LEAP_SECONDS_FILENAME),
			new File(System.getProperty("user.home"), "gipp" + File.separator + DEFAULT_LEAP_SECONDS_FILENAME),
			new File(System.getProperty("user.home"), "GIPP" + File.separator + DEFAULT_LEAP_SECONDS_FILENAME),
			new File(System.getProperty("user.home"), DEFAULT_LEAP_SECONDS_FILENAME),
			new File(PlatformInfo.getUserPrefsDirectory(), ".gipp" + File.separator + DEFAULT_LEAP_SECONDS_FILENAME),
			new File(PlatformInfo.getUserPrefsDirectory(), "gipp" + File.separator + DEFAULT_LEAP_SECONDS_FILENAME),
			new File(PlatformInfo.getUserPrefsDirectory(), "GIPP" + File.separator + DEFAULT_LEAP_SECONDS_FILENAME),
			new File(PlatformInfo.getUserPrefsDirectory(), DEFAULT_LEAP_SECONDS_FILENAME), new File(PlatformInfo
					.getUserPrefsDirectory(), "de.melrorio.gipp" + File.separator + DEFAULT_LEAP_SECONDS_FILENAME),
			new File(PlatformInfo.getSharedPrefsDirectory(), "gipp" + File.separator + DEFAULT_LEAP_SECONDS_FILENAME),
			new File(PlatformInfo.getSharedPrefsDirectory(), "GIPP" + File.separator + DEFAULT_LEAP_SECONDS_FILENAME),
			new File(PlatformInfo.getSharedPrefsDirectory(), DEFAULT_LEAP_SECONDS_FILENAME),
			new File(PlatformInfo.getJarDirectory(LeapSecondInfo.class).getParentFile(), "config" + File.separator
					+ DEFAULT_LEAP_SECONDS_FILENAME) });

	/**
	 * The potential locations of leap second list resource files within the
	 * JAR from which this class has been loaded.
	 */
	private static final String[] LEAP_SECONDS_RESOURCES = { "/resources/" + DEFAULT_LEAP_SECONDS_FILENAME,
			"/config/" + DEFAULT_LEAP_SECONDS_FILENAME, "/etc/" + DEFAULT_LEAP_SECONDS_FILENAME,
			"/de/melrorio/gipp/common/time/resources/" + DEFAULT_LEAP_SECONDS_FILENAME,
			"resources/" + DEFAULT_LEAP_SECONDS_FILENAME };

	/**
	 * Singleton instance. Carrier of all information about leap seconds.
	 */
	private static volatile LeapSecondInfo leapSecondInfoInstance = null;

	/**
	 * The list of leap second event times, ordered so that the newest events
	 * come first.
	 */
	private final SortedSet<LeapSecondEntry> leapSecondEvents = new TreeSet<>(new NewestFirstComparator());

	/**
	 * The time moment until which the leap second list should be valid and
	 * usable. <code>null</code> means that there is no data available on this
	 * matter.
	 */
	private TimeMoment listExpiration = null;

	/**
	 * The time moment at which the leap second list has been created and last
	 * updated to the best of our knowledge. <code>null</code> means that there
	 * is no data available on this matter.
	 */
	private TimeMoment lastListUpdate = null;

	/**
	 * The textual info where the currently loaded leap second list has been
	 * found. This information is of interest if there are more location where
	 * lists are searched for. It is also a clue where an obsolete list of leap
	 * seconds has its origin, so this can be modified.
	 */
	private String listSource = null;

	/**
	 * This comparator makes the sorted set of leap seconds order the entries so
	 * that the newest ones are first.
	 */
	private static class NewestFirstComparator implements Comparator<LeapSecondEntry> {

		/**
		 * This orders entries by event time only, newest first. Two entries with the same time
		 * count as equal, so the sorted set keeps just one of them.
		 */
		@Override
		public int compare(LeapSecondEntry left, LeapSecondEntry right) {
			if (left == null || right == null) {
				throw new NullPointerException();
			}
			if (left == right)
				return 0;
			if (left.epochStart.after(right.epochStart))
				return -1;
			if (left.epochStart.before(right.epochStart))
				return 1;
			// Equal times are expected to belong to the same entry. The map the entries are built
			// from has unique times, so this holds for parsed lists.
			assert left.epochStart.equals(right.epochStart) : "Expected same leap second event time!";
			assert left.epochOffset == right.epochOffset : "Expected the same UTC-TAI offset!";
			assert left.equals(right) : "Method 'NewestFirstComparator.compareTo()' is inconsistent with 'LeapSecondEntry.equals()'!";
			return 0;
		}

	}

	/**
	 * This internal class represents the data contained in a single line of a
	 * leap seconds list.
	 */
	@SuppressWarnings("javadoc")
	static class LeapSecondEntry implements Comparable<LeapSecondEntry> {

		/**
		 * The time moment (TAI) when the leap second event happens.
		 */
		final TimeMoment epochStart;

		/**
		 * The TAI-UTC offset after the leap second event.
		 */
		final int epochOffset;

		/**
		 * The direction of the leap second.
		 * <code>true<code> means a new leap second is inserted between 23:59:59 and the next day at 00:00:00.
		 * <code>false<code> means the last second of the day just before midnight is removed
		 */
		final boolean leapSecondAdded;

		/**
		 * Create a new leap second event time.
		 * 
		 * @param ntpSecondCount
		 *            The number of seconds in Network Time Protocol, which
		 *            starts on Jan 1 1900 at Midnight UTC.
		 * @param taiToUtcOffset
		 *            The UTC-TAI offset to be enforced after the event occurred.
		 * @param addedLeapSecond
		 *            <code>true</code> if a leap second was added,
		 *            <code>false</code> if one was removed.
		 */
		private LeapSecondEntry(long ntpSecondCount, int taiToUtcOffset, boolean addedLeapSecond) {
			assert ntpSecondCount >= 2287785600L : "A time before the first leap second on 30 Jun 1972 was indicated";
			// The file counts UTC seconds since the NTP epoch, so adding the TAI-UTC offset turns
			// the count into TAI. For example, a count of 2287785600 with offset 11 gives
			// NTP_EPOCH plus 2287785611 seconds.
			this.epochStart = TimeMoment.NTP_EPOCH.add(TimeSpan.SECOND.multiply(ntpSecondCount + taiToUtcOffset));
			this.epochOffset = taiToUtcOffset;
			this.leapSecondAdded = addedLeapSecond;
		}

		@Override
		public String toString() {
			return "time=" + this.epochStart.toLogString() + " (TAI), offset=" + this.epochOffset
					+ " s between TAI and UTC,leap second was " + (this.leapSecondAdded ? "added" : "removed");
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			LeapSecondEntry other = (LeapSecondEntry)obj;
			if (epochStart == null) {
				if (other.epochStart != null) {
					return false;
				}
			} else if (!epochStart.equals(other.epochStart)) {
				return false;
			}
			if (epochOffset != other.epochOffset)
				return false;
			if (leapSecondAdded != other.leapSecondAdded)
				return false;
			return true;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((epochStart == null) ? 0 : epochStart.hashCode());
			result = prime * result + epochOffset;
			// Distinct constants keep true and false apart in the hash.
			result = prime * result + (leapSecondAdded ? 17 : 31);
			return result;
		}

		@Override
		public int compareTo(LeapSecondEntry other) {
			if (other == null)
				throw new NullPointerException();
			if (this == other)
				return 0;
			int result = epochStart.compareTo(other.epochStart);
			if (result != 0)
				return result;
			if (epochOffset < other.epochOffset)
				return -1;
			if (epochOffset > other.epochOffset)
				return 1;
			result = Boolean.compare(leapSecondAdded, other.leapSecondAdded);
			if (result != 0)
				return result;
			assert equals(other) : "Method 'compareTo()' inconsistent with 'equals()'!";
			return 0;
		}
	}

	/**
	 * This constructor is declared private in order to prevent new instances of
	 * this class to be created. Instead the singleton of this class is provided
	 * via method 'getInstance()'.
	 */
	private LeapSecondInfo() {
		super();
		// A failed load is only logged. The instance then has no events and no expiration date,
		// and it is still stored, so the load is never retried.
		try {
			this.initLeapSecondsList();
			assert !this.leapSecondEvents.isEmpty() : "Leap second list not initialized yet!";
		} catch (InvalidLeapSecondInfoException e) {
			log.warning(e.getMessage());
		}
	}

	/**
	 * Provide access to this singleton class.
	 * 
	 * @return An instance of this class.
	 */
	public static LeapSecondInfo getInstance() {
		if (LeapSecondInfo.leapSecondInfoInstance == null) {
			synchronized (LeapSecondInfo.class) {
				// The check is repeated under the lock so that two threads which both saw null
				// build only one instance.
				if (LeapSecondInfo.leapSecondInfoInstance == null) {
					LeapSecondInfo.leapSecondInfoInstance = new LeapSecondInfo();
				}
			}
		}
		return LeapSecondInfo.leapSecondInfoInstance;
	}

	/**
	 * Make sure that the loaded leap second information is still valid.
	 * 
	 * @return <code>true</code> if the list is not expired and
	 *         <code>false</code> if it is overdue.
	 */
	public static boolean isListUpToDate() {
		return LeapSecondInfo.isListUpToDate(TimeMoment.now());
	}

	/**
	 * Make sure that the loaded leap second information is still valid.
	 * 
	 * @param date
	 *            The date to compare with the list expiration date.
	 * @return <code>true</code> if the list is not expired and
	 *         <code>false</code> if it is overdue.
	 * @throws IllegalArgumentException
	 *             The argument is <code>null</code>.
	 */
	public static boolean isListUpToDate(TimeMoment date) {
		if (date == null) {
			throw new IllegalArgumentException("The time moment argument is missing (i.e. 'null').");
		}
		final LeapSecondInfo instance = LeapSecondInfo.getInstance();
		assert instance != null : "Leap second info instance is 'null'!";
		// Without an expiration date from the list, the list is never reported as up to date.
		return (instance.listExpiration != null) && (instance.listExpiration.after(date));
	}

	/**
	 * Provide information from the leap seconds file about when the expiration
	 * date of that list is.
	 * 
	 * @return The header value of the leap seconds file that has been
	 *         discovered and imported. If no such data can be reported,
	 *         "n/a" is returned instead.
	 * @see #getLastListUpdateInfo()
	 */
	public static String getExpirationDateInfo() {
		final LeapSecondInfo instance = LeapSecondInfo.getInstance();
		assert instance != null : "Leap second info instance is 'null'!";
		if (instance.listExpiration != null) {
			return instance.listExpiration.toDateString();
		} else {
			return "n/a";
		}
	}

	/**
	 * Provide information from the leap seconds file about when the file has
	 * been last updated, i.e. the corresponding header line has been reported
	 * and parsed.
	 * 
	 * @return The header value of the leap seconds file that has been
	 *         discovered and imported. If no such data can be reported,
	 *         "n/a" is returned instead.
	 * @see #getExpirationDateInfo()
	 */
	public static String getLastListUpdateInfo() {
		final LeapSecondInfo instance = LeapSecondInfo.getInstance();
		assert instance != null : "Leap second info instance is 'null'!";
		if (instance.lastListUpdate != null) {
			return instance.lastListUpdate.toDateString();
		} else {
			return "n/a";
		}
	}

	/**
	 * Provide information from where the used leap seconds file
	 * has originally been read. Note, that it is possible that
	 * there is no data available so that this method
	 * returns String "n/a".
	 * 
	 * @return The filesystem path or internal information that informs where the
	 *         leap-seconds file has been loaded from originally.
	 *         If no such data can be reported, "n/a" is returned instead.
	 */
	public static String getListSourceInfo() {
		final LeapSecondInfo instance = LeapSecondInfo.getInstance();
		assert instance != null : "Leap second info instance is 'null'!";
		// An empty source string is reported like a missing one.
		if ((instance.listSource != null) && (!instance.listSource.isEmpty())) {
			return instance.listSource;
		} else {
			return "n/a";
		}
	}

	/**
	 * Return the difference between GPS time and UTC for the time specified.
	 * 
	 * The leap second events are searched from the newest to the oldest; the
	 * first event not after the time specified provides the offset.
	 * 
	 * @param gpsTime
	 *            The time string in question. It must not be
	 *            <code>null</code> and must have the format from a RINEX file
	 *            header, i.e. "yyyy-mm-ddThh:mm:ss".
	 * @return The GPS-UTC offset in seconds at the time specified, or 0 if the
	 *         time lies before all known leap second events.
	 * @throws ExpiredLeapSecondInfoException
	 *             This is thrown if the leap second list is too old to provide
	 *             leap second data at the time specified.
	 * @throws InvalidLeapSecondInfoException
	 *             This is declared for invalid leap second information.
	 * 
	 */
	public static int getGpsUtcOffset(String gpsTime) throws InvalidLeapSecondInfoException,
			ExpiredLeapSecondInfoException {
		final LeapSecondInfo instance = LeapSecondInfo.getInstance();
		assert instance != null : "Leap second info instance is 'null'!";
		// Times that sort after the expiration date string are rejected before any event is looked
		// at.
		if (gpsTime.compareTo(instance.listExpiration.toDateString()) > 0) {
			throw new ExpiredLeapSecondInfoException("Used leap second list is not sufficiently "
					+ "up-to-date to provide information about time " + gpsTime + '!');
		}
		// The set is ordered newest first, so the first event not after the argument is the one in
		// force at that time.
		for (LeapSecondEntry event : instance.leapSecondEvents) {
			// Convert the event time from TAI to GPS time and format it like the argument.
			TimeMoment time = event.epochStart.subtract(TimeSpan.SECOND.multiply(19.0));
			String epoch = StringUtils.FOUR_DIGITS.format(time.getYear()) + '-'
					+ StringUtils.TWO_DIGITS.format(time.getMonth()) + '-'
					+ StringUtils.TWO_DIGITS.format(time.getDay()) + 'T'
					+ StringUtils.TWO_DIGITS.format(time.getHour()) + ':'
					+ StringUtils.TWO_DIGITS.format(time.getMinute()) + ':'
					+ StringUtils.TWO_DIGITS.format(time.getSecond());
			/*
			 * Both strings share the same fixed-width format, so a plain string
			 * comparison orders them chronologically.
			 */
			if (gpsTime.compareTo(epoch) >= 0) {
				// TAI-UTC minus the fixed 19 s of TAI-GPS gives GPS-UTC. For example, an offset of
				// 37 s returns 18 s.
				return event.epochOffset - 19;
			}
		}
		// Reached only when the time lies before every loaded event, or when no events were loaded
		// at all.
		return 0;
	}

	/**
	 * Provide access to the list of known leap seconds.
	 * 
	 * @return The list of leap second events.
	 */
	static Iterator<LeapSecondEntry> getLeapSecondsIterator() {
		LeapSecondInfo instance = LeapSecondInfo.getInstance();
		assert instance != null : "Leap second info instance is 'null'!";
		assert instance.leapSecondEvents != null : "No leap seconds list available!";
		return instance.leapSecondEvents.iterator();
	}

	/**
	 * Load the file with the leap-seconds list. The input stream will not be
	 * closed by this method.
	 * 
	 * @param leapSecondsReader
	 *            This stream contains the leap-seconds list.
	 * @throws InvalidLeapSecondInfoException
	 *             This is thrown if the checksum does not verify, a number
	 *             cannot be parsed, or the offset jumps by more than one
	 *             second between two events.
	 * @throws IOException
	 *             This is thrown if the data in the reader stream cannot be
	 *             read.
	 */
	private void parseLeapSecondList(final Reader leapSecondsReader) throws IOException,
			InvalidLeapSecondInfoException {
		assert leapSecondsReader != null : "No leap seconds reader provided!";
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA-1");
			LeapSecondInfo.log.fine("Using \"SHA-1\" hash algorithm to verify leap seconds list.");
		} catch (NoSuchAlgorithmException e) {
			digest = null;
			LeapSecondInfo.log
					.warning("\"SHA-1\" hash algorithm is not available. Cannot check integrity of the leap seconds list. Will proceed anyhow.");
		}
		/*
		 * Lines starting with "#$" hold the file update time and lines starting
		 * with "#@" the expiration time, both as NTP time (seconds since Jan 01
		 * 1900 00:00:00). A line starting with "#h" holds the SHA-1 checksum as
		 * hexadecimal words. Data lines hold the NTP time of a leap second
		 * event and the TAI-UTC offset valid after it; everything from the
		 * first '#' on is ignored. All other lines are skipped.
		 */
		SortedMap<Long, Integer> parsedEvents = new TreeMap<>();
		String textLine;
		int lineNumber;
		BufferedReader in = new BufferedReader(leapSecondsReader);
		// lineNumber counts from 1 and is used only in log and error messages.
		for (lineNumber = 0; (textLine = in.readLine()) != null;) {
			lineNumber++;
			log.fine("Line #" + lineNumber + "  Parsing \"" + textLine + "\"");
			if (textLine.startsWith("#$")) {
				textLine = textLine.substring(2).trim();
				// Without SHA-1 the list is still parsed, only unchecked.
				if (digest != null) {
					// The digest is fed the trimmed header values and data columns in file order.
					// It must stay in that order for the checksum to match.
					digest.update(textLine.getBytes());
				}
				// A header value that is not a number throws InvalidLeapSecondInfoException.
				long ntpSeconds = parseHeaderNumber(textLine, 10, lineNumber);
				TimeSpan ntpSpan = new TimeSpan.Builder().addSeconds(ntpSeconds).build();
				lastListUpdate = TimeMoment.NTP_EPOCH.add(ntpSpan);
			} else if (textLine.startsWith("#@")) {
				textLine = textLine.substring(2).trim();
				if (digest != null) {
					digest.update(textLine.getBytes());
				}
				long ntpSeconds = parseHeaderNumber(textLine, 10, lineNumber);
				TimeSpan ntpSpan = new TimeSpan.Builder().addSeconds(ntpSeconds).build();
				// Whichever "#@" line comes last sets the expiration.
				listExpiration = TimeMoment.NTP_EPOCH.add(ntpSpan);
			} else if (textLine.startsWith("#h")) {
				if (digest == null) {
					// We cannot make the checksum test if the digest algorithm
					// has not been initialized.
					continue;
				}
				StringBuilder hexString = new StringBuilder(digest.getDigestLength() * 2);
				for (String column : textLine.substring(2).trim().split("\\s+")) {
					// Each hex word is padded to 8 digits, so a word written without leading zeros
					// still yields the full digest string. For example, "1a2b" becomes "00001a2b".
					hexString.append(StringUtils.toHexString(parseHeaderNumber(column, 16, lineNumber), 8));
				}
				String expectedDigest = hexString.toString();
				// digest() also resets the digest, so only the values read before this "#h" line
				// are covered by the check.
				String computedDigest = StringUtils.toHexString(digest.digest());
				if (computedDigest.equalsIgnoreCase(expectedDigest)) {
					log.fine("Loaded leap seconds list passed checksum test.");
				} else {
					// Fields already set from earlier lines stay set. The caller clears them when
					// it catches this.
					throw new InvalidLeapSecondInfoException("Checksum in leap seconds input does not verify!");
				}
			} else {
				// Determine the position of the comment prefix.
				int commentPos = textLine.indexOf('#');
				// -1 (no '#' at all) and 0 (the line is a comment) both skip the line. A data line
				// is read only if a '#' follows the data.
				if (commentPos <= 0) {
					continue;
				}
				// Load the leap second entry.
				textLine = textLine.substring(0, commentPos);
				// Leading whitespace gives an empty first column. Such a line then has three
				// columns and is skipped with a warning.
				String[] column = textLine.split("\\s+");
				if (column.length == 2) {
					try {
						if (digest != null) {
							digest.update(column[0].getBytes());
						}
						if (digest != null) {
							digest.update(column[1].getBytes());
						}
						// The TreeMap sorts the events by NTP time whatever their order in the
						// file. If a time appears twice, the later line's offset wins.
						parsedEvents.put(Long.parseLong(column[0]), Integer.parseInt(column[1]));
					} catch (NumberFormatException e) {
						throw new InvalidLeapSecondInfoException("Could not parse number in line #" + lineNumber
								+ "('" + textLine + "').", e);
					}
				} else {
					log.warning("Line #" + lineNumber + "  Expected two columns (event time and UTC/TAI offset) but got "
							+ column.length + " columns. The line will be ignored and skipped!");
				}
			}
		}
		/*
		 * Copy all leap second entries with the correct direction info
		 */
		int previousOffset = INITIAL_UTC_TAI_OFFSET;
		for (Map.Entry<Long, Integer> event : parsedEvents.entrySet()) {
			// Skipped events do not update previousOffset, so the first kept event is compared
			// against the initial offset.
			if (event.getKey().longValue() < 2287785600L) {
				// Skip events before the first leap second on 30 Jun 1972.
				continue;
			}
			// A step of +1 marks an inserted second and -1 a removed one. For example, 36 followed
			// by 37 is an insertion. Any other step, including 0, rejects the whole list.
			if (event.getValue().intValue() - previousOffset == 1) {
				leapSecondEvents.add(new LeapSecondEntry(event.getKey().longValue(), event.getValue().intValue(), true));
			} else if (event.getValue().intValue() - previousOffset == -1) {
				leapSecondEvents.add(new LeapSecondEntry(event.getKey().longValue(), event.getValue().intValue(), false));
			} else {
				// leapSecondEvents may already hold some entries at this point. The caller clears
				// them.
				throw new InvalidLeapSecondInfoException(
						"The UTC/TAI offset differs by more than one second between two consecutive leap second events!");
			}
			previousOffset = event.getValue().intValue();
		}
	}

	/**
	 * Parse a number from a header line of a leap seconds list.
	 * 
	 * @param text
	 *            The text holding the number.
	 * @param radix
	 *            The radix of the number.
	 * @param lineNumber
	 *            The line number used in the error message.
	 * @return The parsed number.
	 * @throws InvalidLeapSecondInfoException
	 *             This is thrown if the number cannot be parsed.
	 */
	private static long parseHeaderNumber(String text, int radix, int lineNumber)
			throws InvalidLeapSecondInfoException {
		try {
			return Long.parseLong(text, radix);
		} catch (NumberFormatException e) {
			throw new InvalidLeapSecondInfoException("Could not parse number in line #" + lineNumber + "('" + text
					+ "').", e);
		}
	}

	/**
	 * Locate the first usable leap-seconds list at the filesystem of the
	 * operating system or the internally hard-coded list. The list is parsed
	 * and the parse results are stored in the list {@link #leapSecondEvents}.
	 * 
	 * @throws InvalidLeapSecondInfoException
	 *             This is thrown if no valid leap-seconds list could be loaded.
	 */
	private void initLeapSecondsList() throws InvalidLeapSecondInfoException {
		// The LinkedHashSet keeps the environment entries ahead of the defaults and drops paths
		// listed twice.
		Set<File> pathList = new LinkedHashSet<>();
		/*
		 * We collect the file names from the environment variable about 'leap
		 * seconds'. There may be a list with more than one file name in it.
		 */
		pathList.addAll(FileUtils.filesFromEnvironmentVar(LeapSecondInfo.LEAP_SECONDS_ENVIRONMENT));
		/*
		 * The default filesystem locations are searched afterwards.
		 */
		pathList.addAll(LeapSecondInfo.LEAP_SECONDS_FILES);
		InputStream stream = null;
		for (File file : pathList) {
			assert file != null : "Filesystem location for leap seconds list missing.";
			String pathName = "---UNKNOWN---";
			try {
				try {
					// The canonical path is preferred for log messages; the absolute path serves
					// when resolving it fails.
					pathName = file.getCanonicalPath();
				} catch (IOException e) {
					pathName = file.getAbsolutePath();
				}
				// Unreadable candidates are passed over without opening them.
				if (file.canRead()) {
					stream = new FileInputStream(file);
					this.parseLeapSecondList(new BufferedReader(new InputStreamReader(stream)));
					// The source is recorded only after the list parsed without error.
					this.listSource = "'" + pathName + "'";
					LeapSecondInfo.log.fine("Using leap second list found at " + this.listSource);
				} else {
					LeapSecondInfo.log.fine("No leap second list at file '" + pathName + "'.");
					continue;
				}
			} catch (InvalidLeapSecondInfoException e) {
				// Remove those partial data that has already been read.
				this.leapSecondEvents.clear();
				this.listExpiration = null;
				this.listSource = null;
				this.lastListUpdate = null;
				LeapSecondInfo.log.warning("Leap seconds list at '" + pathName + "' is invalid. (" + e.getMessage()
						+ ")");
			} catch (FileNotFoundException e) {
				LeapSecondInfo.log.fine("Could not locate a leap seconds list at '" + file + "'.");
			} catch (SecurityException e) {
				// The reset is the same as for an invalid list, so no partial data survives.
				this.leapSecondEvents.clear();
				this.listExpiration = null;
				this.listSource = null;
				this.lastListUpdate = null;
				LeapSecondInfo.log.warning("Not allowed to access leap seconds file '" + pathName + "'! ("
						+ e.getMessage() + ")");
			} catch (IOException e) {
				// The reset is the same as for an invalid list, so no partial data survives.
				this.leapSecondEvents.clear();
				this.listExpiration = null;
				this.listSource = null;
				this.lastListUpdate = null;
				LeapSecondInfo.log.warning("Error while reading from leap seconds file '" + pathName + "'! ("
						+ e.getMessage() + ")");
			} finally {
				FileUtils.flushClose(stream);
			}
			// A list that parsed without error but gave no events after 1972 is not accepted, and
			// the search goes on.
			if (!this.leapSecondEvents.isEmpty()) {
				/*
				 * Success! - We were able to load a leap seconds list.
				 */
				return;
			}
		}
		/*
		 * None of the files on the filesystem could be loaded, so try the JAR
		 * resources. The first list that can be loaded is used.
		 */
		for (String resource : LeapSecondInfo.LEAP_SECONDS_RESOURCES) {
			try {
				// A null stream means the resource is absent from the class path.
				stream = LeapSecondInfo.class.getResourceAsStream(resource);
				if (stream != null) {
					this.parseLeapSecondList(new BufferedReader(new InputStreamReader(stream)));
					// Resource lists are all labelled the same way. Only the log line names the
					// resource path.
					this.listSource = "hard-coded internally";
					LeapSecondInfo.log.fine("Using leap second list found at JAR resource '" + resource + "'.");
				} else {
					LeapSecondInfo.log.finer("No leap second list at JAR resource '" + resource + "'.");
				}
			} catch (InvalidLeapSecondInfoException e) {
				// Remove those partial data that has already been read.
				this.leapSecondEvents.clear();
				// The reset is the same as for filesystem lists, so the next resource starts
				// empty.
				this.listExpiration = null;
				this.listSource = null;
				this.lastListUpdate = null;
				LeapSecondInfo.log.warning("The leap seconds list located at JAR resource '" + resource
						+ "' is invalid. (" + e.getMessage() + ')');
			} catch (IOException e) {
				this.leapSecondEvents.clear();
				// The reset is the same as for filesystem lists, so the next resource starts
				// empty.
				this.listExpiration = null;
				this.listSource = null;
				this.lastListUpdate = null;
				LeapSecondInfo.log.warning("Failed to read leap seconds list located at JAR resource '" + resource
						+ "'. (" + e.getMessage() + ')');
			} finally {
				FileUtils.flushClose(stream);
			}
			// As for files, the first resource that yields events ends the search.
			if (!this.leapSecondEvents.isEmpty()) {
				/*
				 * Success! - We were able to load a leap seconds list.
				 */
				return;
			}
		}
		// The constructor catches this and only logs it, leaving an instance without events.
		throw new InvalidLeapSecondInfoException("Could not load the required leap second information!");
	}

}
