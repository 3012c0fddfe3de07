/*
 * BitOp chooses one of two behaviours by passNumber and applies it to long words of a result
 * array. Pass 0 copies words from other into result, masked in processWord and whole in
 * processBlock, and reports whether the copied data is empty. Every other pass sets bits in
 * result. Both passes return true from start.
 */
package app.bits;

public final class BitOp
{
    public final int passNumber;

    public BitOp(int passNumber)
    {
        this.passNumber = passNumber;
    }

    public int properties()
    {
        switch (passNumber)
        {
            case 0: return 5;
            default:
                return 0;
        }
    }

    final public boolean start(StatsHolder stats)
    {
        switch (passNumber)
        {
            case 0:
                return true;
            default:
                return true;
        }
    }

    final public boolean processWord(int index, int ii, long[] result, long[] other, long mask)
    {
        switch (passNumber)
        {
            case 0:
                // Bits outside mask are cleared as well, so other 0b1010 with mask 0b0110 leaves
                // result 0b0010 and returns false.
                return (result[ii] = other[ii] & mask) == 0;
            default:
                result[ii] |= mask;
                return false;
        }
    }

    final public boolean processBlock(int index, int i, int n, long[] result, long[] other)
    {
        switch (passNumber)
        {
            case 0:
                boolean isEmpty = true;
                for (int ii = i; ii != n; ++ii)
                {
                    isEmpty &= (result[ii] = other[ii]) == 0;
                }
                return isEmpty;
            default:
                for (int ii = i; ii != n; ++ii)
                {
                    // -1L has all 64 bits set, so every word in the range ii..n-1 becomes full.
                    result[ii] = -1L;
                }
                return false;
        }
    }
}
