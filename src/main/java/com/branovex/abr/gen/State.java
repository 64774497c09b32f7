/*
 * Native record of playback conditions that is handed to the ABR engine. Callers push buffer
 * levels, timing, playback flags, counters and formats through the setters. They read back the
 * current bitrate index, buffer size, switch count and trigger reason. Each accessor forwards the
 * held native pointer, together with the wrapper itself, to JNI. Passing the wrapper keeps it
 * reachable during the call, so its finalizer cannot free the record mid-call.
 */
package com.branovex.abr.gen;

public class State
{
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  public State()
  {
    // Allocates a new native record and owns it, so release will delete it.
    this(abrJNI.new_State(), true);
  }
  
  protected State(long cPtr, boolean cMemoryOwn)
  {
    this.swigCMemOwn = cMemoryOwn;
    this.swigCPtr = cPtr;
  }
  
  /**
   * Lets other wrappers pass a State into native calls. A null State becomes pointer zero, which
   * CommonAbr forwards unchanged.
   */
  protected static long getPointer(State obj)
  {
    return obj == null ? 0L : obj.swigCPtr;
  }
  
  /**
   * The owned flag is cleared before the delete, so the record is freed at most once. The pointer
   * is zeroed even for a record this handle does not own, so later accessors no longer reach it.
   */
  public synchronized void release()
  {
    if (this.swigCPtr != 0L)
    {
      if (this.swigCMemOwn)
      {
        this.swigCMemOwn = false;
        abrJNI.delete_State(this.swigCPtr);
      }
      this.swigCPtr = 0L;
    }
  }
  
  public void setDownloadTimeFactor(double x)
  {
    abrJNI.State_downloadTimeFactor_set(this.swigCPtr, this, x);
  }
  
  public void setAbortedDownloadCount(int x)
  {
    abrJNI.State_abortedDownloadCount_set(this.swigCPtr, this, x);
  }
  
  public void setChunkLengthMs(long x)
  {
    abrJNI.State_chunkLengthMs_set(this.swigCPtr, this, x);
  }
  
  /**
   * Hands over the Format's native pointer from Format.getPointer along with the Java object.
   */
  public void addFormat(Format f)
  {
    abrJNI.State_addFormat(this.swigCPtr, this, Format.getPointer(f), f);
  }
  
  public void setPlaying(boolean x)
  {
    abrJNI.State_isPlaying_set(this.swigCPtr, this, x);
  }
  
  public int getCurrentBitrateIdx()
  {
    return abrJNI.State_currentBitrateIdx_get(this.swigCPtr, this);
  }
  
  public void setPlaybackSpeed(double x)
  {
    abrJNI.State_playbackSpeed_set(this.swigCPtr, this, x);
  }
  
  public void setCurrentBitrateIdx(int x)
  {
    abrJNI.State_currentBitrateIdx_set(this.swigCPtr, this, x);
  }
  
  public void setCurrentBufferSizeMs(long x)
  {
    abrJNI.State_currentBufferSizeMs_set(this.swigCPtr, this, x);
  }
  
  public void setSeeking(boolean x)
  {
    abrJNI.State_isSeeking_set(this.swigCPtr, this, x);
  }
  
  public long getCurrentBufferSizeMs()
  {
    return abrJNI.State_currentBufferSizeMs_get(this.swigCPtr, this);
  }
  
  public void setPreviousBitrateIdx(int x)
  {
    abrJNI.State_previousBitrateIdx_set(this.swigCPtr, this, x);
  }
  
  public void setEvaluationCounter(long x)
  {
    abrJNI.State_evaluationCounter_set(this.swigCPtr, this, x);
  }
  
  public int getQualitySwitchCount()
  {
    return abrJNI.State_qualitySwitchCount_get(this.swigCPtr, this);
  }
  
  public void setQualitySwitchCount(int x)
  {
    abrJNI.State_qualitySwitchCount_set(this.swigCPtr, this, x);
  }
  
  public void setLastBufferSizeMs(long x)
  {
    abrJNI.State_lastBufferSizeMs_set(this.swigCPtr, this, x);
  }
  
  public String getTriggerReason()
  {
    return abrJNI.State_triggerReason_get(this.swigCPtr, this);
  }
  
  public void setLastSegmentDownloadMs(long x)
  {
    abrJNI.State_lastSegmentDownloadMs_set(this.swigCPtr, this, x);
  }
  
  public void setMaxBufferSizeMs(long x)
  {
    abrJNI.State_maxBufferSizeMs_set(this.swigCPtr, this, x);
  }
  
  /**
   * Fallback for handles that were never released explicitly. Because release checks for a zero
   * pointer, calling it again after an explicit release is harmless.
   */
  @Override
  protected void finalize()
  {
    release();
  }
  
  public void setNowMs(long x)
  {
    abrJNI.State_nowMs_set(this.swigCPtr, this, x);
  }
  
  public void setPlayheadMs(long x)
  {
    abrJNI.State_playheadMs_set(this.swigCPtr, this, x);
  }
  
  public void setSafeBufferSizeMs(long x)
  {
    abrJNI.State_safeBufferSizeMs_set(this.swigCPtr, this, x);
  }
  
  public void setSeekRangeEndMs(long x)
  {
    abrJNI.State_seekRangeEndMs_set(this.swigCPtr, this, x);
  }
}
