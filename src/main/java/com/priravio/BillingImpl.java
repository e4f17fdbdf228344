/*
 * Keeps the catalog of paid map features and bundles, and decides whether each one is purchased,
 * enabled or needs a fresh data file. SkuInit fills skuList in the same order as feature_names,
 * and fills bundList and the fib index lists in the order of bundle_names. A feature's position is
 * therefore its index everywhere, including the shared OFRM.Purchased, Features and
 * Features_Disabled arrays. initialize must run first: it builds the catalog and connects a Play
 * billing client whose setup callback queries product details. rePurposeFeaturesAndBundles turns
 * bundle purchases into per-feature flags. CheckAndDownloadFeature compares a version text file
 * under OFRM.Path with the server's version and downloads the feature database through
 * OFRM.network_cmd when they differ.
 */
package com.priravio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.priravio.classes.InApp_Items;
import com.priravio.inapp.Purchase;
import com.priravio.views.GLMapView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as the PurchasesUpdatedListener of the billing client built in initialize, so purchase
 * updates from Play arrive at onPurchasesUpdated.
 */
public class BillingImpl implements PurchasesUpdatedListener {
    /**
     * Null until initialize runs; AskServerPurchases needs it, so it must not be called before
     * initialize.
     */
    private BillingClient billingClient;

    public boolean purchasing = false;
    public boolean purchasing_error = false;
    public boolean iHelper_ready = false;
    /**
     * Set to true by CheckAndDownloadFeature when PrepareFeatureDB_key fails; nothing in this
     * class resets it.
     */
    public boolean encoding_problem = false;

    /**
     * Stored by initialize and used later for the internet check and for string resources, so the
     * download methods need initialize to have run.
     */
    public Context Ctx;

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    /**
     * One entry per feature, with its index equal to the feature's index in feature_names; SkuInit
     * clears and refills it.
     */
    public ArrayList<InApp_Items> skuList = new ArrayList<>();
    /**
     * Holds the three bundles in the order ultimate, city, topo, which must match bundle_names and
     * the lists in fib.
     */
    public ArrayList<InApp_Items> bundList = new ArrayList<>();
    // features indexes in bundles
    ArrayList<ArrayList<Integer>> fib = new ArrayList<ArrayList<Integer>>();

    /**
     * The position of a name here is the feature index used by skuList, fib and the OFRM flag
     * arrays. A new feature must be added at the same position in SkuInit and in the resource
     * title arrays. For example, bg_dem is at index 9.
     */
    ArrayList<String> feature_names = new ArrayList<String>(Arrays.asList("bg_base_map",
            "bg_routing_3d_sub_10lv",
            "bg_topo_map_sub_20lv",
            "bg_public_transport",
            "bg_tts_spoken_street_navigation",
            "bg_tts_spoken_numbers_roaming",
            "bg_police_cam_sub",
            "bg_vis_buildings_points",
            "bg_vis_buildings_contour",
            "bg_dem",
            "bg_paid_parking_zones",
            "advanced_city_routing",
            "feature_jcv",
            "feature_lane_assist",
            "bg_iso_lines"
    ));

    /**
     * Index i here must name the same bundle as bundList.get(i) and fib.get(i).
     */
    ArrayList<String> bundle_names = new ArrayList<String>(Arrays.asList("bg_ultimate_bundle_50lv",
            "bg_city_bundle_20lv",
            "bg_topo_map_bundle_40lv"
    ));

