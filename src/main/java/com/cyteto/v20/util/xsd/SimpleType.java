/*
 * Models an xsd:simpleType that can be built only through two factories: a union of a given type
 * with EmptyStringType, or EmptyStringType itself, restricted to a single empty enumeration value.
 * The private constructor allows no other shape. Only one of union and restriction is set, so
 * XStream writes just that child.
 */
package com.cyteto.v20.util.xsd;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias( "xsd:simpleType" )
public class SimpleType {

    @XStreamAsAttribute
    private String name;

    @XStreamAlias( "xsd:union" )
    private XsdElements union;

    @XStreamAlias( "xsd:restriction" )
    private XsdRestriction restriction;

    /**
     * 
     * <xsd:simpleType name="CP1252TypeOrEmptyStringType">
     *      <xsd:union memberTypes="CP1252Type EmptyStringType"/>
     * </xsd:simpleType>
     * 
     */
    public static SimpleType createTypeOrEmptyString( String name, String type ) {
        SimpleType simpleType = new SimpleType( name );
        simpleType.union = new XsdElements();
        // Member types form a space-separated list, so "AmountType" becomes "AmountType
        // EmptyStringType"; the second name resolves only if the schema also holds the type from
        // createEmptyStringType.
        simpleType.union.memberTypes = type + " EmptyStringType";
        return simpleType;
    }

    /**
     * 
     * <xsd:simpleType name="EmptyStringType">
     *     <xsd:restriction base="xsd:string">
     *         <xsd:enumeration value=""/>
     *     </xsd:restriction>
     * </xsd:simpleType>
     * 
     */
    public static SimpleType createEmptyStringType() {
        SimpleType simpleType = new SimpleType( "EmptyStringType" );
        simpleType.restriction = new XsdRestriction( "xsd:string" );
        simpleType.restriction.base = "xsd:string";
        simpleType.restriction.addEnum( "" );
        return simpleType;
    }


    private SimpleType( String name ) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Returns the type name, e.g. "EmptyStringType" for the second factory's result.
        return name;
    }
}
