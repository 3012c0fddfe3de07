package app.bits;

/**
 * Owns the statistics a BitStatsCollector pass fills in.
 */
public final class StatsHolder
{
    public final BitSetStats bitStats = new BitSetStats();
}
