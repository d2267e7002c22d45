package de.melrorio.gipp.common.seis.cube;

import de.melrorio.gipp.common.time.TimeException;
import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.common.time.TimeSpan;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** <p>
 * A header block contains a temporary part of the whole recordings metainformation.
 * 
 * There is normally only one valid header block within a single segment datafile.
 * However, as long as the header is not complete (e.g. because it is still written),
 * some metainformation fields may be missing or incomplete.
 * </p><p>
 * This contains several different physical settings of the Cube that shall be read.
 * Some of them need some algorithm for interpreting them.
 *
 */
public class HeaderBlock extends InfoBlock
{
	private static final long serialVersionUID = 2L;

	private static final String NOT_AVAILABLE = "N/A";

//****************************************************************************//
// Constructors																  //

	public HeaderBlock()
	{
		super();
	}

	HeaderBlock(final String content)
	{
		super(content);
	}


//****************************************************************************//
// Methods																	  //

	@Override
	public int write(final DataOutput stream) throws IOException
	{
		return super.write(stream, 240);
	}


	/** Checks whether some of the expected fields are still missing in this block.
	 * The file what this is extracted from might still be written to, hence the contents may
	 * not be complete yet.
	 */
	public boolean isPartiallyRead()
	{
		// A null or empty block always counts as partial.
		if(content==null || content.isEmpty())
			return true;

		// Only checks that each key text occurs somewhere in the raw content. Values are not
		// parsed, so a present key with a truncated value still counts as read.
		if(!content.contains(TextualFields.COMMON_GAIN.key()))
			return true;
		if(!content.contains(TextualFields.UNIT_ID.key()))
			return true;
		if(!content.contains(TextualFields.CHANNEL_NUMBER.key()))
			return true;
		if(!content.contains(TextualFields.SAMPLE_RATE.key()))
			return true;
		if(!content.contains(TextualFields.FIR_FILTER_DELAY.key()))
			return true;
		if(!content.contains(TextualFields.FIR_FILTER_TYPE.key()))
			return true;
		if(!content.contains(TextualFields.START_DATE.key()))
			return true;
		if(!content.contains(TextualFields.START_TIME.key()))
			return true;

		return false;
	}

	/** Parsing the firmware version number and everything related. */
	private static enum LoggerComponent {FIRMWARE, CLOCK_SOURCE, DIGITIZER, CHANNELS, HARDWARE_ID1, HARDWARE_ID2}
	/**
	 * Never returns null. Absent system info and a missing component both give "N/A", which
	 * callers compare against.
	 */
	private String getLoggerInfo(final LoggerComponent number)
	{
		final String info = getValue(TextualFields.SYSTEM_INFO);
		if(info==null || info.isEmpty())
			return NOT_AVAILABLE;

		// The system info holds underscore-separated fields in the order of LoggerComponent. E.g.
		// "A_B_C" gives firmware "A", clock source "B", digitizer "C" and "N/A" for the rest.
		// String.split drops trailing empty fields, so "A_B__" has only two parts.
		final String[] components = info.split("_");
		switch(number)
		{
			case FIRMWARE:
				if(components.length>0)
					return components[0];
				break;
			case CLOCK_SOURCE:
				if(components.length>1)
					return components[1];
				break;
			case DIGITIZER:
				if(components.length>2)
					return components[2];
				break;
			case CHANNELS:
				if(components.length>3)
					return components[3];
				break;
			case HARDWARE_ID1:
				if(components.length>4)
					return components[4];
				break;
			case HARDWARE_ID2:
				if(components.length>5)
					return components[5];
				break;
		}
		// Reached when the split gave fewer parts than the requested index needs.
		return "N/A";
	}


	/** Was this recording captured using a Cube digitizer? */
	public boolean isCube()
	{
		if(content==null || content.isEmpty())
			return false;
		final String firmwareVersion = getLoggerInfo(LoggerComponent.FIRMWARE);
		if(firmwareVersion.toUpperCase().startsWith("C"))
			return true;
		// Any firmware that is neither Nube nor ER counts as Cube. This includes the "N/A"
		// returned when the system info is missing.
		return !isNube() && !isEventRecorder();
	}

	/** Does this recording have been captured using a Nube digitizer? */
	public boolean isNube()
	{
		if(content==null || content.isEmpty())
			return false;
		final String firmwareVersion = getLoggerInfo(LoggerComponent.FIRMWARE);
		// "N/A" itself starts with 'N'. Without this check, a header lacking the system info would
		// be taken for a Nube.
		if(firmwareVersion.equalsIgnoreCase(NOT_AVAILABLE))
			return false;
		return firmwareVersion.toUpperCase().startsWith("N");
	}

