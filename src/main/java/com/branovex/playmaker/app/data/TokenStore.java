/*
 * Contract for saving, reading and deleting a token together with its username.
 */
package com.branovex.playmaker.app.data;

interface TokenStore {
    public void deleteToken() throws Exception;
    public String getToken();
    public String getUsername();
    public void storeToken(String token, String username) throws Exception;
}
