/*
 * Lists the allowed user field types, spelled the same as TemplateContext's TYPE_ strings.
 */
package com.cyteto.v20.format.block;

public enum BlockValueTypes {
    text,
    image,
    pagenumber,
    creator,
    date,
    datetime
}
