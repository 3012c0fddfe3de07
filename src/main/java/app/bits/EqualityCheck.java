package app.bits;

public final class EqualityCheck
{
    public boolean equalityResult;

    public int properties()
    {
        return 1;
    }

    final public boolean start(StatsHolder stats)
    {
        // Fails fast on null stats, then restarts the comparison as equal.
        stats.getClass();
        equalityResult = true;
        return false;
    }

    final public boolean processWord(int index, int ii, long[] result, long[] other, long mask)
    {
        long word = result[ii];
        // Only the masked bits are compared, but the return value tests the whole result word.
        // Once false, equalityResult stays false until start runs again.
        equalityResult &= (word & mask) == (other[ii] & mask);
        return word == 0L;
    }

    final public boolean processBlock(int index, int i, int n, long[] result, long[] other)
    {
        boolean isEmpty = true;
        for (int ii = i; ii != n; ++ii)
        {
            // Whole words are compared here, with no mask.
            equalityResult &= (result[ii] == other[ii]);
            isEmpty &= result[ii] == 0L;
        }
        return isEmpty;
    }
}
