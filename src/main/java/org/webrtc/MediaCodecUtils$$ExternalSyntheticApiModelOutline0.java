/*
 * Static helpers all named m and told apart by parameter types; every one but the empty one wraps
 * a single Android or Java constructor or call.
 */
package org.webrtc;

import android.os.Binder;
import android.view.accessibility.AccessibilityNodeInfo;

import dalvik.system.DelegateLastClassLoader;

import java.util.Map;

public final class MediaCodecUtils$$ExternalSyntheticApiModelOutline0 {
    public static Binder m(String str) {
        return new Binder(str);
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    public static DelegateLastClassLoader m(String str, ClassLoader classLoader) {
        return new DelegateLastClassLoader(str, classLoader);
    }

    /**
     * ClassValue.get computes the value for cls on its first request and returns that cached value
     * on later calls.
     */
    public static Object m(ClassValue<?> classValueCtorCache$cache$1, Class cls) {
        return classValueCtorCache$cache$1.get(cls);
    }

    /**
     * Takes nothing and does nothing.
     */
    public static void m() {
    }
}
