package com.pritafen.animemusicpiano;

import android.content.ContentProvider;

/**
 * Each binder thread calling the provider sees its own inTransaction value.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
    /**
     * Used to keep track of whether we're currently in a transaction.
     */
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
