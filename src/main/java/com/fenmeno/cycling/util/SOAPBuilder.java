/*
 * Accumulates XML text in the builder's shared StringBuilder: each Element writes its indentation,
 * its open tag, a body supplied by the subclass and its close tag into that buffer. Attributes
 * only carry a name and value plus an abstract write hook.
 */
package com.fenmeno.cycling.util;

import java.io.DataOutputStream;

public final class SOAPBuilder
{
  public static enum Version
  {
    v1_1, v1_2
  }
  
  public final StringBuilder buffer = new StringBuilder();
  
  public int depth;
  public int indentLevel;
  public DataOutputStream output;
  
  /**
   * Fixed at construction; nothing here reads it.
   */
  public final Version version;
  
  public SOAPBuilder(Version version)
  {
    this.version = version;
  }
  
  public abstract static class Attribute
  {
    public final String name;
    public final String value;
    
    public Attribute(String name, String value)
    {
      this.name = name;
      this.value = value;
    }
    
    public abstract void write(SOAPBuilder builder);
  }
  
  public static abstract class Element
  {
    private final String name;
    
    public Element(String name)
    {
      this.name = name;
    }
    
    public abstract void writeBody(SOAPBuilder builder);
    
    /**
     * Indents two spaces per indentLevel, so level 2 gives four spaces, and leaves indentLevel
     * unchanged. Only the closing tag ends with a newline, so anything writeBody appends starts on
     * the same line as the open tag.
     */
    public final void write(SOAPBuilder builder)
    {
      StringBuilder b = builder.buffer;
      
      int i = 0;
      while (i < builder.indentLevel) { b.append("  "); ++i; }
      
      b.append("<").append(name).append(">");
      writeBody(builder);
      b.append("</").append(name).append(">\n");
    }
  }
}
