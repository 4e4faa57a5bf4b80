/*
 * Location source for scripts: it listens to GPS and/or network updates and reports each fix to an
 * IEvent as a call string. The providers string chosen at construction picks the providers;
 * startUpdates and stopUpdates register and unregister this object with the LocationManager, and
 * updating records which state is current. Each fix is stored in lastLocation, which bearingTo and
 * distanceTo measure from. Nothing reaches the IEvent until setEventName supplies a name.
 */
package unnamed;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IEvent;

public class LocationReceiver implements IBase, LocationListener {

    public String providers;
    public Context context;
    public LocationManager locationManager;

    public String eventName;

    public IEvent event;
    public Location lastLocation;
    /**
     * Minimum time between updates in milliseconds, passed to every request; 10000 by default.
     */
    public long intervalMs = 10000;
    public boolean updating = false;

    public LocationReceiver(Context context, IEvent event, String providers, String eventName) {
        this.context = context;
        this.event = event;
        // Lowercased so the substring checks in startUpdates match "GPS" as well as "gps".
        this.providers = providers.toLowerCase();
        eventName.toLowerCase();

        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);

    }

    public float bearingTo(float latitude, float longitude) {
        // The target Location is built only to carry the given coordinates.
        Location destinationLocation = new Location("Any");
        destinationLocation.setLatitude(latitude);
        destinationLocation.setLongitude(longitude);

        // With no fix yet, both bearing and distance report 0 rather than failing.
        if (lastLocation != null)
            return lastLocation.bearingTo(destinationLocation);
        else
            return 0;
    }

    public float distanceTo(float latitude, float longitude) {
        Location destinationLocation = new Location("Any");
        destinationLocation.setLatitude(latitude);
        destinationLocation.setLongitude(longitude);

        if (lastLocation != null)
            return lastLocation.distanceTo(destinationLocation);
        else
            return 0;
    }


    /**
     * Accepted and ignored.
     */
    public void setIgnored(String ignored) { }
    @Override
    public void SetId(String id) { }
    public void setEventName(String evn) {
        this.eventName = evn;
    }
    public void setIntervalSeconds(float sec) {
        // Seconds become milliseconds, e.g. 2.5 gives 2500; while updating, the requests are
        // issued again so the new interval applies.
        this.intervalMs = (long)(sec * 1000);
        if (updating) startUpdates();
    }


    public void startUpdates() {
        // Matches by substring, so "gps,network" requests both; a string with neither registers
        // nothing but still sets updating. The minimum distance is 0.
        if (this.providers.indexOf("gps") > -1)
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, intervalMs, 0, this);
        if (this.providers.indexOf("network") > -1)
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, intervalMs, 0, this);
        updating = true;
    }

    public void stopUpdates() {
        locationManager.removeUpdates(this);
        updating = false;
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;

        float lat = (float) location.getLatitude();
        float lon = (float) location.getLongitude();
        String provider = location.getProvider();
        float speed = location.getSpeed();
        float bearing = location.getBearing();
        float altitude = (float) location.getAltitude();
        float accuracy = (float) location.getAccuracy();
        long time = location.getTime();

        // Builds a JavaScript-style object literal with the provider in single quotes, e.g.
        // {latitude:1.5,longitude:2.0,...,provider:'gps',...}.
        String outVals = "{latitude:"+lat+",longitude:"+lon+",speed:"+speed+",bearing:"+bearing+",altitude:"+altitude+",provider:'"+provider+"',accuracy:"+accuracy+",time:"+time+"}";

        if (DebugFlags.enabled) Log.d("nxt", outVals);

        // With eventName "onLoc" the IEvent receives onLoc({latitude:...}); with no name set the
        // fix is only stored.
        if (eventName != null) {
            String evt = eventName + "(" + outVals + ")";
            event.OnEvent(evt);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onProviderDisabled(String provider) { }
}
