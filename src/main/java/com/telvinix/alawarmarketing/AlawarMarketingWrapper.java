/*
 * Fetches a game list as JSON over HTTP at init, parses it into the running game, related games
 * and banners, and preloads the image of each entry through the shared ImageHolder before the More
 * Games screen may open. requestGameList downloads on an AsyncTask and hands the text to
 * onInfoReceive on the UI thread. cacheImages counts image callbacks down to zero; at zero
 * mImageCached is set and OnReady runs. showMoreApps either starts MoreGamesActivity with the raw
 * JSON or, while images are pending, sets mNeedShowMoreApps and waits for OnReady or OnFail to
 * hide the wait screen. A failed load is retried only on the next showMoreApps call.
 */
package com.telvinix.alawarmarketing;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.alawar.marketing.moregames.FeedbackActivity;
import com.alawar.marketing.moregames.GameDescription;
import com.alawar.marketing.moregames.ImageHolder;
import com.alawar.marketing.moregames.MoreGamesActivity;
import com.telvinix.diag.Log;
import com.telvinix.tools.TelvinixWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;

public class AlawarMarketingWrapper extends TelvinixWrapper {
  private static final String TAG = AlawarMarketingWrapper.class.getSimpleName();
  /**
   * Image requests still outstanding, set in onInfoReceive and decremented only by success
   * callbacks on the UI thread; a failed image never decrements it, so mImageCached stays false
   * until a retry.
   */
  private int mActiveDownloadsCount = 0;
  private ImageHolder mImageHolder;
  private MoreGamesActivityLifecycleCallbacks mLifecycleCallbacks;
  private String mJSONString;
  private boolean mImageCached = false;
  /**
   * Set when showMoreApps is called before images are ready; OnReady and OnFail clear it and hide
   * the wait screen.
   */
  private boolean mNeedShowMoreApps = false;
  private boolean mFailedToLoad = false;

  private void OnFail(){
    // Makes the next showMoreApps call request the list again instead of waiting.
    mFailedToLoad = true;

   if(mNeedShowMoreApps){
      mNeedShowMoreApps = false;
      getTelvinixTools().hideWaitActivity();
    }
  }
  private void OnReady() {
    if(mNeedShowMoreApps) {//getapp was before download complete
      mNeedShowMoreApps = false;

      getTelvinixTools().hideWaitActivity();
      // mImageCached is already true whenever OnReady runs, so this call opens the activity rather
      // than waiting again.
      showMoreApps();
    }

  }

  private void cacheImages(List<GameDescription> array) {
    for(GameDescription desc : array){
      mImageHolder.getImage(desc.getImageURL(), new ImageHolder.OnImageReadyCallback() {
        public void onReady(Bitmap bm) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // Posting to the UI thread keeps every counter update on one thread. Example: 1
              // running game, 3 related and 2 banners give 6; the sixth success sets mImageCached.
              mActiveDownloadsCount -= 1;
              if(mActiveDownloadsCount == 0){
                mImageCached = true;
                OnReady();
              }
            }
          });
        }
        
