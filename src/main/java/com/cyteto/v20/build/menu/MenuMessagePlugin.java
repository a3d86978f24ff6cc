/*
 * Supplies one menu message; MenuMessageImpl skips it when it returns null.
 */
package com.cyteto.v20.build.menu;

import com.cyteto.v20.locale.LocalizedString;

public interface MenuMessagePlugin {


  LocalizedString getMessage();


}
