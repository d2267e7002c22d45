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
 * Class providing access to the leap second information. This class is intended to be internal for
 * the time package.
 */
public class LeapSecondInfo {
	/* * * C O N S T A N T S * * */

	/**
	 * Information about a leap second event, i.e. before the event the offset between UTC and TAI changes.
	 */
	class LeapSecondEntry implements Comparable<LeapSecondEntry>
	{
		/* * * I N S T A N C E   F I E L D S * * */

		/** The moment in time at which the UTC/TAI offset changes (as TAI). */
		final TimeMoment epochStart;

		/** The offset in seconds between TAI and UTC. */
		final int epochOffset;

		/**
		 * true when this event raised the offset by one relative to the previous entry, false when
		 * it lowered it.
		 */
		final boolean leapSecondAdded;
		
		/* * * C O N S T R U C T O R * * */
		
		/**
		 * Create a new leap second entry instance.
		 * 
		 * @param ntpSecondCount The time in seconds since the NTP epoch, i.e. since the 1st of January in 1900. Needs to refer to a time after the first leap second event on 30 Jun 1972.
		 * @param taiToUtcOffset The offset in seconds between TAI and UTC.
		 * @param addedLeapSecond <code>true</code> if at the given time the TAI to UTC offset increased (and, thus, a second was added); <code>false</code> otherwise (second was removed).
		 */
		private LeapSecondEntry(long ntpSecondCount, int taiToUtcOffset,
				boolean addedLeapSecond)
		{
			// Checked only when assertions are enabled.
			assert (ntpSecondCount >= 2287785600l) : "A time before the first leap second on 30 Jun 1972 was indicated";
			
			// Converts UTC-based NTP seconds to a TAI moment by adding the offset. For example,
			// the earliest allowed count 2287785600 with offset 11 gives NTP_EPOCH plus 2287785611
			// seconds.
			this.epochStart = TimeMoment.NTP_EPOCH.add(TimeSpan.SECOND.multiply(ntpSecondCount + taiToUtcOffset));
			this.epochOffset = taiToUtcOffset;
			this.leapSecondAdded = addedLeapSecond;
		}

		/* * * O V E R R I D E   O B J E C T   M E T H O D S * * */

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString()
		{
			return "time=" + this.epochStart.toLogString() + " (TAI), offset=" + this.epochOffset + " s between TAI and UTC," +
					"leap second was " + (this.leapSecondAdded ? "added" : "removed");
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj)
		{
			if(this == obj)
				return true;
			if(obj == null)
				return false;
			if(getClass() != obj.getClass())
				return false;
			LeapSecondEntry other = (LeapSecondEntry) obj;
			if(this.epochStart == null)
			{
				if(other.epochStart != null)
					return false;
			}
			else
				if(!this.epochStart.equals(other.epochStart))
					return false;
			if(this.epochOffset != other.epochOffset)
				return false;
			if(this.leapSecondAdded != other.leapSecondAdded)
				return false;
			return true;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + (this.epochStart == null ? 0 : this.epochStart.hashCode());
			result = prime * result + this.epochOffset;
			// Distinct constants for true and false keep the hash consistent with equals.
			result = prime * result + (this.leapSecondAdded ? 17 : 31);
			return result;
		}
		
		/* * * I M P L E M E N T   C O M P   A R A B L E * * */

		/* (non-Javadoc)
		 * @see java.lang.Comparable#compareTo(java.lang.Object)
		 */
		@Override
		public int compareTo(LeapSecondEntry other)
		{
			// do null checking, compatibility with equals:
			if(other == null)
				throw new NullPointerException();
			if(this == other)
				return 0;

			// natural order is by time of the event
			int result = this.epochStart.compareTo(other.epochStart);

			if(result != 0)
				return result;

			if(this.epochOffset < other.epochOffset)
				return -1;
			else if(this.epochOffset > other.epochOffset)
				return 1;

			// compare leap second addition too, "removed" is ordered before "added".
			result = Boolean.valueOf(this.leapSecondAdded).compareTo(Boolean.valueOf(other.leapSecondAdded));

			if(result != 0)
				return result;

			assert(this.equals(other)) : "Method 'compareTo()' inconsistent with 'equals()'!";

			return 0;
		}
		
	} /* end of class LeapSecondEntry */
	
