package com.talvario.drivewell.types;

import java.util.List;

/**
 * One page of a list the groups server returns: the total count, the URLs of the next and
 * previous pages (null at either end) and this page's items.
 */
public class ResultSegment<T> {
    public Integer count;
    public String next;
    public String previous;
    public List<T> results;

    @Override
    public String toString() {
        return String.format("{count = %s, next = '%s', previous = '%s', results = %s}", count, next, previous, results);
    }
}
