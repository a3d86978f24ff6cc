/*
 * Declares an empty public class with no fields or methods.
 */
package com.cyteto.v20.intro.base;

public class PortletTabConfigView {
}