	/**
	 * Orders only by epochStart, newest first. Two entries with the same start compare equal, so
	 * the TreeSet keeps the one added first.
	 */
	private static class NewestFirstComparator implements Comparator<LeapSecondEntry>
	{
		/* (non-Javadoc)
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		@Override
		public int compare(LeapSecondEntry left, LeapSecondEntry right)
		{
			if(left == null || right == null)
				throw new NullPointerException();
			if(left == right)
				return 0;

			// sort in descending order
			if(left.epochStart.after(right.epochStart))
				return -1;
			else if(left.epochStart.before(right.epochStart))
				return +1;
			
			assert(left.epochStart.equals(right.epochStart)) : "Expected same leap second event time!";
			assert(left.epochOffset == right.epochOffset) : "Expected the same UTC-TAI offset!";
			assert(left.equals(right)) : "Method 'NewestFirstComparator.compareTo()' is inconsistent with 'LeapSecondEntry.equals()'!";
			return 0;
		}
	} /* end of class NewestFirstComparator */
	
	/* * * C L A S S   C O N S T A N T S * * */

	/** The initial UTC TAI offset in seconds at the 1st of January 1972 (e.g. TAI is 10 seconds ahead of UTC). */
	static final int INITIAL_UTC_TAI_OFFSET = 10;
	
	/**
	 * Files named by this environment variable are searched before LEAP_SECONDS_FILES.
	 */
	private static final String LEAP_SECONDS_ENVIRONMENT = "GIPPTOOLS_LEAP";

	/** The system independent name of the leap seconds list file (typically "leap-seconds.list"). */
	private static final String DEFAULT_LEAP_SECONDS_FILENAME = "leap-seconds.list";

	/** Standard locations on the filesystem for the leap second list (file). */
	private static final List<File> LEAP_SECONDS_FILES = Arrays.asList
	(
			new File(System.getProperty("user.dir"), DEFAULT_LEAP_SECONDS_FILENAME),

			new File(System.getProperty("user.home"), ".gipp" + File.separator + DEFAULT_LEAP_SECONDS_FILENAME),
			new File(System.getProperty("user.home"), "gipp" + File.separator + DEFAULT_LEAP_SECONDS_FILENAME),
			new File(System.getProperty("user.home"), "GIPP" + File.separator + DEFAULT_LEAP_SECONDS_FILENAME),
			new File(System.getProperty("user.home"), "leap-seconds.list"),

			new File(PlatformInfo.getUserPrefsDirectory(), ".gipp" + File.separator + DEFAULT_LEAP_SECONDS_FILENAME),
			new File(PlatformInfo.getUserPrefsDirectory(), "gipp" + File.separator + DEFAULT_LEAP_SECONDS_FILENAME),
			new File(PlatformInfo.getUserPrefsDirectory(), "GIPP" + File.separator + DEFAULT_LEAP_SECONDS_FILENAME),
			new File(PlatformInfo.getUserPrefsDirectory(), "leap-seconds.list"),
			new File(PlatformInfo.getUserPrefsDirectory(), "de.melrorio.gipp" + File.separator + DEFAULT_LEAP_SECONDS_FILENAME),
			new File(PlatformInfo.getSharedPrefsDirectory(), "gipp" + File.separator + DEFAULT_LEAP_SECONDS_FILENAME),
			new File(PlatformInfo.getSharedPrefsDirectory(), "GIPP" + File.separator + DEFAULT_LEAP_SECONDS_FILENAME),
			new File(PlatformInfo.getSharedPrefsDirectory(), "leap-seconds.list"),
			
			new File(PlatformInfo.getJarDirectory(LeapSecondInfo.class).getParentFile(), "config" + File.separator + DEFAULT_LEAP_SECONDS_FILENAME)
	);

	/** Standard locations inside JAR files for the leap second list. */
	private static final String[] LEAP_SECONDS_RESOURCES = new String[]
	{
		"/resources/" + DEFAULT_LEAP_SECONDS_FILENAME,
		"/config/" + DEFAULT_LEAP_SECONDS_FILENAME,
		"/etc/" + DEFAULT_LEAP_SECONDS_FILENAME,
		"/de/melrorio/gipp/common/time/resources/" + DEFAULT_LEAP_SECONDS_FILENAME,
		"resources/" + DEFAULT_LEAP_SECONDS_FILENAME
	};
	
	/* * * C L A S S   L O G G I N G   A N D   S I N G L E T O N   P A T T E R N   S U P P O R T * * */

	/** The logger for this class. */
	final static Logger log = Logger.getLogger(LeapSecondInfo.class.getName());

