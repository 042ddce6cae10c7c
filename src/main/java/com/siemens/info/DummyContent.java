/*
 * Builds a static list of seven info entries, each pairing a localized display name with the URL
 * of a bundled asset page or a web page. initDummyList clears and refills ITEMS and ITEM_MAP,
 * setting mChineseVersion first because the URL helpers read it. The helpers choose a path from
 * the localized_asset string and from whether bool resources named chineseversion, liteversion and
 * usversion exist. Both collections stay empty until initDummyList runs.
 */
package com.siemens.info;

import android.content.Context;

import com.siemens.smartclient.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides the entries of the info list together with the URLs of the
 * documents they open.
 */
public class DummyContent {
    /**
     * English asset paths that replace the localized folder when localized_asset is "_ch" and
     * mChineseVersion is false.
     */
    private static final String mdocuementationPath_EN = "file:///android_asset/doku_en";
    private static final String mLicense_EN = "file:///android_asset/doku_en/License.htm";
    private static final String mTermsOfUse_EN = "file:///android_asset/doku_en/TermsOfUse.htm";

    /**
     * Web imprint pages that findUrlForImprint picks for "_ch" outside chineseversion builds; the
     * second one is used when a usversion resource exists.
     */
    private static final String mImprint_EN = "http://www.vendor.example/corp/en/app/imprint.htm";
    private static final String mImprint_US_EN = "http://www.plm.vendor.example/en_us/about_us/index.shtml";

    /**
     * Written by initDummyList before any URL helper runs, and keeps the last computed value
     * between calls.
     */
    public static boolean mChineseVersion = false;

    /**
     * The info items in list order.
     */
    public static List<DummyItem> ITEMS = new ArrayList<DummyItem>();

    /**
     * The info items by ID.
     */
    public static Map<String, DummyItem> ITEM_MAP = new HashMap<String, DummyItem>();

    /**
     * An info item with its display name and the URL it opens.
     */
    public static class DummyItem {
        /**
         * id is also the key under which addItem stores the item in ITEM_MAP.
         */
        public String id;
        public String name;
        public String url;

        public DummyItem(String id, String name, String url) {
            this.id = id;
            this.name = name;
            this.url = url;
        }

        @Override
        public String toString() {
            // Any view that renders an item through toString shows its display name, not the URL.
            return name;
        }
    }


    public static void initDummyList() {

        // Clearing first stops repeated calls from appending a second set of entries to ITEMS.
        ITEMS.clear();
        ITEM_MAP.clear();

        Context context = AppResources.getContext();

        // getIdentifier returns 0 when no such resource exists, so the flag only tells whether a
        // bool named chineseversion is defined, not whether its value is true.
        int resIdAndroid = context.getResources().getIdentifier("chineseversion", "bool", context.getPackageName());
        mChineseVersion = resIdAndroid != 0;

        // The order of these calls fixes the list order, and the ids "1" to "7" are the ITEM_MAP
        // keys.
        addItem(new DummyItem("1", context.getResources().getString(R.string.info_manual_name), findManualFile(context)));
        addItem(new DummyItem("2", context.getResources().getString(R.string.info_imprint), findUrlForImprint(context)));
        addItem(new DummyItem("3", context.getResources().getString(R.string.info_private_policy), findUrlForPrivacy(context)));
        addItem(new DummyItem("4", context.getResources().getString(R.string.info_terms_of_use), findUrlForTermsOfUse(context)));
        addItem(new DummyItem("5", context.getResources().getString(R.string.info_security_name), findUrlForSecurity(context)));
        addItem(new DummyItem("6", context.getResources().getString(R.string.info_changelog_name), findUrlForChangeLog(context)));
        addItem(new DummyItem("7", context.getResources().getString(R.string.info_license_name), findUrlForLicense(context)));
    }

    private static void addItem(DummyItem item) {
        ITEMS.add(item);
        // A duplicate id would replace the map entry while ITEMS keeps both items.
        ITEM_MAP.put(item.id, item);
    }

    private static final String mUserManualPath = "file:///android_asset/usermanual/";

    private static String findManualFile(Context context){
    	String mManualSuffix = "en-US";
    	if(context.getResources().getString(R.string.localized_asset).equals("_de")){
    		mManualSuffix = "de-DE";
        }else if(context.getResources().getString(R.string.localized_asset).equals("_ch") && mChineseVersion) {
            mManualSuffix = "zh-CHS";
        }

    	return mUserManualPath + mManualSuffix + "/index.html";

    }

    private static final String mdocuementationPath = "file:///android_asset/doku";

    /**
     * Returns only a page name starting with a slash, which callers append to a folder. The Lite
     * page is used when a liteversion bool resource exists.
     */
    private static String findUrlForSecurityDisclaimer(Context context, int spacingMark) {
        boolean mchangelogUrl = false;

        int resIdAndroid = context.getResources().getIdentifier("liteversion", "bool", context.getPackageName());
        if (resIdAndroid != 0) {
            mchangelogUrl = true;
        }

        String url;
        if (mchangelogUrl) {
            url = "/SecurityDisclaimerLite.htm";
        } else {
            url = "/SecurityDisclaimer.htm";
        }

        return url;
    }

