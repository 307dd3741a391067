/*
 * Declares state only, with no methods: one lock and one set shared by every instance, plus
 * per-instance context, executor, handler, cache and untyped maps.
 */
package com.google.android.gms.common.images;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.internal.zzrc;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public final class ImageManager {
    static final Object lock = new Object();
    /**
     * Raw-typed and static, so element types go unchecked and all instances see the same set.
     */
    static HashSet pendingRequests = new HashSet<>();
    Context context;
    zzrc memoryCache;
    ExecutorService executor;
    Map callbacks;
    Handler handler;
    Map cachedBitmaps;
    Map lastUris;
    b loader;
}
