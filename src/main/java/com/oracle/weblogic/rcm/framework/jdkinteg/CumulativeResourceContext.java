/*
 * Presents several ResourceContexts as one read-only context: it reports a fixed name, the
 * combined threads bound to the inner contexts, and, per resource type, a CumulativeResourceMeter
 * that sums the inner contexts' meters for that type. Every operation that would change state or
 * needs its own accounting throws UnsupportedOperationException: close, thread binding, meter add
 * and remove, meter listing, resource requests and accuracy updates. Null entries in the inner
 * array are skipped wherever the array is read.
 */
package com.oracle.weblogic.rcm.framework.jdkinteg;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import jdk.management.resource.ResourceAccuracy;
import jdk.management.resource.ResourceContext;
import jdk.management.resource.ResourceMeter;
import jdk.management.resource.ResourceRequest;
import jdk.management.resource.ResourceType;

/**
 * this is a special (non-standard) implementation of JDK {@link ResourceContext} interface.
 * <br>
 * once created, it offers an aggregated view of a collection of (inner or aggregated) {@link ResourceContext}s
 */
class CumulativeResourceContext implements ResourceContext {
    /**
     * Inner contexts in the order given to the constructor; the varargs array is stored directly,
     * not copied, and may hold nulls.
     */
    private ResourceContext[] resourceContexts;

    private String name;

    public static final String CUMULATIVE_SUFFIX = "-cumulative";

    CumulativeResourceContext(String name, ResourceContext...resourceContexts) {
        this.name = name;
        this.resourceContexts = resourceContexts;
    }

    @Override
    public void close() {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ResourceContext bindThreadContext() {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public Stream<Thread> boundThreads() {
        List<Thread> boundThreads = new ArrayList<>();
        // Threads are gathered into a list first, so the returned stream is a snapshot taken at
        // call time; a thread reported by two inner contexts appears twice because nothing removes
        // duplicates.
        populateThreads(boundThreads, resourceContexts);

        return boundThreads.stream();
    }

    private void populateThreads(List<Thread> boundThreads, ResourceContext... contexts) {

        for (ResourceContext context : contexts) {
            if (context != null) {
                // Each inner context's thread stream is drained through its iterator into the
                // shared result list.
                Iterator<Thread> threads = context.boundThreads().iterator();
                while (threads.hasNext()) {
                    boundThreads.add(threads.next());
                }
            }
        }
    }

    public ResourceRequest getResourceRequest(ResourceType resourceType) {throw new UnsupportedOperationException("Not supported"); }

    @Override
    public void addResourceMeter(ResourceMeter resourceMeter) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public boolean removeResourceMeter(ResourceMeter resourceMeter) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public ResourceMeter getMeter(ResourceType resourceType) {

        List<ResourceMeter> meters = new ArrayList<>();
        for (ResourceContext context : resourceContexts) {
            // A context with no meter for the type adds nothing; e.g. inner contexts A (meter
            // value 10), B (no meter) and a null entry give a cumulative meter over A alone,
            // reading 10.
            if (context != null && context.getMeter(resourceType) != null) {
                meters.add(context.getMeter(resourceType));
            }
        }

        // A new cumulative meter is built on every call; when no inner context has a meter for the
        // type the result is null, so callers must check for it.
        if (meters.size() > 0)
            return new CumulativeResourceMeter(resourceType, meters.toArray(new ResourceMeter[meters.size()]));

        return null;
    }

    @Override
    public Stream<ResourceMeter> meters() {
        throw new UnsupportedOperationException("Not supported");
    }

    public void requestAccurateUpdate(ResourceAccuracy resourceAccuracy) { throw new UnsupportedOperationException("Not supported"); }
}
