/*
 * Keeps the local advice table in step with advice lists, reads the visible advice back, counts
 * unread items and deletes chosen entries. saveAdvice treats its list as the complete new set: it
 * upserts every entry, then deletes any stored row, ignored or not, whose id was not in the list,
 * all in one transaction. updateAdvice upserts without deleting, and deleteAdvice removes only the
 * listed ids. getAdvice and getUnreadCount look only at rows with isIgnored=0, so ignored advice
 * stays stored but is never returned or counted. Write failures are logged and rolled back rather
 * than thrown, so callers cannot tell whether a save took effect.
 */
package com.lorlemex.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.lorlemex.dto.AdviceDTO;
import com.lorlemex.util.MintFormatUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AdviceDao extends BaseDao
{
    /**
     * Replaces the stored advice with adviceList. For example, with stored visible ids 5 and 7,
     * ignored id 9, and a list holding 7 and 12, rows 7 and 12 are written and 5 and 9 are
     * deleted. An empty list deletes every stored advice row.
     */
    public static void saveAdvice(List<AdviceDTO> adviceList, Context context)
    {
        SQLiteDatabase sdb = getDb(context);
        sdb.beginTransaction();

        // get existing advice so we can remove stuff not in updated list.
        List<AdviceDTO> existingAdviceList = getAdvice(context);
        // getAdvice returns only rows with isIgnored=0, so the ignored rows' ids are read
        // separately, and ignored advice absent from adviceList is deleted too.
        Set<Long> removeIds = new HashSet<Long>();
        for (AdviceDTO advice : existingAdviceList) {
            removeIds.add(advice.getUserAdviceId());
        }
        Cursor ignored = sdb.rawQuery("select userAdviceId from advice where isIgnored=1", null);
        while (ignored.moveToNext()) {
            removeIds.add(ignored.getLong(0));
        }
        ignored.close();

        SQLiteStatement stm = null;
        try
        {   
            // "insert or replace" makes each entry an upsert: a row that clashes on a unique key
            // is removed and the new one inserted, so every column has to be supplied each time.
            String query = "insert or replace into advice "
                + "(userAdviceId, offerId, advicePriority, isIgnored, isViewed, headline, body, "
                + "callToAction, name, creationTime, offerLink, offerLink2, largeImageURL, adviceVersionedId) "
                + "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            stm = sdb.compileStatement(query);
            
            for (AdviceDTO adviceDTO : adviceList)
            { 
                // Parameters are bound by position, 1 to 14, in the same order as the column list
                // above; adding or moving a column means changing both together.
                int sqlFieldCounter = 1;
                
                // regular fields
                stm.bindLong(sqlFieldCounter++, adviceDTO.getUserAdviceId());
                stm.bindLong(sqlFieldCounter++, adviceDTO.getOfferId());
                stm.bindLong(sqlFieldCounter++, adviceDTO.getPriority());
                stm.bindLong(sqlFieldCounter++, adviceDTO.isIgnored() ? 1 : 0);
                stm.bindLong(sqlFieldCounter++, adviceDTO.isViewed() ? 1 : 0);
                // A null string throws here, as does a null link whose toString() is called. The
                // catch then closes the statement and skips setTransactionSuccessful, so the whole
                // batch is rolled back, deletions included.
                stm.bindString(sqlFieldCounter++, adviceDTO.getHeadline());
                stm.bindString(sqlFieldCounter++, adviceDTO.getBody());
                stm.bindString(sqlFieldCounter++, adviceDTO.getCallToAction());
                stm.bindString(sqlFieldCounter++, adviceDTO.getCampaignName());
                stm.bindString(sqlFieldCounter++, MintFormatUtils.formatDateForDB(adviceDTO.getCreationTime()));
                stm.bindString(sqlFieldCounter++, adviceDTO.getOfferLink().toString());
                stm.bindString(sqlFieldCounter++, adviceDTO.getOfferLink2().toString());
                stm.bindString(sqlFieldCounter++, adviceDTO.getLargeImageUrl().toString());
                stm.bindLong(sqlFieldCounter++, adviceDTO.getAdviceVersionedId());
                
                // Taking the id out of removeIds marks it as kept, so only ids absent from
                // adviceList remain for the delete step below.
                removeIds.remove(adviceDTO.getUserAdviceId());
                
                stm.executeInsert();
            }
            // The insert statement is closed here because stm is then reassigned to the delete
            // statement; the catch block closes whichever one is current.
            stm.close();
            
            //Delete anything not in the new set
            if (removeIds.size() > 0) {
                stm = sdb.compileStatement("delete from advice where userAdviceId = ?");
                for (Long id : removeIds) {
                    stm.bindLong(1, id);
                    stm.executeInsert();
                }
                stm.close();
            }
            
            // Reached only when no statement threw; this is the single point that makes the
            // inserts and the deletions permanent together.
            sdb.setTransactionSuccessful();
        }
        catch (Exception e)
        {
        	// The exception is swallowed after logging, so a failed save leaves the previous
        	// advice in place and the caller returns normally.
        	Log.e("Advice", "problem saving advice", e);
        	if (stm != null)
        	{
        		stm.close();
        	}
        }
        finally
        {
        	sdb.endTransaction();
        }
    }
    
    /**
     * Upserts each entry with the same column binding as saveAdvice but deletes nothing, so stored
     * advice missing from adviceList is kept. Any failure, such as a null string field, rolls back
     * the whole list and is only logged.
     */
    public static void updateAdvice(List<AdviceDTO> adviceList, Context context)
    {
        SQLiteDatabase sdb = getDb(context);
        sdb.beginTransaction();
        SQLiteStatement stm = null;
        try
        {   
            String query = "insert or replace into advice "
                + "(userAdviceId, offerId, advicePriority, isIgnored, isViewed, headline, body, "
                + "callToAction, name, creationTime, offerLink, offerLink2, largeImageURL, adviceVersionedId) "
                + "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            stm = sdb.compileStatement(query);
            
            for (AdviceDTO adviceDTO : adviceList)
            { 
                int sqlFieldCounter = 1;
                
                // regular fields
                stm.bindLong(sqlFieldCounter++, adviceDTO.getUserAdviceId());
                stm.bindLong(sqlFieldCounter++, adviceDTO.getOfferId());
                stm.bindLong(sqlFieldCounter++, adviceDTO.getPriority());
                stm.bindLong(sqlFieldCounter++, adviceDTO.isIgnored() ? 1 : 0);
                stm.bindLong(sqlFieldCounter++, adviceDTO.isViewed() ? 1 : 0);
                stm.bindString(sqlFieldCounter++, adviceDTO.getHeadline());
                stm.bindString(sqlFieldCounter++, adviceDTO.getBody());
                stm.bindString(sqlFieldCounter++, adviceDTO.getCallToAction());
                stm.bindString(sqlFieldCounter++, adviceDTO.getCampaignName());
                stm.bindString(sqlFieldCounter++, MintFormatUtils.formatDateForDB(adviceDTO.getCreationTime()));
                stm.bindString(sqlFieldCounter++, adviceDTO.getOfferLink().toString());
                stm.bindString(sqlFieldCounter++, adviceDTO.getOfferLink2().toString());
                stm.bindString(sqlFieldCounter++, adviceDTO.getLargeImageUrl().toString());
                stm.bindLong(sqlFieldCounter++, adviceDTO.getAdviceVersionedId());
                
                stm.executeInsert();
            }
            stm.close();
            
            sdb.setTransactionSuccessful();
        }
        catch (Exception e)
        {
        	Log.e("Advice", "problem updating advice", e);
        	if (stm != null)
        	{
        		stm.close();
        	}
        }
        finally
        {
        	sdb.endTransaction();
        }
    }
    
    /**
     * Returns the visible advice: unviewed items first, then lower advicePriority values first,
     * then creationTime descending as compared on the stored text. Rows marked ignored are
     * filtered out by the query.
     */
    public static List<AdviceDTO> getAdvice(Context context)
    {
        List<AdviceDTO> advice = new ArrayList<AdviceDTO>();
        
        SQLiteDatabase sdb = getDb(context);
        // The raw cursor is wrapped in FMCursor, whose accessors below are called with column
        // names rather than indexes.
        FMCursor cursor = new FMCursor(sdb.rawQuery("SELECT userAdviceId, offerId, advicePriority, isIgnored, isViewed, headline, body, callToAction, name, creationTime, offerLink, offerLink2, largeImageURL, adviceVersionedId FROM advice WHERE isIgnored=0 order by isViewed ASC, advicePriority ASC, creationTime DESC"
                                                , new String[0]));
        try
        {
            if (cursor != null && cursor.moveToFirst()) 
            {
                do 
                { 
                    AdviceDTO theAdvice = new AdviceDTO();
                    
                    theAdvice.setAdviceVersionedId(cursor.longForColumn("adviceVersionedId"));
                    theAdvice.setUserAdviceId(cursor.longForColumn("userAdviceId"));
                    theAdvice.setOfferId(cursor.longForColumn("offerId"));
                    theAdvice.setPriority(cursor.longForColumn("advicePriority"));
                    theAdvice.setIgnored(cursor.intForColumn("isIgnored") > 0 ? true : false);
                    theAdvice.setViewed(cursor.intForColumn("isViewed")> 0 ? true : false);
                    theAdvice.setHeadline(cursor.stringForColumn("headline"));
                    theAdvice.setBody(cursor.stringForColumn("body"));
                    theAdvice.setCallToAction(cursor.stringForColumn("callToAction"));
                    theAdvice.setCampaignName(cursor.stringForColumn("name"));
                    theAdvice.setCreationTime(MintFormatUtils.parseDateFromString(cursor.stringForColumn("creationTime")));
                    // new URI throws on a null or malformed stored link; the catch below then
                    // stops reading, so the method returns only the rows built before the bad one.
                    theAdvice.setOfferLink(new URI(cursor.stringForColumn("offerLink")));
                    theAdvice.setOfferLink2(new URI(cursor.stringForColumn("offerLink2")));
                    theAdvice.setLargeImageUrl(new URI(cursor.stringForColumn("largeImageURL")));
                    advice.add(theAdvice);
                } while (cursor.moveToNext());
            }
        }
        catch (Exception e)
        {
        	Log.e("Advice", "problem getting advice", e);
        }
        finally
        {
        	if (cursor != null)
        	{
        		cursor.close();
        	}
        }
        return advice;
    }
    
    /**
     * Counts advice that is neither viewed nor ignored, the same rows getAdvice lists first.
     * Returns 0 if reading the count fails.
     */
    public static int getUnreadCount(Context context)
    {
        SQLiteDatabase sdb = getDb(context);
        int unreadCount = 0;
        Cursor cursor = sdb.rawQuery("select count(*) from advice where isViewed = 0 and isIgnored=0", null);
        try
        {
            cursor.moveToFirst();
            unreadCount = cursor.getInt(0);
        }
        catch (Exception e)
        {
        	Log.e("Advice", "problem getting advice unread count", e);
        }
        finally
        {
        	if (cursor != null)
        	{
        		cursor.close();
        	}
        }
        
        return unreadCount;
    }
    
    /**
     * Deletes the rows whose userAdviceId matches an entry in adviceList; ids with no stored row
     * change nothing. An empty list compiles no statement and commits an empty transaction.
     */
    public static void deleteAdvice(List<AdviceDTO> adviceList, Context context)
    {
        SQLiteDatabase sdb = getDb(context);
        sdb.beginTransaction();
        try
        {   
            if(adviceList.size() > 0) {
                String query = "delete from advice "
                             + "where userAdviceId = ?";
                SQLiteStatement stm = sdb.compileStatement(query);
                
                for (AdviceDTO advice : adviceList)
                {
                    stm.bindLong(1, advice.getUserAdviceId());
                    stm.executeInsert();
                }
                stm.close();
            }
            sdb.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            // As in the other write methods, the error is only logged and the transaction rolls
            // back, so none of the listed rows are deleted.
            Log.e("Advice", "problem saving advice", e);
        }
        finally
        {
            sdb.endTransaction();
        }
    }
}
