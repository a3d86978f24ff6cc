/*
 * Turns an LDAP entry into an item: the entry's name is both type and name, and each attribute
 * becomes a field with the same ID. Attributes whose type cannot be converted are logged as
 * warnings to the flow context's log and left out.
 */
package com.cyteto.v20.flow.item;

import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.SimpleItem;
import com.cyteto.v20.document.util.UnsupportedValueTypeException;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.ldap.LdapEntry;
import com.cyteto.v20.ldap.LdapUtils;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.base.SimpleLogMessage;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

public class LdapItem extends SimpleItem {

    public LdapItem( LdapEntry entry, FlowContext ctx ) throws NamingException {
        // The entry name is used for both arguments.
        super( entry.getName(), entry.getName() );

        Attributes attributes = entry.getAttributes();
        NamingEnumeration i = attributes.getAll();
        // NamingException from hasMore or next ends the constructor and propagates to the caller.
        while ( i.hasMore() ) {
            Attribute attribute = (Attribute) i.next();
            try {
                // On a conversion failure no field is set, and the loop goes on with the next
                // attribute.
                Value value = LdapUtils.createValue( attribute );
                set( attribute.getID(), value );
            } catch ( UnsupportedValueTypeException ex ) {
                ctx.getLog().log( new SimpleLogMessage(
                  LogLevel.WARNING,
                  new LocalizedString(
                    "Flow",
                    "Type conversion error while reading ldap attribute $0 from entry $1",
                    attribute.getID(), entry.getName() ),
                  ex ) );
            }
        }

    }
}
