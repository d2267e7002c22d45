package de.melrorio.gipp.tool.segy;

import de.melrorio.gipp.common.geo.LatLonPoint;
import de.melrorio.gipp.common.time.TimeException;
import de.melrorio.gipp.common.time.TimeMoment;

import java.util.InputMismatchException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Simple class to deal with SEGY channels and matching receiver coordinates.
 * This class can parse the "receiver lines" in ProMax project files. */
public class ReceiverPoint implements Comparable<ReceiverPoint> {

    /** Pattern for one column separated by white space. */
    private static final Pattern COLUMN_PATTERN = Pattern.compile("(\\S+)");

    /** Name of the receiver. */
    private final String name;

    /** SEGY channel number. */
    private final int channel;

    /** X coordinate of the receiver. */
    private final double xCoordinate;

    /** Y coordinate of the receiver. */
    private final double yCoordinate;

    /** Z coordinate of the receiver. */
    private final double zCoordinate;

    /** Name of the recording unit. */
    private final String recorderName;

    /** Channel number of the seismic signal recorded by the recording unit. */
    private final String recorderChannel;

    /** Time of the 1st recorded sample. */
    private final TimeMoment recorderStart;

    /** Time of the last recorded sample. */
    private final TimeMoment recorderStop;


    /** Create a new point on the receiver line from the "txt" representation used in a ProMax project file.
     * @param line   The text to parse.
     * @return       ReceiverPoint object that contains the parsed information.
     * @throws InputMismatchException if there are problems with the input (missing columns, corrupted values).
     * If that's about the 1st column which should normally be filled with an 'R' the line might contain one or more
     * leading white-space characters. */
    public static ReceiverPoint  parseProjectFileLine(String line)
    throws InputMismatchException, IllegalArgumentException {
        // Check string: Is the line defined and non-empty?
        if (line == null) {
            // A null line is reported as InputMismatchException rather than NullPointerException,
            // so all malformed input shares one exception type except the start/stop check below.
            throw new InputMismatchException("Receiver point description is missing. (Parser was called with "+
                    "'null' argument.)");
        }
        // Only a zero-length line is caught here. A line of white space alone passes and then
        // fails at column #1, because find() matches nothing.
        if (line.length() == 0) {
            throw new InputMismatchException("Receiver point description is missing. (Parser was called with "+
                    "an empty line.)");
        }

        // Create a matcher for the input string.
        Matcher m = COLUMN_PATTERN.matcher(line);

        // Look for the 1st column and check if it contains the string "R" (case-insensitive).
        String temp;
        // COLUMN_PATTERN matches runs of non-white-space, so find() skips leading white space and
        // separators of any length. For example, "  R  A1 ..." yields "R" first. No column value
        // can contain white space.
        if (m.find()) {  // column #1
            temp = m.group();
            // The whole token must be "R" or "r". A token such as "RP" or "R," is rejected.
            if (!temp.equalsIgnoreCase ("R")) {
                throw new InputMismatchException("Could not find the expected 'R' character in column #1 "+
                        "indicating that a \"receiver point\" line is parsed.");
            }
            else {
                // Look for the rest of the mandatory fields.
                if (m.find()) {  // column #2
                    // The receiver name is kept as text without any check.
                    String recvName = m.group();
                    if (m.find()) {  // column #3
                        double recvY;
                        try {
                            // Column #3 holds the Y coordinate and column #4 the X coordinate, the
                            // reverse of the constructor's argument order. Double.parseDouble also
                            // accepts tokens such as "NaN", "Infinity" or "1.5d".
                            recvY = Double.parseDouble(m.group());
                        }
                        catch (NumberFormatException nfe) {
                            // m.group() still returns the failing token, since find() has not been
                            // called again.
                            throw new InputMismatchException("Could not parse the latitude/y-coordinate in column #3." +
                                    " (A floating point number was expected but the column text is \"" +
                                    m.group() + "\".)");
                        }
                        if (m.find()) {  // column #4
                            double recvX;
                            try {
                                recvX = Double.parseDouble(m.group());
                            }
                            catch (NumberFormatException nfe) {
                                throw new InputMismatchException("Could not parse the longitude/x-coordinate in column #4." +
                                        " (A floating point number was expected but the column text is \"" +
                                        m.group() + "\".)");
                            }
                            if (m.find()) {  // column #5
                                double recvZ;
                                try {
                                    recvZ = Double.parseDouble(m.group());
                                }
                                catch (NumberFormatException nfe) {
                                    throw new InputMismatchException("Could not parse the elevation/z-coordinate in column #5." +
                                            " (A floating point number was expected but the column text is \"" +
                                            m.group() + "\".)");
                                }
                                if (m.find()) {  // column #6
                                    int recvChannel;
                                    try {
                                        // Integer.parseInt accepts a leading sign. Values outside
                                        // the int range throw NumberFormatException and are
                                        // reported as InputMismatchException too.
                                        recvChannel = Integer.parseInt(m.group());
                                    }
                                    catch (NumberFormatException nfe) {
                                        throw new InputMismatchException("Could not parse the channel number in column #6." +
                                                " (An integer number was expected but the column text is \"" +
                                                m.group() + "\".)");
                                    }
                                    if (m.find()) {  // column #7
                                        // Columns #7 and #8 are kept as text, so the recorder
                                        // channel is not required to be numeric.
                                        String recorderName = m.group();
                                        if (m.find()) {  // column #8
                                            String recorderChannel = m.group();
                                            if (m.find()) {  // column #9
                                                TimeMoment recorderStart;
                                                try {
                                                    // TimeMoment.parse only sees one white-space-free
                                                    // token. A time written with a space inside would be
                                                    // split across two columns.
                                                    recorderStart = TimeMoment.parse(m.group());
                                                }
                                                catch (TimeException te) {
                                                    throw new InputMismatchException("Could not parse the \"begin of recording\" "+
                                                            "time in column #9. " + te.getMessage());
                                                }
                                                if (m.find()) {  // column #10
                                                    TimeMoment recorderStop;
                                                    try {
                                                        recorderStop = TimeMoment.parse(m.group());
                                                    }
                                                    catch (TimeException te) {
                                                        throw new InputMismatchException("Could not parse the \"end of recording\" "+
                                                                "time in column #10. " + te.getMessage());
                                                    }

                                                    // Equal start and stop times pass; only a stop that
                                                    // before() reports as earlier than the start is
                                                    // rejected. That case raises
                                                    // IllegalArgumentException, not
                                                    // InputMismatchException. Any columns after #10 are
                                                    // ignored.
                                                    if (recorderStop.before(recorderStart)) {
                                                        throw new IllegalArgumentException("Impossible values! The recording of "+
                                                                recvName + " (channel " + recvChannel + " was started after it was stopped.");
                                                    }
                                                    else {
                                                        // Create a new object with the extracted values as it well be returned.
                                                        return new ReceiverPoint(recvName, recvX, recvY, recvZ, recvChannel,
                                                                recorderName, recorderChannel, recorderStart, recorderStop);
                                                    }
                                                } else {
                                                    throw new InputMismatchException("Could not find a \"end of recording\" time (column #10).");
                                                }
                                            } else {
                                                throw new InputMismatchException("Could not find a \"begin of recording\" time (column #9).");
                                            }
                                        } else {
                                            throw new InputMismatchException("Could not find channel name used by the recording unit (column #8).");
                                        }
                                    } else {
                                        throw new InputMismatchException("Could not find the name of the recording unit (column #7).");
                                    }
                                } else {
                                    throw new InputMismatchException("Could not find a channel number for the receiver point (column #6).");
                                }
                            } else {
                                throw new InputMismatchException("Could not find a receiver point elevation/z-coordinate (column #5).");
                            }
                        } else {
                            throw new InputMismatchException("Could not find a receiver point longitude/x-coordinate (column #4).");
                        }
                    } else {
                        throw new InputMismatchException("Could not find a receiver point latitude/y-coordinate (column #3).");
                    }
                } else {
                    throw new InputMismatchException("Could not find a receiver point name (column #2).");
                }
            }
        } else {
            throw new InputMismatchException("Could not find the expected 'R' character (column #1).");
        }
    } // parseProjectFileLine ()


