package context.core;

import key.ContextKey;

import trip.TripEntry;

/** Node of a hash trie used to keep ContextKey-TripEntry pairs. */
public interface HashNode {
  /** Insertion. */
  HashNode put(ContextKey key,TripEntry value, int hash, int bit);

  /** Retrieval. */
  Object lookup(ContextKey key, int hash, int bit);

  /** Return the number of elements below this point. */
  int size();
}
