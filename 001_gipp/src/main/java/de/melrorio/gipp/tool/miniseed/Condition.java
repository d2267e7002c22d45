package de.melrorio.gipp.tool.miniseed;

import de.melrorio.gipp.common.seis.miniseed.Record;
import de.melrorio.gipp.common.time.TimeMoment;

import java.util.regex.Pattern;

/**
 * The set of criteria for selecting miniSEED records.
 */
abstract class Condition {
   /**
    * Each subclass constructor sets this key. comply switches on it, so an unsupported key is only
    * detected when the first record is tested.
    */
   protected MseedToMseed.Key keyword;

   /**
    * Checks whether a miniSEED record complies with a defined criterion and 
    * answers by a boolean value.
    *
    * @param inRecord The miniSEED record to test.
    *
    * @return Returns true if the record complies with the criterion and false if
    * it does not comply.
    */
   protected abstract boolean comply(Record inRecord);

   /**
    * Tests the value of a field for a character string by interpreting an ASTERISK (<em>*</em>)
    * as a multi-character wildcard and QUESTION MARK (<em>?</em>) as single-character wildcard
    * according to the Unix shell pattern matching (globbing) syntax.
    */
   protected static class MatchText extends Condition {

      private final Pattern pattern;

      /**
       * Converts the simple miniSEED-style pattern to a standard-compatible reg-ex
       * and compiles the pattern for further use by the <em>comply</em> method.
       * 
       * @param searchedField The miniSEED header field to fetch for matching.
       * @param simpleRegEx A simple regular expression according to Unix shell
       * globbing rules, where '*' matches any character sequence and '?' any
       * single character.
       *
       * @throws NullPointerException If the given pattern is <em>null</em>.
       */
      protected MatchText(MseedToMseed.Key searchedField, String simpleRegEx) {
         // Convert MiniSEED "glob" pattern to standard reg-ex pattern for Java
         // java.util.regex package.
         StringBuilder b = new StringBuilder();
         // Each glob character maps to a regex fragment. For example, "BH?" becomes "BH.", "A*"
         // becomes "A.*" and "1.0" becomes "1\.0". A character not listed below, such as '|', is
         // copied as is and keeps its regex meaning.
         for (char c : simpleRegEx.toCharArray()) {
            switch (c) {
               // Copy symbols that are valid meta-characters of both flavours
               // after escaping them.
               case '[':
               case ']': // bracket list open and close
               case '(':
               case ')': // capturing block open and close
               case '{':
               case '}': // quantifier open and close
               case '\\':
               case '.':
               case '+':
               case '^':
               case '$':
                  // The escape turns the character into a literal, so "[" in a glob matches a
                  // bracket and does not open a character class.
                  b.append('\\').append(c);
                  break;
               // Convert meta-characters that do not have the same meaning.
               case '*':
                  b.append(".*");
                  break;
               case '?':
                  b.append(".");
                  break;
               // Default: Copy other characters unchanged.
               default:
                  b.append(c);
            }
         }
         this.keyword = searchedField;
         // Compiled once per condition and reused for every record tested.
         pattern = Pattern.compile(b.toString());
      }

      /**
       * Checks whether the given miniSEED record complies with this condition
       * or not.
       * @param inRecord The miniSEED record to investigate.
       * 
       * @return <code>True</code> if the value of the particular header field
       * of <em>inRecord</em> matches the given regular expression.
       */
      @Override
      protected boolean comply(Record inRecord) {
         switch (keyword) {
            case STATION:
               // matches() needs the whole field to fit the pattern, so "BH" does not match "BHZ".
               // An empty pattern matches only an empty field.
               return pattern.matcher(inRecord.getStationId()).matches();
            case CHANNEL:
               return pattern.matcher(inRecord.getChannelId()).matches();
            case NETWORK:
               return pattern.matcher(inRecord.getNetworkId()).matches();
            case LOCATION:
               return pattern.matcher(inRecord.getLocationId()).matches();
            default:
               // Thrown explicitly, so it fires even when assertions are disabled.
               throw new AssertionError(
                     "Text matching is not implemented for the miniSEED header " +
                     keyword + "!");
         }
      }

      @Override
      public String toString() {
         // Shows the converted regex, not the glob the user typed. For example, "BH?" is printed
         // as "BH.".
         return keyword + " matches '" + pattern.toString() + "'";
      }
   }


   protected static class EqualNumber extends Condition {
      private final long value;

      /**
       * Instantiates the condition class and saves the parameters.
       * @param headerField The metadata field to examine.
       * @param testValue The value to compare with.
       */
      protected EqualNumber(MseedToMseed.Key headerField, long testValue) {
         this.keyword = headerField;
         this.value = testValue;
      }

      /**
       * Checks whether the given miniSEED record complies with this condition
       * or not.
       * @param record The miniSEED record to investigate.
       * 
       * @return <code>True</code> if the (rounded) value of the particular
       * header field of <em>record</em> equals the test value.
       */
      @Override
      protected boolean comply(Record record) {
         switch (keyword) {
            case RECORDNUMBER:
               // The sequence number is compared exactly, without rounding.
               return record.getSequenceNumber() == value;
            case SAMPLERATE:
               // Compares the value rounded to the nearest whole number, with halves rounded up. A
               // test value of 100 matches rates from 99.5 up to just below 100.5.
               return Math.round(record.getSampleRate()) == value;
            case SAMPLEPERIOD:
               // A fractional period such as 0.01 rounds to 0, so a test value of 0 matches any
               // period below 0.5.
               return Math.round(record.getSamplePeriod()) == value;
            default:
               throw new AssertionError(
                     "Numeric comparison is not implemented for miniSEED header " +
                     keyword + "!");
         }
      }