	/** The instance for the single leap seconds table management object in this JVM. */
	private static volatile LeapSecondInfo leapSecondInfoInstance;
	
	/**
	 * New instance factory (ensures at most one instance exists).
	 * 
	 * @return The single new instance for this class.
	 */
	public static LeapSecondInfo getInstance()
	{
	    // The first call constructs the instance and loads the list. The check under the lock
	    // prevents a second construction by a concurrent caller.
	    if (leapSecondInfoInstance == null) {
	        synchronized(LeapSecondInfo.class) {
	            // Double check:
	            if (leapSecondInfoInstance == null) {
	            	leapSecondInfoInstance = new LeapSecondInfo();
	            }
	        }
	    }
	    return leapSecondInfoInstance;
	}
	
	/* * * C L A S S   F I E L D S * * */
	
	/** The valid information about all leap second events since 30 Jun 1972 (in reverse historical order). */
	private final SortedSet<LeapSecondEntry> leapSecondEvents = new TreeSet<LeapSecondEntry>(new NewestFirstComparator());
	
	/** The end of the validity period of this leap second list. */
	private TimeMoment listExpiration = null;
	
	/** The moment in time at which the leap second list had been modified for the last time. */
	private TimeMoment lastListUpdate = null;
	
	/** The path of the source from which the current leap second list was read. */
	private String listSource = null;

	/* * * C O N S T R U C T O R * * */
	
	/**
	 * Creates a new, empty leap second table instance.
	 * 
	 * <i>Note: Use {@link #getInstance()}, since only a single instance will be created within the JVM's lifetime.</i>
	 */
	private LeapSecondInfo()
	{
		// A failed load leaves an instance with an empty set and null dates. The getters then
		// report "n/a" and isListUptodate returns false.
		try {
			initLeapSecondsList();
			assert(this.leapSecondEvents != null) : "Leap second list is 'null'!";
			// Holds because initLeapSecondsList returns normally only with a non-empty set.
			assert(this.leapSecondEvents.size() > 0) : "Leap second list not initialized yet!"; 
		} catch(InvalidLeapSecondInfoException e) {
			// no valid leap second list available:
			LeapSecondInfo.log.warning(e.getMessage());
		}
	}

	/* * * C L  A S S    M E T H O D S * * */
	
