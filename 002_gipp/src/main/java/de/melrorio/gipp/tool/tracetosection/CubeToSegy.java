/*
 * Converts Cube recorder files into traces for SEG-Y sections by building an index of the Cube
 * files named on the command line and reading each requested trace's samples through that index.
 * main fixes the call order: options are handled, the index is read from an optional cache file,
 * built from the input files only if it is still empty, and written to the cache only if that file
 * does not exist yet. writeSections then produces the output, and readTrace is this class's
 * override for fetching one trace's samples. cubeIndex is the shared state: the index steps fill
 * it, and readTrace reads it and adds virtual time tags to its Cube files.
 */
package de.melrorio.gipp.tool.tracetosection;

import de.melrorio.gipp.common.cmdline.CmdLineException;
import de.melrorio.gipp.common.cmdline.CmdLineOption;
import de.melrorio.gipp.common.cmdline.CmdLineString;
import de.melrorio.gipp.common.file.FileUtils;
import de.melrorio.gipp.common.file.GippFilenameFilter;
import de.melrorio.gipp.common.file.RegexFilenameFilter;
import de.melrorio.gipp.common.file.SortByExtension;
import de.melrorio.gipp.common.file.SortedFileSet;
import de.melrorio.gipp.common.seis.EquallySpacedTimeSeries;
import de.melrorio.gipp.common.seis.cube.Block;
import de.melrorio.gipp.common.seis.cube.CubeException;
import de.melrorio.gipp.common.seis.cube.CubeUtils;
import de.melrorio.gipp.common.seis.cube.DataRecorderSampleBlock;
import de.melrorio.gipp.common.seis.cube.TimeTag;
import de.melrorio.gipp.common.seis.cube.VirtualTimeTag;
import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.common.time.TimeSpan;
import de.melrorio.gipp.tool.GippToolsConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.RandomAccessFile;
import java.io.StreamCorruptedException;
import java.util.SortedSet;
import java.util.TreeSet;

public class CubeToSegy extends TraceToSection {
    /**
     * Index of all usable Cube files, kept in the order defined by CubeFile's own comparison; it
     * is filled once, either from the cache or by scanning, and is then used by readTrace.
     */
    private final SortedSet<CubeFile> cubeIndex = new TreeSet<CubeFile>();

    /**
     * Built by handleInputOptions from every include pattern given; stays null when no pattern was
     * given, and is passed as is to the SortedFileSet in buildFileIndex.
     */
    protected RegexFilenameFilter     inputFilter   = null;

    /**
     * Registered with ZERO_OR_MORE occurrence in the constructor, so several patterns can be
     * combined into the one inputFilter.
     */
    protected final CmdLineString     inputFilterOption = new CmdLineString(
                                                           "include-pattern",
                                                           "Restrict the accepted Cube input to files with a name matching the given pattern."
                                                               + "Files with names not matching the pattern will be ignored.\n"
                                                               + "Example: To process only files recorded by Cube #123 you could use \""
                                                               + "--include-pattern='*.123'\". (Don't forget the single quotes when using "
                                                               + "wildcard characters at the command line!)\n"
                                                               + "Hint: There is a predefined pattern for your convenience ("
                                                               + "\"--include-pattern=GIPP\") that can be used exclude all files not "
                                                               + "following the common GIPP naming convention for Cube files.");

    /**
     * Null means caching is off; readIndexFromCache and writeIndexToCache both return at once in
     * that case.
     */
    private File            cacheFile = null;
    protected CmdLineString cacheFileOption = new CmdLineString("index-cache",
          "Enable caching of the index of all available Cube input files.\n"
          + "A file must be given as argument. If the file already exist the "
          + "index will be read from it. If the file does not exist yet, the "
          + "currently used \"Cube data index\" will be written to it.\n"
          + "By default (i.e. without this option) caching of the index is disabled.");

