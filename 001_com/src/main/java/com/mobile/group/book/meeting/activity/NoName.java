/*
 * Declares an empty public class with no fields or methods.
 */
package com.mobile.group.book.meeting.activity;

public class NoName {
}
