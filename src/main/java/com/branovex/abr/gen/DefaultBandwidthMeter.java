/*
 * Wrapper for a native meter that takes download samples and returns a bitrate estimate. It keeps
 * its own derived-type pointer next to the base class's upcast pointer. Its release() frees the
 * native object through the derived type and then clears the base's state.
 */
package com.branovex.abr.gen;

public class DefaultBandwidthMeter extends BandwidthMeter
{
  /**
   * Keeps the derived-type pointer. The base class holds the upcast pointer, which may have a
   * different value.
   */
  private transient long swigCPtr;
  
  protected DefaultBandwidthMeter(long cPtr, boolean cMemoryOwn)
  {
    // The base gets the upcast address so that calls made through BandwidthMeter see the right
    // object.
    super(abrJNI.DefaultBandwidthMeter_SWIGUpcast(cPtr), cMemoryOwn);
    this.swigCPtr = cPtr;
  }
  
  /**
   * The configuration is passed both as pointer and as object. A null config becomes pointer 0.
   */
  public DefaultBandwidthMeter(Configuration config)
  {
    this(abrJNI.new_DefaultBandwidthMeter(Configuration.getPointer(config), config), true);
  }
  
  /**
   * Each call hands one sample to the native meter: a duration, the bytes moved, and whether the
   * transfer succeeded.
   */
  public void push(long duration, long bytes, boolean success)
  {
    abrJNI.DefaultBandwidthMeter_push(this.swigCPtr, this, duration, bytes, success);
  }
  
  @Override
  public synchronized void release()
  {
    if (this.swigCPtr != 0L)
    {
      // swigCMemOwn is shared with the base. Clearing it here means super.release() only zeroes
      // its own pointer and never deletes the object a second time.
      if (this.swigCMemOwn)
      {
        this.swigCMemOwn = false;
        abrJNI.delete_DefaultBandwidthMeter(this.swigCPtr);
      }
      this.swigCPtr = 0L;
    }
    super.release();
  }
  
  public BitrateInfo getEstimateBitrateInfo()
  {
    // Each call returns a new, owning BitrateInfo, which is freed on its own release() or
    // finalization.
    return new BitrateInfo(abrJNI.DefaultBandwidthMeter_getEstimateBitrateInfo(this.swigCPtr, this), true);
  }
  
  /**
   * Reads the current estimate from native code on every call, with no caching on the Java side.
   */
  public long getEstimateBps()
  {
    return abrJNI.DefaultBandwidthMeter_getEstimateBps(this.swigCPtr, this);
  }
  
  /**
   * Collection without an explicit release() still frees an owned native meter.
   */
  @Override
  protected void finalize()
  {
    release();
  }
}
