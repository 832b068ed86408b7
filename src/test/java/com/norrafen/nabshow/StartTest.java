/*
 * Checks what Controller sets up at start: the custom product with the NAB attendee API and EB
 * proxy favorite sync, a log line from the beacon service, and the pid resource as Model's pid.
 */
package com.norrafen.nabshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pritelor.core.model.Product;
import com.pritelor.ebproxy.favs.EBProxyFavoriteSyncApi;
import com.selbero.azimov.Controller;
import com.selbero.azimov.model.Model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void controllerStartsTheProductItsBeaconsAndTheDatabaseState() {
        Product product = Product.getInstance();
        assertEquals(ProductCustom.class, product.getClass());
        assertTrue(product.getAttendeeApi() instanceof NABAttendeeApi);
        assertTrue(product.getFavoriteSyncApi() instanceof EBProxyFavoriteSyncApi);
        // The beacon delegate's start writes an info line containing "started" under this tag, so
        // the first entry shows start was called.
        assertTrue(ShadowLog.getLogsForTag("GimbalBeaconService").get(0).msg.contains("started"));
        assertEquals(Controller.getContext().getString(R.string.pid), Model.getPid());
    }
}
