package context.core;

import initializer.HttpInitializer;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A node in the context chain, holding its values and its depth from the root.
 */
public class ContextNode  {
  public static final Logger LOGGER = Logger.getLogger(ContextNode.class.getName());

  /** Depth at which an abnormally long chain is reported. */
  private static final int DEPTH_WARNING_THRESHOLD = 1000;

  /**
   * Root context node.
   */
  public static final ContextNode ROOT = new ContextNode(null, new HttpInitializer((Object) null, 10));

  /** The values held by this node. */
  public final HttpInitializer values;

  /** Distance from the root node. */
  public final int depth;

  /**
   * Constructs a context node one level deeper than its parent.
   *
   * <p>The root node has a null parent.
   */
  public ContextNode(ContextNode parent, HttpInitializer values) {
    this.values = values;
    this.depth = parent == null ? 0 : parent.depth + 1;
    // Equality, not >=, so the report is made only for nodes at exactly depth 1000, not again for
    // each deeper node. The new Exception() records where that node was created.
    if (depth == DEPTH_WARNING_THRESHOLD) {
      LOGGER.log(
          Level.SEVERE,
          "Context ancestry chain length is abnormally long. "
              + "This suggests an error in application code. "
              + "Length exceeded: " + DEPTH_WARNING_THRESHOLD,
          new Exception());
    }
  }
}
