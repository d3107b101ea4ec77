// Replacement for com.scwang.smartrefresh.layout.api.RefreshLayout (not served): the refresh-layout type handed to onBaseRefresh/onBaseLoadMore.
package com.scwang.smartrefresh.layout.api;

/** Implemented by the framework's refresh layout; the app only passes it around. */
public interface RefreshLayout {
}
