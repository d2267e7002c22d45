/*
 * Command-line tool that turns miniSEED input into SEG-Y sections, with readTrace supplying trace
 * samples from an index of continuous miniSEED segments. main runs a fixed sequence: option
 * handling, then readIndexFromCache, buildFileIndex and writeIndexToCache, which all share
 * miniseedIndex, and finally writeSections. An index loaded from the cache makes buildFileIndex
 * skip scanning. A freshly built index is written only when the cache file does not yet exist. For
 * each request, readTrace finds the matching segments, reads their records from the stored offsets
 * and clips the samples to the requested span.
 */
package de.melrorio.gipp.tool.segy;

import de.melrorio.gipp.common.cmdline.CmdLineException;
import de.melrorio.gipp.common.cmdline.CmdLineOption;
import de.melrorio.gipp.common.cmdline.CmdLineString;
import de.melrorio.gipp.common.file.FileUtils;
import de.melrorio.gipp.common.file.GippFilenameFilter;
import de.melrorio.gipp.common.file.RegexFilenameFilter;
import de.melrorio.gipp.common.file.SortByExtension;
import de.melrorio.gipp.common.file.SortedFileSet;
import de.melrorio.gipp.common.seis.EquallySpacedTimeSeries;
import de.melrorio.gipp.common.seis.miniseed.EncodingFormat;
import de.melrorio.gipp.common.seis.miniseed.IntegrityException;
import de.melrorio.gipp.common.seis.miniseed.MiniseedException;
import de.melrorio.gipp.common.seis.miniseed.Record;
import de.melrorio.gipp.common.seis.miniseed.Trace;
import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.common.time.TimeSpan;
import de.melrorio.gipp.tool.GippToolsCommonOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Erstellt eine (oder mehrere) SEG-Y-Datei(en) aus (einem Verzeichnis von)
 * miniSEED-Datei(en).
 */
public class MseedToSegy extends TraceToSection {
	
	/**
	 * May be given several times. Each value is either the word GIPP, in any letter case, or a
	 * glob pattern, and all values are merged into inputFilter.
	 */
	protected final CmdLineString inputFilterOption = GippToolsCommonOptions.newMiniseedInputFilterOption();
	/**
	 * Filled by the cache or the indexing step and read by readTrace. Being a TreeSet, it keeps a
	 * segment with the same ids, times, file and offset only once.
	 */
	private final SortedSet<MiniseedSegment> miniseedIndex;
	protected RegexFilenameFilter inputFilter;
	protected CmdLineString cacheFileOption = new CmdLineString("index-cache",
			"Enable caching of the index of all available miniSEED input files.\n"
			+ "A file must be given as argument. If the file already exist the index will be read from it."
			+ " If the file does not exist yet, the currently used \"miniSEED data index\" will be written to it.\n"
			+ "By default (i.e. without this option) caching of the index is disabled." );
	/**
	 * Null disables caching, and both cache methods then return at once.
	 */
	private File cacheFile;
	
	public static void main(String[] args) {
		// The order matters: options are parsed before the cache file and filter are known, the
		// cache is read before buildFileIndex so that a filled index is not rebuilt, and the cache
		// is written after indexing so that it holds the built index.
		final MseedToSegy mseed2segy = new MseedToSegy(args);
		try {
			mseed2segy.handleCommonOptions();
			mseed2segy.handleGippToolOptions();
			mseed2segy.parseProjectFile();
			mseed2segy.handleGatherOptions();
			mseed2segy.handleInputOptions();
			mseed2segy.handleOutputOptions();
			mseed2segy.readIndexFromCache();
			mseed2segy.buildFileIndex();
			mseed2segy.writeIndexToCache();
			mseed2segy.writeSections();
		} catch( final CmdLineException e ) {
			mseed2segy.logThrowable( e );
			System.exit( 64/*EX_USAGE*/ );
		} catch( final IntegrityException e ) {
			mseed2segy.logThrowable( e );
			System.exit( 65/*EX_DATAERR*/ );
		} catch( final IOException e ) {
			mseed2segy.logThrowable(e);
			System.exit( 74/*EX_IOERR*/ );
		} catch( final Exception e ) {
			mseed2segy.logThrowable( e );
			System.exit( 99 /*EX_SOFTWARE_BUG*/ );
		}
	}