	/** Does this recording have been captured using an ER digitizer? */
	public boolean isEventRecorder()
	{
		if(content==null || content.isEmpty())
			return false;
		final String firmwareVersion = getLoggerInfo(LoggerComponent.FIRMWARE);
		return firmwareVersion.toUpperCase().startsWith("ER");
	}


	/** Firmware version information as stored in the original Cube header. */
	public String firmwareVersionInfo()
	{
		return getLoggerInfo(LoggerComponent.FIRMWARE);
	}


	/** This is how the segment header indicates the GPS week number rollover correction. */
	public TimeSpan wnroCorrection()
	{
		if(content==null || content.isEmpty())
			return null;

		final String info = getLoggerInfo(LoggerComponent.CLOCK_SOURCE);
		if(info.equalsIgnoreCase(NOT_AVAILABLE))
			return null;
		if(info.length()<3)
			return null;
		// The third character of the clock source is the WNRO flag, read case-insensitively.
		// clockStaticCorrectionInfo reads the same character, so both must change together. 'A'
		// gives a zero span, which differs from null for an absent or unknown flag.
		final char wnroInfo = Character.toUpperCase(info.charAt(2));
		switch(wnroInfo)
		{
			case 'A':	return TimeSpan.ZERO;
			case 'B':	return TimeSpan.GPS_EPOCH;
			default:	return null;
		}
	}

	/** Available clock source models. */
	static enum ClockSource {LASSEN_IQ, COPERNICUS_II, MAX_8, CSAC, SIMULATOR}

	/** The clock source is identified by various codes.
	 * This unified method resolves this with the help of further criteria read
	 * from the file header.
	 * @return the clock source kind, or {@code null} if it is unknown.
	 */
	ClockSource clockSource()
	{
		if(content==null || content.isEmpty())
			return null;

		// Lassen-IQ clock IDs:		00, 01, 02, 03, 04, 05, 06, 07, 08, 09
		// C-II clock IDs:			10, 11, 12, 13, 14, 15, 16, 17, 18, 19
		// MAX M8Q clock IDs:		20, 21, 22, 23, 24, 25, 26, 27, 28, 29
		// simulator IDs:			90, 91, 92, 93, 94, 95, 96, 97, 98
		final String source = getLoggerInfo(LoggerComponent.CLOCK_SOURCE);
		// A header without system info is treated as Lassen-IQ rather than unknown. A present
		// field shorter than two characters gives null instead.
		if(source.equalsIgnoreCase(NOT_AVAILABLE))
			return ClockSource.LASSEN_IQ;	// but unknown subtype
		if(source.length()<2)
			return null;
		// Only the first two characters select the receiver model. The third holds the WNRO flag
		// and the fourth the antenna flag, e.g. "12BE" is Copernicus II, WNRO flag 'B', external
		// antenna.
		switch(source.substring(0, 2))
		{
			case "00": case "01": case "02": case "03": case "04":
			case "05": case "06": case "07": case "08": case "09":
				return ClockSource.LASSEN_IQ;
			case "10": case "11": case "12": case "13": case "14":
			case "15": case "16": case "17": case "18": case "19":
				return ClockSource.COPERNICUS_II;
			case "20": case "21": case "22": case "23": case "24":
			case "25": case "26": case "27": case "28": case "29":
				return ClockSource.MAX_8;
			case "90": case "91": case "92": case "93": case "94":
			case "95": case "96": case "97": case "98":
				return ClockSource.SIMULATOR;
			case "99":
				return null;												// unknown type

			default:
				return null;												// invalid clock source code
		}
	}


