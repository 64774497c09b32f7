/*
 * Wrapper for a native quality-level record. The public constructor allocates and owns it. Each
 * setter writes one field directly into native memory, so the Java object holds no copy of
 * bitrate, width or height. release() or finalization frees the record once, and only when the
 * wrapper owns it.
 */
package com.branovex.abr.gen;

/**
 * Describes one quality level by bitrate, width and height. It is added to a State with
 * addFormat().
 */
public class Format
{
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  /**
   * The wrapper created here owns the new record.
   */
  public Format()
  {
    this(abrJNI.new_Format(), true);
  }
  
  protected Format(long cPtr, boolean cMemoryOwn)
  {
    this.swigCMemOwn = cMemoryOwn;
    this.swigCPtr = cPtr;
  }
  
  /**
   * Null maps to pointer 0.
   */
  protected static long getPointer(Format obj)
  {
    return obj == null ? 0L : obj.swigCPtr;
  }
  
  public synchronized void release()
  {
    if (this.swigCPtr != 0L)
    {
      if (this.swigCMemOwn)
      {
        this.swigCMemOwn = false;
        abrJNI.delete_Format(this.swigCPtr);
      }
      this.swigCPtr = 0L;
    }
  }
  
  /**
   * Setters write through at once, so a release() before the call leaves a zero pointer in use.
   */
  public void setBitrate(long value)
  {
    abrJNI.Format_bitrate_set(this.swigCPtr, this, value);
  }
  
  public void setHeight(long value)
  {
    abrJNI.Format_height_set(this.swigCPtr, this, value);
  }
  
  public void setWidth(long value)
  {
    abrJNI.Format_width_set(this.swigCPtr, this, value);
  }
  
  /**
   * Collection without an explicit release() still frees an owned record.
   */
  @Override
  protected void finalize()
  {
    release();
  }
}
