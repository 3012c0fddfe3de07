package app.bits;

/**
 * Filled by BitStatsCollector.finish with the set-bit count, the length up to the highest set
 * bit, and a folded hash.
 */
public final class BitSetStats
{
    public transient int hash;
    public transient int count;
    public transient int size;
}
