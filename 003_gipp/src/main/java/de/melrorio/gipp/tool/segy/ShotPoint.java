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
 * A shot point parsed from a space delimited set of columns:
 *
 * Column #1: It is expected that this is a character "S" indicating that
 * we're dealing with a shot point line.
 * Column #2: The shot point name.
 * Column #3: The latitude/y-coordinate of the shot point in decimal degree.
 * Column #4: The longitude/x-coordinate of the shot point in decimal degree.
 * Column #5: The elevation/z-coordinate of the shot point in meters.
 * Column #6: The FFID of the shot point. This is an integer number that
 * represents the shot.
 * Column #7: The time at which the shot was triggered.
 * Other Columns (optional): Additional shot point related values.
 */
public class ShotPoint implements Comparable<ShotPoint>
{
  /** The pattern to identify the columns. */
  private static final Pattern COLUMN_PATTERN = Pattern.compile("(\\S+)");

  /** The shot point name. */
  private final String name;

  /** The FFID assigned to the shot. */
  private final int ffid;

  /** The shot point x-coordinate (longitude) in decimal degree. */
  private final double xCoordinate;

  /** The shot point y-coordinate (latitude) in decimal degree. */
  private final double yCoordinate;

  /** The shot point z-coordinate (elevation) in meters. */
  private final double zCoordinate;

  /** The trigger time of the shot. */
  private final TimeMoment trigger;

  /** Additional (optional) shot point specific values. */
  private final List<Float> optional;


  /**
   * A parser for a typical shot point line of an SPS project file.
   *
   * @param text The line of the SPS file to be parsed.
   * @return A fully configured shot point object.
   */
  public static ShotPoint parseProjectFileLine(String text) throws InputMismatchException
  {
    // These defaults are never used as results, because every path either assigns all of them or
    // throws.
    double shotX = 0;
    double shotY = 0;
    double shotZ = 0;
    int shotFFID= 0;
    TimeMoment shotTime = null;
    List<Float> shotOptional = new ArrayList<Float>();

    /* The following constants are used to identify the columns. */
    final int LINE_TYPE_COL = 1;
    // The column numbers only appear in error messages. Parsing follows the order of the find()
    // calls.
    final int LINE_NAME_COL = 2;
    final int LINE_LATITUDE_COL = 3;
    final int LINE_LONGITUDE_COL = 4;
    final int LINE_ELEVATION_COL = 5;
    final int LINE_FFID_COL = 6;
    final int LINE_TIME_COL = 7;

    if(text == null) throw new InputMismatchException("Shot point description is missing. " +
            "(Parser was called with 'null' argument.)");
    // A line of only whitespace gets past this check, but no column is then found, so it is
    // rejected with the missing 'S' message below.
    if(text.length() == 0) throw new InputMismatchException("Shot point description is missing. " +
            "(Parser was called with an empty line.)");

    // The pattern matches runs of non-whitespace, so each find() yields the next column. Leading
    // whitespace and any run of spaces or tabs between columns count as one separator.
    Matcher m = COLUMN_PATTERN.matcher(text);

    /* First column - the record type. */
    if(m.find())
    {
      /* The first column identifies a source station. */
      if(!m.group().equalsIgnoreCase("S"))
      {
        // The comparison ignores case, so "s" is accepted as well.
        throw new InputMismatchException("Could not find the expected 'S' character in column #" +
                LINE_TYPE_COL + " indicating that a \"source point\" line is parsed.");
      }

      /* Second column - The shot name. */
      if(m.find())
      {
        String shotName = m.group();

        /* Third column - The shot latitude/y-coordinate. */
        if(m.find())
        {
          try
          {
            shotY = Double.parseDouble(m.group());
          }
          catch(NumberFormatException e)
          {
            throw new InputMismatchException("Could not parse the latitude/y-coordinate " +
                    "in column #" + LINE_LATITUDE_COL + ". (A floating point number was " +
                    "expected but the column text is \"" + m.group() + "\".)");
          }

          /* Fourth column - The shot longitude/x-coordinate. */
          if(m.find())
          {
            try
            {
              shotX = Double.parseDouble(m.group());
            }
            catch(NumberFormatException e)
            {
              throw new InputMismatchException("Could not parse the longitude/x-coordinate " +
                      "in column #" + LINE_LONGITUDE_COL + ". (A floating point number was " +
                      "expected but the column text is \"" + m.group() + "\".)");
            }

            /* Fifth column - The shot elevation/z-coordinate. */
            if(m.find())
            {
              try
              {
                shotZ = Double.parseDouble(m.group());
              }
              catch(NumberFormatException e)
              {
                throw new InputMismatchException("Could not parse the elevation/z-coordinate " +
                        "in column #" + LINE_ELEVATION_COL + ". (A floating point number was " +
                        "expected but the column text is \"" + m.group() + "\".)");
              }

              /* Sixth column - The shot FFID. */
              if(m.find())
              {
                try
                {
                  // Integer.parseInt rejects decimals such as "12.0" and values outside the int
                  // range.
                  shotFFID = Integer.parseInt(m.group());
                }
                catch(NumberFormatException e)
                {
                  throw new InputMismatchException("Could not parse the FFID " +
                          "in column #" + LINE_FFID_COL + ". (An integer number was " +
                          "expected but the column text is \"" + m.group() + "\".)");
                }

                /* Seventh column - The shot trigger time. */
                if(m.find())
                {
                  try
                  {
                    // The parser's own message is appended, so the caller sees both the column
                    // number and the reason.
                    shotTime = TimeMoment.parse(m.group());
                  }
                  catch(TimeException e)
                  {
                    throw new InputMismatchException("Could not parse the trigger time of the" +
                            " shot in column #" + LINE_TIME_COL + ". " + e.getMessage());
                  }

                  /* Now, optional columns (additional shot point attributes) follow. */
                  while(m.find())
                  {
                    try
                    {
                      // Every column after the trigger time must parse as a float, in line order.
                      // A single non-numeric trailing token, such as a comment, rejects the whole
                      // line.
                      shotOptional.add(Float.parseFloat(m.group()));
                    }
                    catch(NumberFormatException e)
                    {
                      throw new InputMismatchException("Could not parse one of the optional " +
                              "columns at the end of the line. The problematic text is \""
                              + m.group() + "\". (A floating point number was expected!)");
                    }
                  }

                  /* Finally, we may create the new shot point object. */
                  return new ShotPoint(shotName, shotX, shotY, shotZ, shotFFID, shotTime, shotOptional);
                }
                else
                {
                  throw new InputMismatchException("Could not find a trigger time for the shot " +
                          "(column #" + LINE_TIME_COL + ").");
                }
              }
              else
              {
                throw new InputMismatchException("Could not find a FFID for the shot point " +
                        "(column #" + LINE_FFID_COL + ").");
              }
            }
            else
            {
              throw new InputMismatchException("Could not find a shot point elevation/z-coordinate " +
                      "(column #" + LINE_ELEVATION_COL + ").");
            }
          }
          else
          {
            throw new InputMismatchException("Could not find a shot point longitude/x-coordinate " +
                    "(column #" + LINE_LONGITUDE_COL + ").");
          }
        }
        else
        {
          throw new InputMismatchException("Could not find a shot point latitude/y-coordinate " +
                  "(column #" + LINE_LATITUDE_COL + ").");
        }
      }
      else
      {
        throw new InputMismatchException("Could not find a shot point name " +
                "(column #" + LINE_NAME_COL + ").");
      }
    }
    else
    {
      throw new InputMismatchException("Could not find the expected 'S' character " +
              "(column #" + LINE_TYPE_COL + ").");
    }
  }

