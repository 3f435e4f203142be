/*
 * Gathers the string and number constants shared across the app: the log tag, version status
 * codes, the preferences file name, fully qualified activity class names, intent extra keys,
 * status colours, widget type extras and refresh type labels. Most activity names come from class
 * literals through getName(). Most extra keys are built by appending a suffix to one of those
 * names, so a key follows its activity when the class is renamed or moved. Nothing here holds
 * state; all members are static finals.
 */
package com.lorlemex.util;

import android.graphics.Color;

import com.lorlemex.activity.MintAccountListActivity;
import com.lorlemex.activity.MintAdviceListActivity;
import com.lorlemex.activity.MintAlertListActivity;
import com.lorlemex.activity.MintBudgetListActivity;
import com.lorlemex.activity.MintCashFlowTabActivity;
import com.lorlemex.activity.MintCategoryChooserList;
import com.lorlemex.activity.MintExternalFilterActivity;
import com.lorlemex.activity.MintLearnAboutMintActivity;
import com.lorlemex.activity.MintLoginActivity;
import com.lorlemex.activity.MintOverviewActivity;
import com.lorlemex.activity.MintPasscodeLogin;
import com.lorlemex.activity.MintPasscodeSet;
import com.lorlemex.activity.MintSettingsActivity;
import com.lorlemex.activity.MintTransactionDetailActivity;
import com.lorlemex.activity.MintTransactionListActivity;

/**
 * Specifies constants used throughout the Android application
 */
public class MintConstants {
    /**
     * Shared log tag, so filtering the log on it shows messages from every class that logs with
     * it.
     */
    public static final String TAG = "MintLog";


    // Constants for the version comparison.
    public static final int VERSION_STATUS_CURRENT = 0;
    /**
     * The status codes 0, 1 and 2 are compile-time constants, so they can serve as switch case
     * labels, unlike the colour values below, which come from a method call.
     */
    public static final int VERSION_STATUS_DEPRECATED = 1;
    public static final int VERSION_STATUS_OBSOLETE = 2;


    /**
     * The market scheme opens the store listing for the package com.lorlemex.
     */
    public static final String MARKETPLACE_URL = "market://details?id=com.lorlemex";

    /**
     * Name of the preferences file; code that reads and code that writes must use the same name,
     * or they see separate stores.
     */
    public static final String SHARED_PREFERENCES = "com.lorlemex.sharedpreferences";

    // Activity names
    public static final String ACTIVITY_LOGIN = MintLoginActivity.class.getName();
    /**
     * getName() yields the fully qualified name, for example
     * "com.lorlemex.activity.MintOverviewActivity", and the key constants below are built from
     * these names.
     */
    public static final String ACTIVITY_OVERVIEW = MintOverviewActivity.class.getName();
    public static final String ACTIVITY_ACCOUNT_LIST = MintAccountListActivity.class.getName();
    /**
     * Written as a literal instead of a class reference, so it does not follow a rename of that
     * class.
     */
    public static final String ACTIVITY_X_ACCOUNT_LIST = "com.lorlemex.activity.MintAccountXListActivity";
    public static final String ACTIVITY_BUDGET_LIST = MintBudgetListActivity.class.getName();
    public static final String ACTIVITY_CASHFLOW_LIST = MintCashFlowTabActivity.class.getName();
    public static final String ACTIVITY_TRANSACTION_LIST = MintTransactionListActivity.class
        .getName();
    public static final String ACTIVITY_ALERTS_LIST = MintAlertListActivity.class.getName();
    public static final String ACTIVITY_SETTINGS_LIST = MintSettingsActivity.class.getName();
    public static final String ACTIVITY_PASSCODE_LOGIN = MintPasscodeLogin.class.getName();
    public static final String ACTIVITY_PASSCODE_SET = MintPasscodeSet.class.getName();
    public static final String ACTIVITY_TXN_DETAIL = MintTransactionDetailActivity.class.getName();
    public static final String ACTIVITY_CATEGORY_LIST = MintCategoryChooserList.class.getName();
    public static final String ACTIVITY_EXT_FILTER = MintExternalFilterActivity.class.getName();
    public static final String ACTIVITY_LEARN_ABOUT_MINT = MintLearnAboutMintActivity.class
        .getName();
    public static final String ACTIVITY_ADVICE_LIST = MintAdviceListActivity.class.getName();

    // intent bundle keys
    public static final String BUNDLE_GLOBAL_SEARCH_ACCOUNT_TYPE = "GLOBAL_SEARCH";
    /**
     * Its text starts with the value of BUNDLE_ACCOUNT_TYPE_SOURCE followed by ".Widget".
     */
    public static final String BUNDLE_WIDGET_ACCOUNT_SOURCE_TYPE = ".accountTypeSource.Widget";

    public static final String BUNDLE_ACCOUNT_TYPE_SOURCE = ".accountTypeSource";
    /**
     * Same text as ACTIVITY_X_ACCOUNT_LIST plus ".type", but spelled out, so the two must be kept
     * in step by hand.
     */
    public static final String BUNDLE_ACCOUNT_XLIST_TYPE = "com.lorlemex.activity.MintAccountXListActivity.type";

