/*
 * PoolEntry declares no members and carries no state.
 */
package com.cyteto.v20.cache;

public class PoolEntry {
}
