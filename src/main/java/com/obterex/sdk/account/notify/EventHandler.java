package com.obterex.sdk.account.notify;

import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.thread.ThreadUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Account events for the open screens: a screen registers a listener (and unregisters it when it
 * closes); post hands each event to every listener on the UI thread.
 */
public final class EventHandler {

    /**
     * A bind (phone, e-mail, WeChat) succeeded: the user center refreshes its rows.
     */
    public static final String EVENT_BIND_ACTION_SUCCESS = "EVENT_BIND_ACTION_SUCCESS";
    /**
     * The account config has loaded: an open phone window takes its default country code.
     */
    public static final String EVENT_CONFIG_LOADED = "EVENT_CONFIG_LOADED";

    public static final class Event {
        private final String mTag;

        public Event(String tag) {
            mTag = tag;
        }

        public String tag() {
            return mTag;
        }
    }

    public interface Listener {
        void onEvent(Event event);
    }

    private static final List<Listener> sListeners = new ArrayList<>();

    private EventHandler() {
    }

    public static synchronized void register(Listener listener) {
        if (listener != null && !sListeners.contains(listener)) {
            sListeners.add(listener);
        }
    }

    public static synchronized void unregister(Listener listener) {
        sListeners.remove(listener);
    }

    public static void post(Event event) {
        FunLog.d("[EventHandler|post] {0}", event.tag());
        ThreadUtil.runOnUI(() -> {
            List<Listener> listeners;
            synchronized (EventHandler.class) {
                listeners = new ArrayList<>(sListeners);
            }
            for (Listener listener : listeners) {
                listener.onEvent(event);
            }
        });
    }
}
