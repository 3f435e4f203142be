/*
 * Gives the UI its advice actions. It reads stored advice through AdviceDao and dismisses an item
 * both locally and on the server. It also reports view or click events to the server as a query
 * map built from the given items.
 */
package com.lorlemex.service;

import android.content.Context;

import com.lorlemex.dao.AdviceDao;
import com.lorlemex.dto.AdviceDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.helper.StringUtil;

public class MintAdviceService {

    /**
     * Marks the advice as ignored and reports the dismissal to the server
     * @param ctx
     * @param advice advice to dismiss
     */
    public static void dismissAdvice(Context ctx, AdviceDTO advice) {
        // Only the passed object is flagged. The dismissal reaches the server by user advice id.
        advice.setIgnored(true);
        WebService.markAdviceDismissed(ctx, Long.toString(advice.getUserAdviceId()));
    }

    /**
     * Get all advice for this user.
     * @param ctx
     * @return the advice for this user
     */
    public static List<AdviceDTO> getAdvices(Context ctx) {
        return AdviceDao.getAdvice(ctx);
    }

	/**
	 * Event codes accepted by trackAdvice; any other value sends no event or format key.
	 */
	public static int kAdviceListViewedEventType = 1;
	public static int kAdviceDetailsViewedEventType = 2;
	public static int kAdviceClickEventType = 3;
	
	/**
	 * Joins the items' user advice ids, offer ids and campaign names with commas; ids 7 and 9 give
	 * 7,9. userAdviceIds is sent whenever the list is non-empty. Offer ids and campaigns are added
	 * only for detail views and clicks, and with an empty list those two keys map to null.
	 */
	public static void trackAdvice(Context ctx, List<AdviceDTO> advices, int eventType){
		Map<String, String> queryMap = new HashMap<String, String>();
		List<String> userAdviceIds = new ArrayList<String>();
		List<String> offerIds = new ArrayList<String>();

        String userIdsStr = null;
		String offerIdsStr = null;
		String campaignStr = null;
		
		List<String> campaigns = new ArrayList<String>();
		if(advices.size() > 0){

			for(AdviceDTO a : advices){
				userAdviceIds.add(Long.toString(a.getUserAdviceId()));
				offerIds.add(Long.toString(a.getOfferId()));
				campaigns.add(a.getCampaignName());
			}
			
			userIdsStr = StringUtil.join(userAdviceIds, ",");
			queryMap.put("userAdviceIds", userIdsStr);
			
			offerIdsStr = StringUtil.join(offerIds, ",");
			campaignStr = StringUtil.join(campaigns, ",");
			
			

		}
	
		// A list view sends no offer ids or campaigns, only the event, the format and any user
		// advice ids.
		if(eventType == kAdviceListViewedEventType){
			queryMap.put("event", "view");
			queryMap.put("format", "list");
		} else if (eventType == kAdviceDetailsViewedEventType){
			queryMap.put("event", "view");
			queryMap.put("format", "details");
			queryMap.put("offerIds", offerIdsStr);
			queryMap.put("campaign", campaignStr);
		} else if (eventType == kAdviceClickEventType){
			queryMap.put("event", "click");
			queryMap.put("offerIds", offerIdsStr);
			queryMap.put("campaign", campaignStr);
		}
		
		WebService.markAdviceViewed(ctx, queryMap);
	}

}
