/*
 * Read-only Java handle to a native bitrate record. The getters read its fields through JNI using
 * the held pointer. release frees the native record only when this handle owns it, and then zeroes
 * the pointer.
 */
package com.branovex.abr.gen;

public class BitrateInfo
{
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  protected BitrateInfo(long cPtr, boolean cMemoryOwn)
  {
    this.swigCMemOwn = cMemoryOwn;
    this.swigCPtr = cPtr;
  }
  
  public synchronized void release()
  {
    // A pointer of zero means the record was already released, so a second call does nothing.
    if (this.swigCPtr != 0L)
    {
      if (this.swigCMemOwn)
      {
        this.swigCMemOwn = false;
        abrJNI.delete_BitrateInfo(this.swigCPtr);
      }
      this.swigCPtr = 0L;
    }
  }
  
  public long getBitrate()
  {
    return abrJNI.BitrateInfo_bitrate_get(this.swigCPtr, this);
  }
  
  public boolean isDefault()
  {
    return abrJNI.BitrateInfo_isDefault_get(this.swigCPtr, this);
  }
  
  @Override
  protected void finalize()
  {
    release();
  }
}
