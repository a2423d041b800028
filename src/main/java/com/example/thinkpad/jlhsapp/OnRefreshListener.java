/*
 * Callback that NoticeActivity implements to request the next page of notices.
 */
package com.example.thinkpad.jlhsapp;

public interface OnRefreshListener {

    public void onLoadingMore();
}
