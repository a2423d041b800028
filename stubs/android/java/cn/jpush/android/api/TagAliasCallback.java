/*
 * Stand-in for the JPush SDK's callback type (not served here); the app passes null.
 */
package cn.jpush.android.api;

public interface TagAliasCallback {
}
