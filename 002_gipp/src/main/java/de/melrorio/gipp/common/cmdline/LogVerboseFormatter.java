package de.melrorio.gipp.common.cmdline;

import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * This is the default formatter for all log message classes. It's simply adding the
 * level type (WARNING, INFO, CONFIG...) in front of the log-message string only without
 * adding a time-stamp etc.
 */
public class LogVerboseFormatter extends Formatter {

    @Override
    public String format(final LogRecord record) {
        String level;
        // Thresholds are inclusive and are checked from the top down, so FINE, FINER and FINEST
        // all fall to DEBUG. Labels are padded to nine characters so the messages line up.
        if (record.getLevel().intValue() >= Level.SEVERE.intValue()) {
            level = "  ERROR: ";
        } else if (record.getLevel().intValue() >= Level.WARNING.intValue()) {
            level = "WARNING: ";
        } else if (record.getLevel().intValue() >= Level.INFO.intValue()) {
            level = "   INFO: ";
        } else if (record.getLevel().intValue() >= Level.CONFIG.intValue()) {
            level = " CONFIG: ";
        } else {
            level = "  DEBUG: ";
        }
        // getMessage() is the raw text, so parameters are not substituted and an attached
        // Throwable is not printed.
        return level + record.getMessage() + "\n";
    }
}
