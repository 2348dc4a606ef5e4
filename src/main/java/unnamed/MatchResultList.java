/*
 * List view over the groups of a regex match: one entry for the whole match and one for each
 * capturing group.
 */
package unnamed;

import java.util.Iterator;
import java.util.Objects;
import java.util.regex.Matcher;

public final class MatchResultList extends AbstractMatchList {
    public final MatcherHolder matcher;

    public MatchResultList(MatcherHolder holder) {
        matcher = holder;
    }

    @Override
    public int getSize() {
        // Group 0, the whole match, is counted along with the capturing groups, so a pattern with
        // two groups gives size 3.
        return matcher.matcher.groupCount() + 1;
    }

    public MatchGroup group(int i) {
        Matcher matcher = this.matcher.matcher;
        IntRange range = IntRanges.of(matcher.start(i), matcher.end(i));
        // A group that did not take part in the match has a negative start, so null is returned
        // for it instead of a MatchGroup.
        return range.first >= 0
                ? new MatchGroup(Objects.requireNonNull(matcher.group(i)), range)
                : null;
    }

    @Override
    public boolean contains(final Object element) {
        // Null is passed on to the superclass check, since a non-participating group appears in
        // the list as null.
        if (element != null && !(element instanceof MatchGroup)) {
            return false;
        }
        return super.contains((MatchGroup) element);
    }

    @Override
    public boolean isEmpty() {
        // Never empty, because group 0 is always present.
        return false;
    }

    @Override
    public Iterator iterator() {
        return new MappingIterator(new LineCollector(new IndexSequence(new IntRange(0, size() - 1, 1), (byte) 0), new ProgressCallbacks(this, (byte) 2), (byte) 1));
    }
}