	public MseedToSegy(String[] cmdLineArgs) {
		super( cmdLineArgs );
		miniseedIndex = new TreeSet<MiniseedSegment>();
		inputFilter = null;
		cacheFile = null;
		cmdLineParser.registerOption( inputFilterOption ).set( CmdLineOption.Occurrence.ZERO_OR_MORE );
		cmdLineParser.registerOption( cacheFileOption );
		cmdLineParser.setProgramName("mseed2segy" );
		cmdLineParser.setProgramDescription("convert miniSEED files to SEG-Y format");
		cmdLineParser.setProgramArguments("miniSEED-FILE|DIRECTORY ...");
	}

	private void handleInputOptions() {
		if( inputFilterOption.isMatched() ) {
			inputFilter = new RegexFilenameFilter();
			for( final String pattern : inputFilterOption.getValues() ) {
				// GIPP is compared ignoring case, so gipp or Gipp also selects the predefined
				// pattern instead of being used as a glob.
				if( pattern.equalsIgnoreCase( "GIPP" ) ) {
					GippFilenameFilter.addMseedFilenameFilter(inputFilter);
					log.info( "Processing files with a filename matched by the predefined \"GIPP miniSEED filename\" pattern." ); 
				} else {
					inputFilter.addGlobbing( pattern );
					log.info( "Processing files with a filename that matches the \"" + pattern + "\" pattern." );
				}
			}
		} else {
			inputFilter = null;
			log.fine( "No (include) filename pattern is applied." );
		}
		
		if( cacheFileOption.isMatched() ) {
			final String fileName = cacheFileOption.getValue();
			// An empty argument ends the program here with exit code 64, not through main's
			// handlers.
			if( fileName.length() == 0 ) {
				log.severe("The option '--index-cache' is missing a filename argument!");
				System.exit(64 /*EX_USAGE*/);
			} else {
				cacheFile = new File( cacheFileOption.getValue() );
				log.info( "Using '" + cacheFile.getAbsolutePath() + "' as cache file for the \"miniSEED data index\"." );
			}
		} else {
			cacheFile = null;
			log.fine( "Index caching is disabled!");
		}
	}

	protected void buildFileIndex() {
		// A non-empty index means readIndexFromCache succeeded. The command-line paths are then
		// not scanned at all, so files added since the cache was written are left out.
		if( miniseedIndex.size() > 0 ) {
			log.fine( "The \"miniSEED data index\" already exists. There is no need to build a new one from scratch." );
			return;
		}

		if( cmdLineParser.getArgumentList().size() == 0 ) {
			throw new CmdLineException( "No path to miniSEED input files was given. At least one input file or directory " +
					"is required as this program does not read from console / standard input!" );
		}

		log.info( "Building list of input files for indexing..." );
		final SortedFileSet inputList = new SortedFileSet( new SortByExtension(), inputFilter ); 
		for( final String fileName : cmdLineParser.getArgumentList() ) {
			File file = new File( fileName );
			if( file.exists() ) {
				inputList.add( file );
			} else {
				log.warning( "File or directory '" + fileName + "' given at the command line does not exist! Maybe a typing error?" );
			}
		}
		// Missing paths only raised warnings above; the program stops with 66 only when nothing
		// usable remains.
		if( inputList.size() == 0 ) {
			log.severe( "No suitable input files found." );
			System.exit(66 /*EX_NOINPUT*/);
		} else {
			log.info("Found " + inputList.size() + " file(s). This may take a while...");
		}

		for( final File file : inputList ) {
			// Each failure skips just this file. An IntegrityException from scan also drops the
			// segments already found in it, because scan returns nothing in that case.
			try {
				miniseedIndex.addAll( MiniseedSegment.scan( file ) );
			} catch( final IntegrityException e ) {
				log.warning( "'" + file.getName() + "' seems not to be a valid miniSEED file. Skipping." );
				continue;
			} catch( final MiniseedException e ) {
				final String reason = e.getMessage();
				if( reason != null ) {
					log.warning( "Could not completely index file '" + file.getName() + "'. Reason: " + reason );
					continue;
				} else {
					log.warning( "Could not completely index file '" + file.getName() + "'. Skipping." );
					continue;
				}
			} catch( final FileNotFoundException e ) {
				log.warning( "File '" + file + "' seems to have disappeared from the file system. Skipping." );
				continue;
			} catch( final IOException e ) {
				log.warning( "Failed while reading from file '" + file + "'. Skipping." );
				continue;
			}
			
			// Logs only when the running segment total is an exact multiple of 500 after a file,
			// e.g. at 1000. A file taking the total from 498 to 503 logs nothing.
			if( miniseedIndex.size() % 500 == 0 ) {
				log.info( "  " + miniseedIndex.size() + " of " + inputList.size() + " segments indexed." );
			}
		}

		log.info( miniseedIndex.size() + " miniSEED segments indexed. Done with indexing." );
	}

