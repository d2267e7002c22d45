package de.melrorio.gipp.common.seis.cube;

import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.common.time.TimeSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Logger;

/**
 * Class that removes obvious bogus entries from a TAGS block's tag list.
 */
public class RuleBasedBlockTagFilter implements BlockTagFilter {
   
   
   /** The shortest time span that is still considered valid between two different PPS/time tags. */
   private static final TimeSpan VALID_PPS_LOWER_LIMIT = new TimeSpan.Builder().addSeconds(0.5).build();
   
   /** The longest time span that is still considered valid between two different PPS/time tags. */
   private static final TimeSpan VALID_PPS_UPPER_LIMIT = new TimeSpan.Builder().addSeconds(1.5).build();
   
   /** The number of time tags to ignore at the output of the GPS receiver. */
   private static final int POWER_ON_IGNORE_TIMETAGS = 20;
   
   
   private static final Logger log = Logger.getLogger(RuleBasedBlockTagFilter.class.getName());

   
   /**
    * The difference between the time right should have (left's time plus the sample count between
    * them at the given rate) and the time right actually holds. At rate 500, tags at samples 1000
    * and 1500 are expected exactly 1 s apart.
    */
   public static TimeSpan gap(TimeTag left, TimeTag right, int rate) {
      assert (left != null) :
         "Argument 'left' may not be null!";
      assert (right != null) :
         "Argument 'right' must not be null!";
      assert (rate > 0) :
         "Sample rate must be positive!";
      
      final TimeSpan delta = new TimeSpan.Builder()
         .addSeconds((double) (right.number() - left.number()) / (double) rate).build();
      final TimeMoment expected = TimeSpan.add(left.time(), delta);
      final TimeSpan diff = TimeSpan.diff(expected, right.time());
      
      return diff;
   }
   
   public static int removeGpsWarmupTimeTags(List<BlockTag> tagList) {
      return removeGpsWarmupTimeTags(tagList, VALID_PPS_UPPER_LIMIT, POWER_ON_IGNORE_TIMETAGS);
   }
   
   /**
    * Removes recorded time tags until `ignore` of them have been seen, and again after each jump
    * larger than `gap`, counting the jump tag itself. Other tag types stay in the list. Returns
    * how many were removed.
    */
   public static int removeGpsWarmupTimeTags(List<BlockTag> tagList, TimeSpan gap, int ignore) {
      assert (tagList != null);
      assert (gap != null);
      assert (ignore >= 0);
      
      final ListIterator<BlockTag> iter = tagList.listIterator();
      RecordedTimeTag baseTag = null;
      RecordedTimeTag nextTag = null;
      int removed = 0;
      // Starts at -1 so the first recorded tag counts as 0. With ignore 20, the tags counted 0 to
      // 19 are removed, exactly 20.
      int counter = -1;
      
      while (iter.hasNext()) {
         final BlockTag tag = iter.next();
         
         if (tag instanceof RecordedTimeTag) {
            // Advances even for tags that are about to be removed, so the span is always measured
            // between consecutive recorded tags of the input.
            baseTag = nextTag;
            nextTag = ((RecordedTimeTag) tag);
            
            counter++;
            
            if ((baseTag == null) || (counter < ignore)) {
               // ignore all recorded time tags in the first few seconds of data recording
               iter.remove();
               removed++;
               
            } else {
               // try to detect a gap in the recorded time tags, that is bigger than the given gap limit
               final TimeSpan delta = TimeSpan.diff(baseTag.time(), nextTag.time());
               
               // Strictly greater: a span equal to the limit (1.5 s by default) is not a jump.
               if (delta.compareTo(gap) == +1) {
                  // we found a 'jump' in the recorded time tags; remove current tag, reset counter
                  iter.remove();
                  removed++;
                  // After the reset, the following tags count 1 to ignore-1 and fall into the
                  // removal branch again.
                  counter = 0;
               }
            } // if counter & co.
         } // if instanceof recorded time tag
      } // for all tags
      
      return removed;
   }
   
   public static int removeNonPpsTimeTags(List<BlockTag> tagList) {
      return removeNonPpsTimeTags(tagList, VALID_PPS_LOWER_LIMIT);
   }
   
   public static int removeNonPpsTimeTags(List<BlockTag> tagList, TimeSpan minSpan) {
      // Fewer than two entries cannot form an interval.
      if (tagList.size() < 2) return 0;
      
      final ListIterator<BlockTag> iter = tagList.listIterator();
      TimeTag baseTag = null;
      TimeTag nextTag = null;
      int removed = 0;
      boolean troubleFlag = false;
      
      while (iter.hasNext()) {
         final BlockTag tag = iter.next();
         
         if (tag instanceof TimeTag) {
            if (baseTag == null) {
               // before the very 1st time tag there's nothing to be done
               baseTag = (TimeTag) tag;
               
            } else if (nextTag == null) {
               // now we've set the 1st 'baseTag' and must prepare 'nextTag'
               nextTag = (TimeTag) tag;
               
            } else {
               // check for the length of the 'gap' between the two current time tags
               final TimeSpan delta = TimeSpan.diff(baseTag.time(), nextTag.time());
               
               // Strict: a span of exactly minSpan (0.5 s by default) passes.
               if (delta.lessThan(minSpan)) {
                  // the gap isn't long enough (yeah sorry I can't come up with better variable names)
                  // so rule out 'nextTag' as an obviously invalid PPS
                  if (tagList.contains(nextTag)) {
                     while (!nextTag.equals(iter.previous())) { }
                     iter.remove();
                     removed++;
                     while (iter.next() != tag) { }
                  }
                  troubleFlag = true;
                  // we must also update 'nextTag', but we leave 'baseTag' as it was
                  nextTag = (TimeTag) tag;
                  
               } else {
                  // everything alright - as there was no gap in the list of PPSes, we have to update the baseTag
                  
                  
                  // if we had a longer gap, kick out the bogus previous PPS
                  if (troubleFlag) {
                     // the too-close 'nextTag' is gone already; its 'baseTag' is the bogus previous PPS
                     while (iter.previous() != baseTag) { }
                     iter.remove();
                     removed++;
                     while (iter.next() != tag) { }
                     troubleFlag = false;
                  }
                  
                  baseTag = nextTag;
                  nextTag = (TimeTag) tag;
                  
               } // if data rate check fails
            } // if (first tag, can't compare - next tag, can't compare)
         } // if instanceof time tag
      } // while v_v   
      
      return removed;
   }
   
   @Override
   public List<BlockTag> process(List<BlockTag> index) {
      assert (index != null);
      
      // Works on a copy, so the caller's list is left unchanged.
      final ArrayList<BlockTag> remaining = new ArrayList<BlockTag>(index);
      int count;
      
      count = removeNonPpsTimeTags(remaining);
      // "%8d" pads the count to eight columns so the two log lines align.
      log.info("Removed " + String.format("%8d", count) + " time tag that occurred suspiciously close to each other");
      
      // Runs on the list as the first pass left it.
      count = removeGpsWarmupTimeTags(remaining);
      log.info("Removed " + String.format("%8d", count) + " tags that occurred during GPS \"power-up\".");
      
      return remaining;
   }
}
