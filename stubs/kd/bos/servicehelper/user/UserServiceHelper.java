/*
 * Stand-in of the kd.bos platform: the user services.
 */
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserServiceHelper {

    public static long getCurrentUserId() {
        return RequestContext.getOrCreate().getCurrUserId();
    }
}