	/**
	 * Method for reading in and handling an external leap seconds list.
	 * 
	 * @param leapSecondsReader The character based stream from which the leap seconds data can be read.
	 * @throws IOException An I/O error occurred while reading from the stream.
	 * @throws InvalidLeapSecondInfoException The input format or its contents are incorrect.
	 */
	private void parseLeapSecondList(Reader leapSecondsReader) throws IOException, InvalidLeapSecondInfoException
	{
		assert(leapSecondsReader != null) : "No leap seconds reader provided!";
		
		MessageDigest digest;
		try {
			// Without SHA-1 the digest is null, "#h" lines are skipped and the list is accepted
			// unverified.
			digest = MessageDigest.getInstance("SHA-1");
			LeapSecondInfo.log.fine("Using \"SHA-1\" hash algorithm to verify leap seconds list.");
		} catch (NoSuchAlgorithmException e) {
			digest = null;
			LeapSecondInfo.log.warning("\"SHA-1\" hash algorithm is not available. Cannot check integrity of the leap seconds list. Will proceed anyhow.");
		}

		// map which will contain the table in time order:
		SortedMap<Long, Integer> parsedEvents = new TreeMap<Long, Integer>();

		// create line scanner:
		final BufferedReader in = new BufferedReader(leapSecondsReader);
		// Counts every line, comments included, so messages point to the physical line.
		int lineNumber = 0;

		// scan the file for entries containing data:
		String textLine = null;
		while((textLine = in.readLine()) != null)
		{
			lineNumber++;
			LeapSecondInfo.log.fine("Line #" + lineNumber + "  Parsing \"" + textLine + "\"");

			// The trimmed values of the "#$" and "#@" lines and both data columns are hashed in
			// file order. Any change in their text or order breaks the checksum.
			try {
			if(textLine.startsWith("#$")) {
				textLine = textLine.substring(2).trim();
				if(digest != null)
					digest.update(textLine.getBytes()); 
				long ntpSeconds = Long.parseLong(textLine);
				final TimeSpan ntpSpan = new TimeSpan.Builder().addSeconds(ntpSeconds).build();
				this.lastListUpdate = TimeMoment.NTP_EPOCH.add(ntpSpan);
			} else if(textLine.startsWith("#@")) {
				textLine = textLine.substring(2).trim();
				if(digest != null)
					digest.update(textLine.getBytes()); 
				long ntpSeconds = Long.parseLong(textLine);
				final TimeSpan ntpSpan = new TimeSpan.Builder().addSeconds(ntpSeconds).build();
				this.listExpiration = TimeMoment.NTP_EPOCH.add(ntpSpan);
			} else if(textLine.startsWith("#h")) {
				// check the digest if available:
				if(digest == null)
					continue;
				final StringBuilder hexString = new StringBuilder(digest.getDigestLength() * 2);
				// Each column is read as hex and padded to 8 digits. Five columns make the 40 hex
				// digits of a SHA-1 value, matching the capacity getDigestLength() * 2.
				for(String column : textLine.substring(2).trim().split("\\s+"))
					hexString.append(StringUtils.toHexString(Long.valueOf(column, 16).longValue(), 8));
				String expectedDigest = hexString.toString();
				// The digest covers only what was fed before this line, in file order. Data lines
				// after the "#h" line are not checked, and digest() resets the digest.
				String computedDigest = StringUtils.toHexString(digest.digest());
				if(computedDigest.equalsIgnoreCase(expectedDigest))
					LeapSecondInfo.log.fine("Loaded leap seconds list passed checksum test.");
				else
					throw new InvalidLeapSecondInfoException("Checksum in leap seconds input does not verify!");
			} else {
				// A '#' at the start that is not one of the markers above marks a whole-line
				// comment. A later '#' cuts a trailing comment.
				int commentPos = textLine.indexOf('#');
				if(commentPos == 0)
					continue;
				
				if(commentPos > 0)
					textLine = textLine.substring(0, commentPos);
				
				// An empty line yields one column and a line with leading whitespace yields an
				// empty first column. Both are logged and skipped rather than rejected.
				String[] column = textLine.split("\\s+");
				
				if(column.length == 2) {
					try {
						if(digest != null)
							digest.update(column[0].getBytes()); 
						if(digest != null)
							digest.update(column[1].getBytes()); 
						// TreeMap orders events by NTP time whatever the file order, so the offset
						// walk below is chronological. A repeated time replaces the earlier
						// offset.
						parsedEvents.put(Long.parseLong(column[0]), Integer.parseInt(column[1]));
					} catch(NumberFormatException e) {
						throw new InvalidLeapSecondInfoException("Could not parse number in line #" + lineNumber + "('" + textLine + "').", e);
					}
				} else {
					LeapSecondInfo.log.warning("Line #" + lineNumber + "  Expected two columns (event time and UTC/TAI offset) but got " + column.length + " columns. The line will be ignored and skipped!");
				}
			} 
			} catch(NumberFormatException e) {
				throw new InvalidLeapSecondInfoException("Could not parse number in line #" + lineNumber + "('" + textLine + "').", e);
			}
		}

		// compare the UTC TAI offset difference between consecutive events (should be exactly one seconds):
		int previousOffset = LeapSecondInfo.INITIAL_UTC_TAI_OFFSET;
		for(Map.Entry<Long, Integer> event : parsedEvents.entrySet())
		{
			// Same bound as the constructor's assertion, so every entry built here satisfies it
			// even with assertions off.
			if(event.getKey() < 2287785600l)
				continue; // ignore entries before the first leap second event
			
			// Each kept entry must change the offset by exactly +1 (added) or -1 (removed) from
			// the previous one. Any other step, including no change, rejects the whole list. For
			// example, 10 to 11 is an addition and 37 to 36 would be a removal.
			if(event.getValue() - previousOffset == 1) {
				this.leapSecondEvents.add(new LeapSecondEntry(event.getKey(), event.getValue(), true));
			} else if(event.getValue() - previousOffset == -1) {
				this.leapSecondEvents.add(new LeapSecondEntry(event.getKey(), event.getValue(), false));
			} else {
				throw new InvalidLeapSecondInfoException("The UTC/TAI offset differs by more than one second between two consecutive leap second events!");
			}
			
			previousOffset = event.getValue();
		}
	}

