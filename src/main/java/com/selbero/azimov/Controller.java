/*
 * Starts the application. onCreate first records the application as the global context, then
 * builds the class named by the package name plus ".ProductCustom" through reflection. It hands
 * itself to that product's initBeaconServices hook and then initializes the database. The context
 * comes first because Settings, BasePrefs and the product reach it through getContext. Each beacon
 * service the product registers is kept in a list and started immediately.
 */
package com.selbero.azimov;

import android.app.Application;
import android.content.Context;

import com.pritelor.core.model.Product;
import com.selbero.azimov.interfaces.BeaconServiceManager;
import com.selbero.azimov.model.Database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The application: creates the app's product, starts the beacon services it registers and
 * initializes the database state.
 */
public class Controller extends Application implements BeaconServiceManager
{
    private static final String PRODUCT_CLASS = ".ProductCustom";

    private static Context sContext;

    private final List<BeaconService> mBeaconServices = new ArrayList<>();

    public static Context getContext()
    {
        return sContext;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set before the product is built, since anything it runs may read settings or prefs
        // through getContext.
        sContext = this;

        try
        {
            // the product's constructor and its beacon hook are protected
            Constructor<?> constructor = Class.forName(getPackageName() + PRODUCT_CLASS).getDeclaredConstructor(Context.class);
            constructor.setAccessible(true);
            Product product = (Product) constructor.newInstance(this);
            Method initBeaconServices = Product.class.getDeclaredMethod("initBeaconServices", BeaconServiceManager.class);
            initBeaconServices.setAccessible(true);
            initBeaconServices.invoke(product, this);
        }
        catch (ReflectiveOperationException e)
        {
            // Any reflective failure stops the app, because nothing can run without a product.
            throw new IllegalStateException("No product in " + getPackageName(), e);
        }

        // Runs after the product exists, so Product.getInstance is already set for the database
        // code.
        Database.init(this);
    }

    @Override
    public void addService(BeaconService service)
    {
        mBeaconServices.add(service);
        // Each service starts as soon as it is added, with the application as its context.
        service.start(this);
    }
}