    /** Constructor. Called from parseProjectFileLine () only.
     * @param name               receiver name.
     * @param xCoordinate        receiver X coordinate.
     * @param yCoordinate        receiver Y coordinate.
     * @param zCoordinate        receiver Z coordinate.
     * @param channel            SEGY channel number.
     * @param recorderName       Name of the recording unit.
     * @param recorderChannel    Channel number of the seismic signal recorded by the recording unit.
     * @param recorderStart      Time of the 1st recorded sample.
     * @param recorderStop       Time of the last recorded sample. */
    protected ReceiverPoint(String name,
            double xCoordinate, double yCoordinate, double zCoordinate,
            int channel, String recorderName, String recorderChannel, TimeMoment recorderStart, TimeMoment recorderStop) {
        // Nothing is checked here. The start/stop order is only enforced by parseProjectFileLine.
        this.name = name;
        this.channel = channel;
        this.xCoordinate = xCoordinate;
        this.yCoordinate = yCoordinate;
        this.zCoordinate = zCoordinate;
        this.recorderName = recorderName;
        this.recorderChannel = recorderChannel;
        this.recorderStart = recorderStart;
        this.recorderStop = recorderStop;
    }



    @Override
    /** Compare with another ReceiverPoint object.
     * @param other   The channel number of this object will be compared with the
     *                channel number of another ReceiverPoint object.
     * @return        negative if this.channel<other.channel, 0 if both channel numbers are the same,
     *                positive if this.channel>other.channel.
     * @throws NullPointerException if other is undefined.
     * */
    public int compareTo(ReceiverPoint other) {
        // A null argument fails explicitly before the channel field is read.
        if (other == null) {
            throw new NullPointerException();
        }
        else {
            long diff = (long) this.channel - other.channel;
            return Long.compare(diff, 0);
        }
    }