	/**
	 * Initialize the leap second list from the first valid file or JAR resource found.
	 */
	private void initLeapSecondsList() throws InvalidLeapSecondInfoException {
		InputStream stream = null;

		// LinkedHashSet drops duplicate paths and keeps order: files from the environment variable
		// are tried before the standard locations, in their listed order.
		final Set<File> pathList = new LinkedHashSet<File>();
		pathList.addAll(FileUtils.filesFromEnvironmentVar(LeapSecondInfo.LEAP_SECONDS_ENVIRONMENT));
		pathList.addAll(LeapSecondInfo.LEAP_SECONDS_FILES);

		for(final File file : pathList)
		{
			assert(file != null) : "Filesystem location for leap seconds list missing.";

			// Stays in messages when getCanonicalPath throws a SecurityException, which is caught
			// below.
			String pathName = "---UNKNOWN---";

			try
			{
				try {
					pathName = file.getCanonicalPath();
				}
				catch(IOException e) { pathName = file.getAbsolutePath(); }

				// Missing or unreadable files are skipped with only a fine-level message.
				if(!file.canRead()) {
					LeapSecondInfo.log.fine("No leap second list at file '" + pathName + "'.");
					continue;
				}

				stream = new FileInputStream(file);
				parseLeapSecondList(new BufferedReader(new InputStreamReader(stream)));

				this.listSource = "'" + pathName + "'";

				LeapSecondInfo.log.fine("Using leap second list found at " + this.listSource);
			}
			catch(InvalidLeapSecondInfoException e) 
			{
				// invalidate the leap seconds list:
				this.leapSecondEvents.clear();
				// Every failure resets all four fields together. This discards values such as the
				// expiration that were set before a later line failed the checksum.
				this.listExpiration = null;
				this.listSource = null;
				this.lastListUpdate = null;

				LeapSecondInfo.log.warning("Leap seconds list at '" + pathName + "' is invalid. (" + e.getMessage() + ")");
			}
			catch(FileNotFoundException e) { LeapSecondInfo.log.fine("Could not locate a leap seconds list at '" + file + "'."); }
			catch(SecurityException e) 
			{
				// invalidate the leap seconds list:
				this.leapSecondEvents.clear();
				this.listExpiration = null;
				this.listSource = null;
				this.lastListUpdate = null;

				LeapSecondInfo.log.warning("Not allowed to access leap seconds file '" + pathName + "'! (" + e.getMessage() + ")");
			}
			catch(IOException e) 
			{
				// invalidate the leap seconds list:
				this.leapSecondEvents.clear();
				this.listExpiration = null;
				this.listSource = null;
				this.lastListUpdate = null;

				LeapSecondInfo.log.warning("Error while reading from leap seconds file '" + pathName + "'! (" + e.getMessage() + ")");
			}
			finally
			{
				FileUtils.flushClose(stream);
			}

			// continue if file had problems or did not contain any valid leap second information
			if(this.leapSecondEvents.size() > 0)
				return;
		}

		// try getting the list as JAR resource:
		for(String resource : LeapSecondInfo.LEAP_SECONDS_RESOURCES) {

			assert(resource.length() > 0) : "Resource location for leap seconds list missing.";

			try {
				// Paths starting with "/" are resolved from the classpath root; the last entry,
				// without "/", is resolved relative to this class's package.
				stream = LeapSecondInfo.class.getResourceAsStream(resource);

				if(stream != null) {
					parseLeapSecondList(new BufferedReader(new InputStreamReader(stream)));
		
					// Unlike files, resource sources are recorded without their path.
					this.listSource = "hard-coded internally";
		
					LeapSecondInfo.log.fine("Using leap second list found at JAR resource '" + resource + "'.");
				} else {
					LeapSecondInfo.log.finer("No leap second list at JAR resource '" + resource + "'.");
				}
			} catch(InvalidLeapSecondInfoException e) {
				// ignore file with invalid leap seconds list:
				this.leapSecondEvents.clear();
				this.listExpiration = null;
				this.listSource = null;
				this.lastListUpdate = null;

				LeapSecondInfo.log.warning("The leap seconds list located at JAR resource '" + resource + "' is invalid. ("+ e.getMessage() + ")");
			} catch(IOException e) {
				// ignore erroneous file:
				this.leapSecondEvents.clear();
				this.listExpiration = null;
				this.listSource = null;
				this.lastListUpdate = null;

				LeapSecondInfo.log.warning("Failed to read leap seconds list located at JAR resource '" + resource + "'. ("+ e.getMessage() + ")");
			} finally {
				FileUtils.flushClose(stream);
			}

			// continue if file had problems or did not contain any valid leap second information
			if(this.leapSecondEvents.size() > 0)
				return;
		}

		// neither file nor JAR resource was good:
		throw new InvalidLeapSecondInfoException("Could not load the required leap second information!");
	}