    /**
     * The superclass constructor runs first and provides cmdLineParser, so the program texts and
     * this class's two options are added to a parser that already exists.
     */
    public CubeToSegy(final String[] cmdLineArgs) {
        super(cmdLineArgs);
        cmdLineParser.setProgramName("cube2segy");
        cmdLineParser.setProgramDescription("convert Cube files to SEG-Y format");
        cmdLineParser.setProgramArguments("Cube-FILE|DIRECTORY ...");
        cmdLineParser.setReleaseInfo(GippToolsConfig.getPackageName(),
                               GippToolsConfig.getPackageReleaseInfo());
        cmdLineParser.setCopyrightInfo(GippToolsConfig.getCopyright());
        cmdLineParser.setLicenseInfo(GippToolsConfig.getLicenseText());
        cmdLineParser.registerOption(inputFilterOption).set(CmdLineOption.Occurrence.ZERO_OR_MORE);
        cmdLineParser.registerOption(cacheFileOption);
    }

    /**
     * Must run before buildFileIndex and the cache methods, because it sets inputFilter and
     * cacheFile, which they read.
     */
    @SuppressWarnings("deprecation")
    private void handleInputOptions() {
        if (inputFilterOption.isMatched()) {
            inputFilter = new RegexFilenameFilter();
            for (String pattern : inputFilterOption.getValues()) {
                // The check ignores case, so "gipp" and "GIPP" both pick the predefined filter
                // instead of being treated as a glob.
                if (pattern.equalsIgnoreCase("GIPP")) {
                    GippFilenameFilter.addCubeFilenameFilter(inputFilter);
                    log.info("Processing files with a filename matched by "
                             + "the predefined \"GIPP Cube filename\" pattern.");

                } else {
                    inputFilter.addGlobbing(pattern);
                    log.info(
                            "Processing files with a filename that matches the \""
                            + pattern + "\" pattern.");
                }
            }
        } else {
            inputFilter = null;
            log.fine("No (include) filename pattern is applied.");
        }

        if (cacheFileOption.isMatched()) {
            final String fileName = cacheFileOption.getValue();
            // An option given without a value stops the program with exit code 64, the same code
            // main uses for command line errors.
            if (fileName.length() == 0) {
                log.severe(
                        "The option '--index-cache' is missing a filename argument!");
                System.exit(64);
            } else {
                cacheFile = new File(cacheFileOption.getValue());
                log.info("Using '" + cacheFile.getAbsolutePath() + "' as "
                            + "cache file for the \"Cube data index\".");
            }
        } else {
            cacheFile = null;
            log.fine("Index caching is disabled!");
        }
    }

    /** Find and index Cube files based on command line arguments.
     */
    protected void buildFileIndex() {
        // A non-empty index means readIndexFromCache already filled it, so the files on the
        // command line are not scanned at all and a cache written from an older file set is used
        // unchanged.
        if (cubeIndex.size() > 0) {
            log
                    .fine(
                            "The \"Cube data index\" already exists. There is no need "
                                + "to build a new one from scratch.");
            return;
        }
        // CmdLineException is thrown here without a throws clause, so it is unchecked; main
        // catches it and exits with code 64.
        if (cmdLineParser.getArgumentList().size() == 0) {
            throw new CmdLineException(
                    "No path to Cube input files was given. At least one "
                    + "input file or directory is required as this "
                    + "program does not read from console / standard input!");
        }
        log.info("Building list of input files for indexing...");

        final SortedFileSet inputList = new SortedFileSet(
                new SortByExtension(),
                inputFilter);
        for (String fileName : cmdLineParser.getArgumentList()) {
            inputList.add(fileName);
        }
        // total counts every file accepted by the filter, including ones later found not to be
        // Cube data, so the "n of total" progress numbers can skip values.
        final int total = inputList.size();
        int count = 0;
        log.info("Found " + total + " file(s). This may take a while...");
        for (File file : inputList) {
            RandomAccessFile raf = null;
            try {
                // Incremented before any check, so a skipped file still uses up its progress
                // number.
                ++count;
                raf = new RandomAccessFile(file, "r");
                if (!CubeUtils.isCubeFile(raf)) {
                    log.warning("The file '" + file.getAbsolutePath()
                                   + "' is not a Cube data file!");
                    continue;
                }
                log.info("Indexing file '" + file.getName() + "'  ("
                            + count + " of " + total + ")");
                CubeFile cubeFile = new CubeFile(file);
                // A Cube file with no time tags gives readTrace no anchor to start from, so it is
                // left out of the index.
                if (cubeFile.getTimeTags().size() == 0) {
                    log.warning("No or not enough valid, usable "
                                   + "time tags found! The Cube file '"
                                   + file.getName() + "' will be ignored.");
                    continue;
                }
                cubeIndex.add(cubeFile);

            } catch (CubeException e) {
                // Each per-file failure is logged and that file is skipped; the loop goes on with
                // the next file, and the finally block closes the file in every case.
                log.severe(e.getMessage() + " Skipping.");
            } catch (FileNotFoundException e) {
                log.warning("File '" + file + "' seems to have "
                               + "disappeared from the file system. Skipping.");
            } catch (IOException e) {
                log.warning("Failed while reading from file '"
                               + file + "'. Skipping.");

            } finally {
                FileUtils.flushClose(raf);
            }
        }
        log.info(cubeIndex.size() + " files indexed. Done with indexing.");
    }


