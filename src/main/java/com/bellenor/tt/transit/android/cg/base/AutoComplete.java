/*
 * Declares an empty public class with no fields or methods.
 */
package com.bellenor.tt.transit.android.cg.base;

public class AutoComplete {

}
