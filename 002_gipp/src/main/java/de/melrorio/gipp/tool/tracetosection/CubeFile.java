package de.melrorio.gipp.tool.tracetosection;

import de.melrorio.gipp.common.seis.cube.BlockTag;
import de.melrorio.gipp.common.seis.cube.TimeTag;
import de.melrorio.gipp.common.seis.cube.TraceInfo;
import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.common.time.TimeSpan;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Index entry of one Cube file: the recorder, the sampling, the time range and the time tags in
 * ascending order. Entries sort by Cube id, then start time, then file.
 */
public class CubeFile implements Comparable<CubeFile>, Serializable {
    private static final long serialVersionUID = 1L;

    private final File file;
    private final String cubeId;
    private final int sampleRate;
    private final int numberOfChannels;
    private final long numberOfSamples;
    private final TimeMoment startTime;
    private final TimeMoment stopTime;
    private final List<TimeTag> timeTags = new ArrayList<TimeTag>();

    /**
     * Indexes the given Cube file. A file without time tags gets an empty tag list and no times.
     *
     * @param file The Cube file.
     * @throws IOException If the file cannot be read.
     */
    public CubeFile(final File file) throws IOException {
        this.file = file;
        final TraceInfo info = new TraceInfo().append(file);
        cubeId = info.getCubeName();
        sampleRate = info.getSampleRate();
        numberOfChannels = info.getNumberOfChannels();
        numberOfSamples = info.getNumberOfSamples();
        for (BlockTag tag : info.getIndex()) {
            if (tag instanceof TimeTag) {
                timeTags.add((TimeTag) tag);
            }
        }
        if (timeTags.isEmpty()) {
            startTime = null;
            stopTime = null;
        } else {
            // the first and the last sample get the times of the nearest tags, at the nominal rate
            final TimeSpan period = info.getSamplePeriod();
            final TimeTag first = timeTags.get(0);
            final TimeTag last = timeTags.get(timeTags.size() - 1);
            startTime = TimeSpan.subtract(first.time(),
                    TimeSpan.multiply(period, first.number() - info.getFirstSample().number()));
            stopTime = TimeSpan.add(last.time(),
                    TimeSpan.multiply(period, info.getLastSample().number() - last.number()));
        }
    }

    /**
     * Adds a time tag, keeping the tags in ascending order of their sample numbers. A tag goes
     * before the tags of the same sample, so a recorded tag stays the later anchor: a tag made
     * after reading may point past the sample, at the blocks that precede the next one.
     */
    public void insertTimeTag(final TimeTag tag) {
        int i = timeTags.size();
        while (i > 0 && timeTags.get(i - 1).number() >= tag.number()) {
            --i;
        }
        timeTags.add(i, tag);
    }

    public List<TimeTag> getTimeTags() {
        return timeTags;
    }

    public File getFile() {
        return file;
    }

    public String getFileName() {
        return file.getName();
    }

    public String getCubeId() {
        return cubeId;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getNumberOfChannels() {
        return numberOfChannels;
    }

    public long getNumberOfSamples() {
        return numberOfSamples;
    }

    public TimeMoment getStartTime() {
        return startTime;
    }

    public TimeMoment getStopTime() {
        return stopTime;
    }

    @Override
    public int compareTo(final CubeFile other) {
        int result = cubeId.compareTo(other.cubeId);
        if (result == 0 && startTime != null && other.startTime != null) {
            result = startTime.compareTo(other.startTime);
        }
        return (result != 0) ? result : file.compareTo(other.file);
    }

    @Override
    public String toString() {
        return "'" + file.getName() + "' (" + cubeId + ", " + startTime + " to " + stopTime + ")";
    }
}
