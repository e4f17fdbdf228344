/*
 * Keeps the app's paid features and bundles in step with the billing service, and fetches the data
 * files those features need. Init builds the feature and bundle catalogs and starts the billing
 * helper. Once setup succeeds, it queries the store inventory. The inventory listener writes
 * ownership into the shared OFRM arrays (Purchased, Features, Features_Disabled, Features_Expired,
 * Bundles, Bundle_Purchased, Bundle_Expired), falling back to stored purchases when the query
 * fails. Bundles unlock groups of features through fib. Owned features with a data file are
 * fetched on a background thread: it compares a server version with a local version file,
 * downloads to a .tmp file, renames it and attaches it to the map database.
 */
package com.priravio.classes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.priravio.Main_UI;
import com.priravio.OFRM;
import com.priravio.R;
import com.priravio.inapp.IabHelper;
import com.priravio.inapp.IabResult;
import com.priravio.inapp.Inventory;
import com.priravio.inapp.Purchase;
import com.priravio.views.GLMapView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Used as a helper object driven through Init with an outside Context rather than through Activity
 * lifecycle callbacks. Purchase flows cast Ctx to Activity, so the Context given to Init must be
 * one. A feature's index in skuList equals its index in feature_names, and the OFRM feature arrays
 * are indexed the same way.
 */
public class InAppManager extends Activity {
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	ProgressDialog dialog_download;
	static final int RC_REQUEST = 10001; // request code passed to the purchase flow
	public IabHelper iHelper;
	public boolean purchasing = false;
	public boolean purchasing_error = false;
	public boolean iHelper_ready = false;
	public boolean encoding_problem = false;
	/**
	 * One entry per feature, added by SkuInit in feature_names order, so skuList.get(i) describes
	 * feature i.
	 */
	public ArrayList<InApp_Items> skuList = new ArrayList<InApp_Items>();
	public ArrayList<InApp_Items> bundList = new ArrayList<InApp_Items>();
	/**
	 * Entry i lists the feature indices unlocked by bundle i of bundle_names. Bundle state is
	 * matched to it purely by position.
	 */
	ArrayList<ArrayList<Integer>> fib = new ArrayList<ArrayList<Integer>>();
	/**
	 * The order here defines every feature index used in this class and in the OFRM arrays.
	 * SkuInit must add skuList entries in the same order.
	 */
	ArrayList<String> feature_names = new ArrayList<String>(Arrays.asList(
			"bg_base_map",//0
			"bg_routing_3d_sub_10lv",//1
			"bg_topo_map_sub_20lv",//2
			"bg_public_transport",//3
			"bg_tts_spoken_street_navigation",//4
			"bg_tts_spoken_numbers_roaming",//5
			"bg_police_cam_sub",//6
			"bg_vis_buildings_points",//7
			"bg_vis_buildings_contour",//8
			"bg_dem",//9
			"bg_paid_parking_zones",//10
			"advanced_city_routing",//11
			"feature_jcv",	//12
			"feature_lane_assist",//13
			"bg_iso_lines"//14
			));
	/**
	 * Order defines bundle indices for bundList, fib and the OFRM bundle arrays.
	 */
	ArrayList<String> bundle_names = new ArrayList<String>(Arrays.asList(
			"bg_ultimate_bundle_50lv",//0
			"bg_city_bundle_20lv",//1
			"bg_topo_map_bundle_40lv"//2
			));
	
