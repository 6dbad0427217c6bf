/*
 * Declares an empty final class in the widget package, with no members.
 */
package kr.bralavel.mydesk;

public final class CalendarWidget$$ExternalSyntheticBackport0 {}
