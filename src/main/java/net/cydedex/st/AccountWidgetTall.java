/*
 * Tall widget kind; the shared update renders a separate section for it.
 */
package net.cydedex.st;

public final class AccountWidgetTall extends AccountWidget {}