        public void OnFail() {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // A failed image leaves the counter above zero, so this load never completes.
              AlawarMarketingWrapper.this.OnFail();
            }
          });
        }
      });
    }
  }

  private void onInfoReceive(String json) {
    // Cleared first so a retry starts fresh; an empty string is what doInBackground returns on
    // IOException.
    mFailedToLoad = false;
    mJSONString = json;
    if(mJSONString.isEmpty()) {
      Log.e(TAG, "Empty json object.");
      OnFail();
      return;
    }
    Log.d(TAG, json);
    ArrayList<GameDescription> relatedGames = new ArrayList<GameDescription>();
    ArrayList<GameDescription> banners = new ArrayList<GameDescription>();
    ArrayList<GameDescription> runningGame = new ArrayList<GameDescription>();
    try {
      // Expects a data object holding the running game's own fields plus related and banners
      // arrays; a missing key or wrong type throws JSONException and fails the whole load.
      JSONObject jsonObject = new JSONObject(json);
      jsonObject = jsonObject.getJSONObject("data");
      runningGame.add(GameDescription.runningGameFromJson(jsonObject));

      JSONArray array = jsonObject.getJSONArray("related");
      for (int i = 0; i < array.length(); i++) {
        JSONObject jsonGame = array.getJSONObject(i);
        relatedGames.add(GameDescription.gameFromJson(jsonGame));
      }

      array = jsonObject.getJSONArray("banners");
      for (int i = 0; i < array.length(); i++) {
        JSONObject jsonBanner = array.getJSONObject(i);
        banners.add(GameDescription.bannerFromJson(jsonBanner));
      }

    } catch (JSONException e) {
      Log.e(TAG, "Invalid json object: " + json);
      e.printStackTrace();
      OnFail();
      return;
    }
    Log.d(TAG, "games size: " + String.valueOf(relatedGames.size()));
    Log.d(TAG, "banners size: " + String.valueOf(banners.size()));
    // One image per description, the running game counting as one.
    mActiveDownloadsCount = relatedGames.size() + banners.size() + runningGame.size();

    // With nothing to download the list is ready at once.
    if(mActiveDownloadsCount == 0){
      mImageCached = true;
      OnReady();
      return;
    } else {
      // On the retry path showMoreApps did not show the wait screen, so it is shown here while
      // images load.
      if(mNeedShowMoreApps)
        getTelvinixTools().showWaitActivity();
    }

      cacheImages(banners);
      cacheImages(relatedGames);
      cacheImages(runningGame);
  }

  private void requestGameList() {
    new AsyncTask<String, Void, String>() {
      @Override
      protected String doInBackground(String... params) {
        String json;
        try {
          // params are the app's package name and the default locale language, placed into the
          // path.
          String url = String.format("http://marketing.example/getGames/%s/%s", params[0], params[1]);
          json = getContent(url);
        } catch (IOException e) {
          e.printStackTrace();
          // The empty result is turned into a failure by onInfoReceive.
          json = "";
        }
        return json;
      }

      private String getContent(String url) throws IOException {
        BufferedReader in = null;
        Log.d(TAG, "url: " + url);

        try {
          HttpURLConnection con = (HttpURLConnection)new URL(url).openConnection();
          con.setRequestMethod("GET");
          con.setReadTimeout(10000);
          con.connect();
          in = new BufferedReader(new InputStreamReader(con.getInputStream()));
          String inputLine;
          StringBuilder response = new StringBuilder();

          // Lines are joined without separators; a cancelled task returns what was read so far.
          while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
            if (isCancelled()) {
              break;
            }
          }
          
          return response.toString();

        } finally {
          // The reader is closed even when reading throws.
          if (in != null) {
            in.close();
          }
        }
      }

      @Override
      protected void onPostExecute(final String json) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            onInfoReceive(json);
          }
        });

      }
    }.execute(getGameActivity().getActivity().getPackageName(), Locale.getDefault().getLanguage());
  }

  @Override
  public void init(Node preferences) {
    // The callbacks watch the main activity so a long absence can reopen More Games; the request
    // starts at once so images can be cached before the first showMoreApps.
    mLifecycleCallbacks = new MoreGamesActivityLifecycleCallbacks(this, getGameActivity().getActivity());
    getGameActivity().getActivity().getApplication().registerActivityLifecycleCallbacks(
        mLifecycleCallbacks);
    mImageHolder = ImageHolder.getInstance();
    mImageHolder.init(getApplicationContext());
    requestGameList();
  }

  public void showFeedback(){
    runOnUiThread(new Runnable(){
      @Override
      public void run() {
        Intent intent = new Intent(getContext(), FeedbackActivity.class);
        getGameActivity().getActivity().startActivity(intent);
        Log.i(TAG, "Feedback shown");
      }
    });
  }

  public void showMoreApps(){
    if(!mImageCached){ // get app before download completed
      mNeedShowMoreApps = true;

      if (mFailedToLoad) {//retry to load
        requestGameList();
      } else {
        getTelvinixTools().showWaitActivity();
      }

    } else {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Intent intent = new Intent(getContext(), MoreGamesActivity.class);
          // MoreGamesActivity receives the raw JSON string under the key json, not parsed objects.
          intent.putExtra("json", mJSONString);
          getGameActivity().getActivity().startActivity(intent);
          Log.i(TAG, "More Games shown");
        }
      });
    }
  }

}