    /**
     * Appends a feature item that starts not purchased and not enabled, with filesize 0. Calls
     * must come in feature_names order, because later code treats a skuList position as a feature
     * index.
     */
    void AddToSkuList(String ID, Integer icon_id, String filelocal, String title, String descr, String price, boolean subs, boolean notimpl, String relates){
        InApp_Items t = new InApp_Items();
        t.skuId = ID;
        t.icon_id = icon_id;
        t.filename = filelocal;//local filename
        t.title = title;
        t.description = descr;
        t.price = price;
        t.purchased = false;
        t.enabled = false;
        t.filesize = 0;
        t.is_subs = subs;
        t.not_implemented = notimpl;
        // An empty relates string matches no name, so relation becomes -1 and
        // getFeatureIndexByName writes a debug log line.
        t.relation = getFeatureIndexByName(relates);//related to the feature
        skuList.add(t);

        // Only features that own a local data file are registered in OFRM.filenames; for example,
        // "basemap.sqlite3" is registered but bg_dem's empty name is not.
        if (!filelocal.equals(""))
            OFRM.filenames.add(filelocal);
    }

    /**
     * Appends a bundle item with the same starting flags as a feature but no relation; which
     * features it unlocks is kept separately in fib.
     */
    void AddToBundList(String ID, Integer icon_id, String filelocal, String title, String descr, String price, boolean subs){
        InApp_Items t = new InApp_Items();
        t.skuId = ID;
        t.icon_id = icon_id;
        t.filename = filelocal;//local filename
        t.title = title;
        t.description = descr;
        t.price = price;
        t.purchased = false;
        t.enabled = false;
        t.filesize = 0;
        t.is_subs = subs;
        bundList.add(t);
    }


    /**
     * Linear search that returns the first matching position, for example 9 for "bg_dem". An
     * unknown or empty name logs a debug line and returns -1.
     */
    public int getFeatureIndexByName(String name){
        int res;
        for (int ii = 0; ii<feature_names.size(); ii++){
            if (feature_names.get(ii).equals(name)) {
                res = ii;
                return res;
            }
        }
        Log.d(OFRM.TAG, "NOT GOOD+ " + name);
        return -1;//feature not found
    }

    /**
     * Same linear search over bundle_names, without logging; for example "bg_city_bundle_20lv"
     * gives 1 and an unknown name gives -1.
     */
    public int getBundleIndexByName(String name){
        int res;
        for (int ii = 0; ii<bundle_names.size(); ii++){
            if (bundle_names.get(ii).equals(name)) {
                res = ii;
                return res;
            }
        }
        return -1;//bundle not found
    }