	/**
	 * Checks if the active leap second table is still up to date for the current instant in time.
	 * 
	 * @return <code>true</code> if the active leap second list is up to date, <code>false</code> otherwise.
	 */
	public static boolean isListUpToDate() { return LeapSecondInfo.isListUptodate(TimeMoment.now()); }

	/**
	 * Checks if at a given time moment the active leap second table is still up to date.
	 * 
	 * @return <code>true</code> if the active leap second list is up to date, <code>false</code> otherwise.
	 */
	public static boolean isListUptodate(TimeMoment date)
	{
		if(date == null)
			throw new IllegalArgumentException("The time moment argument is missing (i.e. 'null').");

		LeapSecondInfo instance = LeapSecondInfo.getInstance();
		assert(instance != null) : "Leap second info instance is 'null'!";
		
		// Expiration must be strictly after the date. An equal moment or a missing expiration
		// counts as out of date.
		if(instance.listExpiration != null && instance.listExpiration.after(date))
			return true;
		else
			return false;
	}
	
	/**
	 * Get a string representation of the time until which the current leap second list description is valid.
	 * 
	 * @return An informative string containing the list expiration date.
	 */
	public static String getExpirationDateInfo()
	{
		LeapSecondInfo instance = LeapSecondInfo.getInstance();
		assert(instance != null) : "Leap second info instance is 'null'!";

		if(instance.listExpiration != null)
			return instance.listExpiration.toDateString();
		else
			return "n/a";
	}

	/**
	 * Get a string representation of the last update time of the current leap second list.
	 * 
	 * @return An informative string containing the list development date.
	 */
	public static String getLastListUpdateInfo()
	{
		LeapSecondInfo instance = LeapSecondInfo.getInstance();
		assert(instance != null) : "Leap second info instance is 'null'!";
		
		if(instance.lastListUpdate != null)
			return instance.lastListUpdate.toDateString();
		else
			return "n/a";
	}

	/**
	 * Get a string representation of where the current leap second list description has been loaded from.
	 *  
	 * @return An informative string containing the path of the source used for initializing the leap second information.
	 */
	public static String getListSourceInfo()
	{
		LeapSecondInfo instance = LeapSecondInfo.getInstance();
		assert(instance != null) : "Leap second info instance is 'null'!";

		if(instance.listSource != null && instance.listSource.length() > 0)
			return instance.listSource;
		else
			return "n/a";
	}

	public static int getGpsUtcOffset(String gpsTime)
			throws InvalidLeapSecondInfoException, ExpiredLeapSecondInfoException
	{
		LeapSecondInfo instance = LeapSecondInfo.getInstance();
		assert(instance != null) : "Leap second info instance is 'null'!";
		
		// Both checks compare strings lexicographically. gpsTime must follow the layout of
		// toDateString/toDateTimeString for string order to match time order.
		if(gpsTime.compareTo(instance.listExpiration.toDateString()) > 0) {
			throw new ExpiredLeapSecondInfoException("Used leap second list is not sufficiently up-to-date to provide information about time "
					+ gpsTime + "!");
		}

		// Walks events newest first and returns the first whose start, moved back 19 s, is not
		// after gpsTime. The result is the TAI offset minus the 19 s between TAI and GPS time,
		// e.g. 37 gives 18.
		for(LeapSecondEntry event : instance.leapSecondEvents)
			if(gpsTime.compareTo(event.epochStart.subtract(TimeSpan.SECOND.multiply(19.0)).toDateTimeString()) >= 0)
				return event.epochOffset - 19;

		// Times before every listed event yield 0.
		return 0;
	}

	/**
	 * Return an iterator for the leap seconds in this list.
	 * 
	 * @return The iterator object that will iterate over all leap seconds.
	 */
	static Iterator<LeapSecondEntry> getLeapSecondsIterator() throws InvalidLeapSecondInfoException
	{
		LeapSecondInfo instance = LeapSecondInfo.getInstance();
		assert(instance != null) : "Leap second info instance is 'null'!";
		assert(instance.leapSecondEvents != null) : "No leap seconds list available!";
		
		// Iterates newest first over the shared set itself, not a copy.
		return instance.leapSecondEvents.iterator();
	}
}
