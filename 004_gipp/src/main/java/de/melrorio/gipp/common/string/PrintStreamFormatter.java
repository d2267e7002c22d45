package de.melrorio.gipp.common.string;

import java.io.PrintStream;

/**
 * A class containing only static helper functions for formatting and printing strings onto the console.
 */
public class PrintStreamFormatter {

  //*************************************** Constants ***************************************

  //Constant defining the default console width if none was explicitly set
  private static final int DEFAULT_WIDTH = 74;

  //Constant defining the newline separators used inside strings
  private static final String NEWLINE_SEPARATOR_PATTERN = "\n";

  //Constant defining the word separators used for text wrapping
  //Splits after hyphens, slashes and whitespace, keeping the separator with the preceding word
  private static final String WORD_SEPARATOR_PATTERN = "(?<=[-/\\s])";


  //*************************************** Attributes ***************************************

  private static int consoleWidth = DEFAULT_WIDTH;


  //*************************************** Constructors ***************************************

  /**
   * private constructor, prevents class from being initiated
   */
  private PrintStreamFormatter() {
  }



  //*************************************** Methods ***************************************


  /**
   * Sets the width of the used console in output.
   * The console width must be positive in order to ensure the correct wrapping of words.
   * If the console width is not set, the default width of 74 characters is used.
   * @param width the width of the console in characters
   */
  public static void setConsoleWidth(final int width) {
    // Zero is rejected here. With a width of 0, every indentation would fail the range check in
    // printWrapped, so only null or empty text could then be printed. The width is static and
    // applies to every later call.
    if (width > 0) {
      PrintStreamFormatter.consoleWidth = width;
    }
    else {
      throw new IllegalArgumentException("Console width must be a positive number!");
    }
  }


  /**
   * Prints a message wrapped to the size of the console.
   * this function takes a text, wraps it to the console width and print it out to the given print stream
   * each line of the text will be indented by the given indentation level for the first line
   * and by the specified indentation level for any further line
   * if the text is longer than the console window, it will be appropriately wrapped
   * the console width should be set using {@link #setConsoleWidth(int)}
   * if no explicit console width has been specified, it is assumed to be 74 characters
   * if the text is null or empty, an empty line is printed
   *
   * @param prt             a print stream variable that has to be opened or created
   * @param firstLineIndent can be 0, indicating no indent
   * @param textIndent      can be 0, indicating no indent
   * @param text            the text to be printed, can also contain newline characters
   *
   * @throws IllegalArgumentException if the relation <code>0 &#8804; indentation &lt; consoleWidth</code> is violated
   *                                  for <code>firstLineIndent</code> or <code>textIndent</code>
   */
  public static void printWrapped(final PrintStream prt, final int firstLineIndent, final int textIndent, final String text) {
    // Assertions run only with -ea; otherwise a null stream fails at the first println with a
    // NullPointerException.
    assert prt != null : "Print stream must not be null!";

    //nothing to wrap, so only an empty line is printed
    if (text == null || text.length() == 0) {
      // This returns before the indentation checks, so invalid indents are not reported for null
      // or empty text.
      prt.println();
      return;
    }
    else {
      // An indent must leave at least one column free on a line of consoleWidth characters.
      if (firstLineIndent < 0 || firstLineIndent >= PrintStreamFormatter.consoleWidth) {
        throw new IllegalArgumentException(
          "First line indentation value must be in the range of " + "[0.." +
          PrintStreamFormatter.consoleWidth + "] but was " + firstLineIndent + "!");
      }
      else {
        if (textIndent < 0 || textIndent >= PrintStreamFormatter.consoleWidth) {
          throw new IllegalArgumentException(
            "Text indentation value must be in the range of " + "[0.." + PrintStreamFormatter.consoleWidth +
            "] but was " + textIndent + "!");
        }
        else {
          //---
          //If we get here both, the indentation and the text we want to print are valid, so print it!
          //---

          //Set indent level of first line, indent stores current indent level
          int indent = firstLineIndent;
          // A new char array holds only '\0', so replacing them yields indent spaces; 3 gives
          // three blanks.
          String globalIndent = new String(new char[indent]).replace('\0', ' ');

          //we'll first divide the text into its lines,
          //the limit of -1 keeps trailing empty lines
          final String[] lines = text.split(NEWLINE_SEPARATOR_PATTERN, -1);
          // Every input line starts again at the current indent. The switch to textIndent happens
          // only at the first wrap, so input lines before any wrap keep firstLineIndent. An empty
          // input line prints the indent alone.
          for (final String currentLine : lines) {
            //now we'll split up those lines in their words
            //using a lookbehind, so the separators stay attached to the words
            final String[] words = currentLine.split(WORD_SEPARATOR_PATTERN, -1);

            //then write it piece by piece with indentation
            String line = globalIndent;
            for (final String word : words) {
              // Separators count toward the width. With width 10, "abc def " (8) plus "ghij" (4)
              // is 12, so "ghij" starts the next line and the printed line keeps its trailing
              // space. Words are never split.
              if (line.length() > globalIndent.length()
                  && line.length() + word.length() > PrintStreamFormatter.consoleWidth) {
                //print the current line, the word is wrapped into the next line
                prt.println(line);

                //If we are at the first line now we change the indent to the textIndent
                if (indent != textIndent) {
                  // Once switched, indent equals textIndent, so the spaces are rebuilt at most
                  // once per call.
                  indent = textIndent;
                  globalIndent = new String(new char[indent]).replace('\0', ' ');
                }

                //reset line for the new content
                line = globalIndent;
              }
              line += word;
            }
            // The rest is printed even if it holds only the indent, so a trailing newline in text
            // yields one extra line.
            prt.println(line);
          }
        }
      }
    }
  }

  /**
   * Prints a message wrapped to the size of the console.
   * this function takes a text, wraps it to the console width and print it out to the given print stream
   * each line of the text will be indented by the given indentation level
   * if the text is longer than the console window, it will be appropriately wrapped
   * the console width should be set using {@link #setConsoleWidth(int)}
   * if no explicit console width has been specified, it is assumed to be 74 characters
   *
   * @param prt a print stream variable that has to be opened or created
   * @param indentCharNumber can be 0, indicating no indent
   * @param text the text to be printed, can also contain newline characters
   *
   * @throws IllegalArgumentException if the relation <code>0 &#8804; indentation &lt; consoleWidth</code> is violated
   */
  public static void printWrapped(
    final PrintStream prt, final int indentCharNumber, final String text) {

    // The same indent is used for the first and every following line.
    printWrapped(prt, indentCharNumber, indentCharNumber, text);
  }


  /**
   * Prints an empty line.
   * @param prt a print stream variable that has to be opened or created
   */
  public static void printWrapped(final PrintStream prt) {
    assert prt != null : "Print stream must not be null!";
    prt.println();
  }

}