  /**
   * The arguments are ordered x then y, while the line holds latitude (y) before longitude (x).
   */
  protected ShotPoint(String name, double xCoordinate, double yCoordinate, double zCoordinate, int ffid, TimeMoment trigger, List<Float> optional)
  {
    this.name = name;
    this.ffid = ffid;
    this.xCoordinate = xCoordinate;
    this.yCoordinate = yCoordinate;
    this.zCoordinate = zCoordinate;
    this.trigger = trigger;
    // The list is stored as passed, not copied, and getOptionalValues() returns this same
    // instance.
    this.optional = optional;
  }

  /**
   *
   * @return A string representing the shot.
   */
  @Override
  public String toString()
  {
    // An empty optional list prints as "[]". Values [1.0, 2.5] print as "[1.0, 2.5]".
    StringBuilder optValues = new StringBuilder();
    optValues.append('[');
    if(optional.size() > 0)
    {
      optValues.append(optional.get(0));
      for(int i = 1; i < optional.size(); i++)
      {
        optValues.append(", ");
        optValues.append(optional.get(i));
      }
    }
    optValues.append(']');
    // This gives, for example, 'A12' (ffid #5, <trigger time>, [1.0]).
    return "'" + name + "' (ffid #" + ffid + ", " + trigger.toDateTimeString() + ", " + optValues + ")";
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode()
  {
    // Only the FFID is hashed, so two shot points with the same FFID but different names or
    // positions are equal and share a hash.
    return ffid;
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj)
  {
    if(this == obj)
    {
      return true;
    }
    if(obj == null)
    {
      return false;
    }
    // This uses getClass() rather than instanceof, so a subclass instance never equals a plain
    // ShotPoint with the same FFID.
    if(getClass() != obj.getClass())
    {
      return false;
    }
    ShotPoint other = (ShotPoint)obj;
    if(ffid != other.ffid)
    {
      return false;
    }
    return true;
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Comparable#compareTo(java.lang.Object)
   */
  @Override
  public int compareTo(ShotPoint other)
  {
    // The Comparable contract requires a NullPointerException for a null argument.
    if(other == null)
    {
      throw new NullPointerException();
    }
    // Ordering uses only the FFID, which matches equals() and hashCode().
    long diff = (long)ffid - other.ffid;
    if(diff > 0)
    {
      return 1;
    }
    else if(diff < 0)
    {
      return -1;
    }
    return 0;
  }

  /**
   *
   * @return The shot point's name.
   */
  public String getName()
  {
    return name;
  }

  /**
   *
   * @return The position of the shot point.
   */
  public LatLonPoint getPosition()
  {
    // The y-coordinate (latitude) is passed before the x-coordinate (longitude).
    return new LatLonPoint(yCoordinate, xCoordinate);
  }

  /**
   *
   * @return The elevation at which the shot point is located (in meters).
   */
  public double getElevation()
  {
    return zCoordinate;
  }

  /**
   *
   * @return The FFID assigned to the shot point.
   */
  public int getFfid()
  {
    return ffid;
  }

  /**
   *
   * @return The moment at which the shot was triggered.
   */
  public TimeMoment getTriggerTime()
  {
    return trigger;
  }

  /**
   *
   * @return An optional list of values. The list may be empty.
   */
  public List<Float> getOptionalValues()
  {
    return optional;
  }
}
