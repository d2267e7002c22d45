package de.melrorio.gipp.common.seis.cube;

import de.melrorio.gipp.common.time.TimeSpan;

import java.io.Serializable;

public class TriggerEventBlock extends BinaryBlock implements Serializable {

   private static final long serialVersionUID  = 1L;

   /**
    * The tick count is stored in exactly three content bytes.
    */
   private static final int  CONTENT_LENGTH    = 3;

   /**
    * Duration of one clock tick in nanoseconds.
    */
   private static final long CLOCK_TICK        = 15625L;

   public TriggerEventBlock() {
      super(CONTENT_LENGTH);
   }

   public TriggerEventBlock(int[] data) {
      super(data);
   }

   /**
    * The time offset of this event, computed from the tick count stored in the
    * three content bytes.
    * @return                      The span of time between this event and the
    *                              sequence start or {@code null} if the block
    *                              content is incomplete.
    */
   public TimeSpan timeOffset() {
      // A block whose content was never filled, or is partly filled, has no offset.
      if (content.size() != CONTENT_LENGTH) {
         return null;
      }
      // Bytes are masked to read as unsigned. For bytes 1, 2 and 3 the count is (1*128+2)*4+3 =
      // 523 ticks, and 523 * 15625 ns = 8,171,875 ns.
      final long offsetTicks = (((content.get(0).byteValue() & 0xff) * 128) + ((content.get(1).byteValue() & 0xff))) * 4 + ((content.get(2).byteValue() & 0xff));
      return new TimeSpan.Builder().addNanoSeconds(offsetTicks * CLOCK_TICK).build();
   }

   @Override
   public String toString() {
      if (content.size() != CONTENT_LENGTH) {
         return "--unread-trigger-event-block--";
      }
      // The length check above means timeOffset() cannot return null here.
      return timeOffset() + " offset";
   }

}
