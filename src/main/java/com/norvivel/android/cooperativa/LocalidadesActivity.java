/*
 * Shows the cooperative's locations as markers on a Google map. onCreate asks the map fragment for
 * its map. onMapReady stores it in mMap, centres the camera and sends a GET for the coordinate
 * list, and responseListener passes the reply to parseXml. parseXml adds one marker per entry,
 * then calls getmyloc to show the user's position, which asks for location permission when none is
 * granted. mMap must be set before parseXml runs; this holds because the request is sent only from
 * onMapReady, after the assignment.
 */
package com.norvivel.android.cooperativa;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.collection.ArrayMap;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.norvivel.android.cooperativa.Utility.BaseURLClass;

import github.nisrulz.optimushttp.HttpReq;
import github.nisrulz.optimushttp.OptimusHTTP;

import java.util.ArrayList;

import stleary.org.json.JSONArray;
import stleary.org.json.JSONException;

public class LocalidadesActivity extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Null until onMapReady; every later use comes from code started there.
     */
    private GoogleMap mMap;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_localidades);
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        mapFragment.getMapAsync(this);
    }
    /**
     * Each array element needs numeric latitud and longitud and a contenido value. The marker
     * title is contenido with the literal <p> and </p> removed, so "<p>Main office</p>" becomes
     * "Main office", while a tag with attributes stays. A missing or non-numeric field throws at
     * that element: markers already added remain, and getmyloc is not reached.
     */
    public void parseXml(String data) throws JSONException {
        final JSONArray array = new JSONArray(data);
        Log.d("jsonLoc", String.valueOf(array));
        for (int i = 0 ; i < array.length() ; i++){
            LatLng latLng = new LatLng(array.getJSONObject(i).getDouble("latitud"), array.getJSONObject(i).getDouble("longitud"));
            String content = String.valueOf(array.getJSONObject(i).get("contenido")).replace("<p>", "");
            content = content.replace("</p>", "");
            mMap.addMarker(new MarkerOptions().position(latLng).title(content));
        }
        getmyloc();
    }
    public void getmyloc(){
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Asks for both permissions when neither one is granted. The answer comes back through
            // onRequestPermissionsResult, which runs this check again only once one is granted.
            ActivityCompat.requestPermissions(this, permissions, requestcode);
            return;
        }
        // Reached once at least one of the two location permissions is granted, which this map
        // call requires.
        mMap.setMyLocationEnabled(true);
    }
    /**
     * requestcode is sent with the request; onRequestPermissionsResult does not compare it.
     */
    String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION};
    int requestcode = 0;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Turns the location layer on if the coarse location (permissions[0], which any grant
        // includes) was granted. A denial is not asked again.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            getmyloc();
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    /**
     * Moves the camera to the initial position and requests the location markers
     * once the map is ready to be used.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Fixed starting centre at zoom 8; the markers added later do not move the camera.
        LatLng startPosition = new LatLng(18.1495608, -66.3668536);

        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(startPosition, 8));
        // The coop number sits between fixed path segments under baseURL, so the coordinate list
        // fetched depends on BaseURLClass.baseCoopNum.
        String URL = BaseURLClass.baseURL + "/mobile099/service/maps/"+BaseURLClass.baseCoopNum+"/coords";

        ArrayMap<String,String> params = new ArrayMap<String,String>();

        OptimusHTTP optimusHTTP = new OptimusHTTP(this);
        optimusHTTP.setConnectTimeout(30000);
        optimusHTTP.setReadTimeout(30000);
        optimusHTTP.enableDebugging();
        optimusHTTP.setMethod(OptimusHTTP.METHOD_GET);

        //Create a Request Queue
        ArrayList<HttpReq> requests = new ArrayList<>();

        try {
            HttpReq httpReq = optimusHTTP.makeRequest(URL, params, responseListener);
            if(null!=httpReq)
                requests.add(httpReq);
        }catch (Exception e){
            e.printStackTrace();
        }

    }


    /**
     * onFailure only prints the response, so the map keeps its starting view with no markers. The
     * same happens when parseXml throws on the first element.
     */
    private final OptimusHTTP.ResponseListener responseListener = new OptimusHTTP.ResponseListener() {
        @Override
        public void onSuccess(String response) {
            System.out.println(response);
            try {
                parseXml(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onFailure(String response) {
            System.out.println(response);
        }
    };
}
