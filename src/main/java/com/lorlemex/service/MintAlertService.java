package com.lorlemex.service;

import android.content.Context;

import com.lorlemex.dao.AlertDao;
import com.lorlemex.dto.AlertDTO;

import java.util.List;

public class MintAlertService {

    /**
     * Deletes the given alerts from the server and the local database
     * @param idList A list of all the alert ids that should be deleted
     */
    public static void deleteAlerts(List<Long> idList, Context ctx) {
        // A null or empty list does nothing. The server is told before the local rows are deleted.
        if (idList != null && idList.size() > 0) {
            // delete from web
            WebService.deleteAlerts(idList, ctx);

            // delete from DB
            AlertDao.deleteAlerts(idList, ctx);
        }
    }

    /**
     * Marks all alerts as viewed
     */
    public static void markAlertsViewed(Context ctx) {
        // Every stored alert id is sent, each followed by a comma, for example "3,7,". With no
        // alerts, an empty string is sent.
        List<AlertDTO> alerts = AlertDao.getAlerts(ctx);
        StringBuilder sb = new StringBuilder();
        for (AlertDTO a : alerts) {
            sb.append(a.getId() + ",");
        }
        WebService.markAlertsViewed(ctx, sb.toString());
    }

}
