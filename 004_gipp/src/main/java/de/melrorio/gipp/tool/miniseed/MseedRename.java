/*
 * Command-line tool that copies or moves files to new paths built from a filename template filled
 * with miniSEED header values or with values parsed from the file's name. main builds the tool,
 * which registers its options in the constructor, then runs the handle methods that turn parsed
 * options into the instance fields, then calls run. run collects the command-line arguments into a
 * sorted, optionally filtered file set and passes each file to transferFile. transferFile reads
 * the first miniSEED record, or else parses the basename, expands the template via targetFilename,
 * resolves name clashes and does the copy or move. The handle methods must run before run, because
 * transferFile and targetFilename only read the fields they set.
 */
package de.melrorio.gipp.tool.miniseed;

import de.melrorio.gipp.common.cmdline.CmdLineBoolean;
import de.melrorio.gipp.common.cmdline.CmdLineException;
import de.melrorio.gipp.common.cmdline.CmdLineOption;
import de.melrorio.gipp.common.cmdline.CmdLineString;
import de.melrorio.gipp.common.file.FileUtils;
import de.melrorio.gipp.common.file.GippFilenameFilter;
import de.melrorio.gipp.common.file.RegexFilenameFilter;
import de.melrorio.gipp.common.file.SortByExtension;
import de.melrorio.gipp.common.file.SortedFileSet;
import de.melrorio.gipp.common.seis.miniseed.IntegrityException;
import de.melrorio.gipp.common.seis.miniseed.Record;
import de.melrorio.gipp.common.string.StringUtils;
import de.melrorio.gipp.common.time.Stopwatch;
import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.tool.GippToolsApplication;
import de.melrorio.gipp.tool.GippToolsCommonOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MseedRename
    extends GippToolsApplication
{
    /* Which character starts a keyword */
    private static final char KEYWORD_FLAG = '%';

    /**
     * Matches a station token of one letter from the set shown plus four digits, followed by a
     * two-digit year, month, day, hour, minute and second, all bounded by word boundaries; for
     * example the basename "r1234230417123059" yields group 1 "r1234", then "23", "04", "17",
     * "12", "30", "59".
     */
    private static final Pattern GIPP_FILENAME_PATTERN =
        Pattern.compile("\\b([eErRcCnN]\\d{4})(\\d{2})(0[1-9]|1[012])(0[1-9]|[12][0-9]|3[01])([01][0-9]|2[0-3])([0-5][0-9])([0-5][0-9]|60)\\b");

    /**
     * The accepted values are listed here, but handleOutputOptions maps the value to
     * FileTransferMode itself, comparing without regard to case.
     */
    private final CmdLineString transferModeOption =
        new CmdLineString("transfer-mode", "Select the file transfer mode. " +
            "Pick one of the following:\n" +
            "  COPY .. Copy files, not touching the source\n" +
            "  MOVE .. Move files, deleting transferred source files.\n" +
            "The default is to COPY files. It is recommended to use the " +
            "MOVE mode only if you are very sure that there will be no " +
            "problems (e.g. by testing the parameters using the \"--dry-run\" " +
            "option first).",
        new String[] { "COPY", "MOVE" });

    private final CmdLineBoolean dryRunOption =
        new CmdLineBoolean("dry-run", "Perform a trial run with no changes and " +
            "modifications made to the file system whatsoever.\n" +
            "Hint: This command line option is used best in conjunction " +
            "with the '--verbose' option, so you can see what will happen.");

    private final CmdLineString outputDirOption =
        GippToolsCommonOptions.newOutputDirectoryOption();

    private final CmdLineBoolean forceOverwriteOption =
        GippToolsCommonOptions.newForceOverwriteOption();

    private final CmdLineString inputFilterOption =
        GippToolsCommonOptions.newMiniseedInputFilterOption();

    /**
     * The help text is assembled from KEYWORD_FLAG so that the flag character it shows follows the
     * constant; the actual expansion of each key is done by the switch in targetFilename, and keys
     * not handled there abort the run.
     */
    CmdLineString filenameTemplateOption = new CmdLineString("template",
        "The given " +
        "VALUE controls the automatic generation of the new filename. " +
        "Here, every character of VALUE is used for the new filename with the " +
        "exception of the following variables. They are interpreted and " +
        "replaced with their corresponding value (taken from the currently " +
        "processed input file).\n" +
        "\n" +
        "  "+KEYWORD_FLAG+KEYWORD_FLAG+" .. a single literal '"+KEYWORD_FLAG+"' character\n" +
        "  "+KEYWORD_FLAG+"f .. filename (without directory but including suffix)\n" +
        "  "+KEYWORD_FLAG+"b .. basename (filename without suffix)\n" +
        "  "+KEYWORD_FLAG+"e .. extension (suffix of the filename without the dot)\n" +
        "  "+KEYWORD_FLAG+"Y .. year (including century, i.e. 4 digits)\n" +
        "  "+KEYWORD_FLAG+"y .. year (without century, i.e. 2 digits)\n" +
        "  "+KEYWORD_FLAG+"m .. month (2 digits)\n" +
        "  "+KEYWORD_FLAG+"d .. day (of month, 2 digits)\n" +
        "  "+KEYWORD_FLAG+"j .. day of year (3 digits)\n" +
        "  "+KEYWORD_FLAG+"H .. hour (2 digits)\n" +
        "  "+KEYWORD_FLAG+"M .. minute (2 digits)\n" +
        "  "+KEYWORD_FLAG+"s .. second (2 digits)\n" +
        "  "+KEYWORD_FLAG+"T .. time (equivalent to \"" +
            KEYWORD_FLAG+"H:" +KEYWORD_FLAG+"M:" +KEYWORD_FLAG+"S\")\n" +
        "  "+KEYWORD_FLAG+"F .. date (equivalent to \"" +
            KEYWORD_FLAG+"Y-" +KEYWORD_FLAG+"m-" +KEYWORD_FLAG+"d\")\n" +
        "  "+KEYWORD_FLAG+"G .. GEOFON (equivalent to \"" +
            KEYWORD_FLAG+"Y/" +KEYWORD_FLAG+"S/" +
            KEYWORD_FLAG+"j/" +KEYWORD_FLAG+"f\")\n" +
        "  "+KEYWORD_FLAG+"S .. miniSEED station id (up to 5 characters)\n" +
        "  "+KEYWORD_FLAG+"L .. miniSEED location id (up to 2 characters)\n" +
        "  "+KEYWORD_FLAG+"C .. miniSEED recording channel (up to 3 characters)\n" +
        "  "+KEYWORD_FLAG+"N .. miniSEED network id (up to 2 characters)\n" +
        "  "+KEYWORD_FLAG+"r .. miniSEED sample rate (rounded)\n" +
        "\n" +
        "Please note that usage of '"+File.separator+"' characters is " +
        "explicitly allowed in the filename template indicating additional " +
        "subdirectory levels. The respective directories will automatically " +
        "be created as needed.\n" +
        "\n" +
        "If no filename template is given at the command line \"" +
            KEYWORD_FLAG+"f\" is used as default. (This will collapse any " +
        "complex directory tree used as input into a single flat output " +
        "directory.)\n" +
        "\n" +
        "Warning! You will run into trouble when you try to rename a " +
        "non-miniSEED file using e.g. a miniSEED recording channel id (\"" +
            KEYWORD_FLAG+"C\"). Since a non-miniSEED source file cannot " +
        "provide the recording channel information required to replace the \"" +
            KEYWORD_FLAG+"C\" keyword in the template string the operation must " +
        "fail!");

    /**
     * Set to true only by handleOutputOptions; when true, transferFile still computes and logs
     * every target but skips directory creation, copying and moving.
     */
    private boolean dryRun;
    private File outputDir;
    /**
     * Kept as a char array because targetFilename walks it by index to read each flag together
     * with the key that follows it.
     */
    private char[] filenameTemplate;
    private boolean forceOverwrite;
    /**
     * Null means no filename filter is handed to the SortedFileSet built in run.
     */
    private RegexFilenameFilter inputFilter;

    /**
     * COPY is the default set in the constructor; MOVE is chosen only through the transfer-mode
     * option.
     */
    private enum FileTransferMode { COPY, MOVE };
    private FileTransferMode transferMode;

    /**
     * Defaults are assigned before any option is evaluated, so each handle method only overwrites
     * a field when its option was matched; the options are registered with the inherited
     * cmdLineParser, and the include filter may be given several times.
     */
    public MseedRename(String[] cmdLineArgs)
    {
        super(cmdLineArgs);

        dryRun = false;
        filenameTemplate = ("%f").toCharArray();
        outputDir = null;
        transferMode = FileTransferMode.COPY;
        inputFilter = null;

        cmdLineParser.registerOption(dryRunOption);
        cmdLineParser.registerOption(filenameTemplateOption);
        cmdLineParser.registerOption(outputDirOption);
        cmdLineParser.registerOption(forceOverwriteOption);
        cmdLineParser.registerOption(transferModeOption);
        cmdLineParser.registerOption(inputFilterOption).
            set(CmdLineOption.Occurrence.ZERO_OR_MORE);

        cmdLineParser.setProgramName("mseedrename");
        cmdLineParser.setProgramDescription(
            "systematically rename miniSEED files using a template");
        cmdLineParser.setProgramArguments("miniSEED-FILE|DIRECTORY...");
    }

    /**
     * Each failure type ends the process with its own exit status; CmdLineException also reaches
     * this point from run when targetFilename meets a bad template, so one bad key stops the whole
     * batch at the first file that is expanded.
     */
    public static void main(String[] args)
    {
        MseedRename mseedrename = new MseedRename(args);
        try
        {
            mseedrename.handleCommonOptions();
            mseedrename.handleGippToolOptions();

            mseedrename.handleInputOptions();
            mseedrename.handleOutputOptions();

            mseedrename.run();
        }
        catch(CmdLineException e)
        {
            mseedrename.logThrowable(e);
            System.exit(64);
        }
        catch(IntegrityException e)
        {
            mseedrename.logThrowable(e);
            System.exit(65);
        }
        catch(OutOfMemoryError e)
        {
            mseedrename.log.severe("Ran out of memory! Please reduce the " +
                "amount of miniSEED input to process or increase the " +
                "JRE heap space.");
            System.exit(70);
        }
        catch(Exception e)
        {
            mseedrename.logThrowable(e);
            System.exit(99);
        }
    }

    /**
     * Fallback station id for files that cannot be read as miniSEED: returns group 1 of the first
     * match in the basename, for example "r1234", or null when there is no basename or no match.
     */
    private String stationFromGippFile(File file)
    {
        String text = FileUtils.getBasename(file);
        if(text == null)
            return null;

        Matcher m = GIPP_FILENAME_PATTERN.matcher(text);
        if(!m.find())
            return null;

        return m.group(1);
    }

    /**
     * Fallback start time parsed from the same basename pattern; returns null when there is no
     * basename, no match or a parse failure, which makes every time key in targetFilename yield
     * null.
     */
    private TimeMoment timeFromGippFile(File file)
    {
        String text = FileUtils.getBasename(file);
        if(text == null)
            return null;

        Matcher m = GIPP_FILENAME_PATTERN.matcher(text);
        if(!m.find())
            return null;

        try
        {
            int year = Integer.parseInt(m.group(2));
            int month = Integer.parseInt(m.group(3));
            int day = Integer.parseInt(m.group(4));
            int hour = Integer.parseInt(m.group(5));
            int minute = Integer.parseInt(m.group(6));
            int second = Integer.parseInt(m.group(7));

            // The two-digit year is pivoted at 70: "23" becomes 2023, while "85" becomes 1985.
            if(year < 70)
                year += 2000;
            else
                year += 1900;

            return new TimeMoment.Builder().
                date(year, month, day).
                time(hour, minute, second).
                build();
        }
        catch(java.lang.NumberFormatException e)
        {
            return null;
        }
    }

    /**
     * Builds one RegexFilenameFilter from every include pattern given, so the patterns add up
     * rather than replace each other.
     */
    private void handleInputOptions()
    {
        // BAD USER prevention
        if(cmdLineParser.getArgumentList().isEmpty() &&
            inputFilterOption.isMatched())
            throw new CmdLineException("Cannot apply the " +
                "'--include-pattern' option when reading from standard " +
                "input! Please give at least one file or directory as " +
                "argument to read from or drop the '--include-pattern' " +
                "option altogether.");

        if(inputFilterOption.isMatched())
        {
            inputFilter = new RegexFilenameFilter();

            for(String pattern : inputFilterOption.getValues())
            {
                // The word GIPP, in any case, selects the predefined GIPP miniSEED filename
                // filter; any other value is treated as a globbing pattern.
                if(pattern.equalsIgnoreCase("GIPP"))
                {
                    GippFilenameFilter.addMseedFilenameFilter(inputFilter);
                    log.info("Processing files with a filename matched " +
                        "by the predefined \"GIPP miniSEED filename\" " +
                        "pattern.");
                }
                else
                {
                    inputFilter.addGlobbing(pattern);
                    log.info("Processing files with a filename that " +
                        "matches the '"+ pattern +"' pattern.");
                }
            }
        }
        else
        {
            inputFilter = null;
            log.fine("No (include) filename pattern is applied.");
        }
    }

    /**
     * Evaluates the output-related options into dryRun, forceOverwrite, outputDir, transferMode
     * and filenameTemplate; invalid values either throw CmdLineException or end the process with
     * System.exit.
     */
    private void handleOutputOptions()
    {
        // BAD USER prevention
        if(!outputDirOption.isMatched() && forceOverwriteOption.isMatched())
            throw new CmdLineException("The '--force-overwrite' option is " +
                "only allowed in conjunction with the '--output-dir=DIR' " +
                "option.");

        if(dryRunOption.isMatched())
        {
            dryRun = true;
            log.info("Running in \"trial mode\". No changes or modifications " +
                "will be made to the file system whatsoever!");
        }

        if(forceOverwriteOption.isMatched())
        {
            forceOverwrite = true;
            log.info("Already existing files will be overwritten!");
        }
        else
        {
            forceOverwrite = false;
            log.fine("Already existing files will NOT be overwritten.");
        }

        if(outputDirOption.isMatched())
        {
            outputDir = new File(outputDirOption.getValue());
            // The directory must already exist and be writable; the template's subdirectories are
            // created later, but the output root itself is not.
            if(!outputDir.isDirectory() || !outputDir.canWrite())
            {
                outputDir = null;
                throw new CmdLineException("Cannot write files to '" +
                    outputDirOption.getValue() + "'. Does this directory " +
                    "exist and if yes, is it writable?");
            }
            log.info("All files will be created relative to the '" +
                outputDir.getPath() + "' directory.");
        }
        else
        {
            outputDir = null;
            log.fine("All files will be created relative to the current " +
                "working directory.");
        }

        if(transferModeOption.isMatched())
        {
            String mode = transferModeOption.getValue();
            if(mode.equalsIgnoreCase("MOVE"))
                transferMode = FileTransferMode.MOVE;
            else if(mode.equalsIgnoreCase("COPY"))
                transferMode = FileTransferMode.COPY;
            else
            {
                log.severe("Unknown file transfer mode '" + mode +"'. " +
                    "Please use one of \"COPY\" or \"MOVE\" instead.");
                System.exit(64);
            }
        }
        else
            log.fine("No file transfer mode was given. Using the default "+
                transferMode.name() +" mode.");

        if(filenameTemplateOption.isMatched())
        {
            filenameTemplate = filenameTemplateOption.getValue().toCharArray();
            // Only ISO control characters are rejected here; the keys after each flag are not
            // checked until targetFilename expands the template for the first file.
            for(char c : filenameTemplate)
            {
                if(Character.isISOControl(c))
                {
                    log.severe("Invalid character in the filename template. " +
                        "The character '" + c + "' " +
                        "(Unicode U+" + StringUtils.toHexString((short) c) +
                        ") is not allowed!");
                    System.exit(64);
                }
            }
            log.info("Using '" + String.valueOf(filenameTemplate) + "' as " +
                "filename template.");
        }
        else
            log.fine("No filename template was given. Using the default '" +
                String.valueOf(filenameTemplate) + "' as template.");
    }

    /**
     * Expands filenameTemplate for one file: plain characters are copied, a flag consumes the next
     * character as a key and appends the matching value, and a doubled flag yields one literal
     * flag. Returns null as soon as a key needs a value that is null, which makes transferFile
     * skip the file; a trailing flag or an unknown key throws CmdLineException. For example,
     * "%Y/%S/%f" with start year 2023, station "r1234" and file "a.mseed" yields
     * "2023/r1234/a.mseed".
     */
    private String targetFilename(final File file, final TimeMoment time,
        final String station, final String channel, final String location,
        final String network, final Double rate)
    {
        final StringBuilder target = new StringBuilder();
        int i = 0;

        while(i < filenameTemplate.length)
        {
            char letter = filenameTemplate[i];
            i++;

            if(letter == KEYWORD_FLAG)
            {
                // Checked before reading the key so a template ending in a lone flag fails with a
                // clear message instead of an index error.
                if(i >= filenameTemplate.length)
                    throw new CmdLineException("Cannot correctly parse " +
                        "filename specifier string '" +
                        String.valueOf(filenameTemplate) + "'! A single '" +
                        KEYWORD_FLAG + "' must not end the template.");
                char key = filenameTemplate[i];
                i++;
                switch(key)
                {
                    case 'y': //--- year as 2-digits
                        if(time == null) return null;
                        // The year is reduced modulo 100 before formatting, so 2023 gives "23" and
                        // 2005 gives "05".
                        target.append(StringUtils.TWO_DIGITS.format(
                            time.getYear() % 100));
                        break;
                    case 'Y': //--- year as 4-digits
                        if(time == null) return null;
                        target.append(StringUtils.FOUR_DIGITS.format(
                            time.getYear()));
                        break;
                    case 'm': //--- month
                        if(time == null) return null;
                        target.append(StringUtils.TWO_DIGITS.format(
                            time.getMonth()));
                        break;
                    case 'd': //--- day of month
                        if(time == null) return null;
                        target.append(StringUtils.TWO_DIGITS.format(
                            time.getDay()));
                        break;
                    case 'j': //--- day of year
                        if(time == null) return null;
                        target.append(StringUtils.THREE_DIGITS.format(
                            time.getDayOfYear()));
                        break;
                    case 'H': //--- hour
                        if(time == null) return null;
                        target.append(StringUtils.TWO_DIGITS.format(
                            time.getHour()));
                        break;
                    case 'M': //--- minute
                        if(time == null) return null;
                        target.append(StringUtils.TWO_DIGITS.format(
                            time.getMinute()));
                        break;
                    case 's': //--- second
                        if(time == null) return null;
                        target.append(StringUtils.TWO_DIGITS.format(
                            time.getSecond()));
                        break;

                    case 'T': //--- time (shortcut for %H:%M:%S)
                        if(time == null) return null;
                        target.append(StringUtils.TWO_DIGITS.format(
                            time.getHour())).append(":").
                            append(StringUtils.TWO_DIGITS.format(
                            time.getMinute())).append(":").
                            append(StringUtils.TWO_DIGITS.format(
                            time.getSecond()));
                        break;
                    case 'F': //--- day (shortcut for %Y-%m-%d)
                        if(time == null) return null;
                        target.append(StringUtils.FOUR_DIGITS.format(
                            time.getYear())).append("-").
                            append(StringUtils.TWO_DIGITS.format(
                            time.getMonth())).append("-").
                            append(StringUtils.TWO_DIGITS.format(
                            time.getDay()));
                        break;
                    case 'G': //--- GEOFON layout (year/station/day of year/filename)
                        // Builds year, station and day of year as directory levels joined with
                        // File.separator, followed by the source file name, for example
                        // "2023/r1234/107/a.mseed".
                        if(time == null || station == null) return null;
                        target.append(StringUtils.FOUR_DIGITS.format(
                            time.getYear())).append(File.separator).
                            append(station).append(File.separator).
                            append(StringUtils.THREE_DIGITS.format(
                            time.getDayOfYear())).append(File.separator).
                            append(file.getName());
                        break;

                    case 'f': //--- filename
                        if(file == null) return null;
                        target.append(file.getName());
                        break;
                    case 'b': //--- basename (without extension)
                        if(file == null) return null;
                        target.append(FileUtils.getBasename(file));
                        break;
                    case 'e': //--- extension (suffix)
                        if(file == null) return null;
                        target.append(FileUtils.getSuffix(file));
                        break;
                    case 'S': //--- station
                        if(station == null) return null;
                        target.append(station);
                        break;
                    case 'C': //--- channel
                        if(channel == null) return null;
                        target.append(channel);
                        break;
                    case 'L': //--- location
                        if(location == null) return null;
                        target.append(location);
                        break;
                    case 'N': //--- network
                        if(network == null) return null;
                        target.append(network);
                        break;
                    case 'r': //--- sample rate (rounded value)
                        if(rate == null) return null;
                        // Math.round turns the rate into a whole number without decimals, so 19.6
                        // becomes "20" and 100.0 becomes "100".
                        target.append(Math.round(rate));
                        break;

                    case KEYWORD_FLAG: //--- literal keyword character
                        target.append(KEYWORD_FLAG);
                        break;
                    default:
                        throw new CmdLineException("Cannot correctly parse " +
                            "filename specifier string '" +
                            String.valueOf(filenameTemplate) + "'! The key '" +
                            KEYWORD_FLAG + key + "' is not supported.");
                }
            }
            else
                target.append(letter);
        }

        return target.toString();
    }

    /**
     * Returns true when the file was copied or moved, or would have been in a dry run, and false
     * when it was skipped or an IOException occurred; run uses the result only to count successes
     * and failures.
     */
    private boolean transferFile(File source)
    {
        try
        {
            String station, channel, location, network,
                newName;
            Double rate;
            TimeMoment time;
            File target;

            log.fine("Begin processing file: '" + source.getAbsolutePath() +"'");
            // Directories and other non-regular entries are rejected so that only plain files are
            // opened as miniSEED.
            if(!source.isFile())
            {
                log.warning("Will not work with '" + source.getAbsolutePath() +
                    "' because it is not a plain file!");
                return false;
            }

            FileInputStream inStream = null;
            try
            {
                //--- Get needed header info from miniSEED, if possible
                inStream = new FileInputStream(source);
                final Record record = new Record();
                // Only the first record is read; its header supplies all template values, so later
                // records in the file do not affect the name.
                record.read(inStream);

                station = record.getStationId();
                channel = record.getChannelId();
                location = record.getLocationId();
                network = record.getNetworkId();
                time = record.getStartTime();
                rate = record.getSampleRate();

                log.fine("Will generated target name based on miniSEED " +
                    "header info.");
            }
            catch(Exception ignored) /* No correct miniSEED file found */
            {
                // If we got here (Record exception) we have to fall back and
                // take what we can get...
                station = stationFromGippFile(source);
                channel = null; /* can not determine */
                location = null; /* can not determine */
                network = null; /* can not determine */
                time = timeFromGippFile(source);
                rate = null; /* can not determine */

                log.fine("Will generated target name based on source " +
                    "filename info.");
            }
            finally
            {
                // inStream is still null if the FileInputStream constructor failed, so closing has
                // to go through the helper here rather than a direct close call.
                FileUtils.flushClose(inStream);
            }

            newName = targetFilename(source, time,
                station, channel, location, network, rate);
            // A null name means the template used a value that neither the header nor the filename
            // could supply.
            if(newName == null)
            {
                log.warning("Could not generate a target filename for '" +
                    source.getAbsolutePath() + "'! Skipping file.");
                return false;
            }
            else
                log.fine("Template generated filename: '" + newName + "'");

            // skip all leading absolute path characters (actually slashes)
            while(!newName.isEmpty() && newName.charAt(0) == File.separatorChar)
                newName = newName.substring(1);
            if(newName.isEmpty())
            {
                log.warning("Template generated an empty filename for '" +
                    source.getAbsolutePath() + "'! Skipping file.");
                return false;
            }

            // combine the template filename with the output directory
            // (or the current working directory if no output directory
            // was given)
            if(outputDir != null)
                target = new File(outputDir, newName);
            else
                target = new File(System.getProperty("user.dir"), newName);

            log.fine("      Final target filename: '" +
                target.getAbsolutePath() + "'");

            if(target.exists())
            {
                // Without force-overwrite a counter is put between basename and suffix until a
                // free name is found: if "a.mseed" exists, "a.1.mseed" is tried next, then
                // "a.2.mseed", and so on. Each candidate is built from the original target, so
                // only the counter changes. In a dry run this search still checks the real file
                // system.
                if(!forceOverwrite)
                {
                    // find a free name by inserting a counter before the suffix
                    int count = 0;
                    File unique = target.getAbsoluteFile();
                    while(unique.exists())
                    {
                        count++;
                        unique = new File(target.getParent(),
                            FileUtils.getBasename(target) +
                            "." + count + "." +
                            FileUtils.getSuffix(target));
                    }
                    target = unique;
                    log.warning("File already exists! Writing '" +
                        source.getPath() + "' to '" + target.getPath() +
                        "' instead.");
                }
                else
                    log.warning("File '" + source.getPath() + "' will " +
                        "overwrite file '" + target.getPath() + "'!");
            }

            log.fine("Create target directory '" + target.getParent() +
                "' (if necessary)..");
            // Parent directories for template subpaths are created only outside a dry run; in a
            // dry run the planned path is only logged.
            if(!dryRun)
                FileUtils.makeDirectory(target.getParentFile());

            switch(transferMode)
            {
                case COPY:
                    log.info("Copy '"+ source.getPath() +"' to '" +
                        target.getPath() + "'.");
                    // forceOverwrite is passed on so the copy may replace an existing target only
                    // when that option was given.
                    if(!dryRun)
                        FileUtils.copyFile(source, target, forceOverwrite, true);
                    return true;

                case MOVE:
                    log.info("Moving '"+ source.getPath() +"' to '" +
                        target.getPath() + "'.");
                    // In MOVE mode the source is removed by the move, so a wrong template cannot
                    // be undone by running again.
                    if(!dryRun)
                        FileUtils.moveFile(source, target, forceOverwrite, true);
                    return true;

                default:
                    log.severe("File transfer mode '" + transferMode.name() +
                        "' is not implemented yet. ");
                    // Reached only if FileTransferMode gains a constant without a case here; the
                    // process then ends instead of returning.
                    System.exit(69);
            }
        }
        catch(IOException e)
        {
            // An I/O error fails only the current file; run counts it as failed and goes on with
            // the next one.
            log.warning("File i/o error! " + e.getMessage());
        }

        return false;
    }

    /**
     * Runs the batch: checks that arguments were given, builds the sorted input set, transfers
     * each file and logs a summary with counts and the elapsed time.
     */
    protected void run()
    {
        // BAD USER prevention
        if(cmdLineParser.getArgumentList().isEmpty())
        {
            log.severe("No file or directory was given at the command line. " +
                "Please enter something that possibly can be renamed!");
            System.exit(66);
        }

        // The Stopwatch is created before the input list is built, so the reported run time
        // includes scanning the inputs as well as all transfers.
        final Stopwatch totalRunTime = new Stopwatch();

        // building up a sorted input file lists
        final SortedFileSet inputList =
            new SortedFileSet(new SortByExtension(), inputFilter);

        log.info("Building list of input files..");
        for(String name : cmdLineParser.getArgumentList())
        {
            File file = new File(name);
            // Missing arguments are only warned about; the run continues with whatever does exist
            // and stops only if nothing is collected.
            if(file.exists())
                inputList.add(file);
            else
                log.warning("File or directory '" + name + "' given at the " +
                    "command line does not exist! " +
                    "Maybe a typing error?");
        }
        // BAD USER prevention
        if(inputList.isEmpty())
        {
            log.severe("No suitable input files found!");
            System.exit(66);
        }
        else
            log.info("Found " + inputList.size() + " file(s) to process.");

        // Each input file is counted exactly once, either as a success or as a failure, so the two
        // counts add up to the size of inputList.
        long successCount = 0;
        long failedCount = 0;
        for(File file : inputList)
        {
            if(transferFile(file))
                successCount++;
            else
                failedCount++;
        }

        // A single failed file turns the summary into a warning that reports the number of
        // failures against the total.
        if(failedCount > 0)
            log.warning(failedCount +" file(s) could not be processed! " +
                "(Of " + inputList.size() + " total.)");
        else
            log.info(successCount + " files were successfully processed.");

        log.info("Finished in " + totalRunTime);
    }
}