    @Override
    /** Compare this point with another one. */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        else if (obj == null) {
            return false;
        }
        else if (this.getClass() != obj.getClass()) {
            // An instance of a subclass is never equal to a plain ReceiverPoint, and the reverse
            // holds as well.
            return false;
        }
        else {
            ReceiverPoint other = (ReceiverPoint) obj;
            // Points are equal when their SEGY channels match, whatever their names, coordinates
            // or times. This agrees with compareTo and hashCode, so a set keeps only one point per
            // channel.
            return (this.channel == other.channel);
        }
    }


    @Override
    /** Create a 32 bit number from the channel number value. */
    public int hashCode() {
        // Consistent with equals, which compares the channel alone.
        return this.channel;
    }


    @Override
    /** Convert the object information into a String value. */
    public String toString() {

        // Coordinates and recording times are not part of this text.
        return ( "'" + name + "' (channel #" + channel + ", " + recorderName + ", " + recorderChannel + ")");
    }


    /** Get the name of the receiver station. */
    public String getName () {
        return this.name;
    }


    /** Get the position of the receiver. Only latitude, and longitude are set as elevation should be read with getElevation (). */
    public LatLonPoint getPosition() {
        // Y (column #3) is passed first and X (column #4) second. A new LatLonPoint is built on
        // every call; the elevation comes only from getElevation().
        return new LatLonPoint(yCoordinate, xCoordinate);
    }


    /** Get the elevation (Z coordinate) of the receiver. */
    public double getElevation() {
        return this.zCoordinate;
    }


    /** Get the SEGY channel of the receiver point. */
    public int getSegyChannel() {
        return this.channel;
    }

    /** Get the name of the recording unit. */
    public String getRecorderName() {
        return this.recorderName;
    }

    /** Get the channel number of the signal used by the recording unit. */
    public String getRecorderChannel() {
        return this.recorderChannel;
    }

    /** Get the trigger / start time of the recording. */
    public TimeMoment getRecorderStart() {
        return this.recorderStart;
    }

    /** Get the time when the recording unit stopped to write seismic samples. */
    public TimeMoment getRecorderStop() {
        return this.recorderStop;
    }

} // class ReceiverPoint
