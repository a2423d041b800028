/*
 * Stand-in for OpenCV's Android loader: the served OpenCV jar (org.openpnp) has no
 * org.opencv.android package, so this hands on to its loader for this machine's natives.
 */
package org.opencv.android;

public class OpenCVLoader {
    private static boolean loaded;

    public static synchronized boolean initDebug() {
        if (!loaded) {
            try {
                nu.pattern.OpenCV.loadLocally();
                loaded = true;
            } catch (Throwable e) {
                loaded = false;
            }
        }
        return loaded;
    }
}
