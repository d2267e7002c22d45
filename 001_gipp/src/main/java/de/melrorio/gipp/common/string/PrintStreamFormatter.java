package de.melrorio.gipp.common.string;

import java.io.PrintStream;

/**
 * <p>Utility class to write text to a {@link PrintStream}.</p>
 * <p>The text can be automatically wrapped at a certain output length in the console.</p>
 */
public class PrintStreamFormatter {
    /** Default output width for a console. */
    private static final int  DEFAULT_WIDTH              = 74;
    
    /** Regular expression that matches a new line character. */
    private static final String NEWLINE_SEPARATOR_PATTERN = "\n";
    
    /** Regular expression that matches the position after every non-word character (the latter is retained). */
    private static final String WORD_SEPARATOR_PATTERN    = "(?<=[\\W])";
    
    
    /** Number of characters in console output line. */
    private static int consoleWidth = DEFAULT_WIDTH;
    
    /**
     * <p>Sets the console output width for all subsequent write commands.</p>
     * 
     * @param width The number of characters in an output line.
     * @throws IllegalArgumentException If the console width is negative.
     */
    public static void setConsoleWidth(int width) {
        // Zero passes this check. The width is static, so it applies to every later call from any
        // caller.
        if (width < 0) throw new IllegalArgumentException("Console width must be a positive number!");
        consoleWidth = width;
    }
    
    /**
     * <p>Writes formatted (and wrapped) text to the given print stream.</p>
     * <p>The used console output width is set by calling {@link #setConsoleWidth(int)}.</p>
     * 
     * @param prt The output stream to write to.
     * @param firstLineIndent The indention level used for the first line.
     * @param textIndent The indention level used for all following lines.
     * @param text The text to print to the output.
     * @throws IllegalArgumentException If the given text indentation values are not greater than zero and smaller than the console width.
     */
    public static void printWrapped(final PrintStream prt, final int firstLineIndent, final int textIndent, final String text) {
        // Only checked when assertions are enabled. Otherwise a null stream fails at the first
        // println.
        assert (prt != null) : "Print stream must not be null!";
        
        // If text is "null" or contains no character, print new line and return
        if (text == null || text.length() == 0) { prt.println(); return; }
        
        // Check if the indention has a legal value
        if (firstLineIndent <= 0 || firstLineIndent >= consoleWidth)
        {
            throw new IllegalArgumentException("First line indentation value must be in the range of [0.." + consoleWidth
                    + "] but was " + firstLineIndent + "!");
        }
        // The continuation indent has the same range rule as the first-line indent. A value of
        // zero is rejected even though the message shows 0 as the lower end.
        if (textIndent <= 0 || textIndent >= consoleWidth)
        {
            throw new IllegalArgumentException("Text indentation value must be in the range of [0.." + consoleWidth 
                    + "] but was " + textIndent + "!");
        }
        
        // Create the string used to indent the text
        String indentText = firstLineIndent > 0 ? (new String(new char[firstLineIndent])).replace('\0', ' ') : "";
        
        // Split input text by new line characters
        final String[] textLines = text.split(NEWLINE_SEPARATOR_PATTERN, -1);
        
        // The indent switches to textIndent at the first wrap or the first '\n' and stays there,
        // so only the first output line gets firstLineIndent.
        int indent = firstLineIndent;

        // Print formatted text
        for (final String line : textLines) {
            // Create buffer containing line information used to format the text
            StringBuilder sb = new StringBuilder(indentText);
            // Divide line after non-word characters using a look-behind to keep the delimiter in the output
            final String[] tokens = line.split(WORD_SEPARATOR_PATTERN, -1);
            
            // Create lines with the given maximum line length
            for (final String token : tokens) {
                // Lines are broken only between tokens, never inside one. Example: width 10,
                // indent 2, tokens "hello " and "world": 2+6=8 fits, 8+5=13 does not, so "  hello
                // " is printed and "world" starts the next line.
                if (sb.length() == indentText.length() || (sb.length() + token.length()) <= consoleWidth) {
                    // Append current token to StringBuilder (line buffer)
                    sb.append(token);
                } else {
                    // If the line limit is reached print the buffer to the PrintStream and start a new line
                    prt.println(sb.toString());
                    // Set the indentation for the "rest-of-the-line" (once)
                    if (indent != textIndent) {
                        // This runs once per call; later wraps find indent already equal to
                        // textIndent.
                        indent = textIndent;
                        indentText = textIndent > 0 ? (new String(new char[textIndent])).replace('\0', ' ') : "";
                    }
                    // Start a new line with the proper indentation
                    sb = new StringBuilder(indentText);
                    // The token is appended without a length check, so a token wider than the
                    // remaining space gives a line longer than consoleWidth.
                    sb.append(token);
                }
            }
            
            // Write the buffer (might be empty, in that case only the new line char. is written)
            prt.println(sb);
            // All following text lines use the text indentation
            indent = textIndent;
            indentText = textIndent > 0 ? (new String(new char[textIndent])).replace('\0', ' ') : "";
        }
    }
    
    /**
     * <p>Writes formatted (and wrapped) text to the given print stream.</p>
     * <p>The used console output width is set by calling {@link #setConsoleWidth(int)}.</p>
     * 
     * @param prt The output stream to write to.
     * @param indent The indention level used for all lines.
     * @param text The text to print to the output.
     * @throws IllegalArgumentException If the given indentation value is not greater than zero and smaller than the console width.
     */
    public static void printWrapped(final PrintStream prt, final int indent, final String text) {
        // The same indent is used for the first line and for continuation lines, and the same
        // range check applies.
        printWrapped(prt, indent, indent, text);
    }
    
    /**
     * Write an empty new line to the given print stream.
     * @param prt The output stream to write to.
     */
    public static void printWrapped(PrintStream prt) {
        assert (prt != null) : "Print stream must not be null!";
        // Same output as printWrapped with null or empty text.
        prt.println();
    }
    
    /** This constructor must never be called. */
    private PrintStreamFormatter() {}
}
