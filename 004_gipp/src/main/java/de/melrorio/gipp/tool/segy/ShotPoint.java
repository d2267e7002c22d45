package de.melrorio.gipp.tool.segy;

import de.melrorio.gipp.common.geo.LatLonPoint;
import de.melrorio.gipp.common.time.TimeException;
import de.melrorio.gipp.common.time.TimeMoment;

import java.util.ArrayList;
import java.util.InputMismatchException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Simple class to deal with SEGY shots and receiver coordinates.
 * This class can parse the "source lines" in ProMax project files. */
public class ShotPoint implements Comparable<ShotPoint> {

    /** Pattern for one column separated by white space. */
    private static final Pattern COLUMN_PATTERN = Pattern.compile("(\\S+)");

    /** Name of the shot. */
    private final String name;

    /** FFID. */
    private final int ffid;

    /** X coordinate of the shot. */
    private final double xCoordinate;

    /** Y coordinate of the shot. */
    private final double yCoordinate;

    /** Z coordinate of the shot. */
    private final double zCoordinate;

    /** Time of the shot. */
    private final TimeMoment trigger;

    /** The optional values at the end of the line. */
    private final List<Float> optional;


    /** Create a new point on the shot line from the "txt" representation used in a ProMax project file.
     * @param line   The text to parse.
     * @return       ShotPoint object that contains the parsed information.
     * @throws InputMismatchException if there are problems with the input (missing columns, corrupted values).
     * If that's about the 1st column which should normally be filled with an 'S' the line might contain one or more
     * leading white-space characters. */
    public static ShotPoint parseProjectFileLine(String line)
    throws InputMismatchException {
        // These are the optional values at the end of the line that will be read and returned.
        List<Float> temp_optional = new ArrayList<Float> ();

        // Check string: Is the line defined and non-empty?
        if (line == null) {
            // A null line is reported as InputMismatchException rather than NullPointerException,
            // so every problem with the line shares one exception type.
            throw new InputMismatchException("Shot point description is missing. (Parser was called with "+
                    "'null' argument.)");
        }
        if (line.length() == 0) {
            // Only a zero-length line is caught here. A line of white space alone passes and then
            // fails at column #1.
            throw new InputMismatchException("Shot point description is missing. (Parser was called with "+
                    "an empty line.)");
        }

        // Create a matcher for the input string.
        Matcher m = COLUMN_PATTERN.matcher(line);

        // Look for the 1st column and check if it contains the string "S" (case-insensitive).
        String temp;
        // COLUMN_PATTERN matches runs of non-white-space, so leading white space and wide
        // separators are skipped. No column value can contain white space.
        if (m.find()) {  // column #1
            temp = m.group();
            // The whole token must be "S" or "s". A token such as "SP" is rejected.
            if (!temp.equalsIgnoreCase ("S")) {
                throw new InputMismatchException("Could not find the expected 'S' character in column #1 "+
                        "indicating that a \"source point\" line is parsed.");
            }
            else {
                // Look for the rest of the mandatory fields.
                if (m.find()) {  // column #2
                    String sourceName = m.group();
                    if (m.find()) {  // column #3
                        double sourceY;
                        try {
                            // Column #3 holds the Y coordinate and column #4 the X coordinate, the
                            // reverse of the constructor's argument order. Double.parseDouble also
                            // accepts "NaN" or "Infinity".
                            sourceY = Double.parseDouble(m.group());
                        }
                        catch (NumberFormatException nfe) {
                            // m.group() still returns the failing token, since find() has not been
                            // called again.
                            throw new InputMismatchException("Could not parse the latitude/y-coordinate in column #3." +
                                    " (A floating point number was expected but the column text is \"" +
                                    m.group() + "\".)");
                        }
                        if (m.find()) {  // column #4
                            double sourceX;
                            try {
                                sourceX = Double.parseDouble(m.group());
                            }
                            catch (NumberFormatException nfe) {
                                throw new InputMismatchException("Could not parse the longitude/x-coordinate in column #4." +
                                        " (A floating point number was expected but the column text is \"" +
                                        m.group() + "\".)");
                            }
                            if (m.find()) {  // column #5
                                double sourceZ;
                                try {
                                    sourceZ = Double.parseDouble(m.group());
                                }
                                catch (NumberFormatException nfe) {
                                    throw new InputMismatchException("Could not parse the elevation/z-coordinate in column #5." +
                                            " (A floating point number was expected but the column text is \"" +
                                            m.group() + "\".)");
                                }
                                if (m.find()) {  // column #6
                                    int ffid;
                                    try {
                                        // Integer.parseInt accepts a leading sign. Values outside
                                        // the int range are reported as InputMismatchException.
                                        ffid = Integer.parseInt(m.group());
                                    }
                                    catch (NumberFormatException nfe) {
                                        throw new InputMismatchException("Could not parse the FFID in column #6." +
                                                " (An integer number was expected but the column text is \"" +
                                                m.group() + "\".)");
                                    }
                                    if (m.find()) {  // column #7
                                        TimeMoment time;
                                        try {
                                            // The trigger time must be a single white-space-free
                                            // token. Anything after it is treated as an optional
                                            // column.
                                            time = TimeMoment.parse(m.group());
                                        }
                                        catch (TimeException te) {
                                            throw new InputMismatchException("Could not parse the trigger time of the shot " +
                                                    "in column #7. " + te.getMessage());
                                        }
                                        // If there is something at the end of the line, it is added to the list that is passed
                                        // to the constructor (and returned).
                                        while (m.find()) {
                                            // Every column after #7 must parse as a float, and one
                                            // bad token rejects the whole line. With no extra
                                            // columns the list stays empty. Values are rounded to
                                            // float precision, so "0.1" is held as the nearest
                                            // float.
                                            try {
                                                temp_optional.add(Float.parseFloat(m.group()));
                                            } catch (NumberFormatException e) {
                                                throw new InputMismatchException("Could not parse one of the optional columns at the " +
                                                        "end of the line. The problematic text is \"" + m.group() + "\". " +
                                                        "(A floating point number was expected!)");
                                            }
                                        }

                                        // Create a new object with the extracted values as it well be returned.
                                        return new ShotPoint(sourceName,
                                                sourceX, sourceY, sourceZ, ffid,
                                                time, temp_optional);
                                    }
                                    else {
                                        throw new InputMismatchException("Could not find a trigger time for the shot (column #7).");
                                    }
                                }
                                else {
                                    throw new InputMismatchException("Could not find a FFID for the shot point (column #6).");
                                }
                            }
                            else {
                                throw new InputMismatchException("Could not find a shot point elevation/z-coordinate (column #5).");
                            }
                        }
                        else {
                            throw new InputMismatchException("Could not find a shot point longitude/x-coordinate (column #4).");
                        }
                    }
                    else {
                        throw new InputMismatchException("Could not find a shot point latitude/y-coordinate (column #3).");
                    }
                }
                else {
                    throw new InputMismatchException("Could not find a shot point name (column #2).");
                }
            }
        }
        else {
            throw new InputMismatchException("Could not find the expected 'S' character (column #1).");
        }
    } // parseProjectFileLine ()