    /**
     * Keys are prefixed with the fully qualified activity name so keys from different screens
     * cannot clash. For example, BUNDLE_TXN_DETAIL_TXNID is
     * "com.lorlemex.activity.MintTransactionDetailActivity.transactionId". Moving or renaming an
     * activity changes its keys, so the sender and the receiver must both use these constants.
     */
    public static final String BUNDLE_OVERVIEW_REFERRING_SOURCE = ACTIVITY_OVERVIEW
        + ".referringActivity";

    /**
     * Four keys share the transaction detail prefix: one id, a whole object, an id list and an
     * index into that list.
     */
    public static final String BUNDLE_TXN_DETAIL_TXNID = ACTIVITY_TXN_DETAIL + ".transactionId";
    public static final String BUNDLE_TXN_DETAIL_TXN_OBJECT = ACTIVITY_TXN_DETAIL
        + ".transactionObject";
    public static final String BUNDLE_TXN_DETAIL_TXNID_LIST = ACTIVITY_TXN_DETAIL
        + ".transactionIdList";
    public static final String BUNDLE_TXN_DETAIL_TXNID_INDEX = ACTIVITY_TXN_DETAIL
        + ".transactionIdIndex";

    public static final String BUNDLE_TXN_ACCOUNTID = ACTIVITY_TRANSACTION_LIST + ".accountId";
    public static final String BUNDLE_TXN_LIST_MERCHANT_NAME = ACTIVITY_TRANSACTION_LIST
        + ".merchantName";
    /**
     * The different prefixes keep this key apart from the category chooser's key, even though both
     * end in ".categoryId".
     */
    public static final String BUNDLE_TXN_LIST_CATEGORY_ID = ACTIVITY_TRANSACTION_LIST
        + ".categoryId";

    public static final String BUNDLE_CATEGORY_LIST_CATEGORY_ID = ACTIVITY_CATEGORY_LIST
        + ".categoryId";
    public static final String BUNDLE_CATEGORY_LIST_TXN_ID = ACTIVITY_CATEGORY_LIST
        + ".transactionId";

    public static final String BUNDLE_PASSCODE_SET_TOP_STATUS = ACTIVITY_PASSCODE_SET
        + ".topStatus";
    public static final String BUNDLE_PASSCODE_SET_BOTTOM_STATUS = ACTIVITY_PASSCODE_SET
        + ".bottomStatus";
    public static final String BUNDLE_PASSCODE_SET_TYPE = ACTIVITY_PASSCODE_SET + ".type";
    public static final String BUNDLE_PASSCODE_DISABLE_TYPE = ACTIVITY_PASSCODE_SET + ".disableType";
    public static final String BUNDLE_PASSCODE_NEW_TYPE = ACTIVITY_PASSCODE_SET + ".newType";
    /**
     * Suffixes are case-sensitive; ".ChangeType" starts with a capital, unlike its neighbours, and
     * a receiver must match it exactly.
     */
    public static final String BUNDLE_PASSCODE_CHANGE_TYPE = ACTIVITY_PASSCODE_SET + ".ChangeType";
    public static final String BUNDLE_PASSCODE_SESSION_TYPE = ACTIVITY_PASSCODE_SET + ".sessionType";

    public static final String BUNDLE_PASSCODE_NEW_PASSCODE_SESSION = ACTIVITY_PASSCODE_SET
        + ".newPasscodeSession";
    public static final String BUNDLE_PASSCODE_VERIFY_PASSCODE_SESSION = ACTIVITY_PASSCODE_SET
        + ".verifyPasscodeSession";
    public static final String BUNDLE_PASSCODE_PASSCODE = ACTIVITY_PASSCODE_SET + ".passcode";

    /**
     * Unlike the keys above it has no activity prefix, so the same key is shared by any screen
     * that uses it.
     */
    public static final String BUNDLE_BREAD_CRUMBS = ".breadcrumbs";

    // Colors used for resources
    public static final int COLOR_BLACK = 0xFF000000;
    /**
     * Color.rgb always sets full alpha, matching the explicit 0xFF alpha byte of COLOR_BLACK;
     * these values are computed when the class initialises.
     */
    public static final int COLOR_BAD = Color.rgb(0xd5, 0x4c, 0x46);
    public static final int COLOR_WARNING = Color.rgb(0xdc, 0xba, 0x38);
    public static final int COLOR_GOOD = Color.rgb(0x3b, 0xb1, 0x3b);

    // Widget extras
    public static final String DARK_WIDGET_TYPE = "dark_widget_type";
    public static final String LIGHT_WIDGET_TYPE = "light_widget_type";

    // Refresh types
    public static final String REFRESH_TYPE_LOGIN = "login";
    public static final String REFRESH_TYPE_BACKGROUND = "background";
    public static final String REFRESH_TYPE_BUTTON_PRESS = "userInitiated";

}