	/** Information on the clock source and specifics like an external antenna. */
	public String clockSourceInfo()
	{
		final ClockSource clockSource = clockSource();
		if(clockSource==null)
			return "N/A";

		switch(clockSource)
		{
			case SIMULATOR:
				return "simulator";
			case CSAC:
				return "Chip Scale Atomic Clock (CSAC)";
			case LASSEN_IQ: case COPERNICUS_II: case MAX_8:
				final String clockDetails = getLoggerInfo(LoggerComponent.CLOCK_SOURCE);
				// When the clock source was defaulted to Lassen-IQ, these details are "N/A", three
				// characters long, so the plain "GNSS receiver" text is returned.
				if(clockDetails.length()<4)
					return "GNSS receiver";

				// find whether an external antenna is connected
				switch(clockDetails.substring(3, 4))
				{
					case "I":	return "GNSS receiver using internal antenna";
					case "E":	return "GNSS receiver using external antenna";
					// 'S' defers to the separate GNSS receiver field: "0" means internal and "1"
					// external antenna. Any other value, or none, gives no antenna detail.
					case "S":
						final String receiverID = getValue(TextualFields.GNSS_RECEIVER);
						if(receiverID==null)
							return "GNSS receiver";
						if(receiverID.equals("0"))
							return "GNSS receiver using internal antenna";
						if(receiverID.equals("1"))
							return "GNSS receiver using external antenna";
						return "GNSS receiver";

					default:
						return "GNSS receiver";
				}

			default:
				return "N/A";
		}
	}


	/** Information on the way how the WNRO correction has been performed. */
	public String clockStaticCorrectionInfo()
	{
		if(content==null || content.isEmpty())
			return "N/A";

		final String info = getLoggerInfo(LoggerComponent.CLOCK_SOURCE);
		if(info.equalsIgnoreCase(NOT_AVAILABLE))
			return "N/A";
		if(info.length()<3)
			return "N/A";
		final char wnroInfo = Character.toUpperCase(info.charAt(2));
		switch(wnroInfo)
		{
			case 'B':	return "1024 weeks (GPS week number rollover)";
			case 'A':	return "none";
			default:	return "ERROR - Unknown WNRO correction ('"+wnroInfo+"')!";
		}
	}


	/** Available ADC models. */
	static enum AnalogDigitalConverter {ADS1282, MAX11214}

	/** What ADC was used for converting hardware signals during this measurement? */
	AnalogDigitalConverter analogDigitalConverter()
	{
		if(content==null || content.isEmpty())
			return null;

		// 01        ADS1282
		// 02        MAX11214
		final String info = getLoggerInfo(LoggerComponent.DIGITIZER);
		// A missing digitizer code is treated as ADS1282. A present code must equal "01" or "02"
		// exactly, so "1" counts as invalid.
		if(info.equalsIgnoreCase(NOT_AVAILABLE))
			return AnalogDigitalConverter.ADS1282;			// no digitizer code available
		switch(info)
		{
			case "01":	return AnalogDigitalConverter.ADS1282;
			case "02":	return AnalogDigitalConverter.MAX11214;
			default:	return null;						// invalid ADC code
		}
	}


	/** Theoretical number of activable recording channels.
	 * @return the number of channels, or -1 if it could not be read.
	 */
	int availableChannels()
	{
		final String info = getLoggerInfo(LoggerComponent.CHANNELS);
		try
		{
			// The "N/A" placeholder fails to parse, so an absent channel count gives -1.
			return Integer.parseInt(info);
		}
		catch(final NumberFormatException errorBadInt)
		{
			return -1;
		}
	}


	/**
	 * Tries to get the Cube's hardware identifier.
	 * This is a type prefix followed by the unit ID, padded with zeros to at least four digits.
	 * @throws IntegrityException The information could not be read.
	 */
	public String cubeName() throws IntegrityException
	{
		if(content==null || content.isEmpty())
			throw new IntegrityException("The header block is empty.");
		final StringBuilder name = new StringBuilder(5);

		// isCube is true whenever neither Nube nor ER matches, so one of these three prefixes is
		// always appended.
		if(isCube())
			name.append('c');
		else if(isNube())
			name.append('n');
		else if(isEventRecorder())
			name.append("er");

		String buffer = getValue(TextualFields.UNIT_ID);
		if(buffer==null)
			throw new IntegrityException("There is no unit ID in the header block.");
		// E.g. unit ID "7" on a Cube gives "c0007". IDs of four or more characters stay unchanged,
		// e.g. "12345" gives "c12345".
		switch(buffer.length())
		{
			case 1:	name.append("000").append(buffer);	break;
			case 2:	name.append("00").append(buffer);	break;
			case 3:	name.append('0').append(buffer);	break;
			// the unit ID is kept as text, so it is padded here without a number format
			default:name.append(buffer);
		}
		return name.toString();
	}


