/*
 * Java wrapper that holds a native object's address and whether this wrapper must free it.
 * release() is the only place that frees the object, and it does so once.
 */
package com.branovex.abr.gen;

/**
 * Java handle to a native bandwidth meter. A swigCPtr of 0 means no native object is attached.
 */
public class BandwidthMeter {
  /**
   * Transient because a native address means nothing outside this process.
   */
  private transient long swigCPtr;
  /**
   * Protected so subclasses can clear ownership before the base release runs.
   */
  protected transient boolean swigCMemOwn;
  
  protected BandwidthMeter(long cPtr, boolean cMemoryOwn)
  {
    this.swigCMemOwn = cMemoryOwn;
    this.swigCPtr = cPtr;
  }
  
  /**
   * Null maps to 0, so an absent meter reaches native code as a null pointer.
   */
  protected static long getPointer(BandwidthMeter obj)
  {
    return obj == null ? 0L : obj.swigCPtr;
  }
  
  /**
   * Safe to call more than once. The native object is deleted only if this wrapper owns it.
   */
  public synchronized void release()
  {
    if (this.swigCPtr != 0L)
    {
      if (this.swigCMemOwn)
      {
        this.swigCMemOwn = false;
        abrJNI.delete_BandwidthMeter(this.swigCPtr);
      }
      this.swigCPtr = 0L;
    }
  }
}