    private static String findUrlForImprint(Context context) {
        // Starts from the string resource, which chineseversion builds keep unchanged. With
        // usversion defined, "_ch" gets mImprint_US_EN and other locales get info_imprint_us_url.
        // Without usversion, only "_ch" is changed, to mImprint_EN.
        String imprintUrl = context.getResources().getString(R.string.info_imprint_url);

        if(!mChineseVersion) {
            boolean mUSVersion = false;
            int resIdAndroid = context.getResources().getIdentifier("usversion", "bool", context.getPackageName());
            if (resIdAndroid != 0) {
                mUSVersion = true;
            }
            if (mUSVersion) {
                if (context.getResources().getString(R.string.localized_asset).equals("_ch")) {
                    imprintUrl = mImprint_US_EN;
                } else {
                    imprintUrl = context.getResources().getString(R.string.info_imprint_us_url);
                }

            } else if (context.getResources().getString(R.string.localized_asset).equals("_ch")) {
                imprintUrl = mImprint_EN;
            }
        }
        return imprintUrl;
    }

    private static String findUrlForPrivacyPolicy(Context context) {
        // Chineseversion builds always get this page. Otherwise the two flags pick one of four
        // pages: both give PrivacyPolicyUSLite, usversion alone gives PrivacyPolicyUS, liteversion
        // alone gives PrivacyPolicyLite, and neither keeps this default.
        String policyUrl = "/PrivacyPolicy.htm";
        if(!mChineseVersion) {
            boolean mchangelogUrl = false;
            int resIdAndroid = context.getResources().getIdentifier("liteversion", "bool", context.getPackageName());
            if (resIdAndroid != 0) {
                mchangelogUrl = true;
            }
            boolean mUSVersion = false;
            resIdAndroid = context.getResources().getIdentifier("usversion", "bool", context.getPackageName());
            if (resIdAndroid != 0) {
                mUSVersion = true;
            }
            if (mUSVersion) {
                if (mchangelogUrl) {
                    policyUrl = "/PrivacyPolicyUSLite.htm";
                } else {
                    policyUrl = "/PrivacyPolicyUS.htm";
                }
            } else {
                if (mchangelogUrl) {
                    policyUrl = "/PrivacyPolicyLite.htm";
                }
            }
        }
        return policyUrl;
    }

    private static String findUrlForPrivacy(Context context) {

        String url = mdocuementationPath + context.getResources().getString(R.string.localized_asset) + findUrlForPrivacyPolicy(context);

        // For "_ch" outside chineseversion builds, the English folder is used, and the page name
        // is computed again with the same flags.
        if (context.getResources().getString(R.string.localized_asset).equals("_ch") && !mChineseVersion) {

            url = mdocuementationPath_EN + findUrlForPrivacyPolicy(context);

        }
        return url;
    }

    private static String findUrlForTermsOfUse(Context context) {
        String url = mdocuementationPath + context.getResources().getString(R.string.localized_asset) + "/TermsOfUse.htm";

        // This uses the same "_ch" fallback to the English asset as the privacy and security
        // entries.
        if (context.getResources().getString(R.string.localized_asset).equals("_ch")  && !mChineseVersion) {
            url = mTermsOfUse_EN;
        }

        return url;
    }

    private static String findUrlForLicense(Context context) {
        String url = mdocuementationPath + context.getResources().getString(R.string.localized_asset) + "/License.htm";

        if (context.getResources().getString(R.string.localized_asset).equals("_ch")  && !mChineseVersion) {
            url = mLicense_EN;
        }

        return url;
    }

    private static String findUrlForSecurity(Context context) {

        // The folder is localized, and the page depends only on liteversion.
        String url = mdocuementationPath + context.getResources().getString(R.string.localized_asset) + findUrlForSecurityDisclaimer(context, 3);


        if (context.getResources().getString(R.string.localized_asset).equals("_ch")  && !mChineseVersion)
        {
            url = mdocuementationPath_EN + findUrlForSecurityDisclaimer(context, 3);
        }
        return url;
    }

    private static String findUrlForChangeLog(Context context) {
        // The changelog has no "_ch" fallback and always uses the localized folder. The Lite page
        // replaces it when a liteversion resource exists.
        boolean mchangelogUrl = false;

        int resIdAndroid = context.getResources().getIdentifier("liteversion", "bool", context.getPackageName());
        if (resIdAndroid != 0) {

            mchangelogUrl = true;
        }


        String url = mdocuementationPath + context.getResources().getString(R.string.localized_asset) + "/Changelog.htm";
        if (mchangelogUrl) {

            url = mdocuementationPath + context.getResources().getString(R.string.localized_asset) + "/ChangelogLite.htm";
        }

        return url;
    }

}
