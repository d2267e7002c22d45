/*
 * Thins a list of block tags by deleting time tags that break a set of rules, while other block
 * tags stay in place. Each static rule walks the list with a ListIterator, removes offending tags
 * in place and returns how many it removed. The previousTimeTag and nextTimeTag helpers skip
 * non-time tags when a rule must step back or forth. process runs five rules in a fixed order on a
 * copy of the input, so each rule sees only what the earlier ones kept.
 */
package de.melrorio.gipp.common.seis.cube;

import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.common.time.TimeSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Logger;

public class RuleBasedBlockTagFilter implements BlockTagFilter
{
    /**
     * Spacing bounds for consecutive time tags: the lower one is the default minimum for
     * removeNonPpsTimeTags, and the upper one is the largest gap removeGpsWarmupTimeTags accepts.
     */
    private static final TimeSpan VALID_PPS_LOWER_LIMIT = 
        new TimeSpan.Builder().addSeconds(0.5).build();
    
    private static final TimeSpan VALID_PPS_UPPER_LIMIT = 
        new TimeSpan.Builder().addSeconds(1.5).build();
    
    /**
     * Count of recorded time tags that removeGpsWarmupTimeTags drops at the start of the list.
     */
    private static final int POWER_ON_IGNORE_TIMETAGS = 20;
    
    private static final Logger log = 
        Logger.getLogger(RuleBasedBlockTagFilter.class.getName());
    
    /**
     * Steps back to the nearest TimeTag and returns it, leaving the cursor just before it so that
     * a following remove() deletes it; returns null at the list start.
     */
    private static TimeTag previousTimeTag(ListIterator<BlockTag> iter)
    {
        assert (iter != null) : "The list iterator must not be 'null'.";
        BlockTag tag;
        
        while (iter.hasPrevious() == true)
        {
            tag = iter.previous();
            
            if (tag instanceof TimeTag)
            {
                return (TimeTag)tag;
            }
        }

        return null;
    }
    
    /**
     * Forward counterpart: returns the nearest TimeTag ahead with the cursor just after it, or
     * null at the end.
     */
    private static TimeTag nextTimeTag(ListIterator<BlockTag> iter)
    {
        assert (iter != null) : "The list iterator must not be 'null'.";
        BlockTag tag;
        
        while (iter.hasNext() == true)
        {
            tag = iter.next();
            
            if (tag instanceof TimeTag)
            {
                return (TimeTag)tag;
            }
        }

        return null;
    }
    
    /**
     * Predicts right's time as left's time plus the sample count between them divided by rate,
     * then diffs it with right's actual time; numbers 100 and 250 at rate 100 give a 1.5 s step,
     * the double cast keeping the fraction.
     */
    public static TimeSpan gap(TimeTag left, TimeTag right, int rate)
    {
        assert (left != null):
            "Argument 'left' may not be null!";
        assert (right != null):
            "Argument 'right' must not be null!";
        assert (rate > 0): "Sample rate must be positive!";
  
        TimeSpan delta = 
        	new TimeSpan.Builder().addSeconds(
                (double)(right.number() - left.number()) / rate).build();
        TimeMoment expected = 
    	    TimeSpan.add(left.time(), delta);
        TimeSpan diff = TimeSpan.diff(expected, right.time());
    
        return diff;
    }
    
    public static int removeGpsWarmupTimeTags(List<BlockTag> tagList)
    {
    	return removeGpsWarmupTimeTags(
    	    tagList, VALID_PPS_UPPER_LIMIT, POWER_ON_IGNORE_TIMETAGS);
    }
    
