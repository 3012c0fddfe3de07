/*
 * BitStatsCollector scans the words of a result array and accumulates a set-bit count, the index
 * and value of the first and last non-zero words, and an XOR hash. start resets these fields.
 * processWord or processBlock feed non-zero data through recordBits. finish then writes the count,
 * the bit length and a folded hash into stats.bitStats.
 */
package app.bits;

public final class BitStatsCollector
{
    public final StatsHolder stats;
    public transient long hash;
    public transient int firstIndex;
    public transient long firstWord;
    public transient int lastIndex;
    public transient long lastWord;
    public transient int bitCount;

    public BitStatsCollector(StatsHolder stats)
    {
        this.stats = stats;
    }

    public int properties()
    {
        return 3;
    }

    final public boolean start(StatsHolder stats)
    {
        // firstIndex -1 means no word has been recorded yet, and recordBits tests for exactly that
        // value.
        hash = 1234L;
        firstIndex = -1;
        firstWord = 0L;
        lastIndex = 0;
        lastWord = 0L;
        bitCount = 0;
        return false;
    }

    final public boolean processWord(int index, int ii, long[] result, long[] masked, long mask)
    {
        long word = result[ii];
        long data = word & mask;
        if (data != 0)
        {
            recordBits(ii + index, data);
        }
        return word == 0L;
    }

    public final void recordBits(int ix, long data)
    {
        // The int (ix + 1) is widened to long before the multiply, so the word's position affects
        // the hash.
        this.hash ^= (ix + 1) * data;
        if (this.firstIndex < 0)
        {
            this.firstIndex = ix;
            this.firstWord = data;
        }
        this.lastIndex = ix;
        this.lastWord = data;
        this.bitCount += Long.bitCount(data);
    }

    final public boolean processBlock(int index, int i, int n, long[] result, long[] masked)
    {
        boolean rowEmpty = true;

        for (int ii = i; ii != n; ++ii)
        {
            long data = result[ii];
            if (data != 0)
            {
                recordBits(ii + index, data);
                rowEmpty = false;
            }
        }
        return rowEmpty;
    }

    public void finish()
    {
        stats.bitStats.count = bitCount;
        // This gives the bit length up to the highest set bit: lastIndex 2 and lastWord 0b100 give
        // 3*64 - 61 = 131. When nothing was recorded, lastWord 0 gives 64 - 64 = 0.
        stats.bitStats.size = (lastIndex + 1) * 64 - Long.numberOfLeadingZeros(lastWord);
        // The signed shift folds the high 32 bits onto the low 32 before the cast drops the high
        // half.
        stats.bitStats.hash = (int) (hash ^ (hash >> 32));
    }
}
