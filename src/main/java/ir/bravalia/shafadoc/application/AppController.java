/*
 * Keeps a static reference to the running Application, set in onCreate, so any code can reach the
 * shared Volley queue and the cached lists and settings through getInstance. The queue is created
 * and started on first use, with a disk cache under the app's cache directory. Each request is
 * tagged when it is added, so a screen can cancel just its own requests by tag, or all requests
 * can be cancelled at once.
 */
package ir.bravalia.shafadoc.application;

import android.app.Application;
import android.util.Pair;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

import java.util.List;

import ir.bravalia.shafadoc.Models.CitiesModel;
import ir.bravalia.shafadoc.Models.InsuranceModel;

/**
 * The application: a singleton holding the request queue and the state the screens share
 * (config, cities, insurances).
 */
public class AppController extends Application {
    private static AppController instance;
    private RequestQueue requestQueue;
    public List<CitiesModel> cities;
    public List<InsuranceModel> insurances;
    public boolean confirmMobileNumberOnRegister;
    public boolean rating;
    public String supportTell;
    public List<Pair<String, String>> nodesLinks;
    public int helpCount;
    public String playerId;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static AppController getInstance() {
        return instance;
    }

    public RequestQueue getRequestQueue() {
        // The queue is created on the first request; before that, the two cancel methods do
        // nothing.
        if (requestQueue == null) {
            requestQueue = new RequestQueue(new DiskBasedCache(new File(getCacheDir(), "volley")),
                    new BasicNetwork(new HurlStack()));
            requestQueue.start();
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        request.setTag(tag);
        getRequestQueue().add(request);
    }

    public void removeFromRequestQueue(Object tag) {
        // A screen without a tag (SettingsActivity's getTAG is null) has nothing to cancel.
        if (requestQueue != null && tag != null)
            requestQueue.cancelAll(tag);
    }

    public void removeAllRequests() {
        // A filter that accepts every request cancels them all, whatever their tag.
        if (requestQueue != null)
            requestQueue.cancelAll(request -> true);
    }
}
