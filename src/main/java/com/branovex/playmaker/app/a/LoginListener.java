/*
 * Relays a successful CMS login to ServiceBindings.onLogin; other AbstractCmsServiceListener
 * events keep their inherited behavior.
 */
package com.branovex.playmaker.app.a;

import com.branovex.playmaker.app.data.AbstractCmsServiceListener;

class LoginListener extends AbstractCmsServiceListener {
    final ServiceBindings bindings;

    LoginListener(ServiceBindings serviceBindings) {
        this.bindings = serviceBindings;
    }

    @Override
    public void onLoginSuccess() {
        bindings.onLogin();
    }
}