      @Override
      public String toString() {
         return "'" + keyword + "' ==  '" + value + "'";
      }
   }


   /**
    * Tests whether a time field of the miniSEED header is <em>before</em> a
    * specified time or not.
    */
   protected static class BeforeTime extends Condition {

      private final TimeMoment time;

      /**
       * Instantiates the condition object and saves the parameters.
       * @param headerField The searched header field, like miniSEED header start time or end time.
       * @param time A time moment at which to check the miniSEED header field.
       */
      protected BeforeTime(MseedToMseed.Key headerField, TimeMoment time) {
         this.keyword = headerField;
         this.time = time;
      }

      /**
       * Checks the timing of a given miniSEED record header value, i.e. the
       * start time and end time of a miniSEED record.
       * 
       * @param record The miniSEED record to investigate.
       * 
       * @return Returns <code>true</code> if the time value complies with the
       * criterion.
       */
      @Override
      protected boolean comply(Record record) {
         switch (keyword) {
            case STARTTIME:
               return record.getStartTime().before(time);
            case STOPTIME:
               return record.getStopTime().before(time);
            default:
               throw new AssertionError(
                     "Time comparison \"before time\" is not implemented for miniSEED header " +
                     keyword + "!");
         }
      }

      @Override
      public String toString() {
         return keyword + " before " + time;
      }
   }


   /**
    * Tests whether a time field of the miniSEED header is exactly <em>at</em>
    * or <em>before</em> a specified time or not.
    */
   protected static class BeforeOrAtTime extends Condition {

      private final TimeMoment time;

      /**
       * Instantiates the condition object and saves the parameters.
       * @param headerField The searched header field, like miniSEED header start time or end time.
       * @param time A time moment at which to check the miniSEED header field.
       */
      protected BeforeOrAtTime(MseedToMseed.Key headerField, TimeMoment time) {
         this.keyword = headerField;
         this.time = time;
      }


      /**
       * Checks the timing of a given miniSEED record header value, i.e. the
       * start time and end time of a miniSEED record.
       * 
       * @param record The miniSEED record to investigate.
       * 
       * @return Returns <code>true</code> if the time value complies with the
       * criterion.
       */
      @Override
      protected boolean comply(Record record) {
         switch (keyword) {
            case STARTTIME:
               // Combines before with equals, so equality depends on TimeMoment.equals and not on
               // the before/after comparison.
               return record.getStartTime().before(time) || 
                      record.getStartTime().equals(time);
            case STOPTIME:
               return record.getStopTime().before(time) || 
                      record.getStopTime().equals(time);
            default:
               throw new AssertionError(
                     "Time comparison \"before or at time\" is not implemented for miniSEED header " +
                     keyword + "!");
         }
      }

      @Override
      public String toString() {
         return keyword + " before or at " + time;
      }
   }


   /**
    * Tests whether a time field of the miniSEED header is <em>after</em> a
    * specified time or not.
    */
   protected static class AfterTime extends Condition {

      private final TimeMoment time;

      /**
       * Instantiates the condition object and saves the parameters.
       * @param headerField The searched header field, like miniSEED header start time or end time.
       * @param time A time moment at which to check the miniSEED header field.
       */
      protected AfterTime(MseedToMseed.Key headerField, TimeMoment time) {
         this.keyword = headerField;
         this.time = time;
      }

      /**
       * Checks the timing of a given miniSEED record header value, i.e. the
       * start time and end time of a miniSEED record.
       * 
       * @param record The miniSEED record to investigate.
       * 
       * @return Returns <code>true</code> if the time value complies with the
       * criterion.
       */
      @Override
      protected boolean comply(Record record) {
         switch (keyword) {
            case STARTTIME:
               return record.getStartTime().after(time);
            case STOPTIME:
               return record.getStopTime().after(time);
            default:
               throw new AssertionError(
                     "Time comparison \"after time\" is not implemented for miniSEED header " +
                     keyword + "!");
         }
      }

      @Override
      public String toString() {
         return keyword + " after " + time;
      }
   }


   /**
    * Tests whether a time field of the miniSEED header is exactly <em>at</em>
    * or <em>after</em> a specified time or not.
    */
   protected static class AfterOrAtTime extends Condition {

      private final TimeMoment time;

      /**
       * Instantiates the condition object and saves the parameters.
       * @param headerField The searched header field, like miniSEED header start time or end time.
       * @param time A time moment at which to check the miniSEED header field.
       */
      protected AfterOrAtTime(MseedToMseed.Key headerField, TimeMoment time) {
         this.keyword = headerField;
         this.time = time;
      }

      /**
       * Checks the timing of a given miniSEED record header value, i.e. the
       * start time and end time of a miniSEED record.
       * 
       * @param record The miniSEED record to investigate.
       * 
       * @return Returns <code>true</code> if the time value complies with the
       * criterion.
       */
      @Override
      protected boolean comply(Record record) {
         switch (keyword) {
            case STARTTIME:
               // Same scheme as BeforeOrAtTime, with after in place of before.
               return record.getStartTime().after(time) ||
                      record.getStartTime().equals(time);
            case STOPTIME:
               return record.getStopTime().after(time) ||
                      record.getStopTime().equals(time);
            default:
               throw new AssertionError(
                     "Time comparison \"after or at time\" is not implemented for miniSEED header " +
                     keyword + "!");
         }
      }

      @Override
      public String toString() {
         return keyword + " after or at " + time;
      }
   }
}
