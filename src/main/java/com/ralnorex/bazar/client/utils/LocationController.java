/*
 * Keeps one process-wide controller that listens for GPS fixes and forwards each fix and each GPS
 * on/off change to registered listeners. createInstance builds it once; the constructor starts
 * continuous GPS updates. When the device has a GPS provider that is switched off, it also offers
 * a dialog that opens the location settings. getLastAvailableLocation and requestSingleLocation
 * fall back on the network and passive providers. The single requests share this listener, so
 * their fixes reach the same listeners, while the provider callbacks ignore every provider but
 * GPS. getInstance returns null until createInstance has run.
 */
package com.ralnorex.bazar.client.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class LocationController implements LocationListener
{
    public interface ILocationChangeListener
    {
        public void onLocationChanged(Location location);
        public void onConnectEvent(boolean isOnline);
    }

    private List<ILocationChangeListener> locationChangeListenerList;

    /**
     * Continuous GPS updates arrive at most every 3000 ms and only after a move of at least 1
     * metre.
     */
    private static final long MINIMUM_TIME_BETWEEN_UPDATES = 3000;
    private static final float MINIMUM_DISTANCE_CHANGE_FOR_UPDATES = 1.0f;// metres
    Context context;

    public static LocationController instance=null;

    public static void createInstance(final Context context)
    {
        // Only the first call builds the controller; later calls, even with another context,
        // return without effect.
        if (instance==null)
        {
            instance=new LocationController(context);
            instance.locationChangeListenerList=new ArrayList<ILocationChangeListener>();
            // getting GPS status
            boolean isGPSEnabled = instance.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // Offer to open location settings if GPS exists but is disabled
            if (!isGPSEnabled)
            {
                // getProviders(false) lists providers whether or not they are enabled, so the
                // dialog appears only when GPS exists but is switched off.
                List<String> providers=instance.locationManager.getProviders(false);
                if (providers.contains(LocationManager.GPS_PROVIDER))
                {
                    try
                    {
                        // The dialog uses the passed context rather than the stored application
                        // context, since a dialog needs a window to attach to; the catch keeps a
                        // failure here from stopping creation.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage("Для полноценной работы с картой, необходимо включить функцию определение местоположения. Открыть страницу настроек местоположения?")
                                .setTitle("Определение местоположения");
                        builder.setPositiveButton("Да",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        instance.turnGPSOnOff(context);
                                    }
                                });
                        builder.setNegativeButton("Нет",null);
                        builder.show();
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }

        }
    }
    public static LocationController getInstance() { return instance;}

    public LocationController(Context context)
    {
        // The application context, so the static instance does not keep an Activity alive.
        this.context=context.getApplicationContext();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Without a location manager no updates are requested, and every later use of it sits
        // inside a try block that prints and swallows the failure.
        if (locationManager != null)
            enableUpdates(true);
    }

    /**
     * Enabling removes this listener before requesting, so a repeated enable leaves one continuous
     * GPS request; a failing request, for instance without location permission, is only printed.
     */
    void enableUpdates(boolean isEnable)
    {
        if(isEnable)
        {
            try
            {
                locationManager.removeUpdates(this);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }

            try
            {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MINIMUM_TIME_BETWEEN_UPDATES, MINIMUM_DISTANCE_CHANGE_FOR_UPDATES, this);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }

        }
        else
        {
            try
            {
                locationManager.removeUpdates(this);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    protected LocationManager locationManager;

    private void turnGPSOnOff(Context context)
    {
        try {
            final Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            context.startActivity(myIntent);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Tries GPS, then network, then passive, keeping the first non-null cached fix; null means
     * none of the three had one or every lookup failed.
     */
    public Location getLastAvailableLocation()
    {
        Location result=null;
        try
        {
            result = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        if (result==null)
        {
            try
            {
                result = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }

        if (result==null)
        {
            try
            {
                result = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }



        return result;
    }

    /**
     * GPS gets no single request: with the same listener it would replace the continuous GPS
     * request that enableUpdates made, and later fixes would be lost.
     */
    public void requestSingleLocation()
    {
        try
        {
            // Callbacks are delivered on the calling thread's looper; a failure for one provider
            // does not stop the request to the next.
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this,
                    Looper.myLooper());
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        try
        {
            locationManager.requestSingleUpdate(LocationManager.PASSIVE_PROVIDER, this,
                    Looper.myLooper());
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

    }

    /**
     * Throws IndexOutOfBoundsException for an index outside the list.
     */
    public ILocationChangeListener getLocationChangeListener(int i)
    {
        return locationChangeListenerList.get(i);
    }

    public void addLocationChangeListener(ILocationChangeListener locationChangeListener)
    {
        // A repeated registration is ignored, so one listener never receives the same event twice.
        if (!locationChangeListenerList.contains(locationChangeListener))
        {
            locationChangeListenerList.add(locationChangeListener);
        }
    }

    public void removeLocationChangeListener(ILocationChangeListener locationChangeListener)
    {
        locationChangeListenerList.remove(locationChangeListener);
    }

    @Override
    public void onLocationChanged(Location location)
    {
        // Each listener's exception is caught, so one failing listener does not keep the fix from
        // the rest.
        for(int i=0;i<locationChangeListenerList.size();i++)
        {
            try
            {
                locationChangeListenerList.get(i).onLocationChanged(location);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderDisabled(String provider)
    {
        // The single requests of other providers share this listener; only GPS is reported.
        if (!LocationManager.GPS_PROVIDER.equals(provider))
            return;
        // The toast uses the stored application context, so it works without an activity.
        Toast.makeText(context,"GPS приемник отключен",Toast.LENGTH_LONG).show();
        for(int i=0;i<locationChangeListenerList.size();i++)
        {
            try
            {
                locationChangeListenerList.get(i).onConnectEvent(false);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onProviderEnabled(String provider) {

        if (!LocationManager.GPS_PROVIDER.equals(provider))
            return;
        Toast.makeText(context,"GPS приемник задействован",Toast.LENGTH_LONG).show();
        for(int i=0;i<locationChangeListenerList.size();i++)
        {
            try
            {
                locationChangeListenerList.get(i).onConnectEvent(true);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
}
