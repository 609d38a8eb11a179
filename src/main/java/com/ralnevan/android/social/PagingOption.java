package com.ralnevan.android.social;

/**
 * Paging request for list calls: start is the 1-based index of the first entry, count the
 * number of entries asked for.
 */
public final class PagingOption {
  public int start = 1;
  public int count = 10;
}
