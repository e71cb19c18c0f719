package com.talvario.drivewell.service.types;

import com.talvario.drivewell.service.Clock;
import com.talvario.drivewell.service.tuple.Location;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The recent locations, oldest first: a fix older than the window (by its ts against Clock.now())
 * is dropped when a new one is added or on prune. Safe to share between threads; get returns a copy.
 */
public class Locations {
    private final long windowMs;
    private final ArrayDeque<Location> locations = new ArrayDeque<>();

    public Locations(long windowMs) {
        this.windowMs = windowMs;
    }

    public synchronized void add(Location location) {
        locations.addLast(location);
        prune();
    }

    public synchronized void prune() {
        long oldest = Clock.now() - windowMs;
        while (!locations.isEmpty() && locations.peekFirst().ts < oldest) {
            locations.removeFirst();
        }
    }

    public synchronized Deque<Location> get() {
        return new ArrayDeque<>(locations);
    }

    public synchronized int size() {
        return locations.size();
    }

    public synchronized Location getLast() {
        return locations.peekLast();
    }

    public synchronized void clear() {
        locations.clear();
    }
}