    /**
     * Runs after buildFileIndex, so it stores the index before readTrace adds any virtual time
     * tags. An existing cache file is never overwritten, even when reading it failed and the index
     * was rebuilt from scratch.
     */
    protected void writeIndexToCache() {
        if (cacheFile == null) {
            log.fine("Caching the index of all Cube input files "
                           + "is disabled. Nothing is written.");
            return;
        }

        if (cacheFile.exists()) {
            log.fine("Cache file '" + cacheFile.getName() + "' already exists. "
                           + "Nothing is written.");
            return;
        }
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new FileOutputStream(cacheFile));
            log.info("Writing an index of all Cube input files to the "
                          + "cache file '" + cacheFile.getName() + "'.");
            // The whole set is written as one serialized object; readIndexFromCache reads it back
            // with a single readObject call.
            oos.writeObject(cubeIndex);

        } catch (FileNotFoundException e) {
            log.warning("Could not open the file '"
                           + cacheFile.getAbsolutePath() + "' for writing!");
        } catch (NotSerializableException e) {
            log.severe("Cannot cache the Cube file index!");
            log.severe("  The class \"" + e.getMessage()
                          + "\" is not serializable!");
        } catch (InvalidClassException e) {
            log.severe("Cannot cache the Cube file index!");
            log.severe("  " + e.getMessage());
        } catch (IOException e) {
            log.warning("An error occurred while writing to file '"
                           + cacheFile.getName() + "'!");
        } finally {
            FileUtils.flushClose(oos);
        }
    }

    /**
     * Every failure is only logged and leaves cubeIndex empty, because addAll runs only after
     * readObject has succeeded; buildFileIndex then rebuilds the index from the input files.
     */
    protected void readIndexFromCache() {
        if (cubeIndex.size() > 0) {
            log
                    .fine(
                            "The \"Cube data index\" already exists. There is no need "
                                + "to read it from the cache file.");
            return;
        }

        if (cacheFile == null) {
            log.fine("Caching the index of all Cube input files "
                           + "is disabled. Nothing is read.");
            return;
        }
        if (!cacheFile.exists()) {
            log.fine("File '" + cacheFile.getName() + "' containing a cached index "
                           + "of all Cube input files does not exist (yet).");
            return;
        }
        // A zero-length file is rejected here, before ObjectInputStream is created, so it is
        // reported as empty rather than as a stream error.
        if (cacheFile.length() == 0) {
            log.warning("Could not read from cache file '"
                            + cacheFile.getName() + "' because it is empty!");
            return;
        }

        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(new FileInputStream(cacheFile));
            log.info("Reading the index of all Cube input files from the "
                          + "cache file '" + cacheFile.getName() + "'.");
            Object temp = ois.readObject();
            // The object is cast without a check; its elements are only used as CubeFile values
            // later, in readTrace.
            cubeIndex.addAll((SortedSet<CubeFile>)temp);

        } catch (FileNotFoundException e) {
            log.warning("Could not open file '" + cacheFile.getName()
                           + "' for reading!");

        } catch (ClassNotFoundException e) {
            log.warning("The cached index in file '" + cacheFile.getName()
                      + "' contains " + "some unknown data types! Maybe the "
                      + "cache file was written by an older " + "release of this software?");

        } catch (InvalidClassException e) {
            log.warning("Could not read cached index from file '"
                          + cacheFile.getName()
                          + "'! Maybe the cache was created by an older "
                          + "release of this software?");

        } catch (StreamCorruptedException e) {
            log.warning("The file '" + cacheFile.getName() + "' does not contain a "
                          + "cached index. Wrong file perhaps?");

        } catch (OptionalDataException e) {
            log.warning("The cached index in file '"
                          + cacheFile.getName() + "' contains "
                          + "unexpected data values! Maybe the cache was created "
                          + "by an oder release of this software?");

        } catch (IOException e) {
            log.warning("An error occurred while reading from file '"
                           + cacheFile.getName() + "'!");

        } finally {
            FileUtils.flushClose(ois);
        }
    }

    /*
     * Reads the samples of the requested trace from all indexed Cube files
     * overlapping its time window and concatenates them. After each read, a
     * virtual time tag is added to the Cube file index to speed up later reads.
     */
    @Override
    protected EquallySpacedTimeSeries readTrace(GatherEntry traceInfo) {
        // The search runs over every indexed file, and each file that overlaps the window adds its
        // samples, in index order, to the result; null is returned when no file has data for the
        // trace.
        if (traceInfo == null) {
            return null;
        }
        EquallySpacedTimeSeries result = null;
        cubeIndexLoop:
        for (CubeFile cubeFile : cubeIndex) {
            // A file is skipped when it comes from another recorder or when its time range does
            // not overlap the trace window; a window that ends exactly at the file's start time
            // still counts as overlapping.
            if (!traceInfo.getRecorderName().equals(cubeFile.getCubeId())
                    || traceInfo.getStopTime().before(cubeFile.getStartTime())
                    || traceInfo.getStartTime().after(cubeFile.getStopTime())) {
                continue; // to next Cube file in the index.
            }
            log.fine("Begin reading from file " + cubeFile);

            // 'raf' is declared outside the try-block so it can be closed in
            // the finally-block.
            RandomAccessFile raf = null;
            try {
                // find the anchor time tag for the recording time, i.e. the
                // time tag with the greatest time smaller or equal to
                // tracetInfo.getStartTime().
                // It will be used as starting point for seeking to the
                // offset of the first sample block containing measurements for
                // the trace we want. With this offset and the index number we
                // can calculate the number of sample blocks to skip, then
                // reading them to usually end-up with the offset for the first
                // later in time used time tag...
                // which means to find an offset to update the Cube file
                // index.
                TimeTag anchorTag = cubeFile.getTimeTags().get(0);
                // The loop relies on the time tags being sorted by time and stops at the first tag
                // later than the start time. For example, with tags at 10:00, 10:05 and 10:10 and
                // a start at 10:07, the anchor is the 10:05 tag; a start before 10:00 keeps the
                // first tag.
                for (int i = 1; i < cubeFile.getTimeTags().size(); i++) {
                    TimeTag tag = cubeFile.getTimeTags().get(i);
                    if (tag.time().compareTo(traceInfo.getStartTime()) > 0) {
                        break;
                    }
                    anchorTag = tag;
                }
                assert anchorTag != null : "The anchor tag must not be 'null'!";
                // The recorder channel name is mapped to the channel number used below with
                // sample.getValue.
                final int channel = CubeUtils.
                                        gippNameToChannelNumber(
                                                traceInfo.getRecorderChannel());
                final int expectedChannels = cubeFile.getNumberOfChannels();
                // Length of one sample interval; for example a sample rate of 100 gives 10 ms.
                final TimeSpan deltaCounts = TimeSpan.divide(TimeSpan.SECOND,
                                                             cubeFile.getSampleRate());
                final DataRecorderSampleBlock sample = new DataRecorderSampleBlock();
                // Starting with 128 makes the first pass of the loop read a sample block at the
                // anchor offset.
                int blockFlag = 128;

                // currentIndex is the sample index of the block being read,
                // starting at the anchor time tag and running up to the stop
                // index of the recording we want to read from.
                // It's a long because some Cube files can hold a *lot* of
                // samples.
                long currentIndex = anchorTag.number();
                long startIndex, stopIndex;
                // The rounded number of sample intervals between the start time and the anchor is
                // multiplied by the compareTo result, which is zero for equal times and whose sign
                // gives the direction. For example, an anchor with number 1000, 10 ms intervals
                // and a start 2.5 s after the anchor gives 250 intervals; with a comparison result
                // of 1, startIndex is 1250.
                startIndex = anchorTag.number()
                             + (traceInfo.getStartTime().compareTo(anchorTag.time())
                                 * Math.round(
                                         TimeSpan.divide(
                                                 TimeSpan.diff(
                                                         traceInfo.getStartTime(),
                                                         anchorTag.time()),
                                                 deltaCounts)));
                // Same calculation as for startIndex, but for the stop time; at 10 ms intervals a
                // stop 12.5 s after anchor 1000 gives 1000 + 1250 = 2250.
                stopIndex = anchorTag.number()
                             + (traceInfo.getStopTime().compareTo(anchorTag.time())
                                 * Math.round(
                                         TimeSpan.divide(
                                                 TimeSpan.diff(
                                                         traceInfo.getStopTime(),
                                                         anchorTag.time()),
                                                 deltaCounts)));

                // Adjust potentially wrong start and stop indices. For the
                // start index is checked against the "anchor" index.
                // For the stop index the last index should be the index of the
                // last sample inside the file.
                startIndex = Math.max(startIndex, anchorTag.number());
                // The stop index is capped at the file's sample count, so a window that runs past
                // the end of the file only reads up to the end.
                stopIndex = Math.min(stopIndex, cubeFile.getNumberOfSamples());

                // The array below is indexed with an int, so the number of samples to store must
                // fit into an int.
                assert (stopIndex - startIndex) < Integer.MAX_VALUE;
                // One slot for each sample from startIndex up to stopIndex; with 1250 and 2250
                // that is 1000 values.
                double[] values = new double[(int)(stopIndex - startIndex)];
                int sampleCount = 0;
                TimeMoment recordStart = anchorTag.time();
                raf = new RandomAccessFile(cubeFile.getFile(), "r");
                // Reading starts at the anchor tag's byte offset, and currentIndex starts at the
                // anchor's sample number, so the two stay matched.
                raf.seek(anchorTag.offset());

                // The loop ends at stopIndex or when a read returns a flag of -1; only sample
                // blocks advance currentIndex, and blocks with other flags are skipped without
                // counting.
                while ((currentIndex < stopIndex)
                        && (blockFlag != -1)) {
                    switch (blockFlag) {
                        case 128:
                        case 144:
                            blockFlag = sample.read(raf);
                            // A block whose channel count differs from the file's would shift the
                            // channel values, so reading this file is aborted; the catch below
                            // only logs it, and this file then adds nothing to the trace.
                            if (sample.getNumberOfChannels()
                                    != expectedChannels) {
                                // The time in the message is estimated from the anchor time plus
                                // one interval per sample read so far.
                                final TimeMoment time = TimeSpan
                                        .add(anchorTag.time(),
                                             TimeSpan.multiply(deltaCounts,
                                                 (currentIndex - anchorTag.number())));
                                throw new CubeException("Bad sample block at "
                                        + "approximately " + time.toLogString()
                                        + "! Expected " + expectedChannels
                                        + " channel(s) of " + "data but got "
                                        + sample.getNumberOfChannels()
                                        + " channel(s) instead. "
                                        + "Try converting a time window further away "
                                        + "from the faulty area!");
                            }
                            // Blocks before startIndex are read only to move forward in the file;
                            // each one moves recordStart on by one interval, so recordStart ends
                            // up as the time of the first stored value.
                            if (currentIndex < startIndex) {
                                recordStart = TimeSpan.add(recordStart,
                                                           deltaCounts);
                            } else {
                                values[sampleCount] = sample.getValue(channel);
                                ++sampleCount;
                            }
                            ++currentIndex;
                            break;

                        default:
                            blockFlag = Block.skip(raf);
                    }
                }
                log.fine("Successfully read " + sampleCount + " samples.");
                // Nothing is appended and no tag is added when no sample of the window was reached
                // in this file.
                if (sampleCount != 0) {
                    // Time of the next unread sample. For example, anchor 1000 at time T, 10 ms
                    // intervals and currentIndex 2250 give T plus 12.5 s.
                    final TimeMoment time = TimeSpan.add(anchorTag.time(),
                                                 TimeSpan.multiply(
                                                     (deltaCounts),
                                                     (currentIndex
                                                         - anchorTag.number())));
                    // Whenever samples were stored, startIndex + sampleCount equals currentIndex,
                    // so the tag's number, its file position after the last block read and its
                    // time all point to the same next sample. Later reads of later windows can
                    // then use this tag as a closer anchor and skip fewer blocks.
                    TimeTag tag = new VirtualTimeTag(startIndex + sampleCount,
                                                     cubeFile.getFile(),
                                                     raf.getFilePointer(),
                                                     time);
                    cubeFile.insertTimeTag(tag);
                    // The sample interval is rebuilt as 1 / sample rate seconds, and the values
                    // form a single channel of the new series that is joined onto what earlier
                    // files gave.
                    result = EquallySpacedTimeSeries.concatenate(result,
                                 new EquallySpacedTimeSeries(recordStart,
                                         new TimeSpan.Builder()
                                             .addSeconds(1.0
                                                      / cubeFile.getSampleRate())
                                             .build(),
                                         new double[][]{values}));
                }

            } catch (CubeException e) {
                // Only logged; the loop goes on with the next indexed file, so the trace may come
                // back with fewer samples than the window holds.
                log.severe(e.getMessage());

            } catch (FileNotFoundException e) {
                log.warning("File '" + cubeFile.getFile().getAbsolutePath()
                                  + "' could not be opened for "
                                  +  "reading. Skipping.");
                // Moves on to the next file just as the other catch blocks do; the finally block
                // still closes raf first.
                continue cubeIndexLoop;

            } catch (IOException e) {
                log.severe("An I/O-Error of some sort occurred while reading "
                               + "from Cube file '" + cubeFile.getFileName() + "'. "
                               + "Continue with reading from with next file.");

            } finally {
                // raf is still null if the file could not be opened; it is passed to flushClose
                // either way.
                FileUtils.flushClose(raf);
            }
        }

        return result;
    }


    /**
     * The order of calls matters: handleInputOptions must come before the index methods, and the
     * cache must be read before buildFileIndex so that a filled cache makes the scan unnecessary.
     */
    public static void main(String[] args) {
        final CubeToSegy cube2segy = new CubeToSegy(args);
        try {
            // Process the common options
            cube2segy.handleCommonOptions();

            // Read project file to get dataset parameters.
            cube2segy.parseProjectFile();

            cube2segy.handleGatherOptions();
            cube2segy.handleInputOptions();
            cube2segy.handleOutputOptions();

            // A missing, empty or unreadable cache leaves the index empty, and the next call then
            // scans the input files.
            cube2segy.readIndexFromCache();
            cube2segy.buildFileIndex();
            cube2segy.writeIndexToCache();

            cube2segy.writeSections();

        } catch (CmdLineException e) {
            cube2segy.logThrowable(e);
            System.exit(64); /* EX_USAGE */

        } catch (CubeException e) {
            cube2segy.logThrowable(e);
            System.exit(65); /* EX_DATAERR */

        }  catch (IOException e) {
            cube2segy.logThrowable(e);
            System.exit(74); /* EX_IOERR */

        } catch (Exception e) {
            cube2segy.logThrowable(e);
            System.exit(99);
        }

    }
}
