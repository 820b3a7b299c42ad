/*
 * Maps settings node names to wrapper classes and creates instances reflectively.
 * TelvinixTools.initApplication calls build once per child node to create and link a wrapper.
 * TelvinixTools.init calls getClassForName to find the wrapper already stored under that class.
 */
package com.telvinix.tools;

import com.telvinix.TelvinixException;
import com.telvinix.alawarmarketing.AlawarMarketingWrapper;
import com.telvinix.appsflyer.AppsFlyerWrapper;
import com.telvinix.facebook.FacebookWrapper;
import com.telvinix.flurry.FlurryAgentWrapper;
import com.telvinix.newsletter.NewsletterWrapper;
import com.telvinix.playservices.PlayServicesWrapper;
import com.telvinix.promo.CrossPromoWrapper;
import com.telvinix.pushwoosh.PushWooshWrapper;
import com.telvinix.ratemyapp.RateMyApp;
import com.telvinix.support.SupportWrapper;
import com.telvinix.tellafriend.TellAFriendWrapper;

import java.util.HashMap;
import java.util.Map;

class WrappersConstructor {
	/**
	 * Keys must match settings node names exactly; a name not listed here is ignored by both build
	 * and getClassForName.
	 */
	private static Map<String, Class<? extends TelvinixWrapper>> wrappersMap = new HashMap<String, Class<? extends TelvinixWrapper>>();

	static {
		// ALL WRAPPERS REGISTRATION
		wrappersMap.put("apps_flyer",			AppsFlyerWrapper.class);
		wrappersMap.put("cross_promo", 			CrossPromoWrapper.class);
		wrappersMap.put("facebook", 			FacebookWrapper.class);
		wrappersMap.put("flurry", 				FlurryAgentWrapper.class);
		wrappersMap.put("newsletter", 			NewsletterWrapper.class);
		wrappersMap.put("playservices", 		PlayServicesWrapper.class);
		wrappersMap.put("push_woosh", 			PushWooshWrapper.class);
		wrappersMap.put("rate_my_app", 			RateMyApp.class);
		wrappersMap.put("support", 				SupportWrapper.class);
		wrappersMap.put("tell_a_friend", 		TellAFriendWrapper.class);
		wrappersMap.put("alawar_marketing", 	AlawarMarketingWrapper.class);
	}

	/**
	 * Returns null for unknown names so callers skip the node. Each call creates a new instance
	 * through the class's no-argument constructor. Any reflective failure is printed and rethrown
	 * as a TelvinixException.
	 */
	static TelvinixWrapper build(String wrapperName, TelvinixTools marketingTools) throws TelvinixException {
		Class<? extends TelvinixWrapper> wrapperClass = wrappersMap
				.get(wrapperName);

		if (wrapperClass == null) {
			return null;
		}

		TelvinixWrapper wrapper;

		try {
			wrapper = wrapperClass.newInstance();
		} catch (Exception e) {
			e.printStackTrace();

			throw new TelvinixException();
		}

		// The link is set before the wrapper is returned, so its getInstance and getTelvinixTools
		// work once it is stored.
		wrapper.setTelvinixTools(marketingTools);

		return wrapper;
	}
	
	static Class<? extends TelvinixWrapper> getClassForName(String name) {
		return wrappersMap.get(name);
	}
}
