/*
 * Adds a rule on top of the base template validation: a config document named "Default" must leave
 * Role empty, and any other must fill it. This pairs with RoleBasedConfigs taking a config without
 * a role as its default.
 */
package com.cyteto.v20.access.password.document;

import com.cyteto.v20.J;
import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;

import java.awt.event.ActionEvent;

public class BackendListener_PasswordManagerConfig extends DefaultTemplateActionListener
{
    @Override
    public boolean validityChecking( ActionEvent actionEvent, Document doc )
    {
        // When the base check fails, its result is returned at once, without marking Role.
        if ( super.validityChecking( actionEvent, doc ) )
        {
            boolean ok = true;

            if ( J.equal( "Default", doc.stringValue( "Name" ) ) )
            {
                if ( J.notNull( doc.get( "Role" ) ) )
                {
                    doc.markError( "Role",
                        Phrase.mustBeEmpty( Loc.name( "Role" ) ) );
                    ok = false;
                }
            }
            else
            {
                if ( J.isNull( doc.get( "Role" ) ) )
                {
                    doc.markError( "Role",
                        Phrase.mustNotBeEmpty( Loc.name( "Role" ) ) );
                    ok = false;
                }
            }

            return ok;
        }
        else
        {
            return false;
        }
    }

}