    /** Constructor. Called from parseProjectFileLine () only.
     * @param name        shot name.
     * @param xCoordinate shot X coordinate.
     * @param yCoordinate shot Y coordinate.
     * @param zCoordinate shot Z coordinate.
     * @param ffid       file / shot identifier.
     * @param trigger     time of shot.
     * @param optional    optional values at the end of the line. */
    protected ShotPoint(String name,
            double xCoordinate, double yCoordinate, double zCoordinate,
            int ffid, TimeMoment trigger, List<Float> optional) {
        this.name = name;
        this.ffid = ffid;
        this.xCoordinate = xCoordinate;
        this.yCoordinate = yCoordinate;
        this.zCoordinate = zCoordinate;
        this.trigger = trigger;
        // The list is stored as passed, not copied, and getOptionalValues returns this same list.
        this.optional = optional;
    }



    @Override
    /** Compare with another ShotPoint object.
     * @param other   The FFID of this object will be compared with the FFID of another ShotPoint object.
     * @return        negative if this.FFID<other,FFID, 0 if both FFIDs are the same,
     *                positive if this.FFID>other.FFID.
     * @throws NullPointerException if other is undefined.
     * */
    public int compareTo(ShotPoint other) {
        // A null argument fails explicitly before the FFID field is read.
        if (other == null) {
            throw new NullPointerException();
        }
        else {
            long diff = (long) this.ffid - other.ffid;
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
            // An instance of a subclass is never equal to a plain ShotPoint, and the reverse holds
            // as well.
            return false;
        }
        else {
            ShotPoint other = (ShotPoint) obj;
            // Shots are equal when their FFIDs match, whatever their names, positions, times or
            // optional values. This agrees with compareTo and hashCode.
            return (this.ffid == other.ffid);
        }
    }


    @Override
    /** Create a 32 bit number from the FFID value. */
    public int hashCode() {
        return this.ffid;
    }


    @Override
    /** Convert the object information into a String value. */
    public String toString() {
        StringBuilder optValues;

        optValues = new StringBuilder ();
        optValues.append('[');
        // An empty list prints as "[]"; values 1.5 and 2 print as "[1.5, 2.0]".
        if (optional.size() > 0) {
            optValues.append(optional.get(0));
            for (int i=1; i<optional.size(); i++) {
                optValues.append(", ").append(optional.get(i));
            }
        }
        optValues.append(']');

        return ( "'" + name + "' (ffid #" + ffid + ", " + trigger.toDateTimeString () + ", " + optValues + ")");
    }


    /** Get the name of the shot station. */
    public String getName () {
        return this.name;
    }


    /** Get the position of the shot. Only latitude, and longitude are set as elevation should be read with getElevation (). */
    public LatLonPoint getPosition() {
        // Y (column #3) is passed first and X (column #4) second. A new LatLonPoint is built on
        // every call.
        return new LatLonPoint(yCoordinate, xCoordinate);
    }


    /** Get the elevation (Z coordinate) of the shot. */
    public double getElevation() {
        return zCoordinate;
    }


    /** Get the FFID of the shot. */
    public int getFfid() {
        return this.ffid;
    }


    /** Get the trigger/starting time of the shot. */
    public TimeMoment getTriggerTime() {
        return this.trigger;
    }


    /** Get the optional values. */
    public List<Float> getOptionalValues() {
        return this.optional;
    }

} // class ShotPoint