	protected void writeIndexToCache() {
		if( cacheFile == null ) {
			log.fine( "Caching the index of all miniSEED input files is disabled. Nothing is written." );
			return;
		}
		
		// An existing cache file is never overwritten, even when readIndexFromCache could not use
		// it. A stale or broken cache must be deleted before a new one can be written.
		if( cacheFile.exists() ) {
			log.fine( "Cache file '" + cacheFile.getName() + "' already exists. Nothing is written." );
			return;
		}
		
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream( new FileOutputStream( cacheFile ) );
			log.info( "Writing an index of all miniSEED input files to the cache file '" + cacheFile.getName() + "'." );
			// The whole TreeSet is written at once, so the stream holds TreeSet, MiniseedSegment
			// and its field types String, TimeMoment and File. isIndexClass has to accept exactly
			// these on reading.
			oos.writeObject( miniseedIndex );
		} catch (final FileNotFoundException e) {
			log.warning( "Could not open the file '" + cacheFile.getAbsolutePath() + "' for writing!" );
		} catch( final NotSerializableException e ) {
			log.severe( "Cannot cache the miniSEED file index!" );
			log.severe( "  The class \"" + e.getMessage() + "\" is not serializable!" );
		} catch( final InvalidClassException e ) {
			log.severe( "Cannot cache the miniSEED file index!" );
			log.severe( "  " + e.getMessage() );
		} catch (IOException e) {
			log.warning( "An error occurred while writing to file '" + cacheFile.getName() + "'!" );
		} finally {
			FileUtils.flushClose( oos );
		}
	}

	@SuppressWarnings({ "unchecked", "resource" })
	protected void readIndexFromCache() {
		// An empty file is rejected before opening because the ObjectInputStream constructor would
		// fail on the missing stream header.
		if( miniseedIndex.size() > 0 ) {
			log.fine( "The \"miniSEED data index\" already exists. There is no need to read it from the cache file." );
			return;
		}
		if( cacheFile == null ) {
			log.fine( "Caching the index of all miniSEED input files is disabled. Nothing is read." );
			return;
		}
		
		if( !cacheFile.exists() ) {
			log.fine( "File '" + cacheFile.getName() + "' containing a cached index of all miniSEED input files does not exist (yet)." );
			return;
		}
		
		if( cacheFile.length() == 0 ) {
			log.warning( "Could not read from cache file '" + cacheFile.getName() + "' because it is empty!" );
			return;
		}
		
		ObjectInputStream ois = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream( cacheFile );
			// Each class named in the stream is checked against isIndexClass before any object of
			// it is created. A rejected type ends reading with InvalidClassException, which is
			// handled below like any unreadable cache.
			ois = new ObjectInputStream( fis ) {
				@Override
				protected Class<?> resolveClass( final ObjectStreamClass desc ) throws IOException, ClassNotFoundException {
					final Class<?> type = super.resolveClass( desc );
					if( !isIndexClass( type ) ) {
						throw new InvalidClassException( desc.getName(), "unexpected type in index cache" );
					}
					return type;
				}

				@Override
				protected Class<?> resolveProxyClass( final String[] interfaces ) throws IOException, ClassNotFoundException {
					throw new InvalidClassException( "proxy", "unexpected type in index cache" );
				}
			};
			log.info( "Reading the index of all miniSEED input files from the cache file '" + cacheFile.getName() + "'." );
			// readObject returns the whole set before addAll runs, so the index is filled
			// completely or not at all. Every handled failure only logs and leaves the index
			// empty, and buildFileIndex then rebuilds it.
			final Object temp = ois.readObject();
			// The cast is unchecked. A top-level object of another accepted type raises
			// ClassCastException, which none of the handlers below catch, so it reaches main.
			miniseedIndex.addAll( (SortedSet<MiniseedSegment>)temp );
		} catch( final FileNotFoundException e ) {
			log.warning( "Could not open file '" + cacheFile.getName() + "' for reading!" );
		} catch( final ClassNotFoundException e ) {
			log.warning( "The cached index in file '" + cacheFile.getName() + "' contains some unknown data types!"
					+ " Maybe the cache file was written by an older release of this software?" );
		} catch( final InvalidClassException e ) {
			log.warning( "Could not read cached index from file '" + cacheFile.getName() + "'!"
					+ " Maybe the cache was created by an older release of this software?" );
		} catch( final StreamCorruptedException e ) {
			log.warning("The file '" + cacheFile.getName() + "' does not contain a cached index. Wrong file perhaps?");
		} catch( final OptionalDataException e ) {
			log.warning( "The cached index in file '" + cacheFile.getName() + "' contains unexpected data values!"
					+ " Maybe the cache was created by an oder release of this software?" );
		} catch( final IOException e ) {
			log.warning( "An error occurred while reading from file '" + cacheFile.getName() + "'!" );
		} finally {
			FileUtils.flushClose( ois );
			// Closing fis as well covers the case where the ObjectInputStream constructor failed
			// and ois stayed null.
			FileUtils.flushClose( fis );
		}
	}

	/**
	 * Arrays are judged by their element type. Allowed are primitives, classes directly in
	 * java.lang or java.math (not their subpackages), TreeSet, File, and anything under
	 * de.melrorio.gipp. A new serialized field type outside this set makes every cache file
	 * unreadable.
	 */
	private static boolean isIndexClass( final Class<?> type ) {
		// Example: long[][] is stripped down to long and accepted as a primitive, and String[] is
		// stripped down to java.lang.String.
		Class<?> c = type;
		while( c.isArray() ) {
			c = c.getComponentType();
		}
		if( c.isPrimitive() ) {
			return true;
		}
		final String name = c.getName();
		final int dot = name.lastIndexOf( '.' );
		final String pkg = ( dot < 0 ) ? "" : name.substring( 0, dot );
		// Package names are compared exactly, e.g. java.lang.reflect.Proxy has package
		// java.lang.reflect and is rejected. The own-package prefix test includes the trailing
		// dot.
		return pkg.equals( "java.lang" ) || pkg.equals( "java.math" )
				|| ( c == TreeSet.class ) || ( c == File.class )
				|| name.startsWith( "de.melrorio.gipp." );
	}
	
	@Override
	protected EquallySpacedTimeSeries readTrace( final GatherEntry traceInfo ) {
		final Trace mseedTrace = new Trace();
		// The search window is the requested span widened by 500 ms on each side, so records
		// straddling its ends are read. The exact cut is made by the clipping below.
		final TimeMoment windowStart = TimeSpan.subtract( traceInfo.getStartTime(),
				new TimeSpan.Builder().addMilliSeconds( 500 ).build() );
		final TimeMoment windowStop = TimeSpan.add( traceInfo.getStopTime(),
				new TimeSpan.Builder().addMilliSeconds( 500 ).build() );
		
		// Segments match on station and channel ids only, and network and location are not
		// compared.
		for( final MiniseedSegment miniseedSegment : miniseedIndex ) {
			/*
			 * ignoriere segmente, die mit dem gesuchten trace nicht zu tun
			 * haben: gesuchte station id in der station id der segment-datei
			 * gesuchte kanal id in der kanal id der segment-datei gesuchter
			 * zeitraum den zeitraum der segment-datei
			 */
			if( ( miniseedSegment.getStationId().equals( traceInfo.getRecorderName() ) )
					&& ( miniseedSegment.getChannelId().equals( traceInfo.getRecorderChannel() ) )
					&& !( ( windowStop.before( miniseedSegment.getStartTime() ) )
							|| ( windowStart.after( miniseedSegment.getStopTime() ) ) ) ) {
				log.fine( "Begin reading from file " + miniseedSegment );
				FileInputStream inStream = null;
				try {
					Record record = new Record();
					inStream = new FileInputStream( miniseedSegment.getFile() );
					// The stored offset is a sum of whole record sizes, so skipping it lands on
					// the segment's first record.
					final long skipped = inStream.skip( miniseedSegment.getOffset() );
					assert( skipped == miniseedSegment.getOffset() );
					// Reading is not bounded by the segment. It continues through later records of
					// the file until end of file or until mseedTrace.add refuses a record.
					while( record.read( inStream ) != -1 ) {
						// ASCII records, records without samples and records outside the window
						// are passed over. The Record object is replaced only after mseedTrace.add
						// has taken it, so passed-over records just reuse it.
						if( ( record.getCodec() != EncodingFormat.ASCII )
								&& ( record.getSampleCount() != 0 )
								&& ( windowStop.before( record.getStartTime() ) == false )
								&& ( windowStart.after( record.getStopTime() ) == false ) ) {
							if( !mseedTrace.add( record ) ) {
								// record not continuous with the rest of the trace. Stop reading this segment.
								break;
							}
							record = new Record();
						}
					}
				} catch( final IntegrityException e ) {
					// An error ends only the current segment. Samples already added to mseedTrace
					// stay, and the next matching segment is still tried.
					log.warning( "Got inconsistent values while reading from file '" + miniseedSegment.getFileName() + "'."
							+ " The miniSEED file seems to be corrupt!" + " Continue processing with the next file." );
				} catch( final FileNotFoundException e ) {
					log.warning( "Could not open file '" + miniseedSegment.getFileName() + "' for reading."
							+ " Continue processing with next file." );
				} catch( final IOException e ) {
					log.warning( "An i/o-error occurred while reading from miniSEED file '" + miniseedSegment.getFileName() + "'."
							+ " Continue processing with next file." );
				} finally {
					FileUtils.flushClose( inStream );
				}
			}
		}
		log.fine( "Finished reading from files. Got " + mseedTrace.getSampleCount() + " samples." );
	
		// Yields null when no matching segment gave a usable record.
		if( mseedTrace.getRecordCount() == 0 ) {
			return null;
		}
		
		/*
		 * clip trace: sample indices of the requested start and stop time,
		 * relative to the start of the read trace (negative if before it)
		 */
		final int desiredStart = (int)Math.round(
				traceInfo.getStartTime().compareTo( mseedTrace.getStartTime() )
				* TimeSpan.diff( traceInfo.getStartTime(), mseedTrace.getStartTime() )
				  .divide(new TimeSpan.Builder().addSeconds( mseedTrace.getSamplePeriod() ).build())
				);
				
		// Same computation as desiredStart, for the stop time. compareTo supplies only the sign,
		// so the product is the signed sample offset as long as it returns -1, 0 or 1. Example:
		// trace start 10:00:00 and period 0.01 s with a requested start of 10:00:02 give 2 s /
		// 0.01 s = 200, and a requested stop of 10:00:12 gives 1200.
		final int desiredStop = (int)Math.round(
				traceInfo.getStopTime().compareTo( mseedTrace.getStartTime() )
				* TimeSpan.diff( traceInfo.getStopTime(), mseedTrace.getStartTime() )
				  .divide(new TimeSpan.Builder().addSeconds( mseedTrace.getSamplePeriod() ).build())
				);

		assert( desiredStart <= desiredStop );
		
		// don't underrun index range
		final int startIndex = Math.max( desiredStart, 0 );
		
		// don't overrun index range.
		int stopIndex = Math.min( desiredStop, mseedTrace.getSampleCount() - 1 );
		// Continuing the example with 3000 samples: startIndex is 200, and stopIndex 1200 equals
		// desiredStop, so it drops to 1199, giving 1000 samples or exactly 10 s. A stop beyond the
		// trace is capped at 2999 and keeps that last sample. A span wholly before the trace gives
		// a negative stopIndex and null, as do a start at or past the end and a stopIndex of 0.
		if( ( stopIndex > 0 ) && ( startIndex < mseedTrace.getSampleCount() ) ) {
			if( startIndex > stopIndex ) {
				return null;
			} else if( ( startIndex < stopIndex )
					&& ( stopIndex == desiredStop ) ) {
				// exclude the sample at the requested stop time
				stopIndex--;
			}
		} else {
			return null;
		}
		assert( stopIndex - startIndex < Integer.MAX_VALUE );
		final double[] samples = new double[ stopIndex - startIndex + 1 ];
		System.arraycopy( mseedTrace.sampleArray(), startIndex, samples, 0, samples.length );
		
		// The series starts at the trace start plus startIndex periods, so it meets the requested
		// start only to the nearest sample, e.g. 10:00:02 in the example.
		return new EquallySpacedTimeSeries(
				TimeSpan.add( mseedTrace.getStartTime(),
						new TimeSpan.Builder().addSeconds( ( startIndex * mseedTrace.getSamplePeriod() ) ).build() ),
				new TimeSpan.Builder().addSeconds( mseedTrace.getSamplePeriod() ).build(), new double[][] { samples } );
	}
	
}
