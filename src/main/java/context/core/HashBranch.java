package context.core;

import key.ContextKey;

import trip.TripEntry;

import java.util.Arrays;

/**
 * The branch of Hash Array Mapped Trie (HAMT), which is an array of HAMT nodes. On updates, the
 * array and branches are cloned.
 *
 * <p>The array all together is the Trie node. Each level uses 5 bits of the hash. Thus, each level
 * has up to 32 branches.
 *
 * <p>The bitmap is used to index the branch array. A sparse array based on the branching factor
 * would consume more resources and space. Instead, a bitmap is lightweight and makes lookups
 * simple. The path is to look up the bitmap to see if the slot for a key is non-existent. If it
 * exists, the slot index is the number of 1-bits to the right of the relevant bit. This number can
 * be calculated using a very fast bitcount operation.
 */
public final class HashBranch implements HashNode{
  public final int bitmap;
  // Instead of being a map like 2^5, the HAMT compresses the empty space into arrays based on the
  // bitmap
  public final HashNode[] children;
  public final int totalSize;

  //bitmap corresponds to which bits of the hash are associated with the branches in the subtree
  //
  //number of 1s in the bitmap should equal the length of the branches array
  public HashBranch(int bitMap, HashNode[] children, int totalValues) {
    this.bitmap = bitMap;
    this.children = children;
    this.totalSize = totalValues;
  }

  //Builds a branch holding a new leaf and an existing node with a different hash. While both
  //hashes select the same slot at this level, a single-child branch is made and the split
  //continues at the next level.
  public static HashBranch merge(HashLeaf newLeaf, int hashNew, HashNode existing, int hashExisting, int shift) {
    // Five bits per level. For example, hash 0x45 gives index 5 at shift 0 and index 2 at shift 5.
    int idxNew = (hashNew >>> shift) & 0x1f;
    int idxLocal = (hashExisting >>> shift) & 0x1f;
    int bmNew = 1 << idxNew;
    int bmLocal = 1 << idxLocal;
    int bitMap = bmLocal | bmNew;

    // Equal slots: recurse with the next five bits. Callers pass only differing hashes, so some
    // chunk up to shift 30 differs and the recursion stops.
    if (bmNew == bmLocal) {
      HashBranch next = HashBranch.merge(newLeaf, hashNew, existing, hashExisting, shift + 5);
      return new HashBranch(bmNew, new HashNode[]{next}, next.totalSize);
    }

    HashNode[] children;
    // Children are ordered by slot index so that the bitCount position used by put and lookup
    // finds them.
    if (idxNew > idxLocal) {
      children = new HashNode[]{existing, newLeaf};
    } else {
      children = new HashNode[]{newLeaf, existing};
    }

    // Both children may be collision leaves, so the sizes are summed rather than assumed to be 2.
    return new HashBranch(bitMap, children, children[0].size() + children[1].size());
  }

  @Override
  public final HashNode put(ContextKey key, TripEntry value, int hash, int shift) {
    int bit = 1 << (hash >>> shift & 0x1f);
    // The position is the number of bitmap bits set below this one. For example, bitmap 0b10110
    // with index 4 gives position 2.
    int segment = Integer.bitCount(bit - 1 & this.bitmap);

    HashNode[] subIndex;
    int totalValues = this.totalSize;
    if ((this.bitmap & bit) == 0) {
      //Array copy into a new node.  The size of the new branches array is one greater than
      //the current one.  The bitmap targets the new branch with the 1 bit.
      //insertAt
      subIndex = new HashNode[this.children.length + 1];
      // Children before the position are kept; those from it onward shift up by one to make room.
      System.arraycopy(this.children, 0, subIndex, 0, segment);
      subIndex[segment] = new HashLeaf(key, value, 1);
      System.arraycopy(
          this.children, segment, subIndex, segment + 1, this.children.length - segment);

      // A new slot always holds exactly one new pair.
      totalValues++;
    }
    else {
      //replace in place
      //replaceAt
      subIndex = Arrays.copyOf(this.children, this.children.length);
      HashNode node = this.children[segment];
      // Recurses with the next five bits. The child's size change is 0 on a replace and 1 on an
      // add.
      HashNode newNode = node.put(key, value, hash, shift + 5);
      subIndex[segment] = newNode;

      totalValues += newNode.size() - node.size();
    }

    // This node is left unchanged; the update is visible only through the returned copy.
    return new HashBranch(this.bitmap | bit, subIndex, totalValues);
  }

  @Override
  public final Object lookup(ContextKey key, int hash, int shift) {
    //Bit of the slot selected by this level's part of the hash
    int bit = 1 << (hash >>> shift & 0x1f);

    //Copy the bitmap and AND it to clear all bits higher up than the target node.
    //Then count the bits to find the index.
    if ((this.bitmap & bit) != 0) {
      int segment = Integer.bitCount((bit - 1) & this.bitmap);
      // A clear bit means no key with this hash prefix is present.
      return this.children[segment].lookup(key, hash, shift + 5);
    }

    return null;
  }

  @Override
  public final int size() {
    return this.totalSize;
  }

  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder("CompressedIndex(");
    sb.append("bitmap=" + Integer.toBinaryString(this.bitmap) + " ");
    for (HashNode entry : this.children) {
      sb.append(entry);
      sb.append(" ");
    }
    sb.append(")");
    return sb.toString();
  }

}
