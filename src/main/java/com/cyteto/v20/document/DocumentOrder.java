/*
 * A raw Comparator that also describes a sort over size() fields, each index giving a field name,
 * direction and case sensitivity.
 */
package com.cyteto.v20.document;

import java.util.Comparator;

public interface DocumentOrder extends Comparator {

    public int size();

    public String getField(int index);

    public boolean getAcending(int index);

    public boolean getCaseSensitive(int index);

    public boolean equals(DocumentOrder order);

}
