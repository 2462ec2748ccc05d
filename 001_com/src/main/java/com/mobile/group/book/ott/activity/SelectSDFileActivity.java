/*
 * Declares a class with no fields, methods or supertype beyond Object.
 */
package com.mobile.group.book.ott.activity;

public class SelectSDFileActivity {
}
