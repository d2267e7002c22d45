/*
 * Checks how CmdLineParser splits registered options from plain arguments and how it turns down
 * bad command lines. Each test builds a parser from an argument array, registers option objects on
 * it, and then reads the results from the parser's argument list and from the options themselves.
 * Bad lines must raise CmdLineException from getArgumentList. In the bare-option test, isMatched
 * is read without calling getArgumentList first, so that test expects matching to be done by the
 * time the option is registered.
 */
package de.melrorio.gipp.common.cmdline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class CmdLineParserTest {

    /**
     * Builds a new format option limited to the values ALL and DATA, so each parser in a test
     * registers its own instance.
     */
    private static CmdLineString format() {
        return new CmdLineString("format", "Output format.", new String[] { "ALL", "DATA" });
    }

    /**
     * Passes only if getArgumentList throws CmdLineException; if it returns a list, the test
     * fails.
     */
    private static void assertRejected(CmdLineParser parser) {
        try {
            parser.getArgumentList();
            fail("The command line was accepted.");
        } catch (CmdLineException expected) {
            // the tools end with exit code 64 here
        }
    }

    @Test
    public void valuesAndArgumentsAreSeparated() {
        // Mixes a long option joined by '=', a file name, a bare long boolean, a short flag and
        // another file name, so options also sit between arguments.
        CmdLineParser parser = new CmdLineParser(new String[] { "--format=data", "a.txt", "--force", "-v", "b.txt" });
        CmdLineString formatOption = format();
        CmdLineBoolean forceOption = new CmdLineBoolean("force", "Force.");
        // The 'v' passed here is the short name that '-v' on the command line must match.
        CmdLineBoolean verboseOption = new CmdLineBoolean("verbose", 'v', "Verbose.");
        // Registered but absent from the command line, so it must stay unmatched.
        CmdLineString unusedOption = new CmdLineString("output-dir", "Directory.");
        parser.registerOption(formatOption);
        parser.registerOption(forceOption);
        parser.registerOption(verboseOption);
        parser.registerOption(unusedOption);

        // Only the two file names remain, in command-line order; every option token is removed.
        assertEquals(Arrays.asList("a.txt", "b.txt"), parser.getArgumentList());
        // a value from the list is accepted in any case and kept as typed
        assertEquals("data", formatOption.getValue());
        assertTrue(forceOption.isMatched());
        assertTrue(verboseOption.isMatched());
        assertFalse(unusedOption.isMatched());
    }

    @Test
    public void bareStringOptionGivesEmptyValue() {
        CmdLineParser parser = new CmdLineParser(new String[] { "--output-dir" });
        CmdLineString option = new CmdLineString("output-dir", "Directory.");
        parser.registerOption(option);

        assertTrue(option.isMatched());
        // Given without '=', a string option counts as matched and its value is the empty string.
        assertEquals("", option.getValue());
    }

    @Test
    public void repeatableOptionKeepsAllValues() {
        CmdLineParser parser = new CmdLineParser(new String[] { "--include-pattern=*.1", "--include-pattern=GIPP" });
        CmdLineString option = new CmdLineString("include-pattern", "Pattern.");
        // The result of registerOption is set to ZERO_OR_MORE here, which allows the name to
        // repeat; a once-only option given twice is rejected in the test below.
        parser.registerOption(option).set(CmdLineOption.Occurrence.ZERO_OR_MORE);

        assertEquals(0, parser.getArgumentList().size());
        // getValues keeps each occurrence, in command-line order.
        assertArrayEquals(new String[] { "*.1", "GIPP" }, option.getValues());
    }

    @Test
    public void invalidCommandLinesAreRejected() {
        // a value outside the option's value list
        CmdLineParser parser = new CmdLineParser(new String[] { "--format=GMT" });
        parser.registerOption(format());
        assertRejected(parser);

        // a once-only option given twice
        parser = new CmdLineParser(new String[] { "--format=ALL", "--format=DATA" });
        parser.registerOption(format());
        assertRejected(parser);

        // an unknown long and an unknown short option
        parser = new CmdLineParser(new String[] { "--colour" });
        parser.registerOption(format());
        assertRejected(parser);
        parser = new CmdLineParser(new String[] { "-x" });
        parser.registerOption(format());
        assertRejected(parser);

        // a value that is not joined by '='
        parser = new CmdLineParser(new String[] { "--formatALL" });
        // '--formatALL' is not split into a name and a value, so it fails like an unknown option.
        parser.registerOption(format());
        assertRejected(parser);
    }
}
