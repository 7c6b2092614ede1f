/*
 * Stand-in for GeoTools' org.geotools.data.Transaction, which cannot be had here. The stores here
 * write at once (auto-commit), so a commit or close has nothing left to do.
 */
package org.geotools.data;

public class Transaction {
    public void commit() {
    }

    public void close() {
    }
}