    /**
     * Drops the first ignore recorded time tags; after any later jump larger than gap it drops
     * that tag and the ignore-1 that follow. Other block tags are never touched.
     */
    public static int removeGpsWarmupTimeTags(List<BlockTag> tagList, TimeSpan gap,
        int ignore)
    {
    	assert tagList != null;
    	assert gap != null;
    	assert ignore >= 0;
    
    	ListIterator<BlockTag> iter = tagList.listIterator();
    	RecordedTimeTag baseTag = null;
    	RecordedTimeTag nextTag = null;
    	int removed = 0;
    	int counter = -1;
    
    	while (iter.hasNext() == true)
    	{
            BlockTag tag = iter.next();
            
            if (tag instanceof RecordedTimeTag)
            {
            	// baseTag is the previous recorded tag even if it was just removed, so each gap is
            	// measured between neighbours in the original sequence.
            	baseTag = nextTag;
            	nextTag = (RecordedTimeTag)tag;
            	counter++;
            
            	if ((baseTag == null) || (counter < ignore))
            	{
                    iter.remove();
                    removed++;
            	}
            	else
            	{
                    TimeSpan delta = TimeSpan.diff(baseTag.time(), 
                        nextTag.time());
                    
                    // With ignore 20, a 2 s jump removes this tag and resets counter to 0, so the
                    // next 19 recorded tags (counter 1 to 19) are removed too.
                    if (delta.compareTo(gap) == 1)
                    {
                    	iter.remove();
                    	removed++;
                    	counter = 0;
                    }
            	}
            }
    	}
        
    	return removed;
    }
    
    /**
     * Removes every recorded time tag whose isUpToDate() is false.
     */
    public static int removeOutdatedTimeTags(List<BlockTag> tagList)
    {
        int removed = 0;
        ListIterator<BlockTag> iter = tagList.listIterator();
        BlockTag tag = null;

        while (iter.hasNext() == true)
        {
            tag = iter.next();
            
            if (tag instanceof RecordedTimeTag)
            {
                RecordedTimeTag gpsTag = (RecordedTimeTag)tag;

                if (!gpsTag.isUpToDate())
                {
                    iter.remove();
                    removed++;
                }
            }
        }
        
        return removed;
    }
    
    public static int removeNonPpsTimeTags(List<BlockTag> tagList)
    {
        return removeNonPpsTimeTags(tagList, VALID_PPS_LOWER_LIMIT);
    }
    
    /**
     * Each pair is judged one tag late: baseTag/nextTag is checked when a third time tag arrives,
     * and a too-close nextTag is removed only once a later pair passes. With minSpan 0.5 s and
     * times 0, 1, 1.2, 2, 3, at tag 2 the pair (1, 1.2) fails and 1.2 is skipped; at tag 3 the
     * pair (1, 2) passes and 1.2 is deleted.
     */
    public static int removeNonPpsTimeTags(List<BlockTag> tagList, TimeSpan minSpan)
    {
    	if (tagList.size() < 2)
    		return 0;
    	
        ListIterator<BlockTag> iter = tagList.listIterator();
        TimeTag baseTag = null;
        TimeTag nextTag = null;
        int removed = 0;
        boolean troubleFlag = false; //! flag is set iff suspicious non PPS found!
        
        while (iter.hasNext() == true)
        {
            BlockTag tag = iter.next();
            
            if (tag instanceof TimeTag)
            {
                if (baseTag == null)
                {
                    baseTag = (TimeTag)tag;
                }
                else if (nextTag == null)
                {
                	nextTag = (TimeTag)tag;
                }
                else
                {
                	TimeSpan delta = TimeSpan.diff(baseTag.time(), nextTag.time());
                	
                	if (delta.lessThan(minSpan))
                	{
                		// The close nextTag is skipped; the current tag becomes nextTag while the
                		// base of the too-short pair is kept.
                		troubleFlag = true;
                		nextTag = (TimeTag)tag;
                	}
                	else
                	{
                		// From the cursor after the current tag, stepping back past it and two
                		// time tags reaches the skipped tag for remove(), and two nextTimeTag
                		// calls restore the cursor. If several tags were skipped in a row, only
                		// the last one is removed.
                		if (troubleFlag)
                		{
                			//! delete the bogus time tag (the one skipped before nextTag)
                			iter.previous();
                			previousTimeTag(iter);
                			previousTimeTag(iter);
                			iter.remove();
                			nextTimeTag(iter);
                			nextTimeTag(iter);
                			removed++;
                			troubleFlag = false;
                		}
                		
                		baseTag = nextTag;
                		nextTag = (TimeTag)tag;
                	}
                }
            }
        }
        
        return removed;
    }
        