	/** Number of channels that should appear in the file(s). */
	public int enabledChannels() throws IntegrityException
	{
		try
		{
			final String value = getValue(TextualFields.CHANNEL_NUMBER);
			if(value==null || value.isEmpty())
				throw new IntegrityException("Could not read the number of used recording channels from the header block. Parameter '"+TextualFields.CHANNEL_NUMBER.key()+"' was not found!");
			return Integer.parseInt(value);
		}
		catch(final NumberFormatException errorBadString)
		{
			throw new IntegrityException("Could not successfully read the number of used recording channels (got '"+getValue(TextualFields.CHANNEL_NUMBER)+"' but expected a small positive number).");
		}
	}


	/** Name of the experiment, if it is set in the header. */
	public String experimentName()
	{
		final String info = getValue(TextualFields.EXPERIMENT_NAME);
		// An empty experiment name is treated like a missing one.
		if(info==null || info.isEmpty())
			return "N/A";
		return info;
	}


	/** Pre-amplifying of the input signals.<br>
	 * Gains from all channels are listed here.
	 */
	public List<Integer> channelGains() throws IntegrityException
	{
		final int channels = enabledChannels();
		final List<Integer> gains = new ArrayList<>(channels);

		try
		{
			String gainInfo = getValue(TextualFields.CHANNEL_GAIN);
			if(gainInfo!=null && !gainInfo.isEmpty())
			{
				final String[] gainValues = gainInfo.split("_");
				// The per-channel list must have exactly one entry per enabled channel, e.g.
				// "1_16_32" for three channels gives [1, 16, 32].
				if(gainValues.length==channels)
				{
					for(int i=0; i<channels; i++)
						gains.add(Integer.parseInt(gainValues[i]));
					return gains;
				}
				// unsupported number of fields
				throw new IntegrityException("Expected "+channels+" gain values, one for each enabled recording channel. However, got "+Arrays.toString(gainValues)+" instead.");
			}

			// no recorder gains available, use the common recording gain instead
			gainInfo = getValue(TextualFields.COMMON_GAIN);
			// A per-channel field, if present, always takes precedence. The common gain is copied
			// to every channel, e.g. "8" with three channels gives [8, 8, 8].
			if(gainInfo!=null && !gainInfo.isEmpty())
			{
				final int gain = Integer.parseInt(gainInfo);
				for(int i=0; i<channels; i++)
					gains.add(gain);
				return gains;
			}
		}
		catch(final NumberFormatException errorBadValue)
		{
			// Non-numeric gains from either field end up here, with the parse error kept as cause.
			throw new IntegrityException("Could not determine recorder gain setting.", errorBadValue);
		}

		throw new IntegrityException("No gain settings were found in the header block. Expected "+TextualFields.CHANNEL_GAIN+" or "+TextualFields.COMMON_GAIN+" field.");
	}


	/** Information on which setting the chopping mode for the amplifier / ADC has been configured. */
	public String choppingAmplifierMode()
	{
		final String value = getValue(TextualFields.AMPLIFIER_CHOP);
		if(value==null || value.isEmpty())
			return "N/A";
		// "1" is on and "0" off, other integers give "unknown". Non-numeric text throws
		// NumberFormatException from here.
		final int chopping = Integer.parseInt(value);
		if(chopping == 1)
			return "on";
		if(chopping == 0)
			return "off";
		return "unknown";
	}


	/** Available power modes for ADC. */
	static enum PowerMode {NOT_SUPPORTED, LOW_POWER, HIGH_RESOLUTION}

	/** Power mode setting of the ADC. */
	PowerMode adcPowerMode()
	{
		final String value = getValue(TextualFields.ADC_MODE);
		if(value==null || value.isEmpty())
			return PowerMode.NOT_SUPPORTED;				// no power mode setting in the header

		switch(value)
		{
			case "0":	return PowerMode.LOW_POWER;
			case "1":	return PowerMode.HIGH_RESOLUTION;
			default:
				// IntegrityException is thrown here without a throws clause, so it is unchecked
				// and propagates through callers such as firFilterDelay unless they catch it.
				throw new IntegrityException("Could not successfully read the ADC power mode setting (got '"+getValue(TextualFields.ADC_MODE)+"' but expected '0' or '1').");
		}
	}


	/** Information on the ADC power mode as set by CubeCode user. */
	public String adcPowerModeInfo()
	{
		if(content==null || content.isEmpty())
			return "N/A";

		try
		{
			switch(adcPowerMode())
			{
				case NOT_SUPPORTED:		return "N/A";
				case LOW_POWER:			return "low power consumption";
				case HIGH_RESOLUTION:	return "high resolution";
			}
		}
		catch(final IntegrityException e)
		{
			// nothing - unknown mode, important below!
		}
		// An invalid ADC mode makes adcPowerMode throw, which is caught above, so it ends up as
		// "unknown" rather than "N/A".
		return "unknown";
	}


