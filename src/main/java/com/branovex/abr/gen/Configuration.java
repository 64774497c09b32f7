/*
 * Java wrapper for a native string-to-string settings object. The public constructor allocates the
 * native object and owns it. put() writes each entry straight into native memory. release() or
 * finalization frees it once.
 */
package com.branovex.abr.gen;

/**
 * String key/value settings. They are handed to CommonAbr.create() and to the
 * DefaultBandwidthMeter constructor.
 */
public class Configuration
{
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  /**
   * The wrapper created here owns the new native object and frees it on release.
   */
  public Configuration()
  {
    this(abrJNI.new_Configuration(), true);
  }
  
  protected Configuration(long cPtr, boolean cMemoryOwn)
  {
    this.swigCMemOwn = cMemoryOwn;
    this.swigCPtr = cPtr;
  }
  
  /**
   * Null maps to pointer 0, so an absent configuration can still be passed through.
   */
  protected static long getPointer(Configuration obj)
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
        abrJNI.delete_Configuration(this.swigCPtr);
      }
      this.swigCPtr = 0L;
    }
  }
  
  public void put(String key, String value)
  {
    // The wrapper itself is passed with the pointer, which keeps it reachable while the native
    // call runs.
    abrJNI.Configuration_put(this.swigCPtr, this, key, value);
  }
  
  /**
   * Frees the native object when the wrapper is collected without an explicit release().
   */
  @Override
  protected void finalize()
  {
    release();
  }
}
