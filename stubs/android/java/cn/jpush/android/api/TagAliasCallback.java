/*
 * Stand-in for the JPush SDK's callback type (not served here); the app passes null.
 */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
    void gotResult(int responseCode, String alias, Set<String> tags);
}
