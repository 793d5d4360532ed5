// Stand-in for SwipyRefreshLayout (not served at a usable version): which end the list was
// pulled past.
package com.orangegangsters.github.swipyrefreshlayout.library;

public enum SwipyRefreshLayoutDirection {
    TOP, BOTTOM
}
