/*
 * Applies a recurrence BYSECOND list to a list of candidate dates. transform picks one of two
 * inner filters for the whole run. With SECONDLY frequency, LimitFilter keeps a date only if its
 * seconds field is in the list. Otherwise ExpansionFilter turns each date into one copy per listed
 * second. Both read the second list held by the rule, and the result list takes its type from the
 * input list.
 */
package net.fortuna.ical4j.transform.recurrence;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateList;
import net.fortuna.ical4j.model.NumberList;
import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.WeekDay;
import net.fortuna.ical4j.model.parameter.Value;
import net.fortuna.ical4j.util.Dates;

/**
 * A rule that performs transformation according to
 * <code>BYSECOND</code>.
 * 
 */
public class BySecondRule extends AbstractDateExpansionRule {

    private final NumberList secondList;

    /**
     * @param secondList
     *            the BY second list
     * @param frequency
     *            the frequency of recurrence
     */
    public BySecondRule(final NumberList secondList, final Recur.Frequency frequency) {
        super(frequency);
        this.secondList = secondList;
    }

    public BySecondRule(final NumberList secondList, final Recur.Frequency frequency,
            final Optional<WeekDay.Day> weekStart) {
        super(frequency, weekStart);
        this.secondList = secondList;
    }

    @Override
    public DateList transform(final DateList dates) {
        // An empty BYSECOND list means no constraint, so the input list itself is returned rather
        // than a copy.
        if (secondList.isEmpty()) {
            return dates;
        }

        final DateList result = Dates.getDateListInstance(dates);
        for (Date currDate : dates) {

            // Limiting example with list [0, 30] and SECONDLY: 10:15:30 is kept and 10:15:31 is
            // dropped, so the result never grows beyond the input.
            if (getFrequency() == Recur.Frequency.SECONDLY) {
                Optional<Date> expandedDate = new LimitFilter()
                        .apply(currDate);
                if (expandedDate.isPresent()) {
                    result.add(expandedDate.get());
                }
            } else {
                // A new filter per date carries the result's value type, so expanded copies match
                // the type of the list they are added to.
                final ExpansionFilter filter = new ExpansionFilter(
                        result.getType());
                result.addAll(filter.apply(currDate));
            }
        }
        return result;
    }

    private class ExpansionFilter implements Function<Date,List<Date>> {

        private final Value type;

        public ExpansionFilter(final Value type) {
            this.type = type;
        }

        @Override
        public List<Date> apply(final Date date) {
            final List<Date> expandedDates = new ArrayList<Date>();

            final java.util.Calendar cal = getCalendarInstance(date, true);

            // One Calendar is reused and each pass overwrites only the seconds. Date 10:15:20 with
            // list [0, 45] yields 10:15:00 and then 10:15:45, in list order.
            secondList.forEach(second -> {
                cal.set(Calendar.SECOND, second);

                expandedDates.add(Dates.getInstance(getTime(date, cal), type));
            });
            return expandedDates;
        }
    }

    private class LimitFilter implements Function<Date,Optional<Date>> {

        @Override
        public Optional<Date> apply(final Date date) {
            final java.util.Calendar cal = getCalendarInstance(date, true);

            // if second is included in the list then add..
            if (secondList.contains(cal.get(Calendar.SECOND))) {
                return Optional.of(date);
            }
            return Optional.empty();
        }
    }
}
