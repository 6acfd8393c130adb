/*
 * Wide widget kind; it inherits all behaviour and shares the default section.
 */
package net.cydedex.st;

public final class AccountWidgetWide extends AccountWidget {}