    public static int removeMinimalDelayTimeTags(List<BlockTag> tagList)
    {
        TimeSpan minimalDelay =
            new TimeSpan.Builder().addMicroSeconds(10L).build();
        
        return removeMinimalDelayTimeTags(tagList, minimalDelay);
    }
    
    /**
     * A recorded tag is removed when compareTo ranks its delay() below minimal; the one-argument
     * form uses 10 microseconds.
     */
    public static int removeMinimalDelayTimeTags(List<BlockTag> tagList, 
        TimeSpan minimal)
    {
        int removed = 0;
        ListIterator<BlockTag> iter = tagList.listIterator();
        BlockTag tag = null;

        while (iter.hasNext() == true)
        {
            tag = iter.next();
            
            if (tag instanceof RecordedTimeTag)
            {
                RecordedTimeTag gpsTag = (RecordedTimeTag)tag;

                if (gpsTag.delay().compareTo(minimal) == -1)
                {
                    iter.remove();
                    removed++;
                }
            }
        }
        
        return removed;
    }
    
    public static int removeSuperfluousTimeTags(List<BlockTag> tagList)
    {
        TimeSpan minimal = 
            new TimeSpan.Builder().addSeconds(60L).build();
        
        return removeSuperfluousTimeTags(tagList, minimal);
    }
    
    /**
     * Thins backward from the last time tag so that kept neighbours lie at least minimal apart (60
     * s by default). The first time tag is matched by identity and is never removed. With times 0,
     * 30, 50, 100, 120, tags 100 and 30 go, leaving 0, 50, 120.
     */
    public static int removeSuperfluousTimeTags(List<BlockTag> tagList, 
        TimeSpan minimal)
    {
        int removed = 0;
        ListIterator<BlockTag> iter = tagList.listIterator(0);
        TimeTag firstTag = nextTimeTag(iter);
        
        iter = tagList.listIterator(tagList.size());
        TimeTag nextTag = previousTimeTag(iter);
        TimeTag prevTag = previousTimeTag(iter);
        
        if ((prevTag != null) && (nextTag != null))
        {
            while ((prevTag != null) && (prevTag != firstTag))
            {
                TimeSpan delta = TimeSpan.diff(prevTag.time(), nextTag.time());
                
                if (delta.compareTo(minimal) == -1)
                {
                    // remove() deletes prevTag, the last element returned by previous(); nextTag
                    // stays as the anchor.
                    iter.remove();
                    removed++;
 
                    //! set prevTag to the next neighbor!
                    prevTag = previousTimeTag(iter);
                } 
                else
                {
                    //! set all variables to the next neighoring tag!
                	nextTag = prevTag;
                    prevTag = previousTimeTag(iter);
                }
            }
        }
        
        return removed;
    }
    
    /**
     * Filters an ArrayList copy, so the caller's list is unchanged. Order matters: for example,
     * the warm-up counter counts only recorded tags the first three rules kept.
     */
    public List<BlockTag> process(List<BlockTag> tags)
    {
        assert tags != null;
        
        ArrayList<BlockTag> remaining = new ArrayList<BlockTag>(tags);
        
        int count = removeOutdatedTimeTags(remaining);
        
        log.info("Removed " + String.format("%8d", count)
    		+ " tags where the last satellite fix "
    		+ "was older than 10 seconds.");

        count = removeMinimalDelayTimeTags(remaining);
        
        log.info("Removed " + String.format("%8d", count)
        	+ " tags that occurred at the same time "
        	+ "as the PPS pulse");
        
        count = removeNonPpsTimeTags(remaining);
        
        log.info("Removed " + String.format("%8d", count)
        	+ " time tag that occurred suspiciously "
        	+ "close to each other");
        
        count = removeGpsWarmupTimeTags(remaining);

        log.info("Removed " + String.format("%8d", count)
        	+ " tags that occurred during GPS \"power-up\".");
        
        count = removeSuperfluousTimeTags(remaining);

        log.info("Removed " + String.format("%8d", count)
        	+ " superfluous time tags.");
        
        return remaining;
    }
}