    /**
     * Builds the bundle-to-feature index lists first, then the feature and bundle catalogs from
     * string resources. The feature_titles and feature_descr arrays need at least 14 entries and
     * the bundle arrays at least 3, or the indexing below throws ArrayIndexOutOfBoundsException.
     */
    public void SkuInit(Context ctx){
        skuList.clear();

        //FEATURES IN BUNDLES/
        //DO NOT CHANGE ORDER/ to avoid index broken.
        Integer[] fIB_indexes2 = { getFeatureIndexByName("bg_vis_buildings_points"),
                getFeatureIndexByName("bg_vis_buildings_contour"),
                getFeatureIndexByName("bg_paid_parking_zones"),
                getFeatureIndexByName("feature_lane_assist"),
                getFeatureIndexByName("feature_jcv"),
                getFeatureIndexByName("bg_routing_3d_sub_10lv")
        };
        // Arrays.asList returns a fixed-size view, so it is copied into a real ArrayList, the type
        // fib stores.
        List<Integer> fib_list2 = Arrays.asList(fIB_indexes2);
        ArrayList<Integer> fib_al2 = new ArrayList<>(fib_list2);
        //BUN - TOPO - [topo, iso, dem, advanced city routing, routing 3d]
        Integer[] fIB_indexes = { getFeatureIndexByName("bg_topo_map_sub_20lv"),
                getFeatureIndexByName("bg_iso_lines"),
                getFeatureIndexByName("bg_dem"),
                getFeatureIndexByName("advanced_city_routing"),
                getFeatureIndexByName("bg_routing_3d_sub_10lv")
        };
        List<Integer> fib_list1 = Arrays.asList(fIB_indexes);
        ArrayList<Integer> fib_al1 = new ArrayList<>(fib_list1);
        //BUN - ULTIMATE - all features
        Integer[] fIB_indexes3 = { getFeatureIndexByName("bg_vis_buildings_points"),
                getFeatureIndexByName("bg_vis_buildings_contour"),
                getFeatureIndexByName("bg_paid_parking_zones"),
                getFeatureIndexByName("feature_lane_assist"),
                getFeatureIndexByName("feature_jcv"),
                getFeatureIndexByName("advanced_city_routing"),
                getFeatureIndexByName("bg_topo_map_sub_20lv"),
                getFeatureIndexByName("bg_iso_lines"),
                getFeatureIndexByName("bg_dem"),
                getFeatureIndexByName("bg_public_transport"),
                getFeatureIndexByName("bg_tts_spoken_street_navigation"),
                getFeatureIndexByName("bg_tts_spoken_numbers_roaming"),
                getFeatureIndexByName("bg_police_cam_sub"),
                getFeatureIndexByName("bg_routing_3d_sub_10lv")
        };
        List<Integer> fib_list3 = Arrays.asList(fIB_indexes3);
        ArrayList<Integer> fib_al3 = new ArrayList<>(fib_list3);

        // order matches bundList: ultimate, city, topo
        fib.add(fib_al3);
        // fib index 1 is the city bundle: building points and contours, parking zones, lane
        // assist, jcv and 3D routing.
        fib.add(fib_al2);
        // fib index 2 is the topo bundle: topo map, iso lines, DEM, advanced city routing and 3D
        // routing.
        fib.add(fib_al1);


        // The feature titles and descriptions skip the base map, so s_titles[k] belongs to feature
        // index k+1; for example, s_titles[8] belongs to bg_dem at index 9.
        String   [] s_titles =  ctx.getResources().getStringArray(R.array.feature_titles);
        String [] s_descr =  ctx.getResources().getStringArray(R.array.feature_descr);

        // Bundle titles and descriptions 0 to 2 follow bundList order: ultimate, city, topo.
        String   [] s_list =  ctx.getResources().getStringArray(R.array.bund_titles);
        String [] s_list_d =  ctx.getResources().getStringArray(R.array.bund_descr);

        //synchronized features (same order as in feature_names)

        skuList.clear();

        // The base map sits at index 0 with no title, a price of "0", no subscription flag and no
        // relation.
        AddToSkuList("bg_base_map",                             0, "basemap.sqlite3",          "", "", "0", false, false, "");

        // The only entry with an icon drawable; it is a subscription without a data file.
        AddToSkuList("bg_routing_3d_sub_10lv",         R.drawable.inapp_cm_bg, "", s_titles[0], s_descr[0], "10 BGN", true, false, "");//3d routing

        AddToSkuList("bg_topo_map_sub_20lv",                     0, "topo.sqlite3",                           s_titles[1], s_descr[1], "20 BGN", true, false,"");

        // Marked not implemented, so rePurposeFeaturesAndBundles enables the item but leaves its
        // OFRM flags unset, even though the ultimate bundle lists it.
        AddToSkuList("bg_public_transport",                    0, "", s_titles[2], s_descr[2],"10 BGN", true ,true, "bg_routing_3d_sub_10lv");//not ready

        AddToSkuList("bg_tts_spoken_street_navigation",        0, "", s_titles[3], s_descr[3], "5 BGN", false, false, "bg_routing_3d_sub_10lv");

        AddToSkuList("bg_tts_spoken_numbers_roaming",          0, "", s_titles[4], s_descr[4], "5 BGN", false, false, "bg_routing_3d_sub_10lv");

        AddToSkuList("bg_police_cam_sub",                      0, "speed.sqlite3",           s_titles[5], s_descr[5],"10 BGN", true ,false,"");

        AddToSkuList("bg_vis_buildings_points",                0, "pblocks.sqlite3",           s_titles[6], s_descr[6], "3 BGN", false , false,"");
        AddToSkuList("bg_vis_buildings_contour",               0, "blocks.sqlite3",            s_titles[7], s_descr[7], "3 BGN", false , false,"");

        // Has no data file, so CheckFeatureShouldDownload returns false for it without a version
        // check.
        AddToSkuList("bg_dem",                                 0, "",                   s_titles[8], s_descr[8], "15 BGN", false ,false,"");

        AddToSkuList("bg_paid_parking_zones",                  0, "zones.sqlite3",                s_titles[9], s_descr[9], "2 BGN", false ,false,"");

        AddToSkuList("advanced_city_routing",                  0, "",                   s_titles[10], s_descr[10], "10 BGN", false ,false, "bg_routing_3d_sub_10lv");

        AddToSkuList("feature_jcv",                            0, "jcv.sqlite3",                s_titles[11], s_descr[11], "5 BGN", false ,false, "bg_routing_3d_sub_10lv");

        AddToSkuList("feature_lane_assist",                    0, "",             s_titles[12], s_descr[12], "5 BGN", false ,false, "bg_routing_3d_sub_10lv");

        AddToSkuList("bg_iso_lines",                           0, "iso.sqlite3",                   s_titles[13], s_descr[13], "15 BGN", false ,false,"");


        // Cleared before refilling so repeated calls do not duplicate bundles; all three are
        // subscriptions with no data file.
        bundList.clear();
        AddToBundList("bg_ultimate_bundle_50lv",    0,         "",s_list[0],s_list_d[0],    "50 BGN", true);

        AddToBundList("bg_city_bundle_20lv",    0,         "",s_list[1],s_list_d[1],    "20 BGN", true);

        AddToBundList("bg_topo_map_bundle_40lv",    0,         "",s_list[2],s_list_d[2],    "40 BGN", true);
    }

