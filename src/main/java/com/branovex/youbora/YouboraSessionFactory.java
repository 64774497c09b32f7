/*
 * Hands out a new YouboraSessionController on every createViewComponent call, each carrying the
 * account code and error-reporting flag fixed when the factory was built. The controller argument
 * is not passed on.
 */
package com.branovex.youbora;

import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerViewFactory;
import com.branovex.utils.Logger;

/**
 * Factory which creates Youbora analytics sessions.
 */
class YouboraSessionFactory implements PlayerViewFactory {

  private final String accountCode;
  private final boolean reportErrors;

  YouboraSessionFactory(String accountCode, boolean reportErrors) {
    this.accountCode = accountCode;
    this.reportErrors = reportErrors;
  }

  @Override
  public PlayerViewFactory.PlayerViewListener createViewComponent(PlayerController controller) {
    Logger.debug("YouboraControllerPlugin", "Creating YouboraAnalyticsSession");
    return new YouboraSessionController(accountCode, reportErrors);
  }
}
