/*
 * Stand-in for a third-party sign-in service (such services are not rebuilt here): it refuses every
 * request to bind an account.
 */
package signin;

import org.json.JSONObject;

public class SignInService {

    /**
     * @return whether the account in the request was bound; always false here
     */
    public static boolean bind(JSONObject request) {
        return false;
    }
}
