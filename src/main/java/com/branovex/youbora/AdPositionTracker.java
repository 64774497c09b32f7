/*
 * Reports an ad break position from Q(), starting at UNKNOWN and set from an index of 0, 1 or 2 to
 * PRE, MID or POST.
 */
package com.branovex.youbora;

class AdPositionTracker extends c.f.a.a.a.a_2<Object> {
  private b_2 position = b_2.UNKNOWN;

  AdPositionTracker() {
    super(null);
  }

  @Override
  public b_2 Q() {
    return position;
  }

  /**
   * Any other index keeps the previous position, yet g() still runs.
   */
  void setPosition(int position) {
    switch (position) {
      case 0:
        this.position = b_2.PRE;
        break;
      case 1:
        this.position = b_2.MID;
        break;
      case 2:
        this.position = b_2.POST;
        break;
    }
    g();
  }
}
