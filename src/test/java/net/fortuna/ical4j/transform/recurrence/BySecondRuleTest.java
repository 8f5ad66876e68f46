/*
 * Checks how Recur treats BYSECOND under two frequencies. Under a minutely frequency it expands
 * each minute to the listed seconds, and under a secondly frequency it only filters. Each case
 * expands a window whose ends are inclusive and compares the DateList's text.
 */
package net.fortuna.ical4j.transform.recurrence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.fortuna.ical4j.model.DateList;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.parameter.Value;

import org.junit.Test;

public class BySecondRuleTest {

    /**
     * start is both the seed and the window's start, so the first instance is start itself;
     * DATE_TIME yields date-times, which toString joins with commas.
     */
    private static String dates(String rule, String start, String end) throws Exception {
        DateList dates = new Recur(rule).getDates(new DateTime(start), new DateTime(start), new DateTime(end), Value.DATE_TIME);
        return dates.toString();
    }

    @Test
    public void recurExpandsOrLimitsBySecond() throws Exception {
        // The project's rule, not ical4j's own copy, is the one Recur runs.
        assertTrue(BySecondRule.class.getProtectionDomain().getCodeSource().getLocation().getPath().endsWith("/classes/"));

        // Two minutes times seconds 0 and 30 give four instances.
        assertEquals("20270110T100000Z,20270110T100030Z,20270110T100100Z,20270110T100130Z",
                dates("FREQ=MINUTELY;BYSECOND=0,30", "20270110T100000Z", "20270110T100159Z"));
        // Sixty secondly candidates, of which BYSECOND keeps only 0 and 30.
        assertEquals("20270110T100000Z,20270110T100030Z",
                dates("FREQ=SECONDLY;BYSECOND=0,30", "20270110T100000Z", "20270110T100059Z"));
    }
}