	/** The sampling rate of the recording.
	 * @return sample rate in Hz.
	 */
	public int sampleRate() throws IntegrityException
	{
		try
		{
			final String value = getValue(TextualFields.SAMPLE_RATE);
			// Integer.parseInt also throws NumberFormatException for a null value, so a missing
			// field is reported as "got 'null'".
			return Integer.parseInt(value);
		}
		catch(final NumberFormatException errorBadString)
		{
			throw new IntegrityException("Could not successfully read the sample rate of the recording (got '"+getValue(TextualFields.SAMPLE_RATE)+"' but expected a positive number).");
		}
	}


	/**
	 * Information on the status of the high pass filter.
	 */
	public String highpassFilterInfo()
	{
		final String filter = getValue(TextualFields.HIGH_PASS_FILTER);
		if(filter==null)
			return "N/A";
		// Only "1" and "0" are recognized; any other text shows as "N/A", the same as a missing
		// field.
		switch (filter)
		{
			case("1"): return "on";
			case("0"): return "off";
		}
		return "N/A";
	}


	/** Available digital filter configurations. */
	static enum DigitalFilter {LINEAR_PHASE_FIR, MINIMUM_PHASE_FIR}

	/** Info on the data averaging filter settings.
	* Description of this header field should be in the docs of the data recorder to understand.
	*/
	public String firFilterInfo()
	{
		if(content==null || content.isEmpty())
			return "N/A";

		try
		{
			switch(firFilterType())
			{
				case LINEAR_PHASE_FIR:	return "linear phase";
				case MINIMUM_PHASE_FIR:	return "minimum phase";
				default:				break;
			}
		}
		catch(final IntegrityException e)
		{
			// nothing - unknown mode, handled below!
		}
		// Missing or unknown filter types throw in firFilterType and land here as "unknown".
		return "unknown";
	}


	/** Available digital filter configurations.
	 * @return a filter type (as set in recorder).
	 * @throws IntegrityException The filter type is missing or unknown.
	 */
	DigitalFilter firFilterType()
	{
		final String filterType = getValue(TextualFields.FIR_FILTER_TYPE);
		if(filterType==null || filterType.isEmpty())
			throw new IntegrityException("Could not read the FIR filter type setting from the header block. Parameter '"+TextualFields.FIR_FILTER_TYPE.key()+"' was not found!");
		switch(filterType)
		{
			case "0":	return DigitalFilter.LINEAR_PHASE_FIR;
			case "1":	return DigitalFilter.MINIMUM_PHASE_FIR;
			default:
				throw new IntegrityException("Could not successfully read the FIR filter type setting (got '"+getValue(TextualFields.FIR_FILTER_TYPE)+"' but expected '0' or '1').");
		}
	}


