/*
 * Narrows a list of glasses records in place, in two passes that GetGlassList runs in order. The
 * first pass keeps only entries whose company, product and lens IDs together match a record loaded
 * by GlassesManager. The second keeps only entries that pass the optional M, P and G whitelists
 * from the JsonHelper that MojingJson supplies. Both passes remove through the list's iterator, so
 * the caller's list object itself shrinks and must support removal.
 */
package com.cyveto.mj.sdk.controller;

import android.content.Context;
import android.util.Log;

import com.cyveto.mj.sdk.controller.utils.JsonHelper;
import com.cyveto.mj.sdk.controller.utils.MojingJson;
import com.cyveto.mj.sdk.gvr.vrcore.entity.GlassesNetBean;
import com.cyveto.mj.sdk.gvr.vrcore.entity.GlassesSdkBean;
import com.cyveto.mj.sdk.gvr.vrcore.utils.GlassesManager;

import java.util.Iterator;
import java.util.List;

public class GlassFilter
{
    public static boolean  GetGlassList( Context context,List<GlassesNetBean> weblist)
    {
        Log.i(NativeUtils.TAG, "GetGlassList: before filter glasses num = " + weblist.size());
        FilterSDKGlassList(context, weblist);
        FilterSpecificGlassList(context, weblist);
        Log.i(NativeUtils.TAG, "GetGlassList: after filter glasses num = " + weblist.size());

        // Returns true even when a pass fails or finds no whitelist; the real result is the shrunk
        // list.
        return true;
    }
    public static boolean FilterSDKGlassList(Context context, List<GlassesNetBean> weblist)
    {
        try
        {
            // If loading or matching throws, the catch below leaves weblist filtered only up to
            // that point and still returns true.
            List<GlassesSdkBean> sdklist = GlassesManager.loadSdkGlassesData(context.getApplicationContext());

            // An entry survives only if one SDK record matches all three IDs, so an empty SDK list
            // removes every entry. Removing through the iterator avoids
            // ConcurrentModificationException.
            for (Iterator<GlassesNetBean> it = weblist.iterator(); it.hasNext();)
            {
                GlassesNetBean webglass = it.next();
                boolean bisFindInSdk = false;
                for (GlassesSdkBean glass : sdklist)
                {
                    if (glass.getManufactureID().equals(webglass.getCompany_id()) &&
                            glass.getProductID().equals(webglass.getProduct_id())
                            && glass.getGlassesID().equals(webglass.getLens_id()))
                    {
                        bisFindInSdk = true;
                        break;
                    }
                }
                if (bisFindInSdk == false)
                {
                    it.remove();
                    Log.i(NativeUtils.TAG, "FilterSDKGlassList: remove M=" + webglass.getCompany_id() + "  P=" + webglass.getProduct_id() + "  G=" + webglass.getLens_id());
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return true;

    }
    public static boolean FilterSpecificGlassList( Context context, List<GlassesNetBean> weblist)
    {
        JsonHelper jHelper = MojingJson.getJsonHelper(context);
        // With no helper the list is left untouched and false is returned, the only false result
        // in this class.
        if ( jHelper == null )
            return false;

        List<String> mList = jHelper.getGlassesInfoListM();
        List<String> pList = jHelper.getGlassesInfoListP();
        List<String> gList = jHelper.getGlassesInfoListG();
        // A null or empty list puts no limit on its field, and an entry must match every non-empty
        // list. For example, with M = ["1"], P empty and G = ["7"], an entry with company "1" and
        // lens "3" passes M, skips P and is removed at G.
        for (Iterator<GlassesNetBean> it = weblist.iterator(); it.hasNext();)
        {
            GlassesNetBean webglass = it.next();
            boolean iSInWhileList = false;
            // 如果mList不为空，则判断 M是否在mList中
            if ( mList != null && false == mList.isEmpty() )
            {
                for ( String mvalue : mList )
                {
                    if ( mvalue.equals( webglass.getCompany_id() ) )
                    {
                        iSInWhileList = true;
                        break;
                    }
                }
                if ( false == iSInWhileList )
                {
                    it.remove();
                    // continue skips the later checks, which could otherwise call it.remove() a
                    // second time for the same entry and throw IllegalStateException.
                    continue;
                }
            }
            // Reset is needed because a match on M left the flag true, which would let any P value
            // pass.
            iSInWhileList = false;
            // 如果pList不为空，则判断 P是否在pList中
            if ( pList != null && false == pList.isEmpty() )
            {
                for ( String value : pList )
                {
                    if ( value.equals( webglass.getProduct_id() ) )
                    {
                        iSInWhileList = true;
                        break;
                    }
                }
                if ( false == iSInWhileList )
                {
                    it.remove();
                    continue;
                }
            }
            iSInWhileList = false;
            // 如果gList不为空，则判断 G是否在gList中
            if ( gList != null && false == gList.isEmpty() )
            {
                for ( String value : gList )
                {
                    if ( value.equals( webglass.getLens_id() ) )
                    {
                        iSInWhileList = true;
                        break;
                    }
                }
                if ( false == iSInWhileList )
                {
                    it.remove();
                }
            }
        }
        return true;
    }
}
