package com.bellenor.tt.transit.android.utils;

/**
 * The app's fragment helpers are the library's (setArguments, isExecutingActions, ...).
 */
public class FragmentUtils extends com.bellenor.liban.utils.FragmentUtils {
}
