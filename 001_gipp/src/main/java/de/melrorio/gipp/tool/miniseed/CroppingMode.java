package de.melrorio.gipp.tool.miniseed;

/**
 * Determines the way how time span clipping is bounded.
 */
public enum CroppingMode {
   /**
    * Neither start nor stop time is set.
    */
   NONE,

   /**
    * Start time and length is specified.
    */
   START_LENGTH,

   /**
    * Stop time and length is specified.
    */
   LENGTH_STOP,

   /**
    * Start time and stop time specified.
    */
   START_STOP;
}
