/*
 * Stand-in for the Youbora analytics plugin, which no package registry here serves. It keeps
 * what it is given; nothing is sent anywhere.
 */
package com.npaw.youbora.lib6.plugin;

import android.app.Activity;
import android.content.Context;

import com.npaw.youbora.lib6.exoplayer2.Exoplayer2Adapter;

public class Plugin {
    private final Options options;
    private final Context context;
    private Activity activity;
    private Exoplayer2Adapter adapter;

    public Plugin(Options options, Context context) {
        this.options = options;
        this.context = context;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setAdapter(Exoplayer2Adapter adapter) {
        this.adapter = adapter;
    }
}