	/** Latency time for the FIR filtering. */
	public TimeSpan firFilterDelay() throws IntegrityException
	{
		// All three settings are read before any table lookup. A missing or unknown FIR type
		// therefore throws even when the stored delay would be used in the end.
		final AnalogDigitalConverter adc = analogDigitalConverter();
		final DigitalFilter fir = firFilterType();
		final int sampleRate = sampleRate();

		if(adc!=null)
		{
			switch(adc)
			{
				case ADS1282:
					if(fir==DigitalFilter.LINEAR_PHASE_FIR)
					{
						// Sample rates not listed in a table leave the switch and fall back to the
						// delay stored by the recorder below.
						switch(sampleRate)
						{
							case 50:	return TimeSpan.SECOND.multiply(0.62428);
							case 100:	return TimeSpan.SECOND.multiply(0.31229);
							case 200:	return TimeSpan.SECOND.multiply(0.15629);
							case 250:	return TimeSpan.SECOND.multiply(0.12487);
							case 400:	return TimeSpan.SECOND.multiply(0.07829);
							case 500:	return TimeSpan.SECOND.multiply(0.06247);
							case 800:	return TimeSpan.SECOND.multiply(0.03929);
							case 1000:	return TimeSpan.SECOND.multiply(0.03127);
							case 2000:	return TimeSpan.SECOND.multiply(0.01567);
							case 4000:	return TimeSpan.SECOND.multiply(0.00787);
						}
					}
					else if(fir==DigitalFilter.MINIMUM_PHASE_FIR)
					{
						switch(sampleRate)
						{
							case 50:	return TimeSpan.SECOND.multiply(0.10428000000000001);
							case 100:	return TimeSpan.SECOND.multiply(0.05229);
							case 200:	return TimeSpan.SECOND.multiply(0.02629);
							case 250:	return TimeSpan.SECOND.multiply(0.02087);
							case 400:	return TimeSpan.SECOND.multiply(0.013290000000000001);
							case 500:	return TimeSpan.SECOND.multiply(0.01047);
							case 800:	return TimeSpan.SECOND.multiply(0.00679);
							case 1000:	return TimeSpan.SECOND.multiply(0.00527);
							case 2000:	return TimeSpan.SECOND.multiply(0.00267);
							case 4000:	return TimeSpan.SECOND.multiply(0.0013700000000000001);
						}
					}
					break;

				case MAX11214:
					// The gain rule uses the smallest gain, so it only applies when every channel
					// is above 16, e.g. [32, 64] but not [8, 64]. An empty gain list (zero enabled
					// channels) makes Collections.min throw NoSuchElementException.
					final double minGain = Collections.min(channelGains());
					// A header without ADC mode yields NOT_SUPPORTED, which is not LOW_POWER. Such
					// recordings use the high resolution table unless the gain rule applies.
					final PowerMode adcMode = adcPowerMode();
					if((adcMode==PowerMode.LOW_POWER) || (minGain > 16))
					{
						// low power mode, or a gain above 16
						if(fir==DigitalFilter.LINEAR_PHASE_FIR)
						{
							switch(sampleRate)
							{
								case 25:	return TimeSpan.SECOND.multiply(1.29759);
								case 50:	return TimeSpan.SECOND.multiply(0.64915);
								case 100:	return TimeSpan.SECOND.multiply(0.32494);
								case 125:	return TimeSpan.SECOND.multiply(0.25967);
								case 200:	return TimeSpan.SECOND.multiply(0.16251000000000002);
								case 250:	return TimeSpan.SECOND.multiply(0.12998);
								case 400:	return TimeSpan.SECOND.multiply(0.0813);
								case 500:	return TimeSpan.SECOND.multiply(0.06502);
								case 800:	return TimeSpan.SECOND.multiply(0.0407);
								case 1000:	return TimeSpan.SECOND.multiply(0.03253);
								case 2000:	return TimeSpan.SECOND.multiply(0.01629);
								case 4000:	return TimeSpan.SECOND.multiply(0.00817);
							}
						}
						else if(fir==DigitalFilter.MINIMUM_PHASE_FIR)
						{
							switch(sampleRate)
							{
								case 25:	return TimeSpan.SECOND.multiply(0.21759);
								case 50:	return TimeSpan.SECOND.multiply(0.10915000000000001);
								case 100:	return TimeSpan.SECOND.multiply(0.05494);
								case 125:	return TimeSpan.SECOND.multiply(0.04367);
								case 200:	return TimeSpan.SECOND.multiply(0.02751);
								case 250:	return TimeSpan.SECOND.multiply(0.02198);
								case 400:	return TimeSpan.SECOND.multiply(0.0138);
								case 500:	return TimeSpan.SECOND.multiply(0.01102);
								case 800:	return TimeSpan.SECOND.multiply(0.0069500000000000004);
								case 1000:	return TimeSpan.SECOND.multiply(0.00553);
								case 2000:	return TimeSpan.SECOND.multiply(0.00279);
								case 4000:	return TimeSpan.SECOND.multiply(0.00142);
							}
						}
					}
					else
					{
						// high resolution mode with all gains up to 16
						if(fir==DigitalFilter.LINEAR_PHASE_FIR)
						{
							switch(sampleRate)
							{
								case 25:	return TimeSpan.SECOND.multiply(1.29759);
								case 50:	return TimeSpan.SECOND.multiply(0.6488);
								case 100:	return TimeSpan.SECOND.multiply(0.32459);
								case 125:	return TimeSpan.SECOND.multiply(0.25967);
								case 200:	return TimeSpan.SECOND.multiply(0.16248);
								case 250:	return TimeSpan.SECOND.multiply(0.12998);
								case 400:	return TimeSpan.SECOND.multiply(0.08127);
								case 500:	return TimeSpan.SECOND.multiply(0.06502);
								case 800:	return TimeSpan.SECOND.multiply(0.04066);
								case 1000:	return TimeSpan.SECOND.multiply(0.03253);
								case 2000:	return TimeSpan.SECOND.multiply(0.01629);
								case 4000:	return TimeSpan.SECOND.multiply(0.00817);
							}
						}
						else if(fir==DigitalFilter.MINIMUM_PHASE_FIR)
						{
							switch(sampleRate)
							{
								case 25:	return TimeSpan.SECOND.multiply(0.21759);
								case 50:	return TimeSpan.SECOND.multiply(0.10880000000000001);
								case 100:	return TimeSpan.SECOND.multiply(0.05459);
								case 125:	return TimeSpan.SECOND.multiply(0.04367);
								case 200:	return TimeSpan.SECOND.multiply(0.02748);
								case 250:	return TimeSpan.SECOND.multiply(0.02198);
								case 400:	return TimeSpan.SECOND.multiply(0.013770000000000001);
								case 500:	return TimeSpan.SECOND.multiply(0.01102);
								case 800:	return TimeSpan.SECOND.multiply(0.00691);
								case 1000:	return TimeSpan.SECOND.multiply(0.00553);
								case 2000:	return TimeSpan.SECOND.multiply(0.00279);
								case 4000:	return TimeSpan.SECOND.multiply(0.00142);
							}
						}
					}
					break;

				default:
					break;
			}
		}


		// all other cases: use the filter delay stored by the recorder
		try
		{
			// Double.parseDouble throws NullPointerException for a missing field, while
			// Integer.parseInt throws NumberFormatException; hence the separate catch below.
			final double filterDelay = Double.parseDouble(getValue(TextualFields.FIR_FILTER_DELAY));
			// The stored delay counts samples and is divided by the sample rate, e.g. a delay of
			// 31 at 100 Hz gives 0.31 s.
			return TimeSpan.SECOND.multiply(filterDelay / sampleRate);
		}
		catch(final NullPointerException e)
		{
			throw new IntegrityException("Could not read the FIR filter delay setting from the header block. Parameter '"+TextualFields.FIR_FILTER_DELAY.key()+"' was not found!", e);
		}
		catch(final NumberFormatException errorBadString)
		{
			throw new IntegrityException("Could not successfully read the FIR filter delay setting (got '"+getValue(TextualFields.FIR_FILTER_DELAY)+"' but expected a number).", errorBadString);
		}
	}

