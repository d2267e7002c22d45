/*
 * Formats each log record as one line: a padded label chosen by comparing the record's level value
 * against the SEVERE, WARNING, INFO and CONFIG thresholds, followed by the message and a newline.
 */
package de.melrorio.gipp.common.cmdline;

import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class LogVerboseFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {

        String levelName;

        if (record.getLevel().intValue() >= Level.SEVERE.intValue()) {
            levelName = "  ERROR: ";
        } else if (record.getLevel().intValue() >= Level.WARNING.intValue()) {
            levelName = "WARNING: ";
        } else if (record.getLevel().intValue() >= Level.INFO.intValue()) {
            levelName = "   INFO: ";
        } else if (record.getLevel().intValue() >= Level.CONFIG.intValue()) {
            levelName = " CONFIG: ";
        } else {
            // FINE, FINER, FINEST and any custom level below CONFIG's value all get the DEBUG
            // label.
            levelName = "  DEBUG: ";
        }

        return levelName + record.getMessage() + "\n";
    }

}
