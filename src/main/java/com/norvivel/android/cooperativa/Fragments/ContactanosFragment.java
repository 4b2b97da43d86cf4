/*
 * Lists the cooperative's contacts. When the contactos_coop string resource holds text, it is
 * parsed as a JSON array and shown at once without using the network. Otherwise a non-cancellable
 * progress dialog is shown, the network is checked, and conectAPI downloads a JSON file that
 * parsexml turns into the adapter's data. The progress dialog is dismissed by parsexml, by the
 * last failed retry, or by onDestroy.
 */
package com.norvivel.android.cooperativa.Fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;

import com.norvivel.android.cooperativa.Adapters.ContactFragmentAdapter;
import com.norvivel.android.cooperativa.MainActivity;
import com.norvivel.android.cooperativa.NewLoginActivity;
import com.norvivel.android.cooperativa.R;
import com.norvivel.android.cooperativa.Utility.BaseURLClass;
import com.norvivel.android.cooperativa.Utility.CheckNetwork;
import com.norvivel.android.cooperativa.Utility.RequestFailure;

import github.nisrulz.optimushttp.HttpReq;
import github.nisrulz.optimushttp.OptimusHTTP;

import java.util.ArrayList;

import stleary.org.json.JSONArray;
import stleary.org.json.JSONException;

public class ContactanosFragment extends Fragment {


    ListView listView;
    MainActivity mainActivity;
    /**
     * Holds only the downloaded array; on the resource path the array goes straight to the
     * adapter.
     */
    JSONArray data;
    ContactFragmentAdapter adapter;
    /**
     * Created only on the download path, so it is null when the contacts come from the resource;
     * onDestroy checks for null before dismissing it.
     */
    ProgressDialog progressDialog;
    RequestFailure requestFailure = new RequestFailure();


    @Override
    public void onAttach(Context context) {
        // The host must be MainActivity. The title is set here and in onResume, so it comes back
        // with the fragment.
        mainActivity=(MainActivity) context;
        mainActivity.tooltitle.setText("Contactos");
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        mainActivity=(MainActivity)getActivity();
        mainActivity.tooltitle.setText("Contactos");
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View view=inflater.inflate(R.layout.fragment_contactanos, container, false);

        listView=(ListView)view.findViewById(R.id.contactFragListView);
        adapter=new ContactFragmentAdapter(getActivity());
        listView.setAdapter(adapter);

        String jsonCoop=getString(R.string.contactos_coop);

        // A non-empty resource skips both the progress dialog and the request.
        if(jsonCoop!=null&&!jsonCoop.isEmpty()){
            JSONArray contactos = new JSONArray(jsonCoop);
            adapter.setData(contactos);

        }else {

            // The progress dialog exists only on the download path; parsexml, or a request that
            // keeps failing, dismisses it.
            progressDialog=new ProgressDialog(getActivity());
            progressDialog.setMessage("Un momento..");
            progressDialog.setCancelable(false);
            progressDialog.show();

            //check network
            if(!CheckNetwork.isInternetAvailable(getActivity())){

                // If the activity is finishing, no alert is built and the progress dialog is left
                // for onDestroy to close. Otherwise Ok opens the login screen and finishes
                // MainActivity.
                if (mainActivity.isFinishing()) {
                } else {

                    AlertDialog alertDialog = new AlertDialog.Builder(mainActivity)
                            .setMessage("No tiene conexión al Internet")
                            .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent intent =new Intent(mainActivity,NewLoginActivity.class);
                                    startActivity(intent);
                                    mainActivity.finish();
                                }
                            }).setCancelable(false).show();
                }
            }else {
                conectAPI();
            }
        }

        return view;
    }

    //CONVERT STRING TO JSON-ARRAY==================================================
    public void parsexml(String xml){
        // Line breaks are stripped, and the rest of the body must be JSON array text.
        xml=xml.replace("\n","");
        try {
            data=new JSONArray(xml);
            adapter.setData(data);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Runs whether or not parsing succeeds, so the dialog closes after any response,
            // parsed or not.
            progressDialog.dismiss();
        }
    }


    //OPTIMUSHTTP========================================================================
    private final OptimusHTTP.ResponseListener responseListener = new OptimusHTTP.ResponseListener() {
        @Override
        public void onSuccess(String response) {
            // success
            System.out.println(response);
            // No catch is needed here because parsexml handles its own JSONException.
            parsexml(response);
        }

        @Override
        public void onFailure(String failureMessage) {
            // The dialog stays up across retries and is dismissed only when retry returns false.
            if (requestFailure.retry(getActivity())) {
                conectAPI();
            } else {
                progressDialog.dismiss();
                RequestFailure.show(getActivity());
            }
            System.out.println(failureMessage);
        }
    };

    public void conectAPI(){
        // The file path is built from the base URL and the cooperative number. Nothing about the
        // member is sent, and no header map is set.
        String url = BaseURLClass.baseURL+"/mobile"+BaseURLClass.baseCoopNum+"/js/hdc/info_json.js";

        // An empty parameter map, so the GET carries no query parameters.
        ArrayMap<String ,String> amap=new ArrayMap<>();

        //Build HttpRequest and Call Caller
        OptimusHTTP  caller;
        // Create new Caller Instance
        caller=new OptimusHTTP(getActivity());
        caller.setConnectTimeout(30000);
        caller.setReadTimeout(30000);
        caller.enableDebugging();
        caller.setMethod(OptimusHTTP.METHOD_GET);

// Request ID Control
        ArrayList<HttpReq> lst_req = new ArrayList<>();

// Make Request
        try {
            // An exception here is only logged, which leaves the progress dialog showing until
            // onDestroy.
            HttpReq req = caller.makeRequest(url,amap, responseListener);
            if(req!=null) lst_req.add(req);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        // The null check covers the resource path, where no dialog exists. A dialog still showing
        // is closed here, so it does not outlive the fragment.
        if (progressDialog!=null&&progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
}