    /**
     * Order matters: the catalog is built before the billing client connects, so the setup
     * callback always finds skuList and bundList filled. startConnection returns at once and the
     * callbacks run later.
     */
    public void initialize(Context ctx){
        Ctx = ctx;
        SkuInit(ctx);
        dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        // setListener(this) sends purchase updates to onPurchasesUpdated; enablePendingPurchases
        // lets the client report purchases that are still pending.
        billingClient = BillingClient.newBuilder(ctx)
                .enablePendingPurchases()
                .setListener(this).build();

        //setting up a connection to Google Play
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The response code in billingResult is not read, so the product query starts on
                // every setup callback.
                OFRM.Log("NEWBIL: BILLING SETUP FINISHED");

                AskServerPurchases();
            }
            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect is only logged; this code makes no new connection attempt.
                OFRM.Log("NEWBIL: BILLING SERVICE DISCONNECTED");
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List list) {
        OFRM.Log("NEWBIL: ONPURCHASEUPDATED");
    }
    /**
     * Builds a query for one subscription product and sends it asynchronously through
     * billingClient. The response listener has an empty body, so the returned details change no
     * state.
     */
    public void AskServerPurchases(){
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                List.of(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId("product_id_example")
                                                .setProductType(BillingClient.ProductType.SUBS)
                                                .build()))
                        .build();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         List<ProductDetails> productDetailsList) {
                    }
                }
        );
    }


    /**
     * Maps the sku to its feature index and scans the fib list of each purchased bundle, returning
     * true at the first match. For example, bg_dem (index 9) is in the ultimate and topo lists but
     * not the city list, so with only the city bundle purchased the result is false.
     */
    public boolean isPurchasedFromBundle(String sku){
        boolean res = false;
        int item_index = getFeatureIndexByName(sku);
        for (int ii = 0; ii < bundList.size(); ii++){
            if (bundList.get(ii).purchased){
                for (int jj = 0; jj < fib.get(ii).size(); jj++){
                    // The Integer from the list is unboxed because item_index is an int, so this
                    // compares values, not references.
                    if (item_index == fib.get(ii).get(jj)) {
                        res = true;
                        return res;
                    }
                }
            }
        }
        return res;
    }

    /**
     * Returns the purchased flag, not the enabled flag, of the first skuList item whose id equals
     * feature (compareTo == 0). An unknown id gives false.
     */
    public boolean issFeatureEnabled(String feature) {
        int loop_to = skuList.size();
        boolean res = false;

        for (int ii = 0; ii<loop_to; ii++){
            if (skuList.get(ii).skuId.compareTo(feature) ==0) {
                res = skuList.get(ii).purchased;
                return res;
            }
        }
        return res;
    }
    /**
     * True only when the matching item is purchased and its filename exists according to
     * OFRM.FileExists; an unknown id gives false.
     */
    public boolean isFeatureDownloaded(String feature) {
        int loop_to = skuList.size();
        boolean res = false;
        boolean filereal = false;

        for (int ii = 0; ii<loop_to; ii++){
            if (skuList.get(ii).skuId.compareTo(feature) ==0) {
                res = skuList.get(ii).purchased;
                filereal = OFRM.FileExists(skuList.get(ii).filename);
                res &= filereal;
                return res;
            }
        }
        return res;
    }

    /**
     * For each purchased bundle, marks every feature in its fib list as enabled in skuList and,
     * for implemented ones, sets OFRM.Purchased and OFRM.Features. It only sets flags; features of
     * bundles that are not purchased keep whatever values they had.
     */
    public void rePurposeFeaturesAndBundles(){
        InApp_Items t;
        for (int i=0; i<bundList.size(); i++) {
            t = new InApp_Items();
            t = bundList.get(i);
            if (t.purchased) {
                //unlock features from bundle
                for (int i2 = 0; i2 < fib.get(i).size(); i2++){
                    // The value is both a skuList index and a feature index because skuList
                    // follows feature_names order; a -1 here would make skuList.get throw.
                    int val = fib.get(i).get(i2);//value is the index of skuList
                    InApp_Items t2 = skuList.get(val);
                    t2.enabled = true;

                    // Looking the name up again gives the same number as val, since both come from
                    // the shared order.
                    int feature_index = getFeatureIndexByName(t2.skuId);
                    if (!t2.not_implemented) {
                        OFRM.Purchased[feature_index] = true;
                        OFRM.Features[feature_index] = true;
                        // A disabled feature stays purchased but turned off: Purchased remains
                        // true while Features goes back to false.
                        if (OFRM.Features_Disabled[feature_index]){
                            OFRM.Features[feature_index] = false;//If we have features disabled
                        }
                        Log.d(OFRM.TAG, "Feature " + feature_names.get(feature_index) + " is enabled by bundle " + t.title);
                    }
                }
            }
        }
    }
    ProgressDialog dialog_download;

    private DownloadManager dm;
    private long enqueue;

    String localtmpfile = "";
    String localfile = "";
    public boolean Downloaded = false;
    public boolean Downloading = false;

    // Payload verification is not implemented; every payload is accepted
    boolean verifyDeveloperPayload(Purchase p){
        p.getDeveloperPayload();
        return true;
    }

    //Local feature version files
    public void deleteLocalFeatureVersion(String domain, String feature){
        try
        {
            File file = new File(OFRM.Path+"/","feature_" + domain + "_" + feature + ".txt");
            if (file.exists()){
                file.delete();
            }
        }catch (Exception ex){}
    }
    /**
     * Overwrites the version file with content followed by a line break. Exceptions are swallowed,
     * so the caller is not told when the write fails.
     */
    void saveLocalFeatureVersion_(String domain, String feature, String content){
        FileOutputStream fos = null;
        PrintStream ps = null;
        try
        {
            File file = new File(OFRM.Path+"/","feature_" + domain + "_" + feature + ".txt");
            fos = new FileOutputStream(file);
            ps = new PrintStream(fos);
            ps.println(content);
        }
        catch (Exception ex){}
        finally
        {
            try
            {
                if(fos!=null)
                {
                    fos.close();
                }
                if (ps!=null)
                {
                    ps.close();
                }
            }
            catch(Exception ex){}
        }
    }

    /**
     * Returns the last non-empty line of the version file, for example "12" for a file holding
     * "12" and a blank line. It returns "" when the file is missing or empty, and whatever was
     * read so far if reading fails.
     */
    public String getLocalFeatureVersion(String domain, String feature){
        FileInputStream fan = null;
        BufferedReader in;
        String current_id = "";
        try
        {
            File file = new File(OFRM.Path+"/","feature_" + domain + "_" + feature + ".txt");
            if (file.exists()){
                fan = new FileInputStream(file);
                in = new BufferedReader(new InputStreamReader(fan));
                String line;
                current_id = "";
                // the last non-empty line holds the version
                while ((line = in.readLine()) != null)
                {
                    if (!line.equals("")) {
                        current_id = line;
                    }
                }
                in.close();
            }
        }
        catch(Exception localException)
        {
            localException.printStackTrace();
        }
        return current_id;
    }
    /**
     * Makes the same decision as CheckAndDownloadFeature but downloads nothing. It returns true
     * when the versions differ or the file is missing or no larger than 4096 bytes, and false for
     * an empty filename or an empty version.
     */
    public boolean CheckFeatureShouldDownload(String domain, String feature, String filename){
        boolean res = false;
        String remote_version = "";
        String local_version = "";
        //features without a file have nothing to download

        if (filename.isEmpty()){
            return res;
        }

        // Uses the server version when online. Offline, or when the server call throws, it falls
        // back to the local version, which makes the two equal so that only the size check
        // decides.
        if (OFRM.network_cmd != null && OFRM.network_cmd.checkInternetConn(Ctx)) {
            try {
                remote_version = OFRM.network_cmd.getFeatureVersion(feature, domain);
            } catch (Exception ex) {
                ex.printStackTrace();
                remote_version = getLocalFeatureVersion(domain, feature);
            }
        }
        else
            remote_version = getLocalFeatureVersion(domain, feature);

        // An empty version means neither the server nor the local file gave one, so the result
        // stays false.
        if (!remote_version.equals("")) {
            local_version = getLocalFeatureVersion(domain, feature);
            Log.d(OFRM.TAG, "FEATURE/DOMAIN: Local version of feature " + feature + "/"+ domain + "/" + local_version);

            // A file counts as present only above 4096 bytes; a file of exactly 4096 bytes
            // triggers a download.
            boolean bsize = (OFRM.FileExists(filename) && OFRM.FileSize(filename) > 4096) ? true : false;

            if (local_version.equals(remote_version) && bsize){
                Log.d(OFRM.TAG, "FEATURE/DOMAIN: Local version of feature " + feature + "/"+ domain + "/" + local_version + " is available at size: " + OFRM.FileSize(filename) +  ". DONT DOWNLOAD." );
            }
            else {
                Log.d(OFRM.TAG,"FEATURE/DOMAIN: DOWNLOAD " + feature + "/"+ domain + "/" + remote_version);
                res = true;
                if (OFRM.FileExists(filename)) {
                    OFRM.Log("FEATURE: "+domain+"/"+ feature + " is downloaded as " + filename);
                }
                else {
                    OFRM.Log("FEATURE: "+domain+"/"+ feature + " missing as " + filename);
                }
            }
        }
        return res;
    }
    /**
     * Shows a non-cancelable error alert on the UI thread. Main_UI.thiscontext must be an
     * Activity, or the cast throws ClassCastException.
     */
    void AskUserOnError(String domain, String feature, String filename){
        Activity a = (Activity)Main_UI.thiscontext;
        a.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        dialog.dismiss();
                                        // The OK button also closes network_cmd's download
                                        // progress dialog.
                                        OFRM.network_cmd.dialog_download.dismiss();
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        //No button clicked

                                        break;
                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder((Activity)Main_UI.thiscontext);
                        builder.setMessage(R.string.text_error_during_download_restart).setCancelable(false).setPositiveButton(R.string.ok, dialogClickListener)
                                .show();
                    }
                }
        );
    }
    /**
     * Returns 1 when the file is current or was downloaded and checked, 0 when preparation fails
     * or no version is known and the file is unusable, and -1 when the download, size check or
     * LastDownloadResult fails.
     */
    public Integer CheckAndDownloadFeature(String domain, String feature, String filename){
        Integer res = 1;// success unless a step below fails
        String remote_version = "";
        String local_version = "";
        String item_title = "";

        // Starts at 1, skipping the base map, and uses the item's description as the progress
        // text; the last matching item wins.
        for (int i=1; i<skuList.size(); i++) {
            if (feature.equals(skuList.get(i).skuId)) {
                item_title = skuList.get(i).description;
            }
        }

        // Same version lookup as in CheckFeatureShouldDownload: the server value, or the local
        // value when offline or when the call throws.
        if (OFRM.network_cmd != null && OFRM.network_cmd.checkInternetConn(Ctx)) {
            try {
                remote_version = OFRM.network_cmd.getFeatureVersion(feature, domain);
            } catch (Exception ex) {
                ex.printStackTrace();
                remote_version = getLocalFeatureVersion(domain, feature);
            }
        }
        else
            remote_version = getLocalFeatureVersion(domain, feature);

        if (!remote_version.equals("")) {
            local_version = getLocalFeatureVersion(domain, feature);
            Log.d(OFRM.TAG, "FEATURE/DOMAIN: Local version of feature " + feature + "/"+ domain + "/" + local_version);

            boolean bsize = (OFRM.FileExists(filename) && OFRM.FileSize(filename) > 4096) ? true : false;

            if (local_version.equals(remote_version) && bsize){
                Log.d(OFRM.TAG, "FEATURE/DOMAIN: Local version of feature " + feature + "/"+ domain + "/" + local_version + " is available at size: " + OFRM.FileSize(filename) +  ". DONT DOWNLOAD." );
            }
            else {
                Log.d(OFRM.TAG,"FEATURE/DOMAIN: DOWNLOAD " + feature + "/"+ domain + "/" + remote_version);
                if (OFRM.FileExists(filename) && OFRM.FileSize(filename) > 4096 && local_version.equals(remote_version)) {
                    res = 1;
                }
                else {
                    // Opens the progress message before the server preparation; the failure branch
                    // below closes it again.
                    OFRM.network_cmd.StartProgressMessage(Ctx.getResources().getString(R.string.text_preparedb), item_title);

                    String file_to_download = "";
                    boolean res_feature_mod = false;
                    Integer remote_filesize = 0;

                    try {
                        // PrepareFeatureDB_key reports success and leaves the server filename and
                        // size in fields of network_cmd, so they are read straight after the call.
                        // An exception leaves res_feature_mod false.
                        res_feature_mod = OFRM.network_cmd.PrepareFeatureDB_key(feature, domain);
                        file_to_download = OFRM.network_cmd.filename_on_server;
                        remote_filesize = OFRM.network_cmd.filesize_on_server;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // On a failed preparation, sets encoding_problem, closes the progress dialog,
                    // shows the error alert and returns 0.
                    if (!res_feature_mod){
                        res = 0;
                        OFRM.network_cmd.dialog_download.dismiss();
                        encoding_problem = true;
                        AskUserOnError(domain, feature, filename);
                        return res;
                    }

                    // An empty server filename skips the download, and res stays 1.
                    if (!file_to_download.equals("")) {
                        int feature_index = getFeatureIndexByName(feature);
                        // When the feature is active, it is unloaded from the native map and its
                        // version file and old data file are deleted first, unless the file is
                        // locked. The old filename comes from the catalog entry in OFRM.iapp.
                        if (OFRM.Features[feature_index]) { //Is enabled
                            GLMapView.native_removeFeature(feature_index);
                            deleteLocalFeatureVersion(domain, feature);
                            //delete old file
                            File file = new File(OFRM.Path +"/"+ OFRM.iapp.skuList.get(feature_index).filename);
                            if(file.exists() && !OFRM.isFileLocked(file.getName())) {
                                boolean defres = file.delete();
                                Log.d(OFRM.TAG, "local sqlite file deleted: " + file.getName() + " res: " + defres);
                            }
                        }
                        OFRM.network_cmd.SetProgressMessage(Ctx.getResources().getString(R.string.text_downloaddb), item_title);

                        // Downloads to filename.tmp so the existing name is only replaced after a
                        // successful transfer.
                        boolean result = OFRM.network_cmd.DownloadFile(OFRM.server_url + "/" + file_to_download,
                                OFRM.Path +"/",
                                filename + ".tmp");

                        if (result) {
                            //rename the temporary file
                            File from = new File(OFRM.Path +"/"+ filename + ".tmp");
                            File to = new File(OFRM.Path +"/"+ filename);
                            // The result of renameTo is not checked; the size check below reads
                            // the final name.
                            from.renameTo(to);
                            //if size ok
                            if (remote_filesize != OFRM.FileSize(filename)){
                                res = -1;
                            }
                            else {
                                if (OFRM.network_cmd.LastDownloadResult) {
                                    //write txt file
                                    saveLocalFeatureVersion_(domain, feature, remote_version);
                                    res = 1;//success
                                }
                                else {
                                    res = -1;//unexpected error
                                }
                            }
                        } else {
                            // On a failed transfer, the version file is removed and the temporary
                            // file is deleted unless locked, then -1 is returned without the final
                            // log.
                            res = -1;//error during download
                            //delete from log
                            deleteLocalFeatureVersion(domain, feature);
                            //delete from storage
                            File file = new File(OFRM.Path +"/"+ filename + ".tmp");
                            if(file.exists() && !OFRM.isFileLocked(file.getName())) {
                                boolean defres = file.delete();
                                Log.d(OFRM.TAG, "local sqlite file deleted because unsucessful downloading: " + file.getName() + " res: " + defres);
                            }
                            return res;
                        }
                    }
                }
                // Logs whether the feature file now exists under its final name.
                if (OFRM.FileExists(filename)) {
                    OFRM.Log("FEATURE: "+domain+"/"+ feature + " is downloaded as " + filename);
                }
                else {
                    OFRM.Log("FEATURE: "+domain+"/"+ feature + " missing as " + filename);
                }
            }
        }
        else {
            // Reached when no version is known. If the fallback gave "" for both versions, an
            // existing file above 4096 bytes still returns 1. If the server returned "" while a
            // local version exists, the versions differ and the result is 0.
            local_version = getLocalFeatureVersion(domain, feature);
            Log.d(OFRM.TAG, "FEATURE/DOMAIN: Local version of feature " + feature + "/"+ domain + "/" + local_version);

            boolean bsize = (OFRM.FileExists(filename) && OFRM.FileSize(filename) > 4096) ? true : false;

            if (local_version.equals(remote_version) && bsize){
                res = 1;
                Log.d(OFRM.TAG, "FEATURE/DOMAIN: Local version of feature " + feature + "/"+ domain + "/" + local_version + " is available at size: " + OFRM.FileSize(filename) +  ". DONT DOWNLOAD." );
            }
            else {
                res = 0;//Probably NO INTERNET connection
                Log.d(OFRM.TAG,"FEATURE/DOMAIN: " + feature + "/"+ domain + "/" + remote_version + " CANT DOWNLOAD. PUT INTERNET ON AND PROCEED");

            }
        }
        return res;
    }

}
