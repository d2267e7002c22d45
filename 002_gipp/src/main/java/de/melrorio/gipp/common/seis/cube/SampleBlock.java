/*
 * Decodes one sample block of up to eight channels from a stream or a byte buffer, four bytes per
 * channel, each data byte having its high bit clear. A byte with the high bit set ends the block
 * early and is returned; after eight full channels the following byte is returned instead. The
 * values and the count of complete channels are stored for getValue, getAllValues and toString,
 * which reject or mark a block that yielded no channel.
 */
package de.melrorio.gipp.common.seis.cube;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class SampleBlock extends Block 
{
    private static final int SIGN_MASK = 0x00800000;
    /**
     * Reused across reads and zeroed at the start of each; only the first numOfChannels entries
     * are valid.
     */
    private final int[] sampleValues = new int[8]; //! 8 channels
    /**
     * Stays -1 until a read completes at least one channel.
     */
    private int numOfChannels = -1;
    
    @Override
    public int read(DataInput inStream) throws IOException
    {
        assert (inStream != null):
            "Data input stream must not be 'null'!";
        
        numOfChannels = -1;
        
        for (int i = 0; i < 8; i++)
        {
            sampleValues[i] = 0;
        }
        
        try
        {
            int[] data = new int[4]; //! the raw data bytes
            
            for (int i = 0; i < 8; i++)
            {
                data[0] = inStream.readUnsignedByte(); 

                // A byte of 128 or more stops decoding; a channel cut short is not counted.
                if (data[0] > 127)
                {
                    return data[0];
                }

                data[1] = inStream.readUnsignedByte();

                if (data[1] > 127)
                {
                    return data[1];
                }

                data[2] = inStream.readUnsignedByte();

                if (data[2] > 127)
                {
                    return data[2];
                }

                data[3] = inStream.readUnsignedByte();
                
                if (data[3] > 127)
                {
                    return data[3];
                }
                
                //! assemble the 24 bit value and sign-extend it
                sampleValues[i] = 
                    ((((data[0] & 0xFF) << 17) | ((data[1] & 0xFF) << 10) 
                    | ((data[2] & 0xFF) << 3) | (data[3] & 0xFF))
                    ^ SIGN_MASK) - SIGN_MASK;
                // The value above is sign-extended from bit 23: XOR with SIGN_MASK then
                // subtracting it maps 0xFFFFFF to -1 and 0x800000 to -8388608, while 0x7FFFFF
                // stays unchanged.
                numOfChannels = i + 1;
            }
            
            // After eight channels the next byte is returned whatever its value.
            return inStream.readUnsignedByte();
        } 
        catch (EOFException e)
        {
            // End of stream, even mid-channel, yields -1; channels completed earlier stay
            // readable.
            return -1;
        }
    }
    
    /**
     * Buffer bytes are signed, so a set high bit shows as negative and & 0xFF returns it as 128 to
     * 255; running out of data throws BufferUnderflowException rather than returning -1.
     */
    @Override
    public int read(ByteBuffer inBuffer) throws BufferUnderflowException 
    {
        assert (inBuffer != null):
            "Input byte buffer must not be 'null'!";
        
        numOfChannels = -1;
        
        for (int i = 0; i < 8; i++)
        {
            sampleValues[i] = 0;
        }

        byte[] data = new byte[4]; //! the raw data bytes

        for (int i = 0; i < 8; i++)
        {
            data[0] = inBuffer.get(); 

            if (data[0] < 0)
            {
                return data[0] & 0xFF;
            }

            data[1] = inBuffer.get();

            if (data[1] < 0)
            {
                return data[1] & 0xFF;
            }

            data[2] = inBuffer.get();

            if (data[2] < 0)
            {
                return data[2] & 0xFF;
            }

            data[3] = inBuffer.get();

            if (data[3] < 0)
            {
                return data[3] & 0xFF;
            }

            //! assemble the 24 bit value and sign-extend it
            sampleValues[i] = 
                ((data[0] << 17 | data[1] << 10 
                | data[2] << 3 | data[3]) ^ SIGN_MASK) - SIGN_MASK;
            // Bytes reaching the assembly are non-negative, so they shift without masking.
            numOfChannels = i + 1;
        }

        return inBuffer.get() & 0xFF;
    }
    
    public int getNumberOfChannels() {
        return numOfChannels;
    }
    
    /**
     * Rejects an unread block, a negative channel, or one beyond those recorded, listing the
     * recorded ones.
     */
    public int getValue(int channel) throws CubeException
    {
        if (numOfChannels <= 0)
        {
            throw new CubeException("No samples are available yet! "
                + "Please read/parse a sample block first.");
        }

        if (channel < 0)
        {
            throw new CubeException("The channel number ('" + channel
                + "') must not be negative!");
        }
        
        if (channel >= numOfChannels)
        {
            StringBuilder channelList = new StringBuilder();
            
            for (int i = 0; i < numOfChannels; i++)
            {
                channelList.append(CubeUtils.channelNumberToGippName(i)).append(
                    ' ');
            }
            
            throw new CubeException("No sample value is available for the "
                + "requested recording channel '"
                + CubeUtils.channelNumberToGippName(channel)
                + "' because only the channel(s) [ " + channelList.toString()
                + "] were recorded in this sample block.");
        }
        
        return sampleValues[channel];
    }

    /**
     * Returns a new array holding only the recorded channels.
     */
    public int[] getAllValues() throws CubeException
    {
        if (numOfChannels <= 0)
        {
            throw new CubeException("No samples are available yet! "
                + "Please read/parse a sample block first.");
        }

        int[] result = new int[numOfChannels];

        System.arraycopy(sampleValues, 0, result, 0, numOfChannels);
        
        return result;
    }

    @Override
    public String toString() 
    { 
        // Prints values as [12][-3]; -1 gives [unread] and any other non-positive count [invalid].
        if (numOfChannels > 0)
        {
            StringBuilder buffer = new StringBuilder();
            
            for (int i = 0; i < numOfChannels; i++)
            {
                buffer.append('[').append(sampleValues[i]).append(']');
            }

            return buffer.toString();
        }
        else
        {
            if (numOfChannels == -1)
            {
                return "[unread]";
            }
            else
            {
                return "[invalid]";
            }
        }
    }
}