	/** Information on the clock drift correction method used for this measurement. */
	public String clockDriftCorrectionInfo()
	{
		if(content==null || content.isEmpty())
			return "N/A";

		final String mode = getValue(TextualFields.TIME_CORRECTION);
		if(mode==null)
			return "N/A";
		try
		{
			// 0 is off, 1 PLL sync, 2 minimize drift. A missing field gives "N/A" but a
			// non-numeric one an error text.
			switch(Integer.parseInt(mode))
			{
				case 2:	return "minimize drift";
				case 1:	return "synchronize to PLL";
				case 0:	return "off";
				default:return "ERROR - Unknown clock drift correction mode ('"+mode+"')!";
			}
		}
		catch(final NumberFormatException exp)
		{
			return "ERROR - Non-numeric clock drift correction mode setting!";
		}
	}


	/** Information on the GNSS receiver power settings for this measurement. */
	public String clockPowerModeInfo()
	{
		if(content==null || content.isEmpty())
			return "N/A";

		try
		{
			final int clockMode = Integer.parseInt(getValue(TextualFields.GNSS_MODE));
			if(clockMode==1)		// continuously powered on
				return "continuously powered on";
			else if(clockMode==0)	// powered on cyclically
			{
				// Cycle length and power-down mode are both parsed before branching, so they must
				// be numeric even in time-fix mode. A missing field makes parseInt throw
				// NumberFormatException, reported below as non-numeric. E.g. cycle 60 with 5
				// powered minutes gives "powered on for 5 minutes every 60 minutes".
				final int cycleLength = Integer.parseInt(getValue(TextualFields.CYCLE_TIME));
				final int powerDownMode = Integer.parseInt(getValue(TextualFields.GNSS_POWER_DOWN));
				final StringBuilder modeInfo = new StringBuilder();
				if(powerDownMode==0)	// powered on for a number of minutes per cycle
				{
					final int poweredOn = Integer.parseInt(getValue(TextualFields.GNSS_MAX_POWERED));
					modeInfo.append("powered on for ").append(poweredOn).append(" minutes every ");
					modeInfo.append(cycleLength).append(" minutes");
				}
				else	// a number of time fixes per cycle
				{
					modeInfo.append("60 time fixes every ").append(cycleLength);
					modeInfo.append(" minute");
				}
				return modeInfo.toString();
			}
			else
				return "ERROR - Unknown clock power mode ('"+clockMode+"')!";
		}
		catch(final NumberFormatException exp)
		{
			return "ERROR - Non-numeric clock settings!";
		}
	}