	public boolean Downloaded = false;
	public boolean Downloading = false;
	String localtmpfile="";
	String localfile="";
	public Context Ctx;
	/**
	 * Builds a feature entry that starts not purchased and not enabled; ownership is filled in
	 * later by the billing listeners.
	 */
	void AddToSkuList(String SKU_, Integer icon_id_, String filename_,String title_, String description_,String price_, boolean is_subs_, boolean not_implemented_, String sku_upgrade_)
	{
		InApp_Items temp = new InApp_Items();
		temp.skuId = SKU_;
		temp.icon_id = icon_id_;
		temp.filename = filename_;
		temp.title = title_;
		temp.description = description_;
		temp.price = price_;
		temp.purchased = false;	
		temp.enabled = false;
		temp.filesize = 0;
		temp.is_subs = is_subs_;
		temp.not_implemented = not_implemented_;
		// An empty sku_upgrade_ yields -1 here, and getFeatureIndexByName logs the miss.
		temp.relation = getFeatureIndexByName(sku_upgrade_);
		
		skuList.add(temp);	
		// Features without a data file (empty filename) are not registered in OFRM.filenames.
		if (!filename_.equals("")) OFRM.filenames.add(filename_);
	}
	void AddToBundList(String SKU_, Integer icon_id_, String filename_,String title_, String description_,String price_, boolean is_subs_)
	{
		InApp_Items temp = new InApp_Items();
		temp.skuId = SKU_;
		temp.icon_id = icon_id_;
		temp.filename = filename_;
		temp.title = title_;
		temp.description = description_;
		temp.price = price_;
		temp.purchased = false;
		temp.enabled = false;
		temp.filesize = 0;
		temp.is_subs = is_subs_;
		temp.is_bundle = true;
		bundList.add(temp);
	}
	/**
	 * Linear search over feature_names, returning -1 for any name not listed, bundle SKUs
	 * included. Callers that index OFRM arrays with the result depend on the name being a feature.
	 */
	public int getFeatureIndexByName(String name)
	{
		for (int i=0;i<feature_names.size();i++) {
			if (feature_names.get(i).equals(name)) return i;
		}
		Log.d(OFRM.TAG,"NOT GOOD+ "+name);
		return -1;
	}
	/**
	 * Returns -1 when the name is not a bundle. PurchaseItem and DownloadAssets use this to tell
	 * bundles from features.
	 */
	public int getBundleIndexByName(String name)
	{
		for (int i=0;i<bundle_names.size();i++) {
			if (bundle_names.get(i).equals(name)) return i;
		}
		return -1;
	}
	/**
	 * Rebuilds the catalogs from string resources. The feature title and description arrays need
	 * at least 14 entries, and the bundle arrays at least 3, or an ArrayIndexOutOfBoundsException
	 * is thrown.
	 */
	public void SkuInit(Context contex)
	{
		skuList.clear();
		String [] feature_described = {};	
		String [] feature_described_d = {};	
		String [] bundle_described = {};		
		String [] bundle_described_d = {};
		List<Integer> b1 = Arrays.asList(getFeatureIndexByName("bg_vis_buildings_points"),getFeatureIndexByName("bg_vis_buildings_contour"),getFeatureIndexByName("bg_paid_parking_zones"),getFeatureIndexByName("feature_lane_assist"),getFeatureIndexByName("feature_jcv"),getFeatureIndexByName("bg_routing_3d_sub_10lv"));
		ArrayList<Integer> bb1 = new ArrayList<Integer>(b1);
		List<Integer> b2 = Arrays.asList(getFeatureIndexByName("bg_topo_map_sub_20lv"),getFeatureIndexByName("bg_iso_lines"),getFeatureIndexByName("bg_dem"),getFeatureIndexByName("advanced_city_routing"),getFeatureIndexByName("bg_routing_3d_sub_10lv"));
		ArrayList<Integer> bb2 = new ArrayList<Integer>(b2);
		List<Integer> b3 = Arrays.asList(getFeatureIndexByName("bg_vis_buildings_points"),getFeatureIndexByName("bg_vis_buildings_contour"),getFeatureIndexByName("bg_paid_parking_zones"),getFeatureIndexByName("feature_lane_assist"),getFeatureIndexByName("feature_jcv"),getFeatureIndexByName("advanced_city_routing"),getFeatureIndexByName("bg_topo_map_sub_20lv"),getFeatureIndexByName("bg_iso_lines"),getFeatureIndexByName("bg_dem"),getFeatureIndexByName("bg_public_transport"),getFeatureIndexByName("bg_tts_spoken_street_navigation"),getFeatureIndexByName("bg_tts_spoken_numbers_roaming"),getFeatureIndexByName("bg_police_cam_sub"),getFeatureIndexByName("bg_routing_3d_sub_10lv"));
		ArrayList<Integer> bb3 = new ArrayList<Integer>(b3);
		// Added in bundle_names order: fib[0] is the ultimate bundle with 14 features, fib[1] the
		// city bundle with 6 and fib[2] the topo bundle with 5. For example, fib[1] resolves to
		// indices 7, 8, 10, 13, 12 and 1.
		fib.add(bb3);
		fib.add(bb1);
		fib.add(bb2);

		// The feature resource arrays have no entry for the base map, so resource index n
		// describes feature index n+1. For example, feature_described[0] goes to
		// bg_routing_3d_sub_10lv at index 1.
		feature_described = contex.getResources().getStringArray(R.array.feature_titles);
		feature_described_d =contex.getResources().getStringArray(R.array.feature_descr);
		bundle_described =contex.getResources().getStringArray(R.array.bund_titles);
		bundle_described_d =contex.getResources().getStringArray(R.array.bund_descr);
		
		skuList.clear();

		
		// The base map is added first so it takes feature index 0. It has no title or price and is
		// never treated as a purchasable item by the download loop.
		AddToSkuList("bg_base_map",0,"basemap.sqlite3","","","0",false,false,"");
		AddToSkuList("bg_routing_3d_sub_10lv",R.drawable.inapp_cm_bg,"",feature_described[0],feature_described_d[0],"10 BGN",true,false,"");
		AddToSkuList("bg_topo_map_sub_20lv",0,"topo.sqlite3",feature_described[1],feature_described_d[1],"20 BGN",true,false,"");
		AddToSkuList("bg_public_transport",0,"",feature_described[2],feature_described_d[2],"10 BGN",true,true,"bg_routing_3d_sub_10lv");
		AddToSkuList("bg_tts_spoken_street_navigation",0,"",feature_described[3],feature_described_d[3],"5 BGN",false,false,"bg_routing_3d_sub_10lv");
		AddToSkuList("bg_tts_spoken_numbers_roaming",0,"",feature_described[4],feature_described_d[4],"5 BGN",false,false,"bg_routing_3d_sub_10lv");
		AddToSkuList("bg_police_cam_sub",0,"speed.sqlite3",feature_described[5],feature_described_d[5],"10 BGN",true,false,"");
		AddToSkuList("bg_vis_buildings_points",0,"pblocks.sqlite3",feature_described[6],feature_described_d[6],"3 BGN",false,false,"");
		AddToSkuList("bg_vis_buildings_contour",0,"blocks.sqlite3",feature_described[7],feature_described_d[7],"3 BGN",false,false,"");
		AddToSkuList("bg_dem",0,"",feature_described[8],feature_described_d[8],"15 BGN",false,false,"");
		AddToSkuList("bg_paid_parking_zones",0,"zones.sqlite3",feature_described[9],feature_described_d[9],"2 BGN",false,false,"");
		AddToSkuList("advanced_city_routing",0,"",feature_described[10],feature_described_d[10],"10 BGN",false,false,"bg_routing_3d_sub_10lv");
		AddToSkuList("feature_jcv",0,"jcv.sqlite3",feature_described[11],feature_described_d[11],"5 BGN",false,false,"bg_routing_3d_sub_10lv");
		AddToSkuList("feature_lane_assist",0,"",feature_described[12],feature_described_d[12],"5 BGN",false,false,"bg_routing_3d_sub_10lv");
		AddToSkuList("bg_iso_lines",0,"iso.sqlite3",feature_described[13],feature_described_d[13],"15 BGN",false,false,"");
		// Bundle resource arrays line up with bundle indices directly.
		bundList.clear();
		AddToBundList("bg_ultimate_bundle_50lv",0,"",bundle_described[0],bundle_described_d[0],"50 BGN",true);
		AddToBundList("bg_city_bundle_20lv",0,"",bundle_described[1],bundle_described_d[1],"20 BGN",true);
		AddToBundList("bg_topo_map_bundle_40lv",0,"",bundle_described[2],bundle_described_d[2],"40 BGN",true);
	}
	/**
	 * Order matters: catalogs are built first, then the inventory listener is assigned, and only
	 * then does startSetup run. The setup callback calls AskServerPurchases, which needs
	 * iGotInventoryListener to be non-null.
	 */
	public void Init(Context contex)
	{
		Ctx = contex;
		SkuInit(Ctx);
		dm =  (DownloadManager) Ctx.getSystemService( DOWNLOAD_SERVICE );
		String base64EncodedPublicKey = "YOUR_BASE64_PUBLIC_KEY";		
		iHelper = new IabHelper(contex, base64EncodedPublicKey);	
		// On setup failure, nothing is queried and ownership stays as the OFRM arrays already hold
		// it.
		final IabHelper.OnIabSetupFinishedListener iSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result)
			{
				if (!result.isSuccess()) {
					Log.d(OFRM.TAG, "Problem setting up In-app Billing: " + result);
				} else {
					Log.d(OFRM.TAG, "Billing Setup finished!");
					// Stays false until a successful inventory query sets it true at the end of
					// the listener. A failed query leaves it false.
					iHelper_ready = false;
					AskServerPurchases();
				}
			}
		};
		// Runs after queryInventoryAsync and decides which features and bundles are on, then
		// starts downloads for every enabled feature.
		iGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result,
					Inventory inventory) {
				// Offline path: ownership is rebuilt from the extras and bundles that OFRM stores
				// locally.
				if (result.isFailure()) {
					Log.d(OFRM.TAG,"BILLING QUERY FINISHED: FAILURE, using stored info");						
					OFRM.LoadExtras(); 
					OFRM.LoadBundles(); 
					for (int i=0;i<skuList.size();i++)
					{
						int isf_purch=OFRM.is_purch(skuList.get(i).skuId);
						// Disabled flags are reset for every feature each run, then set again only
						// for not_implemented ones. A disabled feature is switched off before the
						// stored purchase is applied.
						OFRM.Features_Disabled[getFeatureIndexByName(skuList.get(i).skuId)]=false;
						if (skuList.get(i).not_implemented) OFRM.Features_Disabled[getFeatureIndexByName(skuList.get(i).skuId)]=true;
						if (OFRM.Features_Disabled[getFeatureIndexByName(skuList.get(i).skuId)]) OFRM.Features[getFeatureIndexByName(skuList.get(i).skuId)]=false;

						// A stored purchase (is_purch == 1) turns the feature on after the
						// disabled check, and Purchased then copies Features.
						if (isf_purch==1) OFRM.Features[getFeatureIndexByName(skuList.get(i).skuId)]=true;
						OFRM.Purchased[getFeatureIndexByName(skuList.get(i).skuId)]=OFRM.Features[getFeatureIndexByName(skuList.get(i).skuId)];
					}
					for (int i=0;i<bundList.size();i++)
					{						
						// Bundle state starts from the stored Bundle_Purchased value and becomes
						// true if a stored purchase exists for the bundle SKU.
						OFRM.Bundles[i] =  OFRM.Bundle_Purchased[i];
						InApp_Items temp_bund = new InApp_Items();
						temp_bund = bundList.get(i);
						temp_bund.purchased =  OFRM.Bundle_Purchased[i];	
						if (OFRM.is_purch(bundList.get(i).skuId)==1) 	
						{ 	
							temp_bund.purchased = true;
							OFRM.Bundle_Purchased[i] =  true;
						}
						if (temp_bund.purchased)
						{
							// Every feature listed in fib[i] is marked purchased and on, unless it
							// is disabled. For example, an owned topo bundle (i = 2) enables
							// features 2, 14, 9, 11 and 1.
							for (int j=0;j<fib.get(i).size();j++) 
							{
								int k = fib.get(i).get(j);
								InApp_Items temp = new InApp_Items();
								temp = skuList.get(k);	
								temp.enabled = true;
								if (temp.not_implemented) { temp.enabled = false;OFRM.Features_Disabled[getFeatureIndexByName(temp.skuId)]=true;}
								OFRM.Purchased[getFeatureIndexByName(temp.skuId)]=true;
								OFRM.Features[getFeatureIndexByName(temp.skuId)]=true;
								if (OFRM.Features_Disabled[getFeatureIndexByName(temp.skuId)]) OFRM.Features[getFeatureIndexByName(temp.skuId)]=false;
								Log.d(OFRM.TAG,"Feature "+feature_names.get(getFeatureIndexByName(temp.skuId))+" is enabled by bundle " + temp_bund.title);
							}
						}
						bundList.set(i, temp_bund);
					}
				}
				else {					
					Log.d(OFRM.TAG,"BILLING QUERY FINISHED: OK");
					// When OFRM.is_P() is true, isf is forced true below, so every feature is
					// treated as owned.
					boolean invalid_tick = OFRM.is_P();
					for (int i=0;i<skuList.size();i++)
					{
						Purchase premiumPurchase = inventory.getPurchase(skuList.get(i).skuId);
						boolean isf = (premiumPurchase != null);
						int isf_purch=OFRM.is_purch(skuList.get(i).skuId);
						{
							if (isf)
							{
								long g = premiumPurchase.getPurchaseTime();
								Log.d(OFRM.TAG,"Purch time: "+g);
								Log.d(OFRM.TAG,"Purch payload: "+premiumPurchase.getDeveloperPayload());
								// A purchase seen for the first time (is_purch == -1) is saved
								// locally with its developer payload, so the offline path can find
								// it later.
								if (isf_purch==-1)
								{
									OFRM.save_purch(skuList.get(i).skuId,premiumPurchase.getDeveloperPayload());
								}

							}
							if (invalid_tick) isf = invalid_tick;
							Log.d(OFRM.TAG,"BILLING: purchase: "+skuList.get(i).skuId+" is offline as "+isf_purch);
							Log.d(OFRM.TAG,"BILLING: purchase: "+skuList.get(i).skuId+" is "+isf);

							// skuList.purchased records only the store's own answer, while
							// OFRM.Purchased and Features below also keep expired or forced
							// ownership.
							boolean isf1=inventory.hasPurchase(skuList.get(i).skuId);
							if (inventory.hasDetails(skuList.get(i).skuId))
								Log.d(OFRM.TAG,"BILLING: Item "+skuList.get(i).title+" has details ");
							InApp_Items temp = new InApp_Items();
							temp = skuList.get(i);	
							temp.purchased = isf1;		
							skuList.set(i, temp);
							inventory.getSkuDetails(skuList.get(i).skuId);

							// A feature that was on but has no current purchase stays on and is
							// flagged expired. Otherwise the expired flag is cleared.
							if ((OFRM.Features[getFeatureIndexByName(skuList.get(i).skuId)]) && (!isf))
							{ 
								isf = true;
								OFRM.Features_Expired[getFeatureIndexByName(skuList.get(i).skuId)] = true;
								Log.d(OFRM.TAG,"BILLING: Feature expired: "+skuList.get(i).title);
							}
							else  OFRM.Features_Expired[getFeatureIndexByName(skuList.get(i).skuId)] = false;
							// Order: not_implemented forces false, then Purchased and Features get
							// isf, and finally a disabled feature is switched off in Features
							// only.
							if (temp.not_implemented) isf = false;
							OFRM.Purchased[getFeatureIndexByName(skuList.get(i).skuId)]=isf;
							OFRM.Features[getFeatureIndexByName(skuList.get(i).skuId)]=isf;
							if (OFRM.Features_Disabled[getFeatureIndexByName(skuList.get(i).skuId)]) OFRM.Features[getFeatureIndexByName(skuList.get(i).skuId)]=false;
						}
					}
					// Bundles are checked after features, so bundle grants override a feature set
					// false in the loop above.
					for (int i=0;i<bundList.size();i++)
					{
						Purchase premiumPurchase = inventory.getPurchase(bundList.get(i).skuId);
						boolean isf = (premiumPurchase != null);
						int isf_purch=OFRM.is_purch(bundList.get(i).skuId);
						if (isf )
						{
							long g = premiumPurchase.getPurchaseTime();
							
							Log.d(OFRM.TAG,"BILLING: Purch time: "+g);
							Log.d(OFRM.TAG,"BILLING: Purch payload: "+premiumPurchase.getDeveloperPayload());
							if (isf_purch==-1)
							{
								OFRM.save_purch(bundList.get(i).skuId,premiumPurchase.getDeveloperPayload());
							}
						}
							Log.d(OFRM.TAG,"BILLING: BUNDLE: "+bundList.get(i).skuId+" is offline as "+isf_purch);
							Log.d(OFRM.TAG,"BILLING: BUNDLE: "+bundList.get(i).skuId+" is "+isf);
							boolean isf1=inventory.hasPurchase(bundList.get(i).skuId);
							// A stored bundle purchase counts as owned even when the store does
							// not report it.
							if (isf_purch==1) isf1 = true;
							// The bundle flags follow hasDetails. If there are no details and the
							// bundle was already on, it stays on and is flagged expired; otherwise
							// all three flags are cleared.
							if (inventory.hasDetails(bundList.get(i).skuId))
							{
								Log.d(OFRM.TAG,"BILLING: BUNDLE "+bundList.get(i).title+" has details ");
								OFRM.Bundle_Purchased[i] =  true;
								OFRM.Bundles[i] =  true;
							}
							else if (OFRM.Bundles[i])
							{
								Log.d(OFRM.TAG,"BILLING: BUNDLE "+bundList.get(i).title+" expired ");
								OFRM.Bundle_Expired[i] =  true;
								OFRM.Bundle_Purchased[i] =  true;
								OFRM.Bundles[i] =  true;								
							}
							else
							{
								OFRM.Bundle_Expired[i] =  false;
								OFRM.Bundle_Purchased[i] =  false;
								OFRM.Bundles[i] =  false;
							}
							InApp_Items bund=bundList.get(i);
							if (bund.not_implemented) isf1 = false;		
							InApp_Items temp_bund = new InApp_Items();
							temp_bund = bundList.get(i);
							temp_bund.purchased = isf1;
							// isf1 decides whether fib features are granted. It comes from
							// hasPurchase or the stored purchase, not from the bundle flags set
							// just above.
							if (temp_bund.purchased)
							{
								for (int j=0;j<fib.get(i).size();j++) 
								{
									int k = fib.get(i).get(j);
									InApp_Items temp = new InApp_Items();
									temp = skuList.get(k);	
									temp.enabled = true;
									if (temp.not_implemented) { temp.enabled = false;OFRM.Features_Disabled[getFeatureIndexByName(temp.skuId)]=true;}
									OFRM.Purchased[getFeatureIndexByName(temp.skuId)]=true;
									OFRM.Features[getFeatureIndexByName(temp.skuId)]=true;
									if (OFRM.Features_Disabled[getFeatureIndexByName(temp.skuId)]) OFRM.Features[getFeatureIndexByName(temp.skuId)]=false;
									Log.d(OFRM.TAG,"BILLING: Feature "+feature_names.get(getFeatureIndexByName(temp.skuId))+" is enabled by bundle " + temp_bund.title);
								}
							}
							bundList.set(i, temp_bund);
							inventory.getSkuDetails(bundList.get(i).skuId);
					}
					// Marked ready only after a successful query has updated features and bundles.
					iHelper_ready = true;
				}
				// Starts at 1 to skip the base map. Because skuList and the feature indices share
				// order, Features[i] belongs to skuList.get(i).
				for (int i=1;i<skuList.size();i++) if (OFRM.Features[i]) DownloadAssets(skuList.get(i).skuId);
			}
		};
		iHelper.startSetup(iSetupFinishedListener);		
	}
	/**
	 * Reapplies bundle grants after a purchase so features covered by owned bundles are turned on.
	 * Unlike the inventory listener, not_implemented features are skipped instead of being marked
	 * disabled.
	 */
	public void rePurposeFeaturesAndBundles()
	{
		for (int i=0;i<bundList.size();i++)
		{
			InApp_Items temp_bund = new InApp_Items();
			temp_bund = bundList.get(i);
			if (temp_bund.purchased)
			{
				for (int j=0;j<fib.get(i).size();j++) 
				{
					int k = fib.get(i).get(j);
					InApp_Items temp = new InApp_Items();
					temp = skuList.get(k);	
					temp.enabled = true;
					int f = getFeatureIndexByName(temp.skuId);
					if (!temp.not_implemented)
					{
						OFRM.Purchased[f]=true;
						OFRM.Features[f]=true;
						if (OFRM.Features_Disabled[f]) OFRM.Features[f]=false;
					Log.d(OFRM.TAG,"Feature "+feature_names.get(f)+" is enabled by bundle " + temp_bund.title);
					}
				}
			}
		}
	}
	/**
	 * True when any bundle marked purchased lists the feature. For example, bg_dem (index 9)
	 * appears in fib[0] and fib[2], so an owned ultimate or topo bundle returns true.
	 */
	public boolean isPurchasedFromBundle(String skuId)
	{
		for (int i=0;i<bundList.size();i++) 
		{
			InApp_Items temp_bund = new InApp_Items();
			temp_bund = bundList.get(i);
			if (temp_bund.purchased)
			{
				for (int j=0;j<fib.get(i).size();j++) 
				{
					int k = fib.get(i).get(j);
					if (getFeatureIndexByName(skuId)==k) return true;
				}
			}
		}
		return false;
	}
	/**
	 * Asynchronous; results arrive in iGotInventoryListener.
	 */
	public void AskServerPurchases()
	{
		iHelper.queryInventoryAsync(iGotInventoryListener);
	}
	/**
	 * Reports only the purchased field, which the inventory listener sets from the store's
	 * hasPurchase. Unknown SKUs give false.
	 */
	public boolean issFeatureEnabled(String SKU)
	{
		for(int i=0;i<skuList.size();i++)
		{
			if (skuList.get(i).skuId.compareTo(SKU)==0)
			{
				return skuList.get(i).purchased;
			}
		}
		return false;
	}
	/**
	 * Needs both a purchase on record in skuList and the feature's file present. A feature with no
	 * file depends on what OFRM.FileExists returns for an empty name.
	 */
	public boolean isFeatureDownloaded(String SKU)
	{
		for (int i=0;i<skuList.size();i++)
		{
			if (skuList.get(i).skuId.compareTo(SKU)==0)
			{
				boolean is_enabled = skuList.get(i).purchased;
				boolean is_downloaded= OFRM.FileExists(skuList.get(i).filename);
				return is_enabled && is_downloaded;
			}
		}
		return false;
	}
	IabHelper.QueryInventoryFinishedListener iGotInventoryListener;
	
	IabHelper.QueryInventoryFinishedListener iGotInventoryListenerSKUNames;
	
	/**
	 * The formatted current time goes to the purchase flow as developer payload and is later saved
	 * for subscriptions. An SKU that is in neither list makes bundList.get(-1) throw
	 * IndexOutOfBoundsException, which the catch below does not handle.
	 */
	public void PurchaseItem(String SKU) {	
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		String purch_time= sdf.format(cal.getTime());
		// Clears any async operation the helper still thinks is running, so the new flow is not
		// refused for overlapping.
		iHelper.flagEndAsync();	
		purchasing_error = false;
		Log.d(OFRM.TAG,"BILLING: Trying to purchase "+SKU);
		try
		{						
			boolean is_subs = false;
			int k=getFeatureIndexByName(SKU);
			if (k==-1) // Then this is bundle
			{
				k=getBundleIndexByName(SKU);
				is_subs=bundList.get(k).is_subs;
			}
			else is_subs=skuList.get(k).is_subs;
			
			// Chooses the flow by the item's is_subs flag. Every feature and bundle result goes to
			// iPurchaseFinishedListener.
			if (!is_subs) iHelper.launchPurchaseFlow((Activity)Ctx, SKU, RC_REQUEST, iPurchaseFinishedListener,purch_time);
			else iHelper.launchSubscriptionPurchaseFlow((Activity)Ctx, SKU, RC_REQUEST, iPurchaseFinishedListener,purch_time);			
		}
		catch(IllegalStateException ex)
		{
			// An IllegalStateException from the helper resets its async flag and raises
			// purchasing_error for the caller to check.
			iHelper.flagEndAsync();	
			purchasing_error = true;}
	}
	/**
	 * Same steps as PurchaseItem.
	 */
	public void PurchaseItem_(String SKU) {	
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		String purch_time= sdf.format(cal.getTime());
		iHelper.flagEndAsync();	
		purchasing_error = false;
		Log.d(OFRM.TAG,"BILLING: Trying to purchase "+SKU);
		try
		{						
			boolean is_subs = false;
			int k=getFeatureIndexByName(SKU);
			if (k==-1) // Then this is bundle
			{
				k=getBundleIndexByName(SKU);
				is_subs=bundList.get(k).is_subs;
			}
			else is_subs=skuList.get(k).is_subs;
			
			if (!is_subs) iHelper.launchPurchaseFlow((Activity)Ctx, SKU, RC_REQUEST, iPurchaseFinishedListener,purch_time);
			else iHelper.launchSubscriptionPurchaseFlow((Activity)Ctx, SKU, RC_REQUEST, iPurchaseFinishedListener,purch_time);			
				
		}
		catch(IllegalStateException ex)
		{
			iHelper.flagEndAsync();	
			purchasing_error = true;}
	}
	private DownloadManager dm;
	private  long enqueue;
	/**
	 * Handles every result launched by PurchaseItem. A failure sets purchase_canceled and
	 * purchase_finished so the UI can stop waiting.
	 */
	IabHelper.OnIabPurchaseFinishedListener iPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(OFRM.TAG, "Purchase finished: " + result + ", purchase: " + purchase);
			purchasing = false;
			// Done nulls iHelper, so results arriving after disposal are dropped.
			if (iHelper == null) return;
			
			if (result.isFailure()) {
				Log.d(OFRM.TAG, "Error purchasing: " + result);
				OFRM.purchase_canceled=true;
				OFRM.purchase_finished=true;
				return;
			}     
			else if (!verifyDeveloperPayload(purchase)) {
				Log.d(OFRM.TAG, "Error purchasing. Authenticity verification failed.");
				OFRM.purchase_canceled=true;
				OFRM.purchase_finished=true;
				return;
			}
			else {				
				Log.d(OFRM.TAG, "Purchase successful.");     
				// CheckAssets returns false, so this block runs on every successful purchase.
				if (!CheckAssets(purchase.getSku()))
				{
					DownloadAssets(purchase.getSku());    
					int f = getFeatureIndexByName(purchase.getSku());
					boolean is_subs;
					// A feature index of -1 means the SKU is a bundle, so bundle arrays are
					// updated. Otherwise feature arrays are updated at the same index.
					if (f==-1)
					{
						f = getBundleIndexByName(purchase.getSku());
						bundList.get(f).purchased = true;
						bundList.get(f).enabled = true;
						OFRM.Bundle_Purchased[f]=true;
						OFRM.Bundles[f]=true;
						is_subs = bundList.get(f).is_subs;
					}
					else
					{
						skuList.get(f).purchased = true;
						skuList.get(f).enabled = true;
						OFRM.Purchased[f]=true;
						OFRM.Features[f]=true;
						is_subs = skuList.get(f).is_subs;
					}
					// Subscriptions store their payload (the purchase time from PurchaseItem);
					// one-time items store a fixed timestamp string instead.
					if (is_subs) OFRM.save_purch(purchase.getSku(),purchase.getDeveloperPayload());
					else OFRM.save_purch(purchase.getSku(), "01-01-9999 00:00:00");
					rePurposeFeaturesAndBundles();
					OFRM.purchase_finished=true;
				}
				OFRM.purchase_canceled=false;
			}
		}
	};
	/**
	 * Same flow as iPurchaseFinishedListener, but it records success only in bundList and the OFRM
	 * bundle arrays, at the index getFeatureIndexByName returns for the SKU.
	 */
	IabHelper.OnIabPurchaseFinishedListener iPurchaseSubscriptionFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(OFRM.TAG, "Purchase finished: " + result + ", purchase: " + purchase);
			purchasing = false;
			if (iHelper == null) return;
			
			if (result.isFailure()) {
				Log.d(OFRM.TAG, "Error purchasing: " + result);
				OFRM.purchase_canceled=true;
				OFRM.purchase_finished=true;
				return;
			}     
			else if (!verifyDeveloperPayload(purchase)) {
				Log.d(OFRM.TAG, "Error purchasing. Authenticity verification failed.");
				OFRM.purchase_canceled=true;
				OFRM.purchase_finished=true;
				return;
			}
			else {				
				Log.d(OFRM.TAG, "Purchase successful.");     
				if (!CheckAssets(purchase.getSku()))
				{
					DownloadAssets(purchase.getSku());    
					int k = getFeatureIndexByName(purchase.getSku());
					bundList.get(k).purchased = true;
					bundList.get(k).enabled = true;
					OFRM.Bundle_Purchased[k]=true;
					OFRM.Bundles[k]=true;
					if (bundList.get(k).is_subs) OFRM.save_purch(purchase.getSku(),purchase.getDeveloperPayload());
					else OFRM.save_purch(purchase.getSku(), "01-01-9999 00:00:00");
					rePurposeFeaturesAndBundles();
					OFRM.purchase_finished=true;
				}
				OFRM.purchase_canceled=false;
			}
		}
	};
	/**
	 * After this, both purchase listeners return early because iHelper is null.
	 */
	public void Done()
	{
		if (iHelper != null) iHelper.dispose();
		iHelper = null;		
	}
	boolean verifyDeveloperPayload(Purchase p) {
		p.getDeveloperPayload();        
		return true; // the payload is not verified
	}
	boolean CheckAssets(String SKU)
	{		
		return false;
	}
	/**
	 * A bundle SKU recurses into each of its fib features. Features without a filename are
	 * skipped. Each download runs on its own thread and attaches the database only when
	 * CheckAndDownloadFeature returns 1.
	 */
	void DownloadAssets(final String SKU)
	{	
		int b = getBundleIndexByName(SKU);
		if (b!=-1) { for (int k : fib.get(b)) DownloadAssets(skuList.get(k).skuId); return; }
		final String filename = skuList.get(getFeatureIndexByName(SKU)).filename;
		if (filename.equals("")) return;
		new Thread(new Runnable() { public void run() {
			// Locks on this manager, so concurrent download threads run one at a time and never
			// share the progress dialog or temp files.
			synchronized (InAppManager.this) {
				if (CheckAndDownloadFeature(OFRM.DefaultDomain, SKU, filename)==1) ActionAfterSuccDownload(filename, OFRM.DefaultDomain, SKU);
			}
		}}).start();
	}
	
	/**
	 * The version file sits in OFRM.Path as feature_<domain>_<feature>.txt. Removing it forces the
	 * next check to download again.
	 */
	public void deleteLocalFeatureVersion(String domain,String feature)
	{
		try{    
			File localFile = new File(OFRM.Path+"/","feature_"+domain+"_"+feature+".txt");
			if (localFile.exists()) localFile.delete();
		}
		catch(Exception ex)
		{	
		}
	}
		
	/**
	 * Overwrites the version file with a single line. Any I/O error is ignored, so a later check
	 * may see no local version.
	 */
	void saveLocalFeatureVersion_(String domain,String feature,String version)
	{
		File localFile;
		FileOutputStream in_local=null;
		PrintStream p=null;
		try{    
			localFile = new File(OFRM.Path+"/","feature_"+domain+"_"+feature+".txt");
			in_local = null;
			in_local = new FileOutputStream(localFile);			
			p = new PrintStream(in_local);			
			p.println(version);						
		}
		catch(Exception ex)
		{	
		}
		finally
		{
			try{
			if (in_local!=null) in_local.close();
			if (p!=null) p.close();
			}
			catch(Exception ex1){
			}
		}
	}
	
	/**
	 * Returns the last non-empty line of the version file, or "" when the file is missing or
	 * unreadable.
	 */
	public String getLocalFeatureVersion(String domain,String feature)
	{
		File localFile;
		FileInputStream in_local=null;
		String res="";
		BufferedReader r;
		try{    
			localFile = new File(OFRM.Path+"/","feature_"+domain+"_"+feature+".txt");
			if (localFile.exists())
			{
				in_local = new FileInputStream(localFile);			
				r = new BufferedReader(new InputStreamReader(in_local));
				String line;
				res="";
			    while((line = r.readLine()) != null) {
			        if (!line.equals("")) res=line;
			    }
				r.close();
			}
		}
		catch(Exception ex)
		{	
			ex.printStackTrace();
		}
		return res;
	}
	
	
	/**
	 * Runs the same version and size test as CheckAndDownloadFeature but only reports whether a
	 * download is needed. It returns false for an empty filename and whenever no version can be
	 * found.
	 */
	public boolean CheckFeatureShouldDownload(String domain,String feature,String filename)
	{
		boolean res=false;
		if (filename.isEmpty()) return res;                
		String feature_server_version = "";
		// Without network, or when the server call throws, the local version acts as the server
		// version. The result then hinges only on the file being larger than 4096 bytes.
		if ((OFRM.network_cmd!= null) && (OFRM.network_cmd.checkInternetConn(Ctx))) {
			try {
				feature_server_version = OFRM.network_cmd.getFeatureVersion(feature, domain);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				feature_server_version = getLocalFeatureVersion(domain, feature);
			}
		} else
			feature_server_version = getLocalFeatureVersion(domain,feature);
		if (!feature_server_version.equals(""))
		{               			
			String feature_local_version = getLocalFeatureVersion(domain,feature);
			Log.d(OFRM.TAG, "FEATURE/DOMAIN: Local version of feature "+feature+"/"+domain+"/"+feature_local_version);
            boolean file_ready=false;
            if ((OFRM.FileExists(filename)) && (OFRM.FileSize(filename)>4096)) file_ready=true;
			if ((feature_local_version.equals(feature_server_version)) && (file_ready))
			{
				Log.d(OFRM.TAG, "FEATURE/DOMAIN: Local version of feature "+feature+"/"+domain+"/"+feature_local_version+" is available at size: "+OFRM.FileSize(filename)+". DONT DOWNLOAD.");
			}
			else
			{
				Log.d(OFRM.TAG, "FEATURE/DOMAIN: DOWNLOAD "+feature+"/"+domain+"/"+feature_server_version);
				res=true;
				if (OFRM.FileExists(filename)) {
					OFRM.Log("FEATURE: "+domain+"/"+feature+" is downloaded as "+filename);
				}
				else {
					OFRM.Log("FEATURE: "+domain+"/"+feature+" missing as "+filename);
				}
			}
		}
		return res;
	}
	
	/**
	 * Posted to the UI thread through Main_UI.thiscontext. OK closes both this dialog and
	 * network_cmd's download progress dialog.
	 */
	void AskUserOnError(final String domain,final String feature,final String filename)
	{		
		((Activity) Main_UI.thiscontext).runOnUiThread(new Runnable() {public void run() {							
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						dialog.dismiss();
						OFRM.network_cmd.dialog_download.dismiss();
						break;
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(((Activity)Main_UI.thiscontext));
			builder.setMessage(R.string.text_error_during_download_restart).setCancelable(false).setPositiveButton(R.string.ok, dialogClickListener).show(); 
		}});
	}
	
	/**
	 * Returns 1 when the file is current or was just fetched, 0 when no usable copy or version is
	 * known or preparing the server file fails, and -1 when the download fails. For example, local
	 * and server version 3 with a 10000-byte file gives 1 and no download. Server version 4
	 * downloads filename.tmp, renames it and saves version 4.
	 */
	public Integer CheckAndDownloadFeature(String domain,String feature,String filename)
	{
		String f_title ="";
		Integer success_or_error =0;
		String serverFileName= "";                		
		// Uses the description, not the title, as the progress label. Index 0, the base map, is
		// skipped.
		for (int i=1;i<skuList.size();i++)
		{
			if (feature.equals(skuList.get(i).skuId)) f_title=skuList.get(i).description;
		}
		String feature_server_version = "";
		if ((OFRM.network_cmd!= null) && (OFRM.network_cmd.checkInternetConn(Ctx))) {
			try {
				feature_server_version = OFRM.network_cmd.getFeatureVersion(feature, domain);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				feature_server_version = getLocalFeatureVersion(domain, feature);
			}
		} else
			feature_server_version = getLocalFeatureVersion(domain,feature);
		// An empty version means no server answer and no local version file.
		if (!feature_server_version.equals(""))
		{               			
			String feature_local_version = getLocalFeatureVersion(domain,feature);
			Log.d(OFRM.TAG, "FEATURE/DOMAIN: Local version of feature "+feature+"/"+domain+"/"+feature_local_version);
            boolean file_ready=false;
            if ((OFRM.FileExists(filename)) && (OFRM.FileSize(filename)>4096)) file_ready=true;
			// A file counts as ready only when it is larger than 4096 bytes and its recorded
			// version matches.
			if ((feature_local_version.equals(feature_server_version)) && (file_ready))
			{
				Log.d(OFRM.TAG, "FEATURE/DOMAIN: Local version of feature "+feature+"/"+domain+"/"+feature_local_version+" is available at size: "+OFRM.FileSize(filename)+". DONT DOWNLOAD.");
				success_or_error =1;
			}
			else
			{
				Log.d(OFRM.TAG, "FEATURE/DOMAIN: DOWNLOAD "+feature+"/"+domain+"/"+feature_server_version);
				if ((!OFRM.FileExists(filename)) || (OFRM.FileSize(filename)<=4096) || (!feature_local_version.equals(feature_server_version))) {
					OFRM.network_cmd.StartProgressMessage(Ctx.getResources().getString(R.string.text_preparedb), f_title);
					boolean res= false;
					try {
						res = OFRM.network_cmd.PrepareFeatureDB_key(feature, domain);
						serverFileName = OFRM.network_cmd.filename_on_server;
					}
					catch (Exception ex){
						ex.printStackTrace();
					}

					// On failure to prepare the server file, the progress dialog is closed,
					// encoding_problem is raised and the user is told to retry.
					if (!res) {
						OFRM.network_cmd.dialog_download.dismiss();
						encoding_problem=true;
						AskUserOnError(domain,feature,filename);
						success_or_error = 0;
						return success_or_error;
					}
					if (!serverFileName.equals(""))			                            					
					{
						int f = getFeatureIndexByName(feature);
						// If the feature is already on, it is removed from the map and its version
						// file and data file are deleted first, so the renamed download does not
						// meet an old copy. A locked file is left in place.
						if (OFRM.Features[f])
						{
							GLMapView.native_removeFeature(f);
							deleteLocalFeatureVersion(domain,feature); 

							File map_file = new File(OFRM.Path + "/" + OFRM.iapp.skuList.get(f).filename);
							if (map_file.exists() && !OFRM.isFileLocked(map_file.getName())) {
								boolean flsq = map_file.delete();
								Log.d(OFRM.TAG, "local sqlite file deleted: " + map_file.getName() + " res: " + flsq);
							}
						}
						OFRM.network_cmd.SetProgressMessage(Ctx.getResources().getString(R.string.text_downloaddb), f_title);
						// The download goes to a .tmp name so a partial file never replaces the
						// working one. On failure, the temp file and version file are removed.
						boolean res_ = OFRM.network_cmd.DownloadFile(OFRM.server_url+"/"+serverFileName,OFRM.Path+"/",filename+".tmp");
						if (!res_) {
							success_or_error = -1;
							deleteLocalFeatureVersion(domain,feature);        				
							File tmp_file = new File(OFRM.Path+"/"+filename+".tmp");
							if (tmp_file.exists() && !OFRM.isFileLocked(tmp_file.getName())) {
								boolean flsq=tmp_file.delete();
								Log.d(OFRM.TAG, "local sqlite file deleted because unsucessful downloading: " + tmp_file.getName()+" res: "+flsq);
							}
							return success_or_error;
						}
						File tmp_file = new File(OFRM.Path+"/"+filename+".tmp");
						File nf = new File(OFRM.Path+"/"+filename);
						// The version is recorded only after the rename, so an interrupted
						// download leaves no matching version and is retried.
						tmp_file.renameTo(nf);
						saveLocalFeatureVersion_(domain,feature,feature_server_version);
					}
				}

				if (OFRM.FileExists(filename)) {
					OFRM.Log("FEATURE: "+domain+"/"+feature+" is downloaded as "+filename);
				}
				else {
					OFRM.Log("FEATURE: "+domain+"/"+feature+" missing as "+filename);
				}
				// Reached also when the server gave no file name, in which case nothing was
				// downloaded.
				success_or_error = 1;
			}
		}
		else
		{
			String feature_local_version = getLocalFeatureVersion(domain,feature);
			Log.d(OFRM.TAG, "FEATURE/DOMAIN: Local version of feature "+feature+"/"+domain+"/"+feature_local_version);
			boolean file_ready=false;
			if ((OFRM.FileExists(filename)) && (OFRM.FileSize(filename)>4096)) file_ready=true;
			if ((feature_local_version.equals(feature_server_version)) && (file_ready))
			{
				Log.d(OFRM.TAG, "FEATURE/DOMAIN: Local version of feature "+feature+"/"+domain+"/"+feature_local_version+" is available at size: "+OFRM.FileSize(filename)+". DONT DOWNLOAD.");
				success_or_error = 1;
			}
			else
			{
				Log.d(OFRM.TAG, "FEATURE/DOMAIN: "+feature+"/"+domain+"/"+feature_server_version+" CANT DOWNLOAD. PUT INTERNET ON AND PROCEED");
				success_or_error = 0;
			}
		}                	            
		return success_or_error;           	
	}
	/**
	 * Attaches the database under its name up to the first dot, so topo.sqlite3 becomes topo, then
	 * adds the feature to the map by its index.
	 */
	public void ActionAfterSuccDownload(String filename,String domain,String feature)
	{
		Main_UI.mdb.attach_db(OFRM.Path+"/"+filename, filename.substring(0, filename.indexOf('.')));
		GLMapView.native_addFeature(getFeatureIndexByName(feature));
	}	
}
