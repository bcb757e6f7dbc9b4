package com.xiaomi.onetrack;

import android.content.Context;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Xiaomi's OneTrack analytics SDK (not published): instead of uploading, it keeps each tracked event,
 * name and parameters, in memory.
 */
public class OneTrack {

    public enum Mode { SDK }

    public final Context context;
    public final Configuration configuration;
    public final List<Map.Entry<String, Map<String, Object>>> events = Collections.synchronizedList(new ArrayList<>());

    private OneTrack(Context context, Configuration configuration) {
        this.context = context;
        this.configuration = configuration;
    }

    public static OneTrack createInstance(Context context, Configuration configuration) {
        return new OneTrack(context, configuration);
    }

    public void track(String event, Map<String, Object> params) {
        this.events.add(new AbstractMap.SimpleImmutableEntry<>(event, params == null ? new HashMap<>() : new HashMap<>(params)));
    }
}