	public String initialGnssPositionInfo()
	{
		if(content==null || content.isEmpty())
			return "N/A";
		// Unlike the other info methods, an absent field is passed on as getValue returns it
		// instead of "N/A".
		return getValue(TextualFields.GNSS_INITIAL_POSITION);
	}

	public String startRecordingInfo()
	{
		if(content==null || content.isEmpty())
			return "N/A";
		// A missing or non-numeric mode is not caught here and throws NumberFormatException to the
		// caller.
		final int mode = Integer.parseInt(getValue(TextualFields.BEGIN_RECORDING));
		switch(mode)
		{
			case 0:	return "on valid clock signal";
			case 1:	return "immediately (ignoring clock availability)";
			default:return "ERROR - Unknown begin of recording mode ('"+mode+"')!";
		}
	}

	/** Approximate start time of the recorder as written in the header; for exact time use the first sample stamp. */
	public TimeMoment approxRecorderStartup()
	{
		final String date = getValue(TextualFields.START_DATE);
		final String time = getValue(TextualFields.START_TIME);
		if(date==null || date.isEmpty()
			|| time==null || time.isEmpty())
			return null;

		try
		{
			// The date carries a two-digit year and is prefixed with "20", so only years 2000 to
			// 2099 come out. A parse failure gives null, as does a missing date or time.
			return TimeMoment.parse("20"+date+"T"+time);
		}
		catch(final TimeException e)
		{
			// parsing caused an error, abort
			return null;
		}
	}

	/** Internal voltage, in resolution of millivolts (converted to Volt here). */
	public double dcellVoltage()
	{
		final String voltage = getValue(TextualFields.VOLTAGE_INTERN);
		try
		{
			// Millivolts to volts, e.g. "12450" gives 12.45. Double.parseDouble throws
			// NullPointerException for a missing field, so both exceptions map to NaN.
			return Double.parseDouble(voltage)/1000.0;
		}
		catch(final NullPointerException|NumberFormatException exception)
		{
			return Double.NaN;
		}
	}

	/** External voltage, in resolution of millivolts (converted to Volt here). */
	public double externVoltage()
	{
		final String voltage = getValue(TextualFields.VOLTAGE_EXTERN);
		try
		{
			return Double.parseDouble(voltage)/1000.0;
		}
		catch(final NullPointerException|NumberFormatException exception)
		{
			return Double.NaN;
		}
	}

	/** GPS backup voltage, in resolution of millivolts (converted to Volt here). */
	public double gpsBackupVoltage()
	{
		final String voltage = getValue(TextualFields.VOLTAGE_BACKUP);
		try
		{
			return Double.parseDouble(voltage)/1000.0;
		}
		catch(final NullPointerException|NumberFormatException exception)
		{
			return Double.NaN;
		}
	}


	/**
	 * Reads the serial number of this recording segment as written into the header.
	 * It is needed to identify that segment within a recording.
	 * @return the segment number, or 0 if it is not set.
	 * @throws IntegrityException Could not read the serial number as a number.
	 */
	public int fileNumber()
	{
		final String number = getValue(TextualFields.FILE_NUMBER);
		// A missing number and a stored 0 both give 0 and cannot be told apart here.
		if(number==null || number.isEmpty())
			return 0;

		try
		{
			return Integer.parseInt(number);
		}
		catch(final NumberFormatException exception)
		{
			throw new IntegrityException("Failed to parse the \"file number\" field ('"+TextualFields.FILE_NUMBER.key()+"') in the header block!", exception);
		}
	}

	/** Information on the file segment, to identify / locate it later. */
	public String fileNumberInfo()
	{
		final String value = getValue(TextualFields.FILE_NUMBER);
		try
		{
			if(value==null || value.isEmpty())
				return "N/A";
			final int number = Integer.parseInt(value);
			// Valid numbers print as e.g. "#12". Negative ones parse fine but are reported as an
			// error.
			if(number>=0)
				return "#"+number;
			return "ERROR - Invalid negative segment number (number="+number+")!";
		}
		catch(final NumberFormatException exception)
		{
			return "ERROR - Non-numeric file segment number (number="+value+")!";
		}
	}
}
