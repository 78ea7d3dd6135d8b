/*
 * Abstract ContentProvider base that holds a Boolean inTransaction, with a separate value for each
 * thread.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

import android.content.ContentProvider;

abstract public class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
