package de.melrorio.gipp.common.seis.cube;

/**
 * Interface used to provide access to the data contents of information blocks
 * that represent one or multiple samples.
 */
public interface SampleBlock {

	/**
	 * Returns the number of channels that are represented within this block.
	 * For example, a block which contains a single sample will be reported to
	 * have one channel.
	 * 
	 * @return Number of channels within this block
	 */
	public int getNumberOfChannels();

	/**
	 * Returns the value of a specific channel from the block's sample.
	 * 
	 * @param channelIndex
	 *            Index of the desired channel, assumed to be a number in range
	 *            0, 1, ..., numberOfChannels-1
	 * @return Value of the specified channel.
	 * @throws CubeException
	 *             If the channelIndex is outside its valid range.
	 */
	public int getValue(int channelIndex) throws CubeException;

	/**
	 * Returns the sample's values as an array where the index of each value
	 * corresponds to the channel number that it belongs to.
	 * 
	 * @return sample values
	 * @throws CubeException
	 *             If sample data has not been read yet
	 */
	public int[] getAllValues() throws CubeException;

	/**
	 * Sets the value of a specific channel of the block's sample.
	 * 
	 * @param channelIndex
	 *            Index of the channel to be set.
	 * @param value
	 *            New value of the channel.
	 * @throws CubeException
	 *             If the value cannot be set.
	 */
	void setValue(int channelIndex, int value) throws CubeException;
}
