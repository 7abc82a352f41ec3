/*
 * A snapshot of daily visit counts taken once when it is built; asMap adds up the counts for days
 * on or after a cutoff. Week covers today and the six days before, month 30 days, and total every
 * day through LocalDate.MIN. With 2 visits today and one each six, 29 and 30 days ago, it gives
 * today 2, week 3, month 4 and total 5.
 */
package stats;

import java.time.LocalDate;
import java.util.Map;

public class CalculatedStats {
    private final Map<LocalDate, Integer> counters;

    public CalculatedStats(StatsRepo statsRepo) {
        this.counters = statsRepo.getCounters();
    }

    public Map<String, Object> asMap() {
        LocalDate today = LocalDate.now();
        return Map.of(
                "today", visitsSince(today),
                "week", visitsSince(today.minusDays(6)),
                "month", visitsSince(today.minusDays(29)),
                "total", visitsSince(LocalDate.MIN));
    }

    /**
     * A day counts when it is not before first, so first itself is included, as are any days after
     * today.
     */
    private int visitsSince(LocalDate first) {
        return counters.entrySet().stream()
                .filter(entry -> !entry.getKey().isBefore(first))
                .mapToInt(Map.Entry::getValue)
                .sum();
    }
}
