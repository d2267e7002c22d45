/*
 * Implements BlockTagFilter, but process throws UnsupportedOperationException naming the class on
 * every call, so no tag list passes through.
 */
package de.melrorio.gipp.common.seis.cube;

import java.util.List;
import java.util.logging.Logger;

public class StatisticalBlockTagFilter implements BlockTagFilter
{
    private static final Logger log = 
        Logger.getLogger(StatisticalBlockTagFilter.class.getName());
    
    public List<BlockTag> process(List<BlockTag> tags)
    {
    	throw new UnsupportedOperationException("Oops! Class '"
    	    + this.getClass().getSimpleName() + "' was not implemented yet!");
    }
}
