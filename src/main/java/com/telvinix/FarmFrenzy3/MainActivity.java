/*
 * Runs the game's launcher activity on top of the shared base activity. Init unpacks and parses
 * game.xml into feature flags, then either starts the game at once when game.pack ships inside the
 * APK, or lets ResourcesManager fetch resources first and start the game when that succeeds. The
 * flags set there decide which store, social, ad, analytics, push and billing helpers the
 * lifecycle callbacks touch, so they must be set before those callbacks rely on them. Static
 * methods let callers, including native code through the two native callbacks, open links, share,
 * show store pages and ask for a rating through the activity returned by self().
 */
package com.telvinix.FarmFrenzy3;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alawar.AlawarSubscriber.SubscriberActivity;
import com.telvinix.GoogleMarketAppDetails;
import com.telvinix.MoreGames;
import com.telvinix.RateMyAppActivity;
import com.telvinix.Utils;
import com.telvinix.chartboost.ChartboostWrapper;
import com.telvinix.diag.Log;
import com.telvinix.facebook.FacebookCallback;
import com.telvinix.facebook.ShareToFacebook;
import com.telvinix.flurry.FlurryAgentWrapper;
import com.telvinix.offers.manager.OffersManager;
import com.telvinix.purchase.manager.PurchaseManager;
import com.telvinix.pushwoosh.PushWooshWrapper;
import com.telvinix.resourcesmanager.ResourcesManager;
import com.telvinix.tstore.TStore;
import com.telvinix.twitter.TwitterWrapper;
import com.telvinix.twitter.TwitterWrapperCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MainActivity extends com.telvinix.sf.MainActivity
{
	/**
	 * Name of a file in the external files directory that holds a game pack CRC as decimal text,
	 * read by checkGamePackCrc and written by updateGamePackCrc.
	 */
	final static String CRC_FILE = ".crc";
	   
	/**
	 * Polled by unpackFile after each chunk; once true, the copy stops with an exception and the
	 * partial file is deleted.
	 */
	private boolean cancelUnpacking;
    
    /**
     * Static flags keep their value for the whole process, and parseGameXml only ever sets them to
     * true, never back to false.
     */
    private static boolean isRateMyApp = false;
    private static boolean isDebugMode = false;
    private static boolean isChartboost = false;
    
    /**
     * Base URL from game.xml; Init appends the path returned by chooseResolution before it goes to
     * ResourcesManager.
     */
    private String mDownloadLink;

    private Thread thread;
   	
   	private boolean mCheckWiFi;
   	
   	private TwitterWrapper twitterWrapper;
	
	private LinearLayout layout;
	
	private final String TAG = "StargazeFarmFrenzy3";
	
	protected final String GAME_XML = "game.xml";
   	protected final String GAME_PACK = "game.pack";
   	protected final String RESOURCES_PACK = "resources.pack";
    
    private TextView percentsView;
    private ProgressBar progressBar;
    
    /**
     * Only the file name of this version file is passed to ResourcesManager, together with the
     * external files path.
     */
    private File mVersionFlag;
    private String mEAN;
    private boolean isGooglePlay = false;
	
	private String mBillingName;
    private String mOffers;
    private boolean mPremium = false;
    private boolean mTStore;
    
    private boolean mIsLite;
    
    private boolean isKindleFire = false;
    private boolean isNook = false;

    private boolean isPushWoosh = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // isGooglePlay and mPremium are assigned only by parseGameXml, so this branch depends on
        // game.xml having been parsed before this point.
        if(isGooglePlay) {
            MoreGames.start(this);
            if(!mPremium) {
                // twitterWrapper exists only in this branch; sendTweet, sendTweetWithPhoto,
                // isAuthorizedInTwitter and onNewIntent need it to be non-null.
                twitterWrapper = new TwitterWrapper(Utils.getStringResource(this, "twitter_consumer_key"),
                        Utils.getStringResource(this, "twitter_consumer_secret"), Utils.getStringResource(this, "twitter_scheme"),
                        Utils.getStringResource(this, "twitter_host"), twitterCallback);
                ShareToFacebook.start(this, Utils.getStringResource(this, "FACEBOOK_APP_ID"), this, facebookCallback);
            }
        }
        FlurryAgentWrapper.startSession(this);
        if(isPushWoosh) {
            // The push setup runs as a posted task, and any exception it throws is swallowed so
            // that push problems cannot stop the activity.
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        PushWooshWrapper.start(self(), savedInstanceState,
                                Utils.getStringResource(self(), "push_woosh_app_id"),
                                Utils.getStringResource(self(), "push_woosh_sender_id"));
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

	@Override
    protected void Init() {
        Log.setLogLevel(android.util.Log.ERROR);

        layout = new LinearLayout(this);
        layout.setGravity(Gravity.CENTER);
        layout.setOrientation(LinearLayout.VERTICAL);
        setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

        // This file name is later handed to ResourcesManager for its own bookkeeping.
        mVersionFlag = new File(getExternalFilesDir(), "version.txt");

        // A .loadmain marker lets an existing game.xml in external storage be used as it is,
        // rather than being overwritten from assets.
        boolean forceStart = new File(getExternalFilesDir(), ".loadmain").exists();

        boolean gamePackInAssets = checkGamePackInAssets();

        try {
            // game.xml is unpacked unless the marker exists and game.pack is absent from the APK;
            // with both present the bundled copy still wins.
            if(!forceStart || gamePackInAssets) {
                Utils.unpackAssetsFile(GAME_XML, this, getExternalFilesDir());
            }

            parseGameXml();

            // For example, with isKindleFire set on a 1024x600 screen, the link gains
            // "/1024x600/resources.zip".
            if (mDownloadLink != null) {
                mDownloadLink += chooseResolution();
            }
        }catch (Exception e) {

            // Any failure here shows the error dialog and returns before SDK setup or game start,
            // so the activity waits for the user to cancel and finish it.
            onError(e.getMessage());
            return;
        }

        // Verbose logging is only switched on after parsing, because isDebugMode comes from the
        // debug attribute in game.xml.
        if(isDebugMode) {
            Log.setLogLevel(android.util.Log.VERBOSE);
        }

        if(mTStore) {
            // The lite build uses the t_store_aid resource and the full build uses
            // t_store_aid_full.
            TStore.init(((mIsLite)? Utils.getStringResource(this, "t_store_aid"): Utils.getStringResource(this, "t_store_aid_full")),
                    null, this, this, "", "",
                    Utils.getStringResource(this, "t_store_cancel_dialog_title"),
                    Utils.getStringResource(this, "t_store_cancel_dialog_message"));
        }
        if(isChartboost) {
             ChartboostWrapper.init(this, Utils.getStringResource(this, "chartboost_app_id"),
                     Utils.getStringResource(this, "chartboost_app_signature"));
        }

        // A pack inside the APK skips the download step; otherwise the game only starts from
        // downloadSucessfull, and downloadFailed closes the activity.
        if(gamePackInAssets) {
            startGame();
        }else {
                // The boolean argument is the inverse of isKindleFire, so it is false for that
                // build and true for every other.
                ResourcesManager.init(mDownloadLink, getExternalFilesDir().getPath(), mVersionFlag.getName(), !isKindleFire,
                        mCheckWiFi, getPublicKey(), this, new ResourcesManager.ResourceManagerCallback() {
                    @Override
                    public void downloadSucessfull() {
                        startGame();
                    }

                    @Override
                    public void downloadFailed() {
                        finish();
                    }
                });
                // Begins the resource check; control comes back through the callback above.
                ResourcesManager.checkResources();
        }
	}

    @Override
    protected void onStart() {
        super.onStart();
        if(isChartboost) {
            ChartboostWrapper.onStart();
        }
    }

    @Override
	protected void onStop()
	{
		Log.d(TAG, "onStop");
		
		super.onStop();

        if(isChartboost) {
            ChartboostWrapper.onStop();
        }
	}
	
	protected void onPause()
	{
		super.onPause();

	}

    /**
     * Twitter gets the intent first, so it can handle its own returning intents.
     */
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        if(isGooglePlay) {
            if(!mPremium) {
                twitterWrapper.onIntent(i);
            }
        }
        if(isPushWoosh) {
            // The push intent is stored, checked, then replaced with an empty Intent, so later
            // getIntent() calls no longer return the handled push message.
            setIntent(i);
            PushWooshWrapper.checkMessage(i);
            setIntent(new Intent());
        }
    }

    public void onBackPressed() {
        // The ad helper may consume the back press; the default handling runs only when it returns
        // false.
        if(!ChartboostWrapper.onBackPressed()) {
            super.onBackPressed();
        }
    }
	
	/**
	 * Looks for assets/game.pack inside the installed APK file itself, closing the archive on both
	 * branches. If the APK cannot be opened, the error dialog is posted and result keeps its
	 * initial value of true.
	 */
	private boolean checkGamePackInAssets() {
        boolean result = true;
        try {
        	ZipFile apk = new ZipFile(getPackageResourcePath());
            ZipEntry entry = apk.getEntry("assets/" + GAME_PACK);
            if(entry == null) {
            	apk.close();
            	result = false;
            }else {
            	apk.close();
            	result = true;
            }
		} catch (IOException e) {
			onError(e.getLocalizedMessage());
		}
        return result;
    }

    /**
     * The result is offered to every manager in turn before the base class; the Facebook helper
     * only gets it when isGooglePlay is set, mPremium is not, and its app is installed.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(isGooglePlay) {
            if(!mPremium) {
                if(ShareToFacebook.sIsAppInstalled) {
                    ShareToFacebook.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
        PurchaseManager.handleActivityResult(requestCode, resultCode, data);
        OffersManager.handleActivityResult(requestCode, resultCode, data);
        ResourcesManager.handleActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Ends the analytics session and releases the purchase and offer managers before the base
     * class stops the game.
     */
    protected void onGameStopped() {
        if(isGooglePlay) {
            MoreGames.stop();
        }
        FlurryAgentWrapper.endSession(this);
        PurchaseManager.dispose();
        OffersManager.dispose();
        super.onGameStopped();
    }

    @Override
	protected void onDestroy()
	{
		Log.d(TAG, "onDestroy");
		super.onDestroy();
	}

    /**
     * The purchase and offer managers are resumed after the base class on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        PurchaseManager.resume();
        OffersManager.resume();
    }

	private boolean checkGamePackCrc(long crc) {
		return checkFileValue(CRC_FILE, crc);
	}
	
	/**
	 * Returns true only when the file exists and its first token is a long equal to value. For
	 * example, a file holding "12345" matches 12345; a missing file, a non-numeric first token or
	 * an IOException all give false.
	 */
	private boolean checkFileValue(String fileName, long value) {
		boolean result = false;
		File crcfile = new File(getExternalFilesDir(), fileName);
		if(crcfile.exists()){
			try {
				FileInputStream fin = new FileInputStream(crcfile);
				try {
					Scanner scanner = new Scanner(fin);
					if(scanner.hasNextLong()) {
						long read_value = scanner.nextLong();
						if(value == read_value) {
							result = true;
						}else {
							result = false;
						}
					}
					scanner.close();
				} finally {
					fin.close();
				}
			}catch (IOException ee) 
			{
	        	
	        }
		}
		return result;
	}
	    
    /**
     * Builds the spinner and percent label once; later calls do nothing while progressBar is
     * already set.
     */
    private void createProgressBar() {
    	if(progressBar == null) {
    		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
    		layout.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        	percentsView = new TextView(this, null, android.R.attr.textAppearanceLarge);
        	layout.addView(percentsView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    	}
    }
		
	/**
	 * Shows the dialog through layout.post so it can be called from any thread; cancelling the
	 * dialog finishes the activity. layout must already exist, which Init ensures before anything
	 * can fail.
	 */
	private void onError(final String message) {
		layout.post(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setMessage(message).setTitle("Error")
				   .setCancelable(true)
				   .setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						MainActivity.this.finish();
					}					
				});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
		});
	}
	
	/**
	 * Reads game.xml from external storage into the fields above. Only top-level nodes are
	 * scanned, so "settings" must be the root element, and only the first such node is used.
	 */
	private void parseGameXml() throws ParserConfigurationException, SAXException, IOException {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(new File(getExternalFilesDir(), "game.xml"));
            NodeList rootNodes = doc.getChildNodes();
            for (int i = 0; i < rootNodes.getLength(); i++) {
                Node rootNode = rootNodes.item(i);
                if(rootNode.getNodeName().equals("settings")) {
                    NamedNodeMap attrs = rootNode.getAttributes();
                    Node attr = attrs.getNamedItem("is_GP");
                    // A flag is set only by the exact text "true"; any other value or a missing
                    // attribute leaves it unchanged.
                    if(attr != null && attr.getNodeValue().equals("true")) {
                        isGooglePlay = true;
                    }
                    attr = attrs.getNamedItem("premium");
                    if(attr != null && attr.getNodeValue().equals("true")) {
                        mPremium = true;
                    }
                    attr = attrs.getNamedItem("download_link");
                    if (attr != null) {
                        mDownloadLink = attr.getNodeValue();
                    }
                    attr = attrs.getNamedItem("billing_name");
                    if (attr != null) {
                        mBillingName = attr.getNodeValue();
                    }
                    attr = attrs.getNamedItem("check_wifi");
                    if (attr != null && attr.getNodeValue().equals("true")) {
                        mCheckWiFi = true;
                    }
                    attr = attrs.getNamedItem("tstore_version");
                    if (attr != null && attr.getNodeValue().equals("true")) {
                        mTStore = true;
                    }
                    attr = attrs.getNamedItem("offers_name");
                    if (attr != null) {
                        mOffers = attr.getNodeValue();
                    }
                    attr = attrs.getNamedItem("EAN");
                    if (attr != null) {
                        mEAN = attr.getNodeValue();
                    }

                    attr = attrs.getNamedItem("kindle_version");
                    if (attr != null && attr.getNodeValue().equals("true")) {
                        isKindleFire = true;
                    }
                    attr = attrs.getNamedItem("nook_version");
                    if (attr != null && attr.getNodeValue().equals("true")) {
                        isNook = true;
                    }
                    attr = attrs.getNamedItem("lite_version");
                    if (attr != null && attr.getNodeValue().equals("true")) {
                        mIsLite = true;
                    }
                    attr = attrs.getNamedItem("push_woosh");
                    if (attr != null && attr.getNodeValue().equals("true")) {
                        isPushWoosh = true;
                    }
                    attr = attrs.getNamedItem("rate_my_app");
                    if (attr != null && attr.getNodeValue().equals("true")) {
                        isRateMyApp = true;
                    }
                    attr = attrs.getNamedItem("chartboost");
                    if (attr != null && attr.getNodeValue().equals("true")) {
                        isChartboost = true;
                    }
                    attr = attrs.getNamedItem("debug");
                    // Debug mode needs the value "2", not "true".
                    if (attr != null && attr.getNodeValue().equals("2")) {
                        isDebugMode = true;
                    }
                    break;
                }
            }
	}
	
	/**
	 * Returns the path suffix to append to the download link. mTStore picks 1024x600 on HD devices
	 * and 800x480 otherwise, with no archive name. The isKindleFire or isNook builds pick 1024x600
	 * only when height is at most 600 and width at most 1024, so a 1280x800 screen, or a 1024x600
	 * screen held in portrait, gets "/1280x800", and both add "/resources.zip". Any other build
	 * returns an empty string, which leaves the link unchanged.
	 */
	private String chooseResolution() {
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		String result = "";
		if (mTStore) {
			if (Utils.isHdDevice(this)) {
				result = "/1024x600";
			} else {
				result = "/800x480";
			}
        } else if(isKindleFire || isNook) {
            if(dm.heightPixels <= 600 && dm.widthPixels <= 1024) {
                result = "/1024x600";
            }else {
                result = "/1280x800";
            }
            result += "/resources.zip";
		} 
		
		return result;
	}

	private String getPublicKey() {
		return Utils.getStringResource(this, "public_key");
	}

    /**
     * Hands the subscription to the UI thread through the base post helper, so it may be called
     * from any thread.
     */
    public static void subscribe(final String gameName)
    {
        post(new Runnable() {
            public void run() {
                SubscriberActivity.subscribe(self(), gameName);
            }
        });

    }

    /**
     * Starts the game through the base class Init, then sets up billing and offers when game.xml
     * named them; empty or missing names skip that setup.
     */
    private void startGame() {
        thread = null;
        String manufacture = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Only this exact manufacturer and model pair gets a 24-bit back buffer.
        if(manufacture.equals("Amazon") && model.equals("Kindle Fire")) {
            setBackBufferColorDepth(24);
        }
        // The base Init runs here rather than in the overridden Init, so the game starts only once
        // its resources are ready.
        super.Init();

        if(mBillingName != null && mBillingName.length() > 0) {
            Map<String, String> params = new HashMap<String, String> ();
            params.put("public_key", getPublicKey());
            // The t_store_aid resource is always passed here, whatever mIsLite is.
            params.put("aid", Utils.getStringResource(this, "t_store_aid"));
            params.put("cancelTitle", Utils.getStringResource(this, "t_store_cancel_dialog_title"));
            params.put("cancelMessage", Utils.getStringResource(this, "t_store_cancel_dialog_message"));
            PurchaseManager.init(this, this, mBillingName, params);
            // Debug purchases follow the debug="2" setting from game.xml.
            PurchaseManager.toggleDebugPurchase(isDebugMode);
        }

        if(mOffers != null && mOffers.length() > 0) {
            Map<String, String> params = new HashMap<String, String> ();
            params.put("sponsor_pay_app_id", "YOUR_SPONSOR_PAY_APP_ID");
            params.put("sponsor_pay_security_token", "YOUR_SPONSOR_PAY_SECURITY_TOKEN");
            OffersManager.init(this, this, mOffers, params);
        }
    }

    /**
     * Copies src into destFile in 4096-byte chunks and returns the running byte total, so progress
     * can span several files. For example, with read 0 and size 8192, the first full chunk reports
     * 50 %. size must be non-zero. On any error or cancellation, the partial file is closed,
     * deleted and the exception rethrown.
     */
    private long unpackFile(InputStream src, File destFile, long read, long size) throws Exception {
    	OutputStream dest = new FileOutputStream(destFile, false);
		byte[] b = new byte[4096];
		int n;
		try {
			while((n=src.read(b))!=-1) {
				dest.write(b,0,n);
				read += n;
				unpackProgress((int)(read*100 / size));
				if(cancelUnpacking) {
					throw new Exception("unpacking cancelled");
				}
			}
			dest.close();
		}catch (Exception e) {
			dest.close();
			destFile.delete();
			throw e;
		}
		return read;
    }
    
	/**
	 * Does nothing until createProgressBar has created the label; the text update is posted to the
	 * UI thread.
	 */
	private void unpackProgress(final int percents) {
		if(percentsView != null) {
			layout.post(new Runnable() {
				public void run() {
					percentsView.setText(percents + " %");
				}
			});
		}
	}

	/**
	 * Overwrites the CRC file with the value as decimal text, which checkFileValue reads back with
	 * Scanner.nextLong.
	 */
	private void updateGamePackCrc(long crc) throws IOException {
	    FileWriter outFile = new FileWriter(new File(getExternalFilesDir(), CRC_FILE));
	    PrintWriter out = new PrintWriter(outFile);
	    out.print(crc);
	    out.close();
	}
    
    public static void openURL(String URL) {
    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
    	self().startActivity(browserIntent);
    }

    /**
     * Opens a store product page through a custom intent action carrying the EAN as an extra.
     */
    public static void openShop(String EAN) {
        Intent i = new Intent();
        i.setAction("com.bn.sdk.shop.details");
        i.putExtra("product_details_ean", EAN);
        self().startActivity(i);
    }

    public static void openMarketPage(String packageName){
        new GoogleMarketAppDetails(self(), packageName).execute();
    }

    /**
     * Casts self() to this class, so it needs this activity to be current and twitterWrapper to
     * have been created in onCreate.
     */
    public static boolean sendTweet(String message, int requestId) {
        return ((MainActivity)self()).twitterWrapper.tweet(message, requestId);
    }

    public static boolean sendTweetWithPhoto(String photoName, String message, int requestId) {
        return ((MainActivity)self()).twitterWrapper.publishPhoto(photoName, message, requestId);
    }

    public static native void onTweet(int result);

    public static boolean isAuthorizedInTwitter(String message, int requestId) {
        return ((MainActivity)self()).twitterWrapper.tweet(message, requestId);
    }
	
	/**
	 * Passes tweet results on to native code through onTweet; authentication needs no action here.
	 */
	TwitterWrapperCallback twitterCallback = new TwitterWrapperCallback() {
		
		@Override
		public void onTweetSend(int result) {
			onTweet(result);
		}
		
		@Override
		public Context getContext() {
			return self();
		}
		
		@Override
		public void onAuthenticate() {
			
		}
	};
	
	/**
	 * Passes share results on to native code through onFacebookShared.
	 */
	FacebookCallback facebookCallback = new FacebookCallback() {
		@Override
		public void onMessageShared(int result) {
			onFacebookShared(result);
		}
	};
	
	public static native void onFacebookShared(int result);

    /**
     * Does nothing unless game.xml enabled rate_my_app. The link defaults to the Play market page
     * for this package; isKindleFire and then isNook replace it, so isNook wins when both are set,
     * and the Nook link searches by mEAN from game.xml.
     */
    public static void rateMyApp(String headerText, String bodyText, String cancelText, String okText, String remindText) {
        if(isRateMyApp){
            post(new Runnable() {
                public void run() {
                    String rateLink = "market://details?id=" + self().getPackageName();
                    if(((MainActivity)self()).isKindleFire) {
                        rateLink = "http://www.amazon.com/gp/mas/dl/android?p=" + self().getPackageName();
                    }
                    if(((MainActivity)self()).isNook) {
                        rateLink = "http://www.barnesandnoble.com/s/?store=allproducts&keyword=" + ((MainActivity)self()).mEAN;
                    }
                    RateMyAppActivity.rateMyApp(self(), headerText, bodyText, cancelText, okText, remindText, rateLink);
                }
            });
        }
    }
}
