/*
 * Square widget kind; it inherits all rendering and refreshes with the others.
 */
package net.cydedex.st;

public final class AccountWidgetSquare extends AccountWidget {}
