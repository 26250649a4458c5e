/*
 * Immutable trie leaf; each put returns a new node and leaves this one as it was. kind 1 stores
 * one key and value directly; kind 0 stores parallel key and value arrays whose keys share one
 * hash. Keys match by identity, not equals. When a new key's hash differs from the leaf's, put
 * passes both to HashBranch.merge, which adds branch levels until the hashes split.
 */
package context.core;

import key.ContextKey;

import trip.TripEntry;

import java.util.Arrays;

/**
 * Leaf of the hash trie: either a single key/value pair, or a collision leaf holding all pairs
 * whose keys share the same hash.
 */
public final class HashLeaf implements HashNode {
  public final Object keys;
  public final Object values;
  /**
   * 0 means the key and value arrays; any other value is read as a single pair.
   */
  public final int kind;

  public HashLeaf(Object keys, Object values, int kind) {
    this.kind = kind;
    this.keys = keys;
    this.values = values;
  }

  @Override
  public final HashNode put(ContextKey key, TripEntry value, int hash, int shift) {
    Object entries = this.values;
    Object entry = this.keys;
    switch (this.kind) {
      case 0:
        Object[] entryArray = (Object[]) entry;
        // All keys in a collision leaf share one hash, so the first key's hash stands for the
        // whole leaf.
        int existingHash = entryArray[0].hashCode();
        if (existingHash != hash) {
          return HashBranch.merge(new HashLeaf(key, value, 1), hash, this, existingHash, shift);
        }
        int i = 0;
        while (true) {
          if (i >= entryArray.length) {
            i = -1;
            break;
          }
          // Identity match: a distinct key that is equal by equals is added as a new entry.
          if (entryArray[i] == key) {
            break;
          }
          i++;
        }
        Object[] entryValues = (Object[]) entries;
        if (i != -1) {
          //Create a new leaf node, copying existing data and overwriting value.
          Object[] newEntries = Arrays.copyOf(entryArray, entryArray.length);
          Object[] newValues = Arrays.copyOf(entryValues, entryArray.length);
          newEntries[i] = key;
          newValues[i] = value;
          return new HashLeaf(newEntries, newValues, 0);
        }
        //New collision, copy and add new value
        Object[] newEntries = Arrays.copyOf(entryArray, entryArray.length + 1);
        Object[] newValues = Arrays.copyOf(entryValues, entryArray.length + 1);
        newEntries[entryArray.length] = key;
        newValues[entryArray.length] = value;
        return new HashLeaf(newEntries, newValues, 0);
      default:
        ContextKey existingEntry = (ContextKey) entry;
        int hash2 = existingEntry.hashCode();
        if (hash2 != hash)  {
          return HashBranch.merge(new HashLeaf(key, value, 1), hash, this, hash2, shift);
        }
        // The same key replaces the value; a different key with the same hash turns this into a
        // two-entry collision leaf, with the existing entry first.
        return (existingEntry == key)
            ? new HashLeaf(key, value, 1)
            : new HashLeaf(
            new Object[] {existingEntry, key},
            new Object[] {(TripEntry) entries, value}, 0);
    }
  }

  @Override
  public final Object lookup(ContextKey key, int hash, int shift) {
    switch (this.kind) {
      case 0:
        int i = 0;
        // Linear identity scan that returns null when the key is absent.
        while (i < ((Object[]) this.keys).length) {
          if (((Object[]) this.keys)[i] == key) {
            return ((Object[]) this.values)[i];
          }
          i++;
        }
        return null;
      default:
        return (ContextKey) this.keys == key
            ? (TripEntry) this.values
            : null;
    }
  }

  @Override
  public final int size() {
    switch (this.kind) {
      // A collision leaf counts one element per stored value.
      case 0: return ((Object[]) this.values).length;
      default: return 1;
    }
  }

  @Override
  public final String toString() {
    Object entryValues = this.values;
    Object entryKeys = this.keys;
    switch (this.kind) {
      case 0:
        StringBuilder sb = new StringBuilder("CollisionLeaf(");
        for (int i = 0; i < ((Object[]) entryValues).length; i++) {
          sb.append("(key=");
          sb.append(((Object[]) entryKeys)[i]);
          sb.append(" value=");
          sb.append(((Object[]) entryValues)[i]);
          sb.append(") ");
        }
        sb.append(")");
        return sb.toString();
      default:
        return String.format("Leaf(key=%s value=%s)",
            (ContextKey) entryKeys, (TripEntry) entryValues);
    }
  }
}
