/*
 * Java handle to a native adaptive-bitrate engine. create passes it an algorithm name and a
 * configuration and reports success as a boolean. evaluate and abortDownload give it a State and a
 * BandwidthMeter as native pointers and return its long result. release, or finalize as a
 * fallback, frees the owned native object at most once.
 */
package com.branovex.abr.gen;

public class CommonAbr
{
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  public CommonAbr()
  {
    // Ownership is true here, so release deletes the native engine. The protected constructor
    // wraps an existing pointer and can leave ownership elsewhere.
    this(abrJNI.new_CommonAbr(), true);
  }
  
  protected CommonAbr(long cPtr, boolean cMemoryOwn)
  {
    this.swigCMemOwn = cMemoryOwn;
    this.swigCPtr = cPtr;
  }
  
  public long evaluate(State state, BandwidthMeter bandwidthMeter)
  {
    return abrJNI.CommonAbr_evaluate(this.swigCPtr, this, State.getPointer(state), state, BandwidthMeter.getPointer(bandwidthMeter), bandwidthMeter);
  }
  
  public long abortDownload(State state, BandwidthMeter bandwidthMeter, long newBitrate, long nextDownloadSegmentNumber, long startTime)
  {
    return abrJNI.CommonAbr_abortDownload(this.swigCPtr, this, State.getPointer(state), state, BandwidthMeter.getPointer(bandwidthMeter), bandwidthMeter, newBitrate, nextDownloadSegmentNumber, startTime);
  }
  
  public synchronized void release()
  {
    if (this.swigCPtr != 0L)
    {
      if (this.swigCMemOwn)
      {
        this.swigCMemOwn = false;
        abrJNI.delete_CommonAbr(this.swigCPtr);
      }
      this.swigCPtr = 0L;
    }
  }
  
  public boolean create(String algorithmName, Configuration config)
  {
    return abrJNI.CommonAbr_create(this.swigCPtr, this, algorithmName, Configuration.getPointer(config), config);
  }
  
  @Override
  protected void finalize()
  {
    release();
  }
}
