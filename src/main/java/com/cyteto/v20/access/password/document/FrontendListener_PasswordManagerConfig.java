/*
 * Adds nothing to DefaultViewActionListener beyond a fixed serialVersionUID for serialization.
 */
package com.cyteto.v20.access.password.document;

import com.cyteto.v20.action.listener.DefaultViewActionListener;

public class FrontendListener_PasswordManagerConfig extends DefaultViewActionListener
{
    private static final long serialVersionUID = 1L;

}
